package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class MARBENbd extends DiameterException {

	/**
	 * Creates a new exception with the given message.
	 * 
	 * @param message
	 *            The error message.
	 */
	public MARBENbd(String message) {
		super(message);
	}

}
