package fr.lanrenix.diameterimpl.core;

/**
 * States of the watchdog of a peer connection (RFC 3539 §3.4, reduced).
 */
public enum WatchdogState {
	/** no open connection: the watchdog does not run */
	IDLE,
	/** the connection is open and answered the last watchdog */
	OPEN,
	/** the connection failed to answer a watchdog: it is to be closed */
	DISCON,
	/** a watchdog request was sent and its answer is awaited */
	PENDING
}
