/*
 * Runs Diameter peers over TCP on the loopback address, either stack against stack or a stack
 * against a hand-written peer on a plain socket. The byte helpers avp, u32, str, cat and message
 * build raw headers and AVPs padded to four bytes. read, find and next parse messages back, and
 * next answers the stack's watchdog requests while it waits. The socket, listening and stack
 * fields hold whatever a test opened, so the @AfterEach hook closes them even on failure. props
 * and waitFor are package-visible and used by the other tests.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterEventCapabilityExchangeSendSuccess;
import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterStack;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Peers over TCP. Two stacks connect, exchange capabilities, keep the link with watchdogs and disconnect; the
 * rules of the peer state machine are checked on the wire against a hand-written peer (a plain socket).
 */
class PeerTest {

	private DiameterStack server, client;
	private Socket socket;
	private ServerSocket listening;

	@AfterEach
	void removeStacks() throws IOException {
		Loopback.remove(client, server);
		if (socket != null) {
			socket.close();
		}
		if (listening != null) {
			listening.close();
		}
	}

	@Test
	void peersExchangeCapabilitiesKeepWatchdogsAndDisconnect() throws Exception {
		// A watchdog interval of 1 makes watchdogs fire within the waits of this test.
		Properties tw = props("watchdog.interval", "1");
		server = Loopback.server("server.realm", "server.j6", tw);
		Loopback.Recorder serverEvents = new Loopback.Recorder();
		server.createDiameterProvider(Loopback.COMMON, null).setDiameterListener(serverEvents);
		client = Loopback.client("client.realm", "client.j6", tw, server);
		DiameterPeer toServer = Loopback.open(client, "server.j6");
		DiameterPeer toClient = Loopback.open(server, "client.j6");
		// Waiting for the server's capability event makes sure the exchange has finished before
		// the peers' realms are read.
		assertNotNull(serverEvents.next(DiameterEventCapabilityExchangeSendSuccess.class), "capability event");
		assertEquals("server.realm", toServer.getPeerRealm());
		assertEquals("client.realm", toClient.getPeerRealm());

		// an idle link is kept by watchdogs: the client's peer counters show DWRs sent and their DWAs
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		// The client's peer MBean is read from the platform MBean server in the same process, so
		// no JMX connector is needed.
		ObjectName name = ((DiameterStackImpl) client).getPeerManager().getMBeanName((MARBENkf) toServer);
		// Two watchdog answers mean at least two full rounds passed with the link kept OPEN.
		waitFor(() -> counter(mbeans, name, "PeerNbResponsesRcvd") >= 2, "watchdog answers");
		assertTrue(counter(mbeans, name, "PeerNbRequestsSent") >= 2);
		assertEquals("OPEN", mbeans.getAttribute(name, "PeerWatchdogFSMState"));
		assertTrue(((MARBENkf) toClient).isOpen(), "still open after the watchdog intervals");

		// Removing the client stack must close the server's side of the link and unregister the
		// client's peer MBean.
		Loopback.remove(client);
		client = null;
		waitFor(() -> !((MARBENkf) toClient).isOpen(), "the server's peer closes");
		assertFalse(mbeans.isRegistered(name), "peer MBean gone with its stack");
	}

