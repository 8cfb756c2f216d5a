package fr.lanrenix.diameter;

/**
 * Security of a peer connection.
 */
public enum SecurityType {
	NotSecure, Secure
}
