package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterHA;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterStack;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A caller's DiameterHA store gets the peers, routes, queued messages and sessions, and gives them back. */
class HighAvailabilityTest {

	private DiameterStack server;
	private DiameterStack client;
	private DiameterStack plain;

	@AfterEach
	void removeStacks() {
		Loopback.remove(client, server, plain);
	}

	@Test
	void stateGoesToTheStoreAndComesBack() throws Exception {
		server = Loopback.server("server.realm", "server.j15", null);
		Store store = new Store();
		client = Loopback.client("client.realm", "client.j15", store.config("Auto"), server);
		Loopback.open(client, "server.j15");
		plain = Loopback.server("plain.realm", "plain.j15", null); // a stack without HA leaves the HA registry as it is
		DiameterProvider serverProvider = server.createDiameterProvider(Loopback.COMMON, null);
		Loopback.Recorder serverListener = new Loopback.Recorder();
		serverProvider.setDiameterListener(serverListener);
		DiameterProvider clientProvider = client.createDiameterProvider(Loopback.COMMON, null);
		Loopback.Recorder clientListener = new Loopback.Recorder();
		clientProvider.setDiameterListener(clientListener);
		DiameterRoute route = client.createDiameterRoute("other.realm", 0, Loopback.COMMON, "server.j15", null, 7, false);
		client.addDiameterRoute(route);

		DiameterSession session = clientProvider.createClientDiameterSession(null);
		DiameterMessage request = client.getDiameterMessageFactory().createMessage(true, 275L, Loopback.COMMON);
		request.setSessionIdAVPValue(session.getSessionId());
		request.setOriginHostAVPValue("client.j15");
		request.setOriginRealmAVPValue("client.realm");
		request.setDestinationRealmAVPValue("server.realm");
		Loopback.sendBehindLicence(clientProvider, request);
		DiameterMessage received = serverListener.next(DiameterMessageEvent.class).getDiameterMessage();
		DiameterMessage answer = server.getDiameterMessageFactory().createMessage(false, 275L, Loopback.COMMON);
		answer.loadHeader(received);
		answer.setRequestBit(false);
		answer.setSessionIdAVPValue(session.getSessionId());
		answer.setResultCodeAVP(2001);
		Loopback.sendBehindLicence(serverProvider, answer);
		assertNotNull(clientListener.next(DiameterMessageEvent.class), "the answer reaches the client");

		for (int i = 0; i < 50 && !store.operations.contains("remove requests-0"); i++) {
			Thread.sleep(100); // the engine takes the handled answer out of the store once dispatched
		}
		assertTrue(store.read(MARBENkf.HA_CACHE_NAME).stream().anyMatch(MARBENkf.class::isInstance), "the peer");
		assertTrue(store.keys("routes-0").contains(((MARBENl) route).getKey()), "the route");
		assertTrue(store.keys("sessions-0").contains(session.getSessionId()), "the session");
		assertTrue(store.operations.contains("put requests-0") && store.operations.contains("remove requests-0"),
				"the answer queued in the engine is stored, then removed once handled: " + store.operations);

		// failover: a new stack given what the store held (a graceful stop takes the stack's routes out of it)
		Store copy = store.copy();
		Loopback.remove(client);
		client = Loopback.client("client.realm", "client.j15", copy.config("Auto"), server);
		assertTrue(client.getDiameterRoutes().stream().anyMatch(r -> "other.realm".equals(r.getRealm()) && r.getMetric() == 7));
		assertNotNull(client.createDiameterProvider(Loopback.COMMON, null).getDiameterSession(session.getSessionId()));
	}

