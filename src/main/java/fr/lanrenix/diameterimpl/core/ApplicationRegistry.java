/*
 * Keeps a concurrent map from application id, widened to Long, to its DiameterMessageDispatcher.
 * add and remove check the map first and throw when the id is already taken or missing; get throws
 * when the id is absent. The by-name lookups and hasCodeFlag scan every value in turn. Log
 * messages and exception texts come from a static table built once at class initialization by
 * prepare and decode.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * A registry of {@link DiameterMessageDispatcher} instances keyed by id.
 * @see DiameterMessageDispatcher
 */
public class ApplicationRegistry
{
    /**
     * The same map is returned by getSessions, so changes made through it take effect in the
     * registry directly.
     */
    public ConcurrentHashMap<Long, DiameterMessageDispatcher> sessions;
    private static Logger LOG;

    static
    {
        // STRINGS is declared further down, so it is assigned after this block; the methods read
        // it only once class initialization has finished.
        LOG = GatedLogger.getLogger(decode(prepare("")));
    } 

    public ApplicationRegistry()
    {
        sessions = new ConcurrentHashMap<>();
    } 

    public void add(DiameterMessageDispatcher worker)
        throws DuplicateKeyException
    {
        if(LOG.isLoggable(Level.FINER))
            LOG.log(Level.FINER, STRINGS[6], (STRINGS[14] + worker + ""));
        else if(LOG.isLoggable(Level.FINE))
            LOG.log(Level.FINE, STRINGS[6], STRINGS[13]);
        // An int id of 4 is stored under key 4L, which get(4L) and contains(4L) then find.
        int connectionId = worker.getApplicationId();
        if(sessions.containsKey(Long.valueOf(connectionId)))
        {
            if(LOG.isLoggable(Level.FINER))
                LOG.log(Level.FINER, STRINGS[2], new Object[] {
                    STRINGS[13], STRINGS[12]
                });
            // A second dispatcher with the same id is refused rather than replacing the first one.
            throw new DuplicateKeyException(STRINGS[11]);
        }
        sessions.put(Long.valueOf(connectionId), worker);
        if(LOG.isLoggable(Level.FINE))
            LOG.log(Level.FINE, STRINGS[5], STRINGS[13]);
    }
    
    public synchronized void remove(DiameterMessageDispatcher worker)
        throws NullPointerException
    {
        if(LOG.isLoggable(Level.FINER))
            LOG.log(Level.FINER, STRINGS[6], (STRINGS[7] + worker + ""));
        else if(LOG.isLoggable(Level.FINE))
            LOG.log(Level.FINE, STRINGS[6], STRINGS[10]);
        int connectionId = worker.getApplicationId();
        if(!sessions.containsKey(Long.valueOf(connectionId)))
        {
            if(LOG.isLoggable(Level.FINER))
                LOG.log(Level.FINER, STRINGS[2], new Object[] {
                    STRINGS[10], STRINGS[9]
                });
            // A NullPointerException here means the id is not registered, not that an argument was
            // null.
            throw new NullPointerException(STRINGS[8]);
        }
        sessions.remove(Long.valueOf(connectionId));
        if(LOG.isLoggable(Level.FINE))
            LOG.log(Level.FINE, STRINGS[5], STRINGS[10]);
    }
    
    public DiameterMessageDispatcher get(long sessionid)
        throws NoSuchApplicationException
    {
        if(sessions.containsKey(Long.valueOf(sessionid)))
            return sessions.get(Long.valueOf(sessionid));
        if(LOG.isLoggable(Level.FINEST))
            LOG.log(Level.FINEST, STRINGS[2], new Object[] {
                STRINGS[16], STRINGS[18]
            });
        // The id may legitimately be absent, so this failure is logged only at FINEST.
        throw new NoSuchApplicationException(STRINGS[17]);
    }
    
    public boolean contains(long connectionId)
    {
        return sessions.containsKey(Long.valueOf(connectionId));
    }
    
    public DiameterMessageDispatcher findByName(String sessionName)
        throws NullPointerException
    {
        DiameterMessageDispatcher session = null;
        // Map iteration order is unspecified, so if two dispatchers share a name, either one may
        // be returned.
        for(DiameterMessageDispatcher s : sessions.values())
        {
            if(!s.getApplicationName().equalsIgnoreCase(sessionName))
                continue;
            session = s;
            break;
        }

        // If no name matches, a null sessionName included, this throws instead of returning null.
        if(session == null)
            throw new NullPointerException(STRINGS[15]);
        else
            return session;
    }
    
    public int getIdByName(String name)
        throws NoSuchApplicationNameException
    {
        // An empty registry fails here, before the scan, with its own message.
        if(sessions.size() == 0)
            throw new NoSuchApplicationNameException(STRINGS[1]);
        for(DiameterMessageDispatcher s : sessions.values())
        {
            if(s.getApplicationName().equalsIgnoreCase(name))
                return s.getApplicationId();
        }
        if(LOG.isLoggable(Level.FINER))
            LOG.log(Level.FINER, STRINGS[2], new Object[] {
                STRINGS[0], STRINGS[4]
            });
        throw new NoSuchApplicationNameException(STRINGS[3]);
    }
    
    /**
     * The value is compared with each dispatcher's vendor id, not its application id; the first
     * match returns true, and an empty map gives false.
     */
    public boolean hasCodeFlag(int value)
    {
        for(DiameterMessageDispatcher s : sessions.values())
        {
            if(s.getVendorId() == value)
                return true;
        }

        return false;
    }
    
    public ConcurrentHashMap<Long, DiameterMessageDispatcher> getSessions()
    {
        return sessions;
    }

    private static final String STRINGS[] = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    // Converts a masked string to chars, unmasking single-char strings up front.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        // A one-character string is XORed here with 108 and then again in decode with the key for
        // position 0.
        if (chars.length == 1) {
            chars[0] ^= 108;
        }
        return chars;
    }

    // Reverses the repeating five-key XOR mask.
    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys chosen by its position modulo 5; e.g.
        // positions 0 and 5 share key 76. Since XOR is its own inverse, applying the same mask
        // twice restores the input.
        for (int i = 0, length = chars.length; length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal table entries share one String.
        return new String(chars).intern();
    }

}
