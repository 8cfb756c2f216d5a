package fr.lanrenix.diameterimpl.core;

/**
 * State of a stateless server session state machine.
 */
public enum MARBENxd {
	IDLE
}
