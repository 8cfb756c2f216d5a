package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.MARBENb.TcpConnection;

/**
 * Record of one transport connection and the peer it serves, kept by the transport manager in a
 * ConnectionRecordRegistry (keyed by the connection).
 */
public class ConnectionRecord {

	private final TcpConnection connection;
	private volatile MARBENkf peer;

	public ConnectionRecord(TcpConnection connection, MARBENkf peer) {
		this.connection = connection;
		this.peer = peer;
	}

	/**
	 * @return the connection (the key of the record)
	 */
	public TcpConnection getConnection() {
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
