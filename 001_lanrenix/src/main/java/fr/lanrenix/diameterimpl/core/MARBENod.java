package fr.lanrenix.diameterimpl.core;

/**
 * Target of the watchdog timer of a peer (MARBENgg): called once per watchdog interval.
 */
public interface MARBENod {

	/**
	 * The watchdog interval elapsed.
	 */
	void MARBENe();
}
