package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Thrown when an element cannot be registered because another one already holds its key.
 */
public class MARBENsc extends DiameterException {

	private static final long serialVersionUID = 1L;

	public MARBENsc() {
		super();
	}

	public MARBENsc(String message) {
		super(message);
	}

	public MARBENsc(String message, Throwable cause) {
		super(message, cause);
	}
}
