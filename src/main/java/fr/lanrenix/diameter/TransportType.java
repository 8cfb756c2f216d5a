package fr.lanrenix.diameter;

/**
 * Transport of a peer connection.
 */
public enum TransportType {
	TCP, SCTP, TLS
}
