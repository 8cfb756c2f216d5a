package fr.lanrenix.diameterimpl.core;

/**
 * Exception thrown when an error occurs while using the Diameter implementation
 */
public class DiameterRuntimeException extends RuntimeException {

    /**
     * Constructor wrapping the original exception
     * @param message
     * @param cause
     */
    public DiameterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
