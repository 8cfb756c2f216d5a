package fr.lanrenix.diameterimpl.core;

/**
 * Side of a peer connection: the one this stack opened (initiator) or the one it accepted (responder).
 */
public enum ConnectionSide {
	I_CONNECTION,
	R_CONNECTION
}
