package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.TransportType;
import fr.lanrenix.diameterimpl.MARBENb.TcpConnection;
import fr.lanrenix.diameterimpl.MARBENb.TransportException;
import fr.lanrenix.diameterimpl.MARBENb.TcpTransport;
import fr.lanrenix.diameterimpl.MARBENb.TransportEndpoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Transport manager of a stack: owns the selectable transport (TcpTransport) and the thread of its select
 * loop (SelectLoop, held by TransportThreadState), and one sender thread (SenderThread) per peer. It opens the
 * connections of the peers, identifies the accepted ones by their first message (a CER) and hands
 * every received message to its peer.
 */
public class TransportManager {

	static Logger traceLogger = GatedLogger.getLogger(TransportManager.class.getName());
	static Logger logger = Logger.getLogger(TransportManager.class.getName());

	final PeerManager manager;
	private final TcpTransport transport;
	private TransportThreadState threadState;
	private final ConnectionRecordRegistry records = new ConnectionRecordRegistry();
	private final Map<MARBENkf, SenderThread> senders = new ConcurrentHashMap<MARBENkf, SenderThread>();
	private final java.util.concurrent.atomic.AtomicLong created = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong acceptedCount = new java.util.concurrent.atomic.AtomicLong();

	public TransportManager(PeerManager manager) {
		this.manager = manager;
		this.transport = new TcpTransport(this);
	}

