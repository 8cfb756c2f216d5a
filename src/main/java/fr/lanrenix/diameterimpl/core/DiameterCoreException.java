/*
 * Core-layer subtype of DiameterException whose three constructors pass no detail, a message, or a
 * message and cause straight to the superclass.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class DiameterCoreException extends DiameterException {

    public DiameterCoreException() {
        super();
    }

    public DiameterCoreException(String message) {
        super(message);
    }

    public DiameterCoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
