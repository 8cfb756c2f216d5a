package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSession;

/**
 * Send event of a session: a message a session state machine hands to the
 * router (stack.getRouter().sendSessionMessage(MARBENoe, session)) to be sent to a peer.
 */
public class MARBENoe extends DiameterEvent {

	private static final long serialVersionUID = 1L;

	private final transient DiameterSession session;

	private final transient DiameterMessage message;

	public MARBENoe(DiameterSession session, DiameterMessage message) {
		super(session != null ? session : MARBENoe.class);
		this.session = session;
		this.message = message;
		setApplicationData(message);
	}

	/**
	 * @return the message to send.
	 */
	public DiameterMessage getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "MARBENoe[" + (session != null ? session.getSessionId() : null) + ", " + message + "]";
	}
}
