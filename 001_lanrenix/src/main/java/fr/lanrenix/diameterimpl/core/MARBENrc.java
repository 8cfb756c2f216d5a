package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Thrown when no application (engine) is registered for an application id.
 */
public class MARBENrc extends DiameterException {

	private static final long serialVersionUID = 1L;

	public MARBENrc() {
		super();
	}

	public MARBENrc(String message) {
		super(message);
	}

	public MARBENrc(String message, Throwable cause) {
		super(message, cause);
	}
}
