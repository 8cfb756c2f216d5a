/*
 * Starts a server stack with its management agent on a free port and links a client stack to it.
 * It sends one request through an application 4 provider and adds a route. It then reads the
 * stack, provider and peer MBeans over a JMX RMI connector and checks their counters. After that
 * it kills the provider and removes both stacks, checking that each MBean unregisters. Last, it
 * checks that a new stack asking for an agent gets one on a different port once the old port is
 * free. The stacks sit in fields so the @AfterEach hook removes whatever a failed assertion leaves
 * behind.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameter.DiameterStatus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.ConsoleHandler;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Stack, provider and peer MBeans read over JMX through the stack's management agent. */
class ManagementTest {

	/**
	 * The test sets these to null once it has removed a stack itself, so removeStacks does not
	 * remove it a second time.
	 */
	private DiameterStack server, client;

	@AfterEach
	void removeStacks() {
		Loopback.remove(client, server);
	}

	@Test
	void countersAndRoutesReadOverJmx() throws Exception {
		// A port found by binding port 0 is passed to the agent through management.port, and the
		// JMX URL below connects to that same port.
		int port = freePort();
		server = Loopback.server("server.realm", "server.j17", PeerTest.props("management.agent", "true", "management.port", "" + port));
		client = Loopback.client("client.realm", "client.j17", null, server);
		Loopback.open(client, "server.j17");
		Loopback.open(server, "client.j17");
		DiameterProvider serverProvider = server.createDiameterProvider("j17app", PeerTest.props("application.id", "4"));
		Loopback.Recorder events = new Loopback.Recorder();
		serverProvider.setDiameterListener(events);
		DiameterProvider clientProvider = client.createDiameterProvider("j17app", PeerTest.props("application.id", "4"));
		DiameterMessage request = request(clientProvider);
		// The plain send must throw; the test then sends the request through sendBehindLicence and
		// expects the client's NbRejectedRequestsDiscardedDueToLicense to read exactly 1.
		assertThrows(DiameterInvalidMessageException.class, () -> clientProvider.sendMessage(request));
		Loopback.sendBehindLicence(clientProvider, request);
		assertTrue(events.next(DiameterMessageEvent.class) != null, "request received");
		// Routes realm client.realm, application 4, to host client.j17; NbRoutes and Routes read
		// it back below.
		assertEquals(DiameterStatus.ok, server.addDiameterRoute(
			server.createDiameterRoute("client.realm", 4, "j17app", "client.j17", null, 3, false)));

		try (JMXConnector jmx = JMXConnectorFactory.connect(url(port))) {
			MBeanServerConnection mbeans = jmx.getMBeanServerConnection();
			ObjectName stack = name("type=DiameterStack,name=", "server.j17");
			// Only one provider is created in this test, yet two are counted; the stack made at
			// the end reports one provider without creating any.
			assertEquals(2L, mbeans.getAttribute(stack, "NbProviders"));
			assertEquals(1L, mbeans.getAttribute(stack, "NbActivePeers"));
			assertEquals(1L, mbeans.getAttribute(stack, "NbRoutes"));
			String[] routes = (String[]) mbeans.getAttribute(stack, "Routes");
			assertTrue(routes[0].contains("client.realm") && routes[0].contains("client.j17"), routes[0]);
			assertEquals(1L, mbeans.getAttribute(name("type=DiameterStack,name=", "client.j17"), "NbRejectedRequestsDiscardedDueToLicense"));
			ObjectName provider = name("type=DiameterProvider,stack=", "server.j17", ",name=", "j17app");
			assertEquals(1L, mbeans.getAttribute(provider, "NbRequestRcvd"));
			ObjectName peer = name("type=DiameterPeer,stack=", "server.j17", ",name=", "client.j17");
			assertTrue((Long) mbeans.getAttribute(peer, "PeerNbRequestsRcvd") >= 1L);
			assertEquals("client.realm", mbeans.getAttribute(peer, "PeerRealm"));

			// Reads every attribute of every MBean in the fr.lanrenix.diameter domain, so any
			// getter that throws fails the test, including getters that are not asserted one by
			// one.
			for (ObjectName any : mbeans.queryNames(new ObjectName("fr.lanrenix.diameter:*"), null)) {
				for (MBeanAttributeInfo attribute : mbeans.getMBeanInfo(any).getAttributes()) {
					mbeans.getAttribute(any, attribute.getName()); // every counter reads
				}
			}

			// eventDie returns 0 when accepted, and the provider's MBean must already be
			// unregistered when the next line checks it.
			assertEquals(0, serverProvider.eventDie());
			assertFalse(mbeans.isRegistered(provider), "provider MBean gone with its engine");
			Loopback.remove(server);
			server = null;
			// The pattern stack="server.j17",* matches every MBean keyed on that stack, so an
			// empty result shows that all its peer MBeans left with it.
			assertTrue(mbeans.queryNames(name("stack=", "server.j17", ",*"), null).isEmpty(), "peer MBeans gone");
			assertFalse(mbeans.isRegistered(stack), "stack MBean gone");
		}
		// the agent stops with the last stack; the next stack asking for one gets it on its own port
		Loopback.remove(client);
		client = null;
		// The agent stops only with the last stack, so a stack left by another test would keep the
		// port bound and make the wait below fail.
		assertTrue(DiameterFactory.getInstance().getDiamStackList().isEmpty(), "no stack left by other tests");
		PeerTest.waitFor(() -> free(port), "the agent's port is freed");
		int other = freePort();
		Properties p = PeerTest.props("management.agent", "true", "management.port", "" + other);
		// Reading NbProviders through the new port shows that the agent runs on the port named in
		// this stack's own properties.
		server = DiameterFactory.getInstance().createDiameterStack("server.realm", "server.j17b", p, new ConsoleHandler());
		try (JMXConnector jmx = JMXConnectorFactory.connect(url(other))) {
			assertEquals(1L, jmx.getMBeanServerConnection().getAttribute(name("type=DiameterStack,name=", "server.j17b"), "NbProviders"));
		}
	}

	private DiameterMessage request(DiameterProvider provider) {
		DiameterMessage request = client.getDiameterMessageFactory().createMessage(true, 275L, Loopback.COMMON);
		request.setApplicationId(4);
		request.setSessionIdAVPValue(provider.createClientDiameterSession(null).getSessionId());
		request.setOriginHostAVPValue("client.j17");
		request.setOriginRealmAVPValue("client.realm");
		request.setDestinationRealmAVPValue("server.realm");
		return request;
	}

	/**
	 * Even indexes are raw key text and odd indexes are quoted values. For example,
	 * ("type=DiameterPeer,stack=", "server.j17", ",name=", "client.j17") gives
	 * fr.lanrenix.diameter:type=DiameterPeer,stack="server.j17",name="client.j17". Quoting keeps
	 * characters such as comma, equals or colon inside a value from breaking the name syntax.
	 */
	private static ObjectName name(String... parts) throws Exception {
		StringBuilder b = new StringBuilder("fr.lanrenix.diameter:");
		for (int i = 0; i < parts.length; i++) {
			b.append(i % 2 == 0 ? parts[i] : ObjectName.quote(parts[i]));
		}
		return new ObjectName(b.toString());
	}

	private static JMXServiceURL url(int port) throws IOException {
		// A standard RMI connector address whose JNDI registry listens on the given port under the
		// name jmxrmi.
		return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Port 0 asks the system for any free port; the socket closes before the method returns, so
	 * the port is only likely to stay free, not reserved.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
