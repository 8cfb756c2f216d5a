package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of MARBENfe entries keyed by identity, shared through a single instance.
 */
public final class MARBENoh {

    private static Logger logger = Logger.getLogger(decode(toChars("")));
    private static MARBENoh instance = null;
    private MARBENqc handler;
    private boolean enabled;
    private MARBENwh mode;
    /** the caller's HA store, handed to every HA cache made */
    private DiameterHA store;
    /**
     * Stores "identity <=> entry" pairs
     */
    private Hashtable<String, MARBENfe> entries;
    private static final String[] TEXTS = {decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    protected MARBENoh(boolean shouldEnable) {
        this.enabled = shouldEnable;
        this.mode = MARBENwh.Auto;
        this.entries = new Hashtable<String, MARBENfe>();
    }

    public static MARBENoh MARBENb() {
        if (null == instance) {
            instance = new MARBENoh(false);
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean shouldEnable) {
        this.enabled = shouldEnable;
    }

    public void setMode(MARBENwh m) {
        this.mode = m;
    }

    public MARBENwh MARBENg() {
        return mode;
    }

    public void setHandler(MARBENqc h) {
        this.handler = h;
    }

    public MARBENqc MARBENe() {
        return handler;
    }

    public void setStore(DiameterHA s) {
        this.store = s;
        for (final MARBENfe e : entries.values()) {
            if (e.MARBENg()) {
                e.MARBENa(s);
            }
        }
    }

    public synchronized MARBENfe getOrCreate(final String identity, final boolean initiated) {
        MARBENfe rv = MARBENb(identity);
        // an entry made while HA was set the other way (an earlier stack) is made again
        if (null == rv || rv.MARBENg() != (enabled && initiated)) {
            if (enabled && initiated) {
                rv = new MARBENmc(identity);
                rv.MARBENa(store);
            } else {
                rv = new MARBENlc(identity);
            }
            entries.put(identity, rv);
        }
        
        return rv;
    }

    public MARBENfe MARBENb(final String identity) {
        return entries.get(identity);
    }

    public Iterator<MARBENfe> iterator() {
        final ArrayList<MARBENfe> tmp = new ArrayList<MARBENfe>(
                entries.values());
        return tmp.iterator();
    }

    public void runB(final String identity) {
        final MARBENfe selected = entries.get(identity);
        if (null != selected) {
            selected.MARBENb();
        }
    }

    public void runBAll() {
        for (final MARBENfe iterable_element : entries.values()) {
            iterable_element.MARBENb();
        }
    }

    public void runC(final String identity) {
        final MARBENfe selected = entries.get(identity);
        if (null != selected) {
            selected.MARBENc();
        }
    }

    public void runCAll() {
        for (final MARBENfe iterable_element : entries.values()) {
            iterable_element.MARBENc();
        }
    }

    public void runA(final String identity) {
        try {
            final MARBENfe selected = entries.get(identity);
            if (null != selected) {
                selected.MARBENa();
            }
        } catch (final Exception e) {
            logger.log(Level.SEVERE, TEXTS[1], new Object[]{TEXTS[2], e, e.getMessage()});
        }
    }

    public void runAAll() {
        try {
            for (final MARBENfe iterable_element : entries.values()) {
                iterable_element.MARBENa();
            }
        } catch (final Exception e) {
            logger.log(Level.SEVERE, TEXTS[1], new Object[]{TEXTS[0], e, e.getMessage()});
        }
    }

    public void remove(final String identity) {
        entries.remove(identity);
    }

    public void clear() {
        entries.clear();
    }

    private static char[] toChars(final String s) {
        final char[] t = s.toCharArray();
        if (t.length == 1) t[0] ^= 12;
        return t;
    }

    private static String decode(final char[] t) {
        int q = t.length;
        int i;
        for (i = 0; q > i; i++) {
            switch (i % 5) {
                case 0:
                    t[i] = (char)(t[i] ^ 119);
                    break;
                case 1:
                    t[i] = (char)(t[i] ^ 36);
                    break;
                case 2:
                    t[i] = (char)(t[i] ^ 25);
                    break;
                case 3:
                    t[i] = (char)(t[i] ^ 38);
                    break;
                default:
                    t[i] = (char)(t[i] ^ 12);
            }
        }
        return new String(t).intern();
    }
}