	@Test
	void responderAnswersBaseRequestsOnTheWire() throws Exception {
		Properties agent = props("relay.agent", "true");
		server = Loopback.server("server.realm", "server.j6w", agent);
		Loopback.Recorder events = new Loopback.Recorder();
		Traffic.provider(server, Traffic.APP, null).setDiameterListener(events);
		DataInputStream in = connect(Loopback.port(server));
		// 0x80000101 is the R bit with command 257, a CER. The long id 1 puts 0 in hop-by-hop and
		// 1 in end-to-end. cerAvps(0) sends no Auth-Application-Id.
		write(message(0x80000101, 0, 1, cerAvps(0)));
		byte[] cea = read(in);
		assertEquals(0x00000101, ByteBuffer.wrap(cea).getInt(4), "CEA");
		// Bytes 12 to 19 hold both ids, and the answer must echo the CER's.
		assertEquals(1L, ByteBuffer.wrap(cea).getLong(12), "ids of the CER");
		assertEquals(2001, resultCode(cea));
		// 264 is Origin-Host; the CEA must name the server stack.
		assertEquals("server.j6w", text(cea, 264));
		// 0x118 is command 280, a DWR, carrying Origin-Host (264) and Origin-Realm (296).
		write(message(0x80000118, 0, 2, str(264, "raw.j6"), str(296, "raw.realm")));
		// next skips messages of other commands and answers the stack's own DWRs until the DWA
		// arrives.
		byte[] dwa = next(in, 0x118);
		assertEquals(2L, ByteBuffer.wrap(dwa).getLong(12));
		assertEquals(2001, resultCode(dwa));

		// no engine for application 77: APPLICATION_UNSUPPORTED with the E bit
		write(message(0xC0000113, 77, 3, request("raw;77")));
		byte[] refused = next(in, 0x113);
		assertEquals(3007, resultCode(refused));
		// Byte 4 holds the flags, and 0x20 in it is the E bit.
		assertTrue((refused[4] & 0x20) != 0, "E bit");

		// traffic state (agent stack): a peer that may not send to this stack gets UNABLE_TO_DELIVER
		DiameterPeer peer = server.getDiameterPeer("raw.j6");
		peer.setTrafficState(DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE);
		write(message(0xC0000113, Traffic.APP, 4, request("raw;4")));
		// While receiving is disabled the request is answered with 3002 and never reaches the
		// listener; after ENABLE_ALL, request 5 arrives with its Session-Id.
		assertEquals(3002, resultCode(next(in, 0x113)));
		peer.setTrafficState(DiameterPeer.TrafficState.ENABLE_ALL);
		write(message(0xC0000113, Traffic.APP, 5, request("raw;5")));
		DiameterMessageEvent delivered = events.next(DiameterMessageEvent.class);
		assertNotNull(delivered, "delivered once the traffic state lets it in");
		assertEquals("raw;5", delivered.getDiameterMessage().getSessionIdAVPValue());

		// 0x11A is command 282, a DPR; AVP 273 is Disconnect-Cause with value 0.
		write(message(0x8000011A, 0, 6, str(264, "raw.j6"), str(296, "raw.realm"), u32(273, 0)));
		byte[] dpa = next(in, 0x11A);
		assertEquals(6L, ByteBuffer.wrap(dpa).getLong(12));
		assertEquals(2001, resultCode(dpa));
		// After the DPA the stack closes the socket, so the next read reaches end of stream.
		assertThrows(EOFException.class, () -> next(in, 0), "the connection goes after the DPA");
		waitFor(() -> !((MARBENkf) peer).isOpen(), "peer closed");
	}

	@Test
	void capabilitiesWithoutCommonApplicationAreRefused() throws Exception {
		server = Loopback.server("server.realm", "server.j6c", null);
		Traffic.provider(server, Traffic.APP, null);
		DataInputStream in = connect(Loopback.port(server));
		// The Auth-Application-Id is one above the provider's application, so the two sides share
		// no application.
		write(message(0x80000101, 0, 1, cerAvps(Traffic.APP + 1)));
		assertEquals(5010, resultCode(read(in)), "NO_COMMON_APPLICATION");
		assertThrows(EOFException.class, () -> read(in));
		DiameterPeer peer = server.getDiameterPeer("raw.j6");
		// The refused peer is either not recorded at all or recorded as closed.
		assertTrue(peer == null || !((MARBENkf) peer).isOpen());
	}

	@Test
	void unansweredWatchdogClosesTheLink() throws Exception {
		server = Loopback.server("server.realm", "server.j6d", props("watchdog.interval", "1"));
		DataInputStream in = connect(Loopback.port(server));
		write(message(0x80000101, 0, 1, cerAvps(0)));
		assertEquals(2001, resultCode(read(in)));
		// Timing starts after the CEA; the first DWR is read with read, not next, so it stays
		// unanswered and the link must close within 6 seconds.
		long start = System.currentTimeMillis();
		assertEquals(0x80000118, ByteBuffer.wrap(read(in)).getInt(4), "DWR after Tw");
		assertThrows(EOFException.class, () -> next(in, 0), "closed when the DWR stays unanswered");
		assertTrue(System.currentTimeMillis() - start < 6000);
		waitFor(() -> !((MARBENkf) server.getDiameterPeer("raw.j6")).isOpen(), "peer closed");
	}

