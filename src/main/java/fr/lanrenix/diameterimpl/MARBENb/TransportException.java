package fr.lanrenix.diameterimpl.MARBENb;

/**
 * Failure of the transport: a socket could not be opened, read or written, or a peer sent bytes that
 * are not Diameter messages.
 */
public class TransportException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransportException(Throwable cause) {
		super(cause);
	}
}
