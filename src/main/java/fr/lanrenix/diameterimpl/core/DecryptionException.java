package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Raised by MessageCrypter when the values of a grouped AVP cannot be decrypted
 * or fail their integrity check.
 */
public class DecryptionException extends DiameterException {

	private static final long serialVersionUID = 1L;

	public DecryptionException(String message) {
		super(message);
	}
}
