package fr.lanrenix.diameterimpl.MARBENb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * A connection protected by TLS (javax.net.ssl.SSLEngine over the same non-blocking socket). Until the
 * handshake is done {@link #isHandshaking()} is true and writes return 0; the sender thread bounds its
 * retries then (SenderThread).
 */
public class TlsConnection extends TcpConnection {

	/** longest wait for the socket to take encrypted bytes, in ms */
	private static final long FLUSH_LIMIT = 10000L;

	private final SSLEngine engine;
	private final Object engineLock = new Object();
	private ByteBuffer netIn;
	private ByteBuffer netOut;
	private ByteBuffer appIn;
	private volatile boolean handshaking = true;

	public TlsConnection(TcpTransport transport, SocketChannel channel, TransportEndpoint remote, boolean initiator, SSLEngine engine) {
		super(transport, channel, remote, initiator);
		this.engine = engine;
		netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		netOut.flip();
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
	}

	/**
	 * @return true while the TLS handshake is not finished (no application data can be written yet)
	 */
	public boolean isHandshaking() {
		return handshaking;
	}

	/**
	 * Starts the handshake once the TCP connection is up.
	 */
	void begin() {
		boolean done;
		try {
			synchronized (engineLock) {
				engine.beginHandshake();
				handshake();
				done = !handshaking;
			}
		} catch (IOException e) {
			transport.close(this, false);
			return;
		}
		if (done) {
			transport.handshakeDone(this);
		}
	}

	@Override
	protected int write(ByteBuffer data) throws IOException {
		boolean done = false;
		int consumed;
		synchronized (engineLock) {
			if (handshaking) {
				handshake();
				if (handshaking) {
					return 0;
				}
				done = true;
			}
			int before = data.position();
			while (data.hasRemaining()) {
				netOut.compact();
				SSLEngineResult result;
				try {
					result = engine.wrap(data, netOut);
				} finally {
					netOut.flip();
				}
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					netOut = enlarge(netOut, engine.getSession().getPacketBufferSize(), true);
					continue;
				}
				if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
					throw new IOException("TLS engine closed");
				}
				flush();
			}
			consumed = data.position() - before;
		}
		if (done) {
			transport.handshakeDone(this);
		}
		return consumed;
	}

	@Override
	protected int fill(ByteBuffer dst) throws IOException {
		boolean done = false;
		int n;
		int moved;
		synchronized (engineLock) {
			n = channel.read(netIn);
			if (n < 0) {
				try {
					engine.closeInbound();
				} catch (SSLException e) {
					// the peer did not say goodbye: the connection is gone anyway
				}
			}
			boolean wasHandshaking = handshaking;
			unwrap();
			if (handshaking) {
				handshake();
			}
			done = wasHandshaking && !handshaking;
			appIn.flip();
			moved = Math.min(appIn.remaining(), dst.remaining());
			if (moved > 0) {
				ByteBuffer slice = appIn.duplicate();
				slice.limit(slice.position() + moved);
				dst.put(slice);
				appIn.position(appIn.position() + moved);
			}
			appIn.compact();
		}
		if (done) {
			transport.handshakeDone(this);
		}
		if (moved > 0) {
			return moved;
		}
		return n < 0 ? -1 : 0;
	}

	/**
	 * Unwraps the received records into appIn (lock held; netIn in write mode before and after).
	 *
	 * @return true if some bytes were consumed
	 */
	private boolean unwrap() throws IOException {
		boolean progress = false;
		netIn.flip();
		try {
			while (netIn.hasRemaining()) {
				SSLEngineResult result = engine.unwrap(netIn, appIn);
				SSLEngineResult.Status status = result.getStatus();
				if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize(), false);
					continue;
				}
				if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					if (netIn.limit() == netIn.capacity()) {
						netIn.compact();
						netIn = enlarge(netIn, engine.getSession().getPacketBufferSize(), false);
						netIn.flip();
						continue;
					}
					break;
				}
				progress |= result.bytesConsumed() > 0;
				if (status == SSLEngineResult.Status.CLOSED) {
					break;
				}
				SSLEngineResult.HandshakeStatus hs = result.getHandshakeStatus();
				if (hs == SSLEngineResult.HandshakeStatus.FINISHED) {
					handshaking = false;
				}
				while (hs == SSLEngineResult.HandshakeStatus.NEED_TASK || hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
					if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
						runTasks();
					} else {
						wrapHandshake();
					}
					hs = engine.getHandshakeStatus();
				}
				if (result.bytesConsumed() == 0 && result.bytesProduced() == 0) {
					break;
				}
			}
		} finally {
			netIn.compact();
		}
		return progress;
	}

	private void runTasks() {
		Runnable task;
		while ((task = engine.getDelegatedTask()) != null) {
			task.run();
		}
	}

	/**
	 * Wraps one handshake record and sends it (lock held).
	 */
	private void wrapHandshake() throws IOException {
		while (true) {
			netOut.compact();
			SSLEngineResult result;
			try {
				result = engine.wrap(ByteBuffer.allocate(0), netOut);
			} finally {
				netOut.flip();
			}
			if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
				netOut = enlarge(netOut, engine.getSession().getPacketBufferSize(), true);
				continue;
			}
			if (result.getStatus() == SSLEngineResult.Status.CLOSED && !netOut.hasRemaining()) {
				throw new IOException("TLS handshake refused");
			}
			flush();
			if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
				handshaking = false;
			}
			return;
		}
	}

	/**
	 * Runs the handshake as far as it goes without new input (lock held).
	 *
	 * @return true if the handshake is finished
	 */
	private boolean handshake() throws IOException {
		while (handshaking) {
			switch (engine.getHandshakeStatus()) {
			case NEED_TASK:
				runTasks();
				break;
			case NEED_WRAP:
				wrapHandshake();
				break;
			case NEED_UNWRAP:
				if (netIn.position() == 0 || !unwrap()) {
					return false;
				}
				break;
			default:
				// NOT_HANDSHAKING or FINISHED
				handshaking = false;
				break;
			}
		}
		return true;
	}

	/**
	 * Writes netOut (read mode) to the socket, waiting while the socket takes nothing.
	 */
	private void flush() throws IOException {
		long deadline = System.currentTimeMillis() + FLUSH_LIMIT;
		while (netOut.hasRemaining()) {
			if (channel.write(netOut) == 0) {
				if (System.currentTimeMillis() > deadline) {
					throw new IOException("TLS peer does not read");
				}
				LockSupport.parkNanos(1000000L);
			}
		}
	}

	/**
	 * Returns a larger buffer holding the content of the given one.
	 *
	 * @param readMode true if the buffer is in read mode (flipped)
	 */
	private static ByteBuffer enlarge(ByteBuffer buffer, int atLeast, boolean readMode) {
		ByteBuffer bigger = ByteBuffer.allocate(Math.max(atLeast, buffer.capacity() * 2));
		if (!readMode) {
			buffer.flip();
		}
		bigger.put(buffer);
		if (readMode) {
			bigger.flip();
		}
		return bigger;
	}
}
