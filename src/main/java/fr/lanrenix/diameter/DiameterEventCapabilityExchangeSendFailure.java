package fr.lanrenix.diameter;

/**
 * This event notices the failure of the sending of a capability exchange to a peer.
 */
public class DiameterEventCapabilityExchangeSendFailure extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The capabilities of the peer */
	private transient Object capabilities;

	/** The cause of the failure */
	private int cause;

	public DiameterEventCapabilityExchangeSendFailure(Object source, Object capabilities, int cause) {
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
