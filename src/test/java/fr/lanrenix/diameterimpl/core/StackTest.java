/*
 * Tests the life cycle of stacks made by the shared DiameterFactory. A stack is created with a
 * listening socket and an MBean, found again by realm and FQDN, and removed, which frees its port
 * and stops its threads, and it can then be created anew. Other tests check several more cases. A
 * start that fails on a taken port leaves no stack and no thread behind. Configured routes skip
 * malformed entries, and extra listening points are closed on removal. Concurrent creation yields
 * a single stack. waitNoThread polls for live threads whose name contains the FQDN.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterListeningPoint;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterStack;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Create / find / remove a stack. */
class StackTest {

	/**
	 * One factory for all tests; each stack it creates stays in its list until removed.
	 */
	private static final DiameterFactory FACTORY = DiameterFactory.getInstance();
	private DiameterStack stack, other;

	@AfterEach
	void removeStacks() {
		Loopback.remove(stack, other);
	}

	@Test
	void stackIsBuiltFoundAgainAndRemoved() throws Exception {
		stack = Loopback.server("realm.j1", "node.j1", null);
		int port = Loopback.port(stack);
		assertTrue(port > 0);
		List<DiameterListeningPoint> points = stack.getDiameterListeningPoints();
		// The first listening point's URI shows the loopback address and the port the stack chose.
		assertEquals("aaa://127.0.0.1:" + port, points.get(0).getURI());
		// Connecting proves the port really accepts connections.
		new Socket("127.0.0.1", port).close();
		assertNotNull(stack.getDiameterProvider(Loopback.COMMON), "base provider");
		assertEquals(275L, stack.getDiameterMessageFactory().createMessage(true, "STR", Loopback.COMMON).getCommandCode());
		ObjectName mbean = new ObjectName("fr.lanrenix.diameter:type=DiameterStack,name=" + ObjectName.quote("node.j1"));
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(mbean));

		// The same realm and FQDN return the existing stack, even with different properties.
		assertSame(stack, FACTORY.createDiameterStack("realm.j1", "node.j1", new Properties()));
		other = FACTORY.createDiameterStack("other.j1", "node2.j1", null);
		assertNotSame(stack, other);

		FACTORY.removeDiameterStack("realm.j1", "node.j1");
		assertFalse(FACTORY.getDiamStackList().contains(stack));
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(mbean));
		// Binding the port again succeeds only if removal closed the listening socket.
		new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
		assertThrows(DiameterException.class, () -> stack.createDiameterProvider(Loopback.COMMON, null));
		waitNoThread("node.j1");
		assertTrue(FACTORY.getDiamStackList().contains(other));
		DiameterStack again = FACTORY.createDiameterStack("realm.j1", "node.j1", null);
		// After removal, the same realm and FQDN yield a new stack, which is stored in stack so
		// the teardown removes it.
		assertNotSame(stack, again);
		stack = again;
	}

	@Test
	void failedStartLeavesNothingAndEveryPortIsFreed() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Properties p = new Properties();
			p.setProperty("listen.address", "127.0.0.1");
			p.setProperty("listen.port", String.valueOf(taken.getLocalPort()));
			// The port is held by the open socket, so starting the stack must throw.
			assertThrows(DiameterException.class, () -> FACTORY.createDiameterStack("realm.j1f", "node.j1f", p));
		}
		assertTrue(FACTORY.getDiamStackList().stream().noneMatch(s -> "node.j1f".equals(((DiameterStack) s).getLocalFQDN())));
		waitNoThread("node.j1f");

		// configured routes are in the table; a bad entry is left out
		Properties p = new Properties();
		p.setProperty("peers", "peer.j1f=127.0.0.1:1");
		// Entries are split by ';' and fields by ','; the first entry reads realm, application 4,
		// peer and metric 7. "bad.entry" and the entry with a non-numeric application are dropped,
		// which leaves one route.
		p.setProperty("routes", "far.realm,4,peer.j1f,7;bad.entry;x,notanumber,peer.j1f");
		stack = Loopback.server("realm.j1f", "node.j1f", p);
		List<DiameterRoute> routes = stack.getDiameterRoutes();
		assertEquals(1, routes.size());
		assertEquals("far.realm", routes.get(0).getRealm());
		assertEquals(4L, routes.get(0).getApplicationId());
		assertEquals(7, routes.get(0).getMetric());

		// a second listening point: its port is freed by remove too
		int first = Loopback.port(stack);
		DiameterListeningPoint point = stack.createDiameterListeningPoint("aaa://127.0.0.1:0");
		// Port 0 asks for a free port; the port actually bound is read after the last colon of the
		// returned URI.
		int second = Integer.parseInt(point.getURI().substring(point.getURI().lastIndexOf(':') + 1));
		assertTrue(second > 0 && second != first);
		new Socket("127.0.0.1", second).close();
		assertEquals(2, stack.getDiameterListeningPoints().size());
		assertThrows(DiameterException.class, () -> stack.createDiameterListeningPoint("no host"));
		Loopback.remove(stack);
		// Cleared so the teardown does not remove this stack a second time.
		stack = null;
		new ServerSocket(first, 1, InetAddress.getByName("127.0.0.1")).close();
		new ServerSocket(second, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	void concurrentCallersGetOneStack() throws Exception {
		ExecutorService callers = Executors.newFixedThreadPool(6);
		// An identity set counts distinct objects, so a size of 1 proves all six callers got the
		// same instance.
		Set<DiameterStack> stacks = Collections.newSetFromMap(new IdentityHashMap<DiameterStack, Boolean>());
		try {
			for (Future<DiameterStack> f : callers.invokeAll(Collections.nCopies(6,
					(Callable<DiameterStack>) () -> FACTORY.createDiameterStack("realm.j1c", "node.j1c", null)))) {
				stacks.add(f.get());
			}
			assertEquals(1, stacks.size(), "one stack for one realm and FQDN");
		} finally {
			callers.shutdown();
			// Each stack is stopped and then taken out of the factory's list directly, without
			// going through removeDiameterStack.
			stacks.forEach(s -> ((DiameterStackImpl) s).stop());
			FACTORY.getDiamStackList().removeAll(stacks);
		}
	}

	/** Waits until no thread of that stack (its FQDN in the name) is alive. */
	static void waitNoThread(String fqdn) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, before failing with the names of the
		// threads still alive.
		for (int i = 0; i < 50; i++) {
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().contains(fqdn))) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("threads of " + fqdn + " still alive: " + Thread.getAllStackTraces().keySet().stream()
			.filter(t -> t.getName().contains(fqdn)).map(Thread::getName).toList());
	}
}
