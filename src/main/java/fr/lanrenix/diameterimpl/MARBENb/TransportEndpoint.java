package fr.lanrenix.diameterimpl.MARBENb;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Transport end point of a peer: host (name or address) and port.
 */
public class TransportEndpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Diameter port (RFC 6733) used when none is given */
	public static final int DEFAULT_PORT = 3868;

	private final String host;
	private final int port;

	public TransportEndpoint(String host, int port) {
		if (host == null) {
			throw new IllegalArgumentException("host");
		}
		this.host = host;
		this.port = port;
	}

	/**
	 * Reads "host:port", "host" or "[ipv6]:port".
	 *
	 * @param hostPort the text
	 * @return the end point
	 */
	public static TransportEndpoint parse(String hostPort) {
		String text = hostPort.trim();
		String host = text;
		int port = DEFAULT_PORT;
		if (text.startsWith("[")) {
			int end = text.indexOf(']');
			host = text.substring(1, end);
			if (end + 1 < text.length() && text.charAt(end + 1) == ':') {
				port = Integer.parseInt(text.substring(end + 2).trim());
			}
		} else {
			int colon = text.lastIndexOf(':');
			if (colon > 0 && text.indexOf(':') == colon) {
				host = text.substring(0, colon);
				port = Integer.parseInt(text.substring(colon + 1).trim());
			}
		}
		return new TransportEndpoint(host, port);
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	public InetSocketAddress toSocketAddress() {
		return new InetSocketAddress(host, port);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransportEndpoint)) {
			return false;
		}
		TransportEndpoint other = (TransportEndpoint) o;
		return port == other.port && host.equalsIgnoreCase(other.host);
	}

	@Override
	public int hashCode() {
		return host.toLowerCase().hashCode() * 31 + port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
