package fr.lanrenix.diameter;

/**
 * This event notices the failure of a message of a session.
 * @see DiameterSessionEvent
 */
public class DiameterSessionErrorEvent extends DiameterSessionEvent {
	private static final long serialVersionUID = 1L;

	/** The type of the event */
	private int type;

	public DiameterSessionErrorEvent(Object source, DiameterSession session, int type) {
		super(source, session);
		this.type = type;
	}

	public int getType() {
		return this.type;
	}
}
