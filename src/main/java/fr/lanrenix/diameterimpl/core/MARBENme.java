package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionEvent;

/**
 * A message was handed to the transport (the success twin of MARBENle). Posted back into the peer by
 * the sender thread; sessions receive it as the confirmation of their sends.
 */
public class MARBENme extends DiameterSessionEvent {
	private static final long serialVersionUID = 1L;

	private final int eventType;

	public MARBENme(Object source, DiameterSession session, int eventType) {
		super(source, session);
		this.eventType = eventType;
	}

	public String toString() {
		return getClass().getSimpleName() + "(" + eventType + ")";
	}
}
