package fr.lanrenix.diameter;

/**
 * This event notices the deletion of a Diameter session.
 * @see DiameterSessionEvent
 */
public class DiameterSessionDeletedEvent extends DiameterSessionEvent {
	private static final long serialVersionUID = 1L;

	public DiameterSessionDeletedEvent(Object source, DiameterSession session) {
		super(source, session);
	}
}
