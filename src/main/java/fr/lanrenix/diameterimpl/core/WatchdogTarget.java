package fr.lanrenix.diameterimpl.core;

/**
 * Target of the watchdog timer of a peer (PeerWatchdogTask): called once per watchdog interval.
 */
public interface WatchdogTarget {

	/**
	 * The watchdog interval elapsed.
	 */
	void intervalElapsed();
}