	@Test
	void initiatorClosesOnRefusalReconnectsAndDisconnectsWithDpr() throws Exception {
		// The test listens itself, so the client stack connects as initiator to raw.j6 at this
		// port; reconnect.interval 1 keeps the reconnect waits short.
		listening = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		client = DiameterFactory.getInstance().createDiameterStack("client.realm", "client.j6i",
				props("peers", "raw.j6=127.0.0.1:" + listening.getLocalPort(), "reconnect.interval", "1"));
		DataInputStream in = accept();
		byte[] cer = read(in);
		assertEquals(0x80000101, ByteBuffer.wrap(cer).getInt(4));
		assertEquals("client.j6i", text(cer, 264));
		long refused = System.currentTimeMillis();
		write(answer(cer, 5010));
		assertThrows(EOFException.class, () -> read(in), "a refused CEA closes the connection");
		// A 5010 CEA must close the link within 900 ms, well before any answer timeout could.
		assertTrue(System.currentTimeMillis() - refused < 900, "at once, not after the timeout");

		// After the refusal the stack connects again, and a 2001 CEA opens the peer.
		DataInputStream again = accept();
		write(answer(read(again), 2001));
		Loopback.open(client, "raw.j6");
		// Closing the socket drops the open link. The stack must connect a third time; that CER is
		// left unanswered and closed, so a fourth connection is accepted and opened.
		socket.close();
		DataInputStream third = accept();
		assertEquals(0x80000101, ByteBuffer.wrap(read(third)).getInt(4), "a lost link is connected again");
		socket.close();
		DataInputStream last = accept();
		write(answer(read(last), 2001));
		Loopback.open(client, "raw.j6");
		Loopback.remove(client);
		client = null;
		// Removing the client must send a request (flag 0x80) of command 282 carrying
		// Disconnect-Cause on the open link.
		byte[] dpr = next(last, 0x11A);
		assertTrue(dpr.length > 20 && (dpr[4] & 0x80) != 0, "DPR on removal");
		assertNotNull(find(dpr, 273), "Disconnect-Cause");
	}

	@Test
	void simultaneousConnectionsElectOne() throws Exception {
		server = Loopback.server("realm.x", "x.j6e", null);
		client = Loopback.server("realm.y", "y.j6e", null);
		server.createDiameterRoute("realm.y", 0, Loopback.COMMON, "y.j6e", "127.0.0.1:" + Loopback.port(client), 1, false);
		client.createDiameterRoute("realm.x", 0, Loopback.COMMON, "x.j6e", "127.0.0.1:" + Loopback.port(server), 1, false);
		Loopback.open(server, "y.j6e");
		Loopback.open(client, "x.j6e");
		PeerManager x = ((DiameterStackImpl) server).getPeerManager(), y = ((DiameterStackImpl) client).getPeerManager();
		waitFor(() -> x.getNbCurrentConnections() == 1 && y.getNbCurrentConnections() == 1, "one connection each");
		assertEquals(1, x.getPeers().size());
		assertEquals(1, y.getPeers().size());
	}

	@Test
	void workerShutDownRightAfterItsStartEnds() throws Exception {
		// run sleeps 300 ms before entering the loop, so shutdown() is called before the loop
		// starts; the loop must still see it and end within the 3-second join.
		WorkerThread worker = new WorkerThread(null, "worker.j6", () -> { }) {
			@Override
			public void run() {
				try {
					Thread.sleep(300); // the new thread reaches the worker loop after shutdown()
				} catch (InterruptedException e) {
					// goes on into the loop
				}
				super.run();
			}
		};
		worker.start();
		worker.shutdown();
		worker.join(3000);
		// alive is read before interrupt, so the assertion reflects shutdown alone; the interrupt
		// only keeps a stuck loop from outliving the test.
		boolean alive = worker.isAlive();
		worker.interrupt(); // ends a loop left running
		assertFalse(alive, "the worker loop ends");
	}

	// ---------------------------------------------------------------- a hand-written peer

	private DataInputStream connect(int port) throws IOException {
		// A 10-second read timeout turns a missing message into a SocketTimeoutException instead
		// of a hung test.
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(10000);
		return new DataInputStream(socket.getInputStream());
	}

	private DataInputStream accept() throws IOException {
		// accept gets the same timeout, in case the stack never connects.
		listening.setSoTimeout(10000);
		socket = listening.accept();
		socket.setSoTimeout(10000);
		return new DataInputStream(socket.getInputStream());
	}

	private void write(byte[] message) throws IOException {
		socket.getOutputStream().write(message);
	}

	private static byte[] cerAvps(int application) {
		byte[] base = cat(str(264, "raw.j6"), str(296, "raw.realm"), avp(257, new byte[] { 0, 1, 127, 0, 0, 1 }),
				u32(266, 0), str(269, "raw"));
		// An application of 0 leaves Auth-Application-Id (258) out.
		return application == 0 ? base : cat(base, u32(258, application));
	}

