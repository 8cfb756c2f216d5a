/*
 * Extends DiameterException with no-argument, message, and message-with-cause constructors, each
 * passing its arguments unchanged to the superclass.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class DiameterProtocolException extends DiameterException
{
    public DiameterProtocolException()
    {
    }

    public DiameterProtocolException(String message)
    {
        super(message);
    }

    public DiameterProtocolException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
