package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Thrown when no application (engine) is registered for an application id.
 */
public class NoSuchApplicationException extends DiameterException {

	private static final long serialVersionUID = 1L;

	public NoSuchApplicationException() {
		super();
	}

	public NoSuchApplicationException(String message) {
		super(message);
	}

	public NoSuchApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
