package fr.lanrenix.diameterimpl.core;

import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks request identifiers in two alternating buckets which a timer
 * purges from the parent one at a time.
 */
public class TimeoutTracker {

    private Timer timer = null;
    private final static Logger logger = GatedLogger.getLogger(decode(toChars("")));
	private final ConcurrentHashMap<Integer, Object> primary = new ConcurrentHashMap<Integer, Object>(8, 0.90f, 1);
	private final ConcurrentHashMap<Integer, Object> secondary = new ConcurrentHashMap<Integer, Object>(8, 0.90f, 1);
	private boolean ready = true;
    private static final String[] TEXTS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

	// the interval is given in seconds
	public TimeoutTracker(final int timeoutInterval, final MARBENkf parent) {
		this.timer = new Timer(TEXTS[3] + parent.getFQDN() + "");
		this.timer.schedule(new TrackerPurgeTask(this, parent), 0, timeoutInterval * 1000L);
		logger.log(Level.INFO, TEXTS[2]);
	}
	public void stop() {
		try {
            if (null != timer) {
                this.timer.cancel();
            }
			logger.log(Level.INFO, TEXTS[1]);
		} catch (Exception e) {
			logger.log(Level.INFO, TEXTS[0], e);
		}
	}


	/**
	 * Removes the identifiers of the bucket not in use from the parent's pendingRequests,
	 * clears that bucket and makes it the current one for the next run.
	 *
	 * @param parent The instance which should be purged.
	 */
	private synchronized void purge(final MARBENkf parent) {
        
		int counter;
        final boolean isLoggable = logger.isLoggable(Level.FINEST);
		if (ready) {
			counter = secondary.size();
			if (counter > 0) {
                final Iterator<Integer> iterator = secondary.keySet().iterator();
				while (iterator.hasNext()) {
                    final int hbh = iterator.next();
					parent.pendingRequests.remove(Integer.valueOf(hbh));
				}
			}
            secondary.clear();
			if (isLoggable) {
				if (counter > 0) {
					logger.log(Level.FINEST, TEXTS[7] + counter + TEXTS[8] + secondary.size() + "" + primary.size());
				}
				logger.log(Level.FINEST, TEXTS[6]);
			}
			ready = false;
		} else {
			counter = primary.size();
			if (counter > 0) {
                final Iterator<Integer> iterator = primary.keySet().iterator();
				while (iterator.hasNext()) {
                    final int hbh = iterator.next();
					parent.pendingRequests.remove(Integer.valueOf(hbh));
				}
			}
            primary.clear();
			if (isLoggable) {
				if (counter > 0) {
					logger.log(Level.FINEST, TEXTS[7] + counter + TEXTS[9] + primary.size() + "" + secondary.size());
				}
				logger.log(Level.FINEST, TEXTS[10]);
			}
			ready = true;
		}
	}

	// lets the scheduled task run the private purge
	static void purge(final TimeoutTracker tracker, final MARBENkf parent) {
		tracker.purge(parent);
	}


    /**
     * Adds the specified identifier to the current bucket and drops it from the other one.
     *
     * @param ident The identifier being added
     */
	public synchronized void register(final int ident) {
        final boolean isLoggable = logger.isLoggable(Level.FINEST);
		if (ready) {
			primary.put(ident, "");
			if (isLoggable) logger.log(Level.FINEST, TimeoutTracker.TEXTS[4] + ident);
			if (secondary.containsKey(ident)) {
				secondary.remove(ident);
			}
		} else {
			secondary.put(ident, "");
			if (isLoggable) logger.log(Level.FINEST, TimeoutTracker.TEXTS[5] + ident);
			if (primary.containsKey(ident)) {
				primary.remove(ident);
			}
		}
	}


    /**
     * Removes the specified identifier from the current bucket, or from the
     * other one if it was not there.
     *
     * @param ident The identifier being removed
     */
	public synchronized void unregister(final int ident) {
		if (ready) {
			if (null == primary.remove(ident)) {
				secondary.remove(ident);
			}
		} else {
			if (null == secondary.remove(ident)) {
				primary.remove(ident);
			}
		}
	}


    private static char[] toChars(final String s) {
        final char[] t = s.toCharArray();
        if (t.length == 1) t[0] ^= 0x21;
        return t;
    }

    private static String decode(final char[] s) {
        final int l = s.length;
        for (int k = 0; k < l; k++) {
            switch (k % 5) {
                case 0: s[k] ^= 0x10;
                    break;
                case 1: s[k] ^= 0x63;
                    break;
                case 2: s[k] ^= 0x04;
                    break;
                case 3: s[k] ^= 0x5B;
                    break;
                default: s[k] ^= 0x21;
                    break;
            }
        }
        return new String(s).intern();
    }
}
