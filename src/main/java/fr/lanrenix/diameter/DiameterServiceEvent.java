package fr.lanrenix.diameter;

/**
 * This event notices the result of the authorization of a session (0 authorized, 1 rejected, 3 no result).
 * @see DiameterSessionEvent
 */
public class DiameterServiceEvent extends DiameterSessionEvent {
	private static final long serialVersionUID = 1L;

	/** The type of the event */
	private int type;

	public DiameterServiceEvent(Object source, DiameterSession session, int type) {
		super(source, session);
		this.type = type;
	}

	public int getType() {
		return this.type;
	}
}
