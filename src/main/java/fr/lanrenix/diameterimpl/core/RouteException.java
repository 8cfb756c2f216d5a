package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class RouteException extends DiameterException {
    /**
     * Constructs a new {@link RouteException}.
     *
     * @param msg the {@link String} representing the exception message
     */
    public RouteException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new {@link RouteException}.
     *
     * @param msg the {@link String} representing the exception message
     * @param t the {@link Throwable} representing the root cause of this exception
     */
    public RouteException(String msg, Throwable t) {
        super(msg, t);
    }
}
