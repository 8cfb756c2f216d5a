package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Raised by MessageCrypter when the values of a grouped AVP cannot be decrypted
 * or fail their integrity check.
 */
public class MARBENcc extends DiameterException {

	private static final long serialVersionUID = 1L;

	public MARBENcc(String message) {
		super(message);
	}
}
