package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Thrown when no application (engine) is registered under an application name.
 */
public class NoSuchApplicationNameException extends DiameterException {

	private static final long serialVersionUID = 1L;

	public NoSuchApplicationNameException(String message) {
		super(message);
	}
}
