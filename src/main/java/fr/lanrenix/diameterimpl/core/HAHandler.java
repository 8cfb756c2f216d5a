/*
 * Keeps serialized copies of cached objects, mirrors each add, update and removal to a DiameterHA
 * store, and replays that store on restore. add, update and remove serialize the object, may
 * record it in the buffer table, and in the Auto and BulkAuto modes call flush at once. The mode
 * and the bulk setting are read from ConnectionRegistry on every call. flush and flushPending
 * either send the whole buffer table (bulk modes) or send per-key inserts and deletes, keeping the
 * ones whose send failed in the pending tables for the next try. restore sets the restoring flag
 * so that any flush during the replay sends nothing.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache implementation with in-memory storage and support for High Availability
 * and failover (through DiameterHA interface).
 */
public class HAHandler extends BaseHandler {

    /**
     * Serialized object of each key, filled only while the handler's HA bulk setting is on; in the
     * bulk modes bulkCopy sends it whole.
     */
    protected ConcurrentHashMap<String, ByteBuffer> buffers = new ConcurrentHashMap<String, ByteBuffer>();
    /**
     * Deletes left unsent because a send threw; flushPending or the next flush with deletes sends
     * them, in insertion order.
     */
    protected LinkedHashSet<String> removedKeys = new LinkedHashSet<String>();
    /**
     * Inserts left unsent because a send threw; keyed, so newer bytes for a key replace the older
     * pending ones.
     */
    protected LinkedHashMap<String, ByteBuffer> pendingBuffers = new LinkedHashMap<String, ByteBuffer>();
    private DiameterHA diameterHA;
    /**
     * True only inside restore; while true, flush and flushPending send nothing to the HA system.
     */
    private boolean restoring;

    @Override
    public boolean isHAEnabled() {
        return true;
    }

    @Override
    public DiameterHA getDiameterHA() {
        return diameterHA;
    }

    @Override
    public void setDiameterHA(DiameterHA haMgr) {
        // May stay null: then restore reads nothing and the flush methods send nothing.
        this.diameterHA = haMgr;
    }

    /**
     * Creates the cache; the name is handed to the parent class.
     *
     * @param name
     */
    public HAHandler(String name) {
        super(name);
        restoring = false;
    }

    private static final String[] strings = new String[]{
        decode(chars("")), //0
        decode(chars("")), //1
        decode(chars("")), //2
        decode(chars("")),
        decode(chars("")), //4
        decode(chars("")),
        decode(chars("")), //6
        decode(chars("")),
        decode(chars("")), //8
        decode(chars("")),
        decode(chars("")), //10
        decode(chars(""))};
    private static Logger traceLogger = GatedLogger.getLogger(decode(chars("")));
    private static Logger errorLogger = Logger.getLogger(decode(chars("")));

    @Override
    public synchronized void clear() {
        // Only the local tables are emptied; nothing is removed from the HA system.
        buffers.clear();
        pendingBuffers.clear();
        removedKeys.clear();
    }

