package fr.lanrenix.diameterimpl.core;

/**
 * Kind of an item queued on a peer (PeerQueueItem).
 */
public enum PeerQueueItemType {
	/** a message going out to the peer */
	DOWNSTREAM,
	/** a message received from the peer */
	UPSTREAM,
	/** a transport event (send success or failure) */
	TRANSPORTEVNT,
	/** the connection is to be closed */
	DISCONNECT
}
