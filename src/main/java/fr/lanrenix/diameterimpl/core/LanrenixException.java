package fr.lanrenix.diameterimpl.core;

/**
 * An <code>Exception</code> extension.
 */
public class LanrenixException extends Exception {
    /**
     * Constructs an instance of LanrenixException with no detail message.
     */
    public LanrenixException() {
    }

    /**
     * Constructs an instance of LanrenixException with the specified detail message.
     *
     * @param message the detail message.
     */
    public LanrenixException(String message) {
        super(message);
    }

    /**
     * Constructs an instance of LanrenixException with the specified detail message and cause.
     *
     * @param message the detail message.
     * @param cause the cause.
     */
    public LanrenixException(String message, Throwable cause) {
        super(message, cause);
    }
}
