package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Exception thrown when an error occurs while using the Diameter implementation
 */
public class MARBENtc extends DiameterException {

    /**
     * Default constructor
     */
    public MARBENtc() {
        super();
    }

    /**
     * Constructor with a message
     * @param message
     */
    public MARBENtc(String message) {
        super(message);
    }

    /**
     * Constructor wrapping the original exception
     * @param message
     * @param cause
     */
    public MARBENtc(String message, Throwable cause) {
        super(message, cause);
    }
}
