package fr.lanrenix.diameter;

/**
 * This event notices the success of the sending of a capability update to a peer.
 */
public class DiameterEventCapabilityUpdateSendSuccess extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The capabilities of the peer */
	private transient Object capabilities;

	public DiameterEventCapabilityUpdateSendSuccess(Object source, Object capabilities) {
		super(source);
		this.capabilities = capabilities;
	}

	public Object getCapabilities() {
		return this.capabilities;
	}
}