	@Test
	void bulkModeSendsTheWholeTableWithCurrentBytes() throws Exception {
		ConnectionRegistry.getInstance().setEnabled(false);
		ConnectionRegistry.getInstance().getOrCreate("routes-0", false); // what an earlier stack without HA leaves behind
		Store store = new Store();
		client = DiameterFactory.getInstance().createDiameterStack("bulk.realm", "bulk.j15", store.config("BulkAuto"));
		MARBENl a = new MARBENl("a.realm", 0, Loopback.COMMON, "peer.a", null, 1, false);
		MARBENl b = new MARBENl("b.realm", 0, Loopback.COMMON, "peer.b", null, 2, false);
		client.addDiameterRoute(a);
		client.addDiameterRoute(b);
		a.addQuarantineApp(4L);
		ConnectionRegistry.getInstance().get("routes-0").update(a); // update of a known key: the whole table goes again

		List<Object> routes = store.read("routes-0");
		assertEquals(2, routes.size());
		assertEquals(Collections.singleton(4L), Set.copyOf(((MARBENl) routes.get(0)).getQuarantineApp()));
		assertEquals("peer.b", ((MARBENl) routes.get(1)).getRemotePeerFQDN());
	}

	@Test
	void operationsOfAFailedSyncGoLater() throws Exception {
		AtomicBoolean down = new AtomicBoolean();
		Store store = new Store() {
			@Override
			public void putHABuffer(String id, Iterator<Map.Entry<String, ByteBuffer>> entries) {
				if (id.startsWith("routes") && down.getAndSet(false)) {
					throw new IllegalStateException("store unreachable");
				}
				super.putHABuffer(id, entries);
			}
		};
		client = DiameterFactory.getInstance().createDiameterStack("retry.realm", "retry.j15", store.config("Auto"));
		MARBENl a = new MARBENl("a.realm", 0, Loopback.COMMON, "peer.a", null, 1, false);
		MARBENl b = new MARBENl("b.realm", 0, Loopback.COMMON, "peer.b", null, 2, false);
		down.set(true);
		client.addDiameterRoute(a); // the store fails once: the route waits for the next sync
		client.addDiameterRoute(b);
		ConnectionRegistry.getInstance().runC("routes-0");
		assertEquals(Set.of(a.getKey(), b.getKey()), store.keys("routes-0"));
	}

	/** A caller's store: a table per id; getHABuffer hands the entries of an id once, then nothing more. */
	static class Store implements DiameterHA {
		final Map<String, Map<String, byte[]>> data = new ConcurrentHashMap<String, Map<String, byte[]>>();
		final List<String> operations = new CopyOnWriteArrayList<String>();
		private final Set<String> handed = ConcurrentHashMap.newKeySet();

		Properties config(String mode) {
			Properties p = new Properties();
			p.put(DiameterHA.ENABLE_HA, this);
			p.setProperty("ha.mode", mode);
			return p;
		}

		public Iterator<Map.Entry<String, ByteBuffer>> getHABuffer(String id) {
			Map<String, ByteBuffer> out = new LinkedHashMap<String, ByteBuffer>();
			if (handed.add(id)) {
				table(id).forEach((key, bytes) -> out.put(key, ByteBuffer.wrap(bytes)));
			}
			return out.entrySet().iterator();
		}

		public void putHABuffer(String id, Iterator<Map.Entry<String, ByteBuffer>> entries) {
			operations.add("put " + id);
			entries.forEachRemaining(e -> {
				byte[] bytes = new byte[e.getValue().remaining()];
				e.getValue().get(bytes);
				table(id).put(e.getKey(), bytes);
			});
		}

		public void removeHABuffer(String id, Iterator<String> keys) {
			operations.add("remove " + id);
			keys.forEachRemaining(table(id)::remove);
		}

		private Map<String, byte[]> table(String id) {
			return data.computeIfAbsent(id, k -> Collections.synchronizedMap(new LinkedHashMap<String, byte[]>()));
		}

		Set<String> keys(String id) {
			return table(id).keySet();
		}

		List<Object> read(String id) throws Exception {
			List<Object> objects = new CopyOnWriteArrayList<Object>();
			for (byte[] bytes : table(id).values()) {
				objects.add(new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject());
			}
			return objects;
		}

		Store copy() {
			Store copy = new Store();
			data.forEach((id, table) -> copy.table(id).putAll(table));
			return copy;
		}
	}
}