	private static byte[] request(String sessionId) {
		// Session-Id (263), Origin-Host, Origin-Realm and Destination-Realm (283) server.realm.
		return cat(str(263, sessionId), str(264, "raw.j6"), str(296, "raw.realm"), str(283, "server.realm"));
	}

	/** The answer of a CER with that Result-Code. */
	private static byte[] answer(byte[] request, int resultCode) {
		// The answer copies the command with the R bit masked off, plus the application and both
		// ids, so the stack can match it to its CER; Result-Code 268 comes first.
		ByteBuffer in = ByteBuffer.wrap(request);
		return message(in.getInt(4) & 0x7fffffff, in.getInt(8), in.getLong(12),
				cat(u32(268, resultCode), cerAvps(0)));
	}

	private static byte[] avp(int code, byte[] value) {
		// The allocation is rounded up to a multiple of four. A 6-byte value gives 8 + 6 = 14,
		// plus 3 is 17, and & ~3 gives 16, leaving two zero padding bytes. The length field stays
		// 14, without padding, under the M flag 0x40 in the top byte.
		ByteBuffer b = ByteBuffer.allocate((8 + value.length + 3) & ~3);
		return b.putInt(code).putInt(0x40000000 | (8 + value.length)).put(value).array();
	}

	private static byte[] u32(int code, int value) {
		return avp(code, ByteBuffer.allocate(4).putInt(value).array());
	}

	private static byte[] str(int code, String value) {
		return avp(code, value.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] cat(byte[]... parts) {
		ByteBuffer b = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts) {
			b.put(p);
		}
		return b.array();
	}

	private static byte[] message(int flagsAndCommand, int application, long ids, byte[]... avps) {
		byte[] body = cat(avps);
		// The first word is version 1 in the top byte over the 24-bit total length, header
		// included; the long ids fill hop-by-hop and end-to-end together.
		return ByteBuffer.allocate(20 + body.length).putInt(0x01000000 | (20 + body.length)).putInt(flagsAndCommand)
				.putInt(application).putLong(ids).put(body).array();
	}

	private static byte[] read(DataInputStream in) throws IOException {
		int header = in.readInt();
		// The mask keeps the 24-bit length, which counts the four bytes already read, so they are
		// written back before the rest is read.
		byte[] message = new byte[header & 0xffffff];
		ByteBuffer.wrap(message).putInt(header);
		in.readFully(message, 4, message.length - 4);
		return message;
	}

	/** The next message of that command (0: any), answering the stack's DWRs on the way. */
	private byte[] next(DataInputStream in, int command) throws IOException {
		while (true) {
			byte[] m = read(in);
			int code = ByteBuffer.wrap(m).getInt(4) & 0xffffff;
			// Only DWR requests (R bit 0x80) are answered, echoing their ids, and only when the
			// caller is not itself waiting for command 280.
			if (code == 0x118 && (m[4] & 0x80) != 0 && command != 0x118) {
				write(message(0x118, 0, ByteBuffer.wrap(m).getLong(12), u32(268, 2001), str(264, "raw.j6"),
						str(296, "raw.realm")));
			} else if (command == 0 || code == command) {
				return m;
			}
		}
	}

	private static byte[] find(byte[] m, int code) {
		ByteBuffer b = ByteBuffer.wrap(m);
		// Walks the AVPs after the 20-byte header, stepping by each length rounded up to four, and
		// stops when fewer than 8 bytes remain; members of grouped AVPs are not searched.
		for (int p = 20; p + 8 <= m.length; p += (b.getInt(p + 4) & 0xffffff) + 3 & ~3) {
			if (b.getInt(p) == code) {
				return java.util.Arrays.copyOfRange(m, p + 8, p + (b.getInt(p + 4) & 0xffffff));
			}
		}
		return null;
	}

	private static int resultCode(byte[] m) {
		byte[] v = find(m, 268);
		// A missing Result-Code gives -1, so an equality assert fails with a readable value.
		return v == null ? -1 : ByteBuffer.wrap(v).getInt();
	}

	private static String text(byte[] m, int code) {
		byte[] v = find(m, code);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	private static long counter(MBeanServer mbeans, ObjectName name, String attribute) {
		try {
			// Any JMX exception becomes an AssertionError, so this can be called inside the
			// BooleanSupplier of waitFor, which cannot throw checked exceptions.
			return (Long) mbeans.getAttribute(name, attribute);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Properties props(String... keysAndValues) {
		Properties p = new Properties();
		// Arguments are taken as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about 10 seconds), then checks once more, so a
		// condition met at the last moment still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}
}
