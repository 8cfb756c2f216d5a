package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Thrown when an element cannot be registered because another one already holds its key.
 */
public class DuplicateKeyException extends DiameterException {

	private static final long serialVersionUID = 1L;

	public DuplicateKeyException() {
		super();
	}

	public DuplicateKeyException(String message) {
		super(message);
	}

	public DuplicateKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
