package fr.lanrenix.diameterimpl.core;

/**
 * State of an auth session.
 */
public enum MARBENqf {
	IDLE,
	OPEN
}
