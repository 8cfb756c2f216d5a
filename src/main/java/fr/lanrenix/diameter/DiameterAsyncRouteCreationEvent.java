package fr.lanrenix.diameter;

/**
 * This event notices the end of an asynchronous route creation.
 * The cause is 0 on success, 1 for a bad URI, 2 for an unknown host, 3 for an unknown peer.
 */
public class DiameterAsyncRouteCreationEvent extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The peer created for the route */
	private transient DiameterPeer peer;

	private boolean success;

	private int cause;

	public DiameterAsyncRouteCreationEvent(Object source, DiameterPeer peer, boolean success, int cause) {
		super(source);
		this.peer = peer;
		this.success = success;
		this.cause = cause;
	}

	public DiameterPeer getPeer() {
		return this.peer;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public int getCause() {
		return this.cause;
	}
}
