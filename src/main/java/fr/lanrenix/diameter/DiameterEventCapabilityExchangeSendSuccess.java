package fr.lanrenix.diameter;

/**
 * This event notices the success of the sending of a capability exchange to a peer.
 */
public class DiameterEventCapabilityExchangeSendSuccess extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The capabilities of the peer */
	private transient Object capabilities;

	public DiameterEventCapabilityExchangeSendSuccess(Object source, Object capabilities) {
		super(source);
		this.capabilities = capabilities;
	}

	public Object getCapabilities() {
		return this.capabilities;
	}
}