    @Override
    public synchronized void restore() {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[1], strings[9]);
        }
        try {
            restoring = true;
            if (diameterHA != null) {
                Iterator<Map.Entry<String, ByteBuffer>> it = diameterHA.getHABuffer(getName());
                // keep fetching from the HA system until it returns nothing more
                while (it != null && it.hasNext()) {
                    while (it.hasNext()) {
                        // Each deserialized object is handed this handler through its restore
                        // method; a buffer that fails to deserialize throws and ends the replay.
                        deserialize(it.next().getValue()).restore(this);
                    }
                    it = diameterHA.getHABuffer(getName());
                }
            }
        } finally {
            // Reset even after an exception, or every later flush would stay silent.
            restoring = false;
            if (traceLogger.isLoggable(Level.FINE)) {
                traceLogger.log(Level.FINE, strings[2], strings[9]);
            }
        }
    }

    @Override
    public void update(MARBENx object) {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[1], strings[8]);
        }
        LinkedHashMap<String, ByteBuffer> pending = new LinkedHashMap<String, ByteBuffer>();
        // Read on every call, so a change of the bulk setting applies from the next update.
        boolean immediatelyBulk = ConnectionRegistry.getInstance().getHandler().isHaBulk();
        boolean needToSync;
        // Both branches serialize anew and queue the bytes for flush; the first covers a key
        // already in the table, the second stores the key in the table only when bulk is on, so
        // with bulk on the table always ends with the new bytes.
        if (immediatelyBulk && buffers.containsKey(object.getKey())) {
            ByteBuffer buf = serialize(object);
            // the bulk copy sent to the HA system is the buffer table: it gets the new bytes too
            buffers.put(object.getKey(), buf);
            pending.put(object.getKey(), buf);
            needToSync = true;
        } else {
            ByteBuffer buf = serialize(object);
            if (immediatelyBulk) {
                buffers.put(object.getKey(), buf);
            }
            pending.put(object.getKey(), buf);
            needToSync = true;
        }
        // In BulkUser mode nothing is sent here: with bulk on, the change waits in the buffer
        // table for a later flush().
        if (needToSync
                && (ConnectionRegistry.getInstance().getMode() == HAMode.Auto
                || ConnectionRegistry.getInstance().getMode() == HAMode.BulkAuto)) {
            flush(pending, null);
        }
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[2], strings[8]);
        }
    }

    @Override
    public void add(MARBENx object) {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[1], strings[11]);
        }
        LinkedHashMap<String, ByteBuffer> pending = new LinkedHashMap<String, ByteBuffer>();
        //serialize object
        ByteBuffer buf = serialize(object);

        // Same rule as update: the table gets the bytes only with bulk on.
        if (ConnectionRegistry.getInstance().getHandler().isHaBulk()) {
            buffers.put(object.getKey(), buf);
        }
        pending.put(object.getKey(), buf);
        // In Auto the single insert is sent; in BulkAuto flush ignores the map and sends the whole
        // table.
        if (ConnectionRegistry.getInstance().getMode() == HAMode.Auto
                || ConnectionRegistry.getInstance().getMode() == HAMode.BulkAuto) {
            flush(pending, null);
        }
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[2], strings[11]);
        }
    }

    @Override
    public void remove(MARBENx object) {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[1], strings[5]);
        }
        LinkedHashSet<String> pending = new LinkedHashSet<String>();

        // With bulk on, only a key that was in the table is flushed; with bulk off, every removal
        // is. E.g. bulk on and table {a}: remove(b) sends nothing, remove(a) drops a and flushes.
        if (!ConnectionRegistry.getInstance().getHandler().isHaBulk()
                || null != buffers.remove(object.getKey())) {
            pending.add(object.getKey());
            if (ConnectionRegistry.getInstance().getMode() == HAMode.Auto
                    || ConnectionRegistry.getInstance().getMode() == HAMode.BulkAuto) {
                // In BulkAuto this resends the table, now without the key; in Auto it sends a
                // delete for the key.
                flush(null, pending);
            }
        }
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[2], strings[5]);
        }
    }

    /**
     * Serialize the object into a read-only ByteBuffer.
     *
     * @param object
     * @return
     */
    private ByteBuffer serialize(MARBENx object) {
        ByteArrayOutputStream bos = null;
        ObjectOutputStream out = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            ByteBuffer v = ByteBuffer.wrap(bos.toByteArray());
            // Read-only so no holder can change the stored bytes; its position can still move,
            // which is why bulkCopy duplicates each buffer.
            return v != null ? v.asReadOnlyBuffer() : null;
        } catch (Exception e) {
            // Any serialization failure, such as a non-serializable field, reaches the caller of
            // add or update as an unchecked DiameterRuntimeException.
            throw new DiameterRuntimeException(strings[10], e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
                throw new DiameterRuntimeException(strings[10], e);
            }
        }
    }

    private MARBENx deserialize(ByteBuffer buf) {
        ByteArrayInputStream bis = null;
        ObjectInputStream in = null;
        try {
            // Copies the buffer's remaining bytes, which moves its position to its limit: the same
            // buffer read again yields nothing.
            byte[] tmp = new byte[buf.remaining()];
            buf.get(tmp);
            bis = new ByteArrayInputStream(tmp);
            in = new ObjectInputStream(bis);
            return (MARBENx) in.readObject();
        } catch (Exception e) {
            if (errorLogger.isLoggable(Level.SEVERE)) {
                errorLogger.log(Level.SEVERE, strings[4], new Object[]{strings[7], e, e.getMessage()});
            }
            // Logged, then rethrown; restore does not catch it.
            throw new DiameterRuntimeException(strings[6], e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
                if (errorLogger.isLoggable(Level.SEVERE)) {
                    errorLogger.log(Level.SEVERE, strings[4], new Object[]{strings[7], e, e.getMessage()});
                }
                throw new DiameterRuntimeException(strings[6], e);
            }
        }
    }

    @Override
    public synchronized void flush() {
        // Sends only what earlier failed sends left pending, or the whole table in the bulk modes.
        flushPending();
    }

    /**
     * Flush pending add and remove updates to the HA system. In the bulk modes
     * only the whole buffer table is sent, and only when bulk updates are
     * immediate; otherwise the pending tables are sent.<br>
     * In case of success, the pending tables are reset.<br>
     * <b>does nothing if "restoring" is in progress.</b>
     */
    protected synchronized void flushPending() {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[1], strings[0]);
        }
        try {
            // Without a DiameterHA, or during restore, the pending tables stay as they are.
            if (!restoring && diameterHA != null) {
                if (ConnectionRegistry.getInstance().getMode() == HAMode.BulkAuto
                        || ConnectionRegistry.getInstance().getMode() == HAMode.BulkUser) {
                    // In a bulk mode with bulk off, nothing is sent and the pending tables are
                    // left untouched.
                    if (ConnectionRegistry.getInstance().getHandler().isHaBulk()) {
                        diameterHA.putHABuffer(getName(), bulkCopy());
                    }
                } else {

                    if (removedKeys != null) {
                        // Deletes go before inserts, and a table is cleared only after its send
                        // returns, so a send that throws keeps its entries, and the inserts behind
                        // it, for the next try.
                        diameterHA.removeHABuffer(getName(), removedKeys.iterator());
                        removedKeys.clear();
                    }
                    if (pendingBuffers != null) {
                        diameterHA.putHABuffer(getName(), pendingBuffers.entrySet().iterator());
                        pendingBuffers.clear();
                    }
                }
            }
        } catch (Exception e) {
            if (errorLogger.isLoggable(Level.SEVERE)) {
                errorLogger.log(Level.SEVERE, strings[4], new Object[]{strings[0], e, e.getMessage()});
            }
            // Rethrown unchecked, so the caller of add, update, remove or flush sees the HA
            // failure while the pending tables keep what was not sent.
            throw new DiameterRuntimeException(strings[3], e);
        } finally {
            if (traceLogger.isLoggable(Level.FINE)) {
                traceLogger.log(Level.FINE, strings[2], strings[0]);
            }
        }
    }

    /**
     * Flush the create and delete buffers copies to the HA system. In the bulk
     * modes only the whole buffer table is sent, and only when bulk updates are
     * immediate; otherwise the given operations, with those still pending, are
     * sent and kept as pending until they succeed.<br>
     * In case of success, the given and pending tables are reset.
     *
     * @param toInsert the create operations to synchronize.
     * @param toDelete the delete operations to synchronize.
     */
    protected synchronized void flush(LinkedHashMap<String, ByteBuffer> toInsert, LinkedHashSet<String> toDelete) {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, strings[1], strings[0]);
        }
        try {
            if (!restoring && diameterHA != null) {
                if (ConnectionRegistry.getInstance().getMode() == HAMode.BulkAuto
                        || ConnectionRegistry.getInstance().getMode() == HAMode.BulkUser) {
                    if (ConnectionRegistry.getInstance().getHandler().isHaBulk()) {
                        diameterHA.putHABuffer(getName(), bulkCopy());
                    }
                } else {
                    if (toDelete != null) {
                        // joined to what a failed sync left pending; the newer operation on a key replaces the older
                        pendingBuffers.keySet().removeAll(toDelete);
                        removedKeys.addAll(toDelete);
                        // E.g. a delete of k left by a failed send plus toDelete {m}: this one
                        // call sends k then m; if it throws, both stay in removedKeys.
                        diameterHA.removeHABuffer(getName(), removedKeys.iterator());
                        toDelete.clear();
                        removedKeys.clear();
                    }
                    if (toInsert != null) {
                        // A later insert cancels a pending delete of the same key, so flushPending
                        // cannot remove a key just re-added; putAll lets the newest bytes of a key
                        // win.
                        removedKeys.removeAll(toInsert.keySet());
                        pendingBuffers.putAll(toInsert);
                        diameterHA.putHABuffer(getName(), pendingBuffers.entrySet().iterator());
                        toInsert.clear();
                        pendingBuffers.clear();
                    }
                }
            }
        } catch (Exception e) {
            if (errorLogger.isLoggable(Level.SEVERE)) {
                errorLogger.log(Level.SEVERE, strings[4], new Object[]{strings[0], e, e.getMessage()});
            }
            throw new DiameterRuntimeException(strings[3], e);
        } finally {
            if (traceLogger.isLoggable(Level.FINE)) {
                traceLogger.log(Level.FINE, strings[2], strings[0]);
            }
        }
    }

    /**
     * The buffer table is sent again on every bulk flush: each send gets its own buffer
     * positions, so a store that reads a buffer does not leave it empty for the next send.
     */
    private Iterator<Map.Entry<String, ByteBuffer>> bulkCopy() {
        // Keys keep the table's iteration order; each duplicate shares the bytes but has its own
        // position, so no bytes are copied.
        LinkedHashMap<String, ByteBuffer> copy = new LinkedHashMap<String, ByteBuffer>();
        for (Map.Entry<String, ByteBuffer> e : buffers.entrySet()) {
            copy.put(e.getKey(), e.getValue().duplicate());
        }
        return copy.entrySet().iterator();
    }

    private static char[] chars(String s) {
        char[] tmp = s.toCharArray();
        if (tmp.length == 1) {
            tmp[0] = (char) (tmp[0] ^ 0x7e);
        }
        return tmp;
    }

    private static String decode(char[] e) {
        for (int i = 0, l = e.length; i < l; i++) {
            int m = 0;
            switch (i % 5) {
                case 0:
                    m = 0x54;
                    break;
                case 1:
                    m = 0x06;
                    break;
                case 2:
                    m = 0x1a;
                    break;
                case 3:
                    m = 0x7b;
                    break;
                default:
                    m = 0x7e;
                    break;
            }
            e[i] = (char) (e[i] ^ m);
        }
        return new String(e).intern();
    }
}
