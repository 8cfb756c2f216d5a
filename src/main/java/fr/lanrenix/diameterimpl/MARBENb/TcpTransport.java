package fr.lanrenix.diameterimpl.MARBENb;

import fr.lanrenix.diameterimpl.core.TransportManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * The selectable TCP transport of a stack: its listening socket and all its connections, driven by
 * one select loop (SelectLoop). {@link #registerPending(Selector)} registers the sockets opened since the last
 * turn, {@link #handleReadyKeys(Selector)} accepts, completes connections and reads; what happens is
 * reported to the transport manager (TransportManager).
 */
public class TcpTransport {

	private static final Logger LOG = Logger.getLogger(TcpTransport.class.getName());

	private final TransportManager owner;
	private final Queue<Object[]> registrations = new ConcurrentLinkedQueue<Object[]>();
	private final Set<TcpConnection> connections = ConcurrentHashMap.newKeySet();
	private volatile Selector selector;
	private ServerSocketChannel server;
	private final List<ServerSocketChannel> servers = new ArrayList<ServerSocketChannel>();
	private final java.util.Map<ServerSocketChannel, SSLContext> serverTls = new ConcurrentHashMap<ServerSocketChannel, SSLContext>();
	private volatile boolean closed;

	public TcpTransport(TransportManager owner) {
		this.owner = owner;
	}

	/**
	 * Opens the listening socket now (so that its port is known at once); it is registered with the
	 * selector at the next turn of the loop.
	 *
	 * @param host the local address, null or empty for every address
	 * @param port the port, 0 for any free port
	 * @param tls the context for TLS connections, null for plain TCP
	 * @return the port bound
	 * @throws TransportException if the socket cannot be bound
	 */
	public synchronized int listen(String host, int port, SSLContext tls) throws TransportException {
		if (closed) {
			throw new TransportException("transport closed");
		}
		try {
			ServerSocketChannel channel = ServerSocketChannel.open();
			channel.configureBlocking(false);
			channel.socket().setReuseAddress(true);
			InetSocketAddress address = (host == null || host.length() == 0) ? new InetSocketAddress(port)
					: new InetSocketAddress(host, port);
			try {
				channel.bind(address);
			} catch (IOException e) {
				channel.close();
				throw e;
			}
			if (server == null) {
				server = channel;
			}
			servers.add(channel);
			if (tls != null) {
				serverTls.put(channel, tls);
			}
			registrations.add(new Object[] { channel, Integer.valueOf(SelectionKey.OP_ACCEPT), null });
			wakeup();
			if (LOG.isLoggable(Level.INFO)) {
				LOG.log(Level.INFO, "listening on {0}", channel.getLocalAddress());
			}
			return channel.socket().getLocalPort();
		} catch (IOException e) {
			throw new TransportException("cannot listen on " + host + ":" + port, e);
		}
	}

	/**
	 * @return the port of the listening socket, -1 if none
	 */
	public synchronized int getLocalPort() {
		if (server == null || !server.isOpen()) {
			return -1;
		}
		return server.socket().getLocalPort();
	}

	/**
	 * Starts a connection to a peer; the manager hears of its outcome (connected or failed).
	 *
	 * @param remote where to connect
	 * @param attachment what the connection serves (the peer)
	 * @param tls the context for a TLS connection, null for plain TCP
	 * @return the connection, not yet established
	 * @throws TransportException if no socket can be opened
	 */
	public TcpConnection connect(TransportEndpoint remote, Object attachment, SSLContext tls) throws TransportException {
		if (closed) {
			throw new TransportException("transport closed");
		}
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.socket().setTcpNoDelay(true);
			TcpConnection connection = create(channel, remote, true, tls);
			connection.setAttachment(attachment);
			connections.add(connection);
			boolean done = channel.connect(remote.toSocketAddress());
			registrations.add(new Object[] { channel,
					Integer.valueOf(done ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT), connection });
			if (done) {
				registrations.add(new Object[] { null, null, connection });
			}
			wakeup();
			return connection;
		} catch (IOException | RuntimeException e) {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ignored) {
					// nothing more to free
				}
			}
			throw new TransportException("cannot connect to " + remote, e);
		}
	}

	private TcpConnection create(SocketChannel channel, TransportEndpoint remote, boolean initiator, SSLContext tls) {
		if (tls == null) {
			return new TcpConnection(this, channel, remote, initiator);
		}
		SSLEngine engine = initiator ? tls.createSSLEngine(remote.getHost(), remote.getPort()) : tls.createSSLEngine();
		engine.setUseClientMode(initiator);
		return new TlsConnection(this, channel, remote, initiator, engine);
	}

	/**
	 * Registers the sockets opened since the last turn.
	 *
	 * @param sel the selector of the loop
	 * @return false once the transport is closed
	 */
	public boolean registerPending(Selector sel) {
		selector = sel;
		Object[] item;
		while ((item = registrations.poll()) != null) {
			TcpConnection connection = (TcpConnection) item[2];
			if (item[0] == null) {
				// a connection that completed at once
				established(connection);
				continue;
			}
			java.nio.channels.SelectableChannel channel = (java.nio.channels.SelectableChannel) item[0];
			try {
				SelectionKey key = channel.register(sel, ((Integer) item[1]).intValue(), connection);
				if (connection != null) {
					connection.key = key;
				}
			} catch (IOException | RuntimeException e) {
				if (connection != null) {
					failed(connection, e);
				}
			}
		}
		return !closed;
	}

	/**
	 * Handles the ready keys: accepts, completes connections, reads messages.
	 *
	 * @param sel the selector of the loop
	 * @throws TransportException if the selector itself failed
	 */
	public void handleReadyKeys(Selector sel) throws TransportException {
		Set<SelectionKey> ready;
		try {
			ready = sel.selectedKeys();
		} catch (ClosedSelectorException e) {
			throw new TransportException("selector closed", e);
		}
		Iterator<SelectionKey> it = ready.iterator();
		while (it.hasNext()) {
			SelectionKey key = it.next();
			it.remove();
			TcpConnection connection = (TcpConnection) key.attachment();
			try {
				if (!key.isValid()) {
					continue;
				}
				if (key.isAcceptable()) {
					accept((ServerSocketChannel) key.channel(), sel);
				} else if (key.isConnectable()) {
					finishConnect(connection, key);
				} else if (key.isReadable()) {
					read(connection);
				}
			} catch (java.nio.channels.CancelledKeyException e) {
				// closed by another thread meanwhile
			} catch (RuntimeException e) {
				if (LOG.isLoggable(Level.WARNING)) {
					LOG.log(Level.WARNING, "transport error on " + connection, e);
				}
				if (connection != null) {
					close(connection, false);
				}
			}
		}
	}

	private void accept(ServerSocketChannel serverChannel, Selector sel) {
		SocketChannel channel;
		try {
			channel = serverChannel.accept();
			if (channel == null) {
				return;
			}
			channel.configureBlocking(false);
			channel.socket().setTcpNoDelay(true);
		} catch (IOException e) {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.log(Level.WARNING, "accept failed: {0}", e.toString());
			}
			return;
		}
		TransportEndpoint remote;
		try {
			InetSocketAddress address = (InetSocketAddress) channel.getRemoteAddress();
			remote = new TransportEndpoint(address.getAddress().getHostAddress(), address.getPort());
		} catch (IOException e) {
			remote = new TransportEndpoint("?", 0);
		}
		TcpConnection connection = create(channel, remote, false, serverTls.get(serverChannel));
		connections.add(connection);
		try {
			connection.key = channel.register(sel, SelectionKey.OP_READ, connection);
		} catch (IOException e) {
			close(connection, false);
			return;
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "accepted {0}", connection);
		}
		owner.accepted(connection);
		if (connection instanceof TlsConnection) {
			((TlsConnection) connection).begin();
		} else {
			connection.setConnected();
		}
	}

	private void finishConnect(TcpConnection connection, SelectionKey key) {
		try {
			connection.channel().finishConnect();
			key.interestOps(SelectionKey.OP_READ);
		} catch (IOException e) {
			failed(connection, e);
			return;
		}
		established(connection);
	}

	private void established(TcpConnection connection) {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "connected {0}", connection);
		}
		if (connection instanceof TlsConnection) {
			// reported once the handshake is done
			((TlsConnection) connection).begin();
		} else {
			handshakeDone(connection);
		}
	}

	/**
	 * The connection can carry messages: an opened one is reported to the manager.
	 */
	void handshakeDone(TcpConnection connection) {
		connection.setConnected();
		if (connection.isInitiator()) {
			owner.connected(connection);
		}
	}

	private void failed(TcpConnection connection, Exception e) {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "connection to {0} failed: {1}", new Object[] { connection.getRemote(), e.toString() });
		}
		if (connection.markClosed(false)) {
			connections.remove(connection);
			closeChannel(connection);
			owner.connectFailed(connection, e);
		}
	}

	private void read(TcpConnection connection) {
		List<byte[]> messages = new ArrayList<byte[]>(2);
		boolean open;
		try {
			open = connection.read(messages);
		} catch (IOException e) {
			open = false;
		} catch (TransportException e) {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.log(Level.WARNING, e.getMessage());
			}
			open = false;
		}
		for (byte[] message : messages) {
			owner.received(connection, message);
		}
		if (!open) {
			close(connection, false);
		}
	}

	/**
	 * Closes a connection; a connection not closed on purpose is reported to the manager.
	 *
	 * @param connection the connection
	 * @param local true if this side closes it on purpose
	 */
	void close(TcpConnection connection, boolean local) {
		if (!connection.markClosed(local)) {
			return;
		}
		connections.remove(connection);
		closeChannel(connection);
		if (connection.isInitiator() && !connection.wasConnected() && !local) {
			owner.connectFailed(connection, new IOException("closed before being established"));
		} else {
			owner.closed(connection);
		}
	}

	private void closeChannel(TcpConnection connection) {
		if (connection.key != null) {
			connection.key.cancel();
		}
		try {
			connection.channel().close();
		} catch (IOException e) {
			// already gone
		}
	}

	/**
	 * Wakes the select loop up so that it registers new sockets.
	 */
	public void wakeup() {
		Selector current = selector;
		if (current != null) {
			current.wakeup();
		}
	}

	/**
	 * Closes the listening socket and every connection.
	 */
	public void close() {
		closed = true;
		synchronized (this) {
			for (ServerSocketChannel channel : servers) {
				try {
					channel.close();
				} catch (IOException e) {
					// already gone
				}
			}
		}
		for (TcpConnection connection : connections.toArray(new TcpConnection[0])) {
			close(connection, true);
		}
		wakeup();
	}

	/**
	 * @return the open connections
	 */
	public List<TcpConnection> getConnections() {
		return new ArrayList<TcpConnection>(connections);
	}
}
