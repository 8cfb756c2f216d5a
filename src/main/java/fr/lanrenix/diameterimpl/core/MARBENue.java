package fr.lanrenix.diameterimpl.core;

/**
 * Authorization state of an auth session.
 */
public enum MARBENue {
	PENDING,
	AUTHORIZED,
	REJECTED
}
