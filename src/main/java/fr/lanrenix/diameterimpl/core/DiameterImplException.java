/*
 * Gives the implementation its own DiameterException subtype; each constructor only forwards the
 * optional message and cause to the superclass.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class DiameterImplException extends DiameterException {

	public DiameterImplException() {
		super();
	}

	public DiameterImplException(String s) {
		super(s);
	}
	
	
	public DiameterImplException(String s, Throwable cause) {
		super(s, cause);
	}
	
}
