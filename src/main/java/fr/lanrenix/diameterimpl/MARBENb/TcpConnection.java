package fr.lanrenix.diameterimpl.MARBENb;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * One TCP connection to a peer. Reads are started by the select loop of its transport (TcpTransport), and
 * the connection cuts the byte stream into Diameter messages by the length field of their header (3 bytes at offset
 * 1); writes are done by the sender thread of the peer through {@link #send(ByteBuffer)}.
 */
public class TcpConnection {

	/** size of a Diameter header */
	public static final int HEADER_LENGTH = 20;

	/** Diameter version carried in the first byte of every message */
	public static final int VERSION = 1;

	protected final SocketChannel channel;
	protected final TcpTransport transport;
	private final boolean initiator;
	private final TransportEndpoint remote;
	private volatile Object attachment;
	private ByteBuffer in = ByteBuffer.allocate(8192);
	protected final Object writeLock = new Object();
	private final AtomicBoolean closed = new AtomicBoolean();
	private volatile boolean closedLocally;
	private volatile boolean connected;
	SelectionKey key;

	public TcpConnection(TcpTransport transport, SocketChannel channel, TransportEndpoint remote, boolean initiator) {
		this.transport = transport;
		this.channel = channel;
		this.remote = remote;
		this.initiator = initiator;
	}

	/**
	 * Writes as much of the buffer as the socket takes now.
	 *
	 * @param data the bytes to send, from their position
	 * @return the number of bytes written, 0 if the socket took none this time
	 * @throws TransportException if the connection is closed or broken
	 */
	public int send(ByteBuffer data) throws TransportException {
		if (closed.get()) {
			throw new TransportException("connection closed: " + this);
		}
		try {
			int written;
			synchronized (writeLock) {
				written = write(data);
			}
			if (written == 0) {
				// the socket buffer is full: let the peer read before the caller retries
				LockSupport.parkNanos(1000000L);
			}
			return written;
		} catch (IOException e) {
			transport.close(this, false);
			throw new TransportException("write failed on " + this, e);
		}
	}

	/**
	 * Writes bytes to the socket; the TLS connection wraps them first.
	 */
	protected int write(ByteBuffer data) throws IOException {
		return channel.write(data);
	}

	/**
	 * Reads bytes from the socket into the buffer; the TLS connection unwraps them first.
	 *
	 * @return the number of bytes added, -1 at the end of the stream
	 */
	protected int fill(ByteBuffer dst) throws IOException {
		return channel.read(dst);
	}

	/**
	 * Reads what the socket holds and adds every complete message to the list.
	 *
	 * @param messages where the messages go
	 * @return false when the peer closed the connection
	 * @throws IOException if the socket failed
	 * @throws TransportException if the bytes are not Diameter messages
	 */
	boolean read(List<byte[]> messages) throws IOException, TransportException {
		boolean open = true;
		while (true) {
			if (!in.hasRemaining()) {
				grow(in.capacity() * 2);
			}
			int n = fill(in);
			if (n < 0) {
				open = false;
				break;
			}
			if (n == 0) {
				break;
			}
			frame(messages);
		}
		frame(messages);
		return open;
	}

	/**
	 * Cuts the complete messages out of the input buffer (in write mode before and after).
	 */
	private void frame(List<byte[]> messages) throws TransportException {
		in.flip();
		while (in.remaining() >= 4) {
			int start = in.position();
			int version = in.get(start) & 0xff;
			int length = ((in.get(start + 1) & 0xff) << 16) | ((in.get(start + 2) & 0xff) << 8)
					| (in.get(start + 3) & 0xff);
			if (version != VERSION || length < HEADER_LENGTH) {
				in.compact();
				throw new TransportException("not a Diameter message (version " + version + ", length " + length + ") from "
						+ this);
			}
			if (in.remaining() < length) {
				if (length > in.capacity()) {
					in.compact();
					grow(length);
					return;
				}
				break;
			}
			byte[] message = new byte[length];
			in.get(message);
			messages.add(message);
		}
		in.compact();
	}

	private void grow(int capacity) {
		ByteBuffer bigger = ByteBuffer.allocate(Math.max(capacity, in.capacity()));
		in.flip();
		bigger.put(in);
		in = bigger;
	}

	/**
	 * Attaches the object this connection serves (the peer), null to detach it.
	 *
	 * @param attachment the peer
	 */
	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	/**
	 * @return the attached object (the peer), null if none
	 */
	public Object getAttachment() {
		return attachment;
	}

	/**
	 * @return true if this stack opened the connection, false if it accepted it
	 */
	public boolean isInitiator() {
		return initiator;
	}

	/**
	 * @return the remote end point
	 */
	public TransportEndpoint getRemote() {
		return remote;
	}

	/**
	 * @return the local address of the socket, null if unknown
	 */
	public InetSocketAddress getLocalAddress() {
		try {
			SocketAddress address = channel.getLocalAddress();
			return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return true until the connection is closed
	 */
	public boolean isOpen() {
		return !closed.get() && channel.isOpen();
	}

	void setConnected() {
		connected = true;
	}

	/**
	 * @return true if the connection was established at some time (even if closed since)
	 */
	public boolean wasConnected() {
		return connected;
	}

	/**
	 * @return true if this side closed the connection (not the peer, not a failure)
	 */
	public boolean isClosedLocally() {
		return closedLocally;
	}

	/**
	 * Closes the connection on purpose: the transport does not report it as a peer disconnection.
	 */
	public void close() {
		transport.close(this, true);
	}

	/**
	 * Marks the connection closed; true only for the first call.
	 */
	boolean markClosed(boolean local) {
		if (closed.compareAndSet(false, true)) {
			closedLocally = local;
			return true;
		}
		return false;
	}

	SocketChannel channel() {
		return channel;
	}

	@Override
	public String toString() {
		return (initiator ? "I:" : "R:") + remote + (closed.get() ? " (closed)" : "");
	}
}
