package fr.lanrenix.diameterimpl.MARBENb;

/**
 * Failure of the transport: a socket could not be opened, read or written, or a peer sent bytes that
 * are not Diameter messages.
 */
public class MARBENe extends Exception {

	private static final long serialVersionUID = 1L;

	public MARBENe(String message) {
		super(message);
	}

	public MARBENe(String message, Throwable cause) {
		super(message, cause);
	}

	public MARBENe(Throwable cause) {
		super(cause);
	}
}
