/*
 * Diameter exception subtype whose three constructors pass straight through to DiameterException.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class ListenerException extends DiameterException {

	public ListenerException() {
		super();
	}

	public ListenerException(String s) {
		super(s);
	}

	public ListenerException(String s, Throwable cause) {
		super(s, cause);
	}
	
}
