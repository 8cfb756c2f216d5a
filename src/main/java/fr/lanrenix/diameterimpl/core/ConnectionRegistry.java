/*
 * Keeps one ProviderHandle per identity string in a Hashtable, reached through a lazily created
 * shared instance. getOrCreate makes an HA handler when HA is enabled and the caller is initiated,
 * and a base handler otherwise. It also replaces a stored entry whose kind no longer matches. The
 * runA, runB and runC methods call restore, clear and flush on one entry or on all entries.
 * Restore failures are logged rather than thrown. setStore passes a new HA store to the HA entries
 * already registered.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of ProviderHandle entries keyed by identity, shared through a single instance.
 */
public final class ConnectionRegistry {

    private static Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static ConnectionRegistry instance = null;
    private DiameterStackImpl handler;
    /**
     * Combined with the initiated argument of getOrCreate, decides which handler kind is created.
     */
    private boolean enabled;
    private HAMode mode;
    /** the caller's HA store, handed to every HA cache made */
    private DiameterHA store;
    /**
     * Stores "identity <=> entry" pairs
     */
    private Hashtable<String, ProviderHandle> entries;
    /**
     * Logging texts for runA and runAAll: index 1 is the message, and index 0 or 2 is its first
     * parameter.
     */
    private static final String[] TEXTS = {decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    /**
     * The new registry starts with mode Auto, an empty table and HA set by the argument.
     */
    protected ConnectionRegistry(boolean shouldEnable) {
        this.enabled = shouldEnable;
        this.mode = HAMode.Auto;
        this.entries = new Hashtable<String, ProviderHandle>();
    }

    /**
     * The first call creates the instance with HA disabled, and later calls return that same
     * instance.
     */
    public static ConnectionRegistry getInstance() {
        if (null == instance) {
            instance = new ConnectionRegistry(false);
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean shouldEnable) {
        this.enabled = shouldEnable;
    }

    public void setMode(HAMode m) {
        this.mode = m;
    }

    public HAMode getMode() {
        return mode;
    }

    public void setHandler(DiameterStackImpl h) {
        this.handler = h;
    }

    public DiameterStackImpl getHandler() {
        return handler;
    }

    public void setStore(DiameterHA s) {
        this.store = s;
        // Base entries take no store, so only HA-enabled entries get the new one.
        for (final ProviderHandle e : entries.values()) {
            if (e.isHAEnabled()) {
                e.setDiameterHA(s);
            }
        }
    }

    /**
     * Synchronized so that two concurrent calls for one identity cannot each put a different new
     * handler. For example, with enabled true and initiated true, a stored BaseHandler is replaced
     * by an HAHandler that carries the current store.
     */
    public synchronized ProviderHandle getOrCreate(final String identity, final boolean initiated) {
        ProviderHandle rv = get(identity);
        // an entry made while HA was set the other way (an earlier stack) is made again
        if (null == rv || rv.isHAEnabled() != (enabled && initiated)) {
            if (enabled && initiated) {
                rv = new HAHandler(identity);
                rv.setDiameterHA(store);
            } else {
                rv = new BaseHandler(identity);
            }
            entries.put(identity, rv);
        }
        
        return rv;
    }

    public ProviderHandle get(final String identity) {
        return entries.get(identity);
    }

    /**
     * Copies the values first, so iterating is unaffected by later puts or removes, and removing
     * through this iterator leaves the registry unchanged.
     */
    public Iterator<ProviderHandle> iterator() {
        return new ArrayList<ProviderHandle>(entries.values()).iterator();
    }

    /**
     * An unknown identity is ignored.
     */
    public void runB(final String identity) {
        final ProviderHandle selected = entries.get(identity);
        if (null != selected) {
            selected.clear();
        }
    }

    public void runBAll() {
        for (final ProviderHandle iterable_element : entries.values()) {
            iterable_element.clear();
        }
    }

    public void runC(final String identity) {
        final ProviderHandle selected = entries.get(identity);
        if (null != selected) {
            selected.flush();
        }
    }

    public void runCAll() {
        for (final ProviderHandle iterable_element : entries.values()) {
            iterable_element.flush();
        }
    }

    public void runA(final String identity) {
        // Any exception from restore is logged at SEVERE and not passed to the caller.
        try {
            final ProviderHandle selected = entries.get(identity);
            if (null != selected) {
                selected.restore();
            }
        } catch (final Exception e) {
            logger.log(Level.SEVERE, TEXTS[1], new Object[]{TEXTS[2], e, e.getMessage()});
        }
    }

    public void runAAll() {
        // The try wraps the whole loop, so the first entry whose restore throws ends the pass for
        // the remaining entries.
        try {
            for (final ProviderHandle iterable_element : entries.values()) {
                iterable_element.restore();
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

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then interns the result.
     */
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
