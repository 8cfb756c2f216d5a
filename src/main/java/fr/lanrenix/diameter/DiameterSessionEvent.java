package fr.lanrenix.diameter;

/**
 * An event related to a Diameter session.
 * @see DiameterEvent
 */
public class DiameterSessionEvent extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The relevant session for the event */
	private transient DiameterSession session;

	public DiameterSessionEvent(Object source, DiameterSession session) {
		super(source);
		this.session = session;
	}

	public DiameterSession getDiameterSession() {
		return this.session;
	}

	public void setDiameterSession(DiameterSession session) {
		this.session = session;
	}
}
