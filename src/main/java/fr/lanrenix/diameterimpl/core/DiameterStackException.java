/*
 * A DiameterException subtype with no state of its own; all three constructors pass message and
 * cause through unchanged.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class DiameterStackException extends DiameterException {

	public DiameterStackException() {
		super();
	}

	public DiameterStackException(String s) {
		super(s);
	}
	
	
	public DiameterStackException(String s, Throwable cause) {
		super(s, cause);
	}
	
}
