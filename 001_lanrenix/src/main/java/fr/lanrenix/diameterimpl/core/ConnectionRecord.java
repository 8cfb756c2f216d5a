package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.MARBENb.MARBENd;

/**
 * Record of one transport connection and the peer it serves, kept by the transport manager in a
 * ConnectionRecordRegistry (keyed by the connection).
 */
public class ConnectionRecord {

	private final MARBENd connection;
	private volatile MARBENkf peer;

	public ConnectionRecord(MARBENd connection, MARBENkf peer) {
		this.connection = connection;
		this.peer = peer;
	}

	/**
	 * @return the connection (the key of the record)
	 */
	public MARBENd getConnection() {
		return connection;
	}

	/**
	 * @return the peer of the connection, null while the connection has not been identified
	 */
	public MARBENkf getPeer() {
		return peer;
	}

	/**
	 * @param peer the peer the connection now serves
	 */
	public void setPeer(MARBENkf peer) {
		this.peer = peer;
	}

	public String toString() {
		return connection + " -> " + (peer == null ? "?" : peer.getFQDN());
	}
}
