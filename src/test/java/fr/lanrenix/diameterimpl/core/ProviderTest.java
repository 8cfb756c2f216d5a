/*
 * Creates providers for application 4 on a server stack linked to a client stack, then drives a
 * provider through its lifecycle events. The events are graceful stop, start, immediate stop, init
 * and die. After each event it sends a request from the client and checks whether it reaches the
 * listener or is dropped. A second test covers how providers are created by application name or by
 * application.id. The asserts read an event's return of 0 as accepted and 1 as refused. send and
 * request use the clientProvider field, so it must be set before the first send.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterMessageDroppedEvent;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterStack;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A provider of the stack for an application; its engine starts and stops with the lifecycle events. */
class ProviderTest {

	private DiameterStack server, client;
	private DiameterProvider clientProvider;

	@AfterEach
	void removeStacks() {
		Loopback.remove(client, server);
	}

	@Test
	void engineFollowsTheLifecycleEvents() throws Exception {
		server = Loopback.server("server.realm", "server.j5", null);
		client = Loopback.client("client.realm", "client.j5", null, server);
		Loopback.open(client, "server.j5");
		Properties options = PeerTest.props("application.id", "4");
		DiameterProvider provider = server.createDiameterProvider("j5server", options);
		// Creating a provider under an existing name returns the same provider, and lookup by name
		// ignores case.
		assertSame(provider, server.createDiameterProvider("j5server", options));
		assertSame(provider, server.getDiameterProvider("J5SERVER"));
		assertEquals("4", provider.getOptions().getProperty("application.id"));
		Loopback.Recorder events = new Loopback.Recorder();
		provider.setDiameterListener(events);
		clientProvider = client.createDiameterProvider("j5client", options);

		send();
		assertNotNull(events.next(DiameterMessageEvent.class), "started engine: the request reaches the listener");
		// After a graceful stop, the next request is dropped with cause
		// IN_MESSAGE_DROPPED_NO_SESSION instead of being delivered.
		assertEquals(0, provider.eventGracefulStop("j5server", null));
		send();
		DiameterMessageDroppedEvent dropped = events.next(DiameterMessageDroppedEvent.class);
		assertNotNull(dropped, "stopped engine: the request is dropped");
		assertEquals(DiameterMessageDroppedEvent.IN_MESSAGE_DROPPED_NO_SESSION, dropped.getCause());
		assertEquals(0, provider.eventStart());
		send();
		assertNotNull(events.next(DiameterMessageEvent.class), "started again");
		assertEquals(0, provider.eventImmediateStop(null, null));
		// After an immediate stop, eventInit alone is enough for requests to be taken again.
		assertEquals(0, provider.eventInit());
		send();
		assertNotNull(events.next(DiameterMessageEvent.class), "initialized engine takes requests");

		assertEquals(0, provider.eventDie());
		assertNull(server.getDiameterProvider("j5server"), "a dead provider leaves the stack");
		// Waits until the thread named engine-in-j5server is gone; the dead provider then refuses
		// start and die with 1.
		StackTest.waitNoThread("engine-in-j5server");
		assertEquals(1, provider.eventStart());
		assertEquals(1, provider.eventDie());
		// A new provider of the same application is a different object and needs its listener set
		// again.
		DiameterProvider again = server.createDiameterProvider("j5server", options);
		assertNotSame(provider, again);
		again.setDiameterListener(events);
		send();
		assertNotNull(events.next(DiameterMessageEvent.class), "a new provider of the application");
	}

	@Test
	void providerCreationRules() throws Exception {
		server = Loopback.server("server.realm", "server.j5r", null);
		// An application name unknown to the dictionary, or an application.id that is not a
		// number, is refused.
		assertThrows(DiameterException.class, () -> server.createDiameterProvider("No Such Application", null));
		assertThrows(DiameterException.class, () -> server.createDiameterProvider("x", PeerTest.props("application.id", "four")));
		// the application name of the dictionary gives the application; another name of the same id gives its provider
		DiameterProvider base = server.createDiameterProvider(Loopback.COMMON, null);
		// Another name with application.id 0 resolves to the provider already created for
		// Loopback.COMMON.
		assertSame(base, server.createDiameterProvider("other name", PeerTest.props("application.id", "0")));
		// Events naming a different application return 1 and leave the provider registered.
		assertEquals(1, base.eventGracefulStop("another application", null), "not this application");
		assertEquals(1, base.eventImmediateStop("another application", null));
		assertSame(base, server.getDiameterProvider(Loopback.COMMON), "still there");
	}

	private void send() {
		Loopback.sendBehindLicence(clientProvider, request());
	}

	private fr.lanrenix.diameter.DiameterMessage request() {
		// Each request gets a fresh client session id, so every send forms a new session for
		// command 275, application 4.
		String sid = clientProvider.createClientDiameterSession(null).getSessionId();
		fr.lanrenix.diameter.DiameterMessage request = client.getDiameterMessageFactory().createMessage(true, 275L, Loopback.COMMON);
		request.setApplicationId(4);
		request.setSessionIdAVPValue(sid);
		request.setOriginHostAVPValue("client.j5");
		request.setOriginRealmAVPValue("client.realm");
		request.setDestinationRealmAVPValue("server.realm");
		return request;
	}
}
