package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

public class NoSuchPeerException extends DiameterException {
    /**
     * Constructs a new {@link NoSuchPeerException}.
     */
    public NoSuchPeerException() {
        super();
    }

    /**
     * Constructs a new {@link NoSuchPeerException}.
     *
     * @param msg the {@code String} representing the exception message
     */
    public NoSuchPeerException(String msg) {
        super(msg);
    }

    
    /**
     * Constructs a new {@link NoSuchPeerException}.
     *
     * @param msg the {@link String} representing the exception message
     * @param t the {@link Throwable} representing the root cause of this exception
     */
    public NoSuchPeerException(String msg, Throwable t) {
        super(msg, t);
    }
}
