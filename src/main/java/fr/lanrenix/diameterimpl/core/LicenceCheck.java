package fr.lanrenix.diameterimpl.core;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence gate of the stack ({@link MARBENqc#MARBENzb()}), consulted before a provider sends a
 * message and by the agents' four-argument send (their own forwarding does not consult it).
 * <p>
 * No licence exists for this stack: every question is answered with a refusal
 * ({@link #MARBENa(int)} and {@link #MARBENb()} give 1, {@link #MARBENc()} gives false) and each
 * refusal is counted (the stack MBean shows the count as the requests discarded due to the licence).
 */
public class LicenceCheck {

    private static final Logger logger = Logger.getLogger(LicenceCheck.class.getName());

    private final AtomicLong refusals = new AtomicLong();

    /**
     * May a provider of this mode send a message?
     *
     * @param providerMode the mode of the provider
     * @return 1: refused, no licence
     */
    public int MARBENa(int providerMode) {
        refuse();
        return 1;
    }

    /**
     * May the relay agent forward a message?
     *
     * @return 1: refused, no licence
     */
    public int MARBENb() {
        refuse();
        return 1;
    }

    /**
     * Is the licensed feature (stateless sending, relay answers) open?
     *
     * @return false: refused, no licence
     */
    public boolean MARBENc() {
        refuse();
        return false;
    }

    /**
     * @return the number of refusals since the stack was created
     */
    public long getRefusals() {
        return refusals.get();
    }

    private void refuse() {
        long n = refusals.incrementAndGet();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "licence check refused ({0} refusals)", n);
        }
    }
}
