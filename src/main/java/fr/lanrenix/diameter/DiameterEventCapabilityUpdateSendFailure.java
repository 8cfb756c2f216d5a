package fr.lanrenix.diameter;

/**
 * This event notices the failure of the sending of a capability update to a peer.
 */
public class DiameterEventCapabilityUpdateSendFailure extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The capabilities of the peer */
	private transient Object capabilities;

	/** The cause of the failure */
	private int cause;

	public DiameterEventCapabilityUpdateSendFailure(Object source, Object capabilities, int cause) {
		super(source);
		this.capabilities = capabilities;
		this.cause = cause;
	}

	public Object getCapabilities() {
		return this.capabilities;
	}

	public int getCause() {
		return this.cause;
	}
}
