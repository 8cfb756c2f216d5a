package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.MARBENb.MARBENd;

/**
 * Record of one transport connection and the peer it serves, kept by the transport manager in a
 * ConnectionRecordRegistry (keyed by the connection).
 */
public class MARBENre {

	private final MARBENd connection;
	private volatile MARBENkf peer;

	public MARBENre(MARBENd connection, MARBENkf peer) {
		this.connection = connection;
		this.peer = peer;
	}

	/**
	 * @return the connection (the key of the record)
	 */
	public MARBENd MARBENe() {
		return connection;
	}

	/**
	 * @return the peer of the connection, null while the connection has not been identified
	 */
	public MARBENkf MARBENb() {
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
