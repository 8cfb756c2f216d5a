package fr.lanrenix.diameter;

/**
 * This event notices the expiry of a session timer.
 * @see DiameterSessionEvent
 */
public class DiameterTimeoutEvent extends DiameterSessionEvent {
	private static final long serialVersionUID = 1L;

	/** The type of the event */
	private int type;

	public DiameterTimeoutEvent(Object source, DiameterSession session, int type) {
		super(source, session);
		this.type = type;
	}

	public int getType() {
		return this.type;
	}
}