	/**
	 * Starts the select loop and, if a port is given, the listening socket.
	 *
	 * @param listenAddress local address to listen on, null for none
	 * @param listenPort port (0 for any free one)
	 * @throws TransportException if the socket cannot be bound
	 */
	public synchronized void start(String listenAddress, int listenPort) throws TransportException {
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "start {0}:{1}", new Object[] { listenAddress, Integer.valueOf(listenPort) });
		}
		if (threadState == null) {
			threadState = new TransportThreadState(this);
			Thread thread = new Thread(new SelectLoop(this, threadState, transport), "Diameter transport "
					+ manager.getStack().getLocalFQDN());
			thread.setDaemon(true);
			threadState.setThread(thread);
			thread.start();
		}
		if (listenAddress != null) {
			listen(listenAddress, listenPort);
		}
	}

	/**
	 * Opens one more listening socket.
	 *
	 * @return the port bound
	 * @throws TransportException if the socket cannot be bound
	 */
	public int listen(String address, int port) throws TransportException {
		SSLContext context = null;
		String host = address;
		if (host != null && host.regionMatches(true, 0, "tls://", 0, 6)) {
			host = host.substring(6);
			try {
				context = SSLContext.getDefault();
			} catch (Exception e) {
				throw new TransportException("no TLS context", e);
			}
		} else if (host != null && host.regionMatches(true, 0, "tcp://", 0, 6)) {
			host = host.substring(6);
		}
		return transport.listen(host, port, context);
	}

	/**
	 * @return the listening port, -1 if none
	 */
	public int getLocalPort() {
		return transport.getLocalPort();
	}

	/**
	 * Stops the sender threads, closes every socket and ends the select loop.
	 */
	public synchronized void stop() {
		for (MARBENkf peer : senders.keySet().toArray(new MARBENkf[0])) {
			stopSender(peer);
		}
		if (threadState != null) {
			// the flag read by the loop means "stop requested"
			threadState.setStopRequested(true);
		}
		transport.close();
		if (threadState != null) {
			Thread thread = threadState.getThread();
			if (thread != null && thread != Thread.currentThread()) {
				try {
					thread.join(2000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			threadState = null;
		}
	}

	/**
	 * Opens the connection of an initiator peer; the peer hears of the outcome (MARBENkf.initiatorConnected(TcpConnection)
	 * or MARBENkf.connectionFailed()).
	 *
	 * @param peer the peer
	 * @return the connection being opened, null if it could not even start
	 */
	TcpConnection connect(MARBENkf peer) {
		TransportEndpoint remote = peer.getRemoteEndpoint() != null ? peer.getRemoteEndpoint() : TransportEndpoint.parse(peer.getAddress());
		SSLContext context = null;
		if (peer.getTransportType() == TransportType.TLS) {
			try {
				context = SSLContext.getDefault();
			} catch (Exception e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "no TLS context for {0}: {1}", new Object[] { peer.getFQDN(), e.toString() });
				}
				return null;
			}
		}
		try {
			TcpConnection connection = transport.connect(remote, peer, context);
			created.incrementAndGet();
			records.put(new ConnectionRecord(connection, peer));
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, "connecting {0} to {1}", new Object[] { peer.getFQDN(), remote });
			}
			return connection;
		} catch (TransportException e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "cannot connect {0}: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
			}
			return null;
		}
	}

	/**
	 * Makes the sender thread of the peer write to the given connection (started if needed).
	 *
	 * @param peer the peer
	 * @param connection its connection in use
	 */
	synchronized void setHandler(MARBENkf peer, TcpConnection connection) {
		SenderThread sender = senders.get(peer);
		if (sender == null || !sender.isAlive()) {
			sender = new SenderThread(this, peer, connection);
			senders.put(peer, sender);
			sender.setDaemon(true);
			sender.start();
		} else {
			sender.setHandler(connection);
		}
	}

	/**
	 * Closes a connection on purpose (not reported as a disconnection of the peer).
	 */
	void close(TcpConnection connection) {
		if (connection != null) {
			connection.setAttachment(null);
			connection.close();
		}
	}

	/**
	 * Closes every connection of the peer.
	 *
	 * @param peer the peer
	 */
	public void closeConnections(MARBENkf peer) {
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "close connections of {0}", peer.getFQDN());
		}
		for (TcpConnection connection : transport.getConnections()) {
			ConnectionRecord record = records.get(connection);
			if (connection.getAttachment() == peer || (record != null && record.getPeer() == peer)) {
				close(connection);
			}
		}
	}

	/**
	 * Stops the sender thread of the peer and forgets it.
	 *
	 * @param peer the peer
	 */
	public void stopSender(MARBENkf peer) {
		SenderThread sender = senders.remove(peer);
		if (sender != null) {
			sender.shutdown();
		}
	}

	// reports of the transport, called by the select loop

	/**
	 * An opened connection is established.
	 */
	public void connected(TcpConnection connection) {
		MARBENkf peer = peerOf(connection);
		if (peer == null) {
			close(connection);
			return;
		}
		peer.initiatorConnected(connection);
	}

	/**
	 * An opened connection could not be established.
	 */
	public void connectFailed(TcpConnection connection, Exception cause) {
		MARBENkf peer = peerOf(connection);
		records.remove(connection);
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "connection {0} failed: {1}", new Object[] { connection, cause.toString() });
		}
		if (peer != null && connection.getAttachment() == peer) {
			peer.connectionFailed();
		}
	}

	/**
	 * A connection was accepted: it is identified by its first message.
	 */
	public void accepted(TcpConnection connection) {
		acceptedCount.incrementAndGet();
		records.put(new ConnectionRecord(connection, null));
	}

	/**
	 * A message arrived on a connection.
	 */
	public void received(TcpConnection connection, byte[] message) {
		ConnectionRecord record = records.get(connection);
		MARBENkf peer = record != null ? record.getPeer() : null;
		if (peer == null) {
			// first message of an accepted connection: only a CER may open it
			DiameterDecoderImpl reader = manager.getDecoder();
			if (!reader.isRequestBit(message) || reader.getCmdCode(message) != PeerStateMachine.CMD_CE) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "{0} did not start with a CER: closed", connection);
				}
				close(connection);
				return;
			}
			peer = manager.accept(connection, message);
			if (peer == null) {
				close(connection);
				return;
			}
			if (record != null) {
				record.setPeer(peer);
			} else {
				records.put(new ConnectionRecord(connection, peer));
			}
		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, "received {0} bytes from {1}", new Object[] { Integer.valueOf(message.length), connection });
		}
		peer.getStateMachine().noteArrival(message, connection);
		try {
			peer.messageInQueue.put(message);
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "message from {0} lost: {1}", new Object[] { peer.getFQDN(), e.toString() });
			}
		}
	}

	/**
	 * A connection was closed (by the peer, by a failure or on purpose).
	 */
	public void closed(TcpConnection connection) {
		ConnectionRecord record = records.get(connection);
		records.remove(connection);
		if (connection.isClosedLocally()) {
			return;
		}
		MARBENkf peer = record != null ? record.getPeer() : null;
		if (peer == null || connection.getAttachment() != peer) {
			return;
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "connection {0} of {1} lost", new Object[] { connection, peer.getFQDN() });
		}
		peer.getStateMachine().connectionLost(connection);
	}

	private MARBENkf peerOf(TcpConnection connection) {
		ConnectionRecord record = records.get(connection);
		if (record != null && record.getPeer() != null) {
			return record.getPeer();
		}
		Object attachment = connection.getAttachment();
		return attachment instanceof MARBENkf ? (MARBENkf) attachment : null;
	}

	/**
	 * @return the connections opened so far
	 */
	long getCreated() {
		return created.get();
	}

	/**
	 * @return the connections accepted so far
	 */
	long getAccepted() {
		return acceptedCount.get();
	}

	/**
	 * @return the connections open now
	 */
	long getOpenConnections() {
		return transport.getConnections().size();
	}
}
