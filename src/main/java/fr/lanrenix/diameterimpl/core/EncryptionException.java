package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Raised by MessageCrypter when the values of a grouped AVP cannot be encrypted.
 */
public class EncryptionException extends DiameterException {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}
}
