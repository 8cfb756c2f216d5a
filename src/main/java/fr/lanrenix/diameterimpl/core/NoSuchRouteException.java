package fr.lanrenix.diameterimpl.core;

/**
 * Raised by the route table when the route or the peer to remove is not known.
 */
public class NoSuchRouteException extends RouteException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link NoSuchRouteException}.
     *
     * @param msg the {@link String} representing the exception message
     */
    public NoSuchRouteException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new {@link NoSuchRouteException}.
     *
     * @param msg the {@link String} representing the exception message
     * @param t the {@link Throwable} representing the root cause of this exception
     */
    public NoSuchRouteException(String msg, Throwable t) {
        super(msg, t);
    }
}
