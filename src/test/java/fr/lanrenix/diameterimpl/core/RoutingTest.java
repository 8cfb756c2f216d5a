/*
 * Tests route handling on a client stack A that is connected to two loopback servers, c1 and c2,
 * of the same realm. Before each test, both servers and A are started and A opens a connection to
 * each. Both servers report to one shared recorder, so send can name the server that received a
 * request from its stack's FQDN. add creates a route, checks the ok status and the added event,
 * and returns the route. The tests cover choice by metric, by a given route or peer name,
 * quarantine and restore, and the table's duplicate and removal rules.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterRouteAddedEvent;
import fr.lanrenix.diameter.DiameterRouteDeletedEvent;
import fr.lanrenix.diameter.DiameterRouteStateChangeEvent;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameter.DiameterStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Routes of stack A to the two servers of one realm are added, chosen, quarantined and removed. */
class RoutingTest {

	private static final String REALM = "realm-c.j11";

	private DiameterStack a, c1, c2;
	private DiameterProvider client;
	/**
	 * Collects A's route events in arrival order; each events.next call takes the next event of
	 * the requested type.
	 */
	private final Loopback.Recorder events = new Loopback.Recorder();
	/**
	 * One recorder for both servers, so the next message event comes from whichever server the
	 * route chose.
	 */
	private final Loopback.Recorder servers = new Loopback.Recorder();

	@BeforeEach
	void start() throws Exception {
		c1 = Loopback.server(REALM, "c1.j11", null);
		c2 = Loopback.server(REALM, "c2.j11", null);
		a = Loopback.client("realm-a.j11", "a.j11", null, c1, c2);
		Loopback.open(a, "c1.j11");
		Loopback.open(a, "c2.j11");
		client = a.createDiameterProvider(Loopback.COMMON, null);
		client.setDiameterListener(events);
		c1.createDiameterProvider(Loopback.COMMON, null).setDiameterListener(servers);
		c2.createDiameterProvider(Loopback.COMMON, null).setDiameterListener(servers);
	}

	@AfterEach
	void removeStacks() {
		Loopback.remove(a, c1, c2);
	}

	/** Sends a request to the realm (through the route or route name if any) and tells which server got it. */
	private String send(Object route) throws Exception {
		// The Destination-Realm set below is what route selection matches against the table.
		DiameterMessage request = a.getDiameterMessageFactory().createMessage(true, 275L, Loopback.COMMON);
		request.setSessionIdAVPValue(client.createClientDiameterSession(null).getSessionId());
		request.setOriginHostAVPValue(a.getLocalFQDN());
		request.setOriginRealmAVPValue(a.getLocalRealm());
		request.setDestinationRealmAVPValue(REALM);
		// no licence exists: the public send is refused after it took the route; the test goes on behind the gate
		if (route instanceof DiameterRoute) {
			// A route object and a route name reach different sendMessage overloads; a null
			// argument skips both and leaves the choice to the table alone.
			assertThrows(DiameterInvalidMessageException.class, () -> client.sendMessage((DiameterRoute) route, request));
		} else if (route != null) {
			assertThrows(DiameterInvalidMessageException.class, () -> client.sendMessage((String) route, request));
		}
		Loopback.sendBehindLicence(client, request);
		DiameterMessageEvent received = servers.next(DiameterMessageEvent.class);
		assertNotNull(received, "a server gets the request");
		// The stack that owns the receiving provider identifies the server by its FQDN.
		return received.getDiameterProvider().getDiameterStack().getLocalFQDN();
	}

	private DiameterRoute add(String peer, long applicationId, int metric) throws Exception {
		DiameterRoute route = a.createDiameterRoute(REALM, applicationId, Loopback.COMMON, peer, null, metric, false);
		// The status must be ok, and the added event must carry this same route object.
		assertEquals(DiameterStatus.ok, a.addDiameterRoute(route));
		assertSame(route, events.next(DiameterRouteAddedEvent.class).getRoute());
		return route;
	}

	@Test
	void routesChooseThePeer() throws Exception {
		DiameterRoute toC2 = add("c2.j11", 0, 1);
		DiameterRoute toC1 = add("c1.j11", 0, 5);
		assertTrue(a.getDiameterRoutes().contains(toC1) && a.getDiameterRoutes().contains(toC2));
		// Both routes match the realm and application 0, and c2 wins with metric 1 against c1's 5.
		assertEquals("c2.j11", send(null), "lowest metric of the realm and application");
		assertEquals("c1.j11", send(toC1), "the route the caller gives");
		assertEquals("c2.j11", send("c2.j11"), "the route the caller names");
		// Once c2's route is removed, only c1's route is left for a plain send.
		a.removeDiameterRoute(toC2);
		assertSame(toC2, events.next(DiameterRouteDeletedEvent.class).getRoute());
		assertEquals("c1.j11", send(null));
	}

	@Test
	void quarantineAndRestore() throws Exception {
		DiameterRoute toC2 = add("c2.j11", 0, 1);
		add("c1.j11", 0, 5);
		// no public start: the route table's quarantine (state change event, then a restore task)
		((DiameterStackImpl) a).getRouteTable().quarantine(toC2, 0L, "test", 2000);
		DiameterRouteStateChangeEvent quarantined = events.next(DiameterRouteStateChangeEvent.class);
		assertSame(toC2, quarantined.getRoute());
		// The event reports the application id as a string.
		assertEquals("0", quarantined.getApplicationId());
		assertEquals("c1.j11", send(null), "the quarantined route is not chosen");
		assertNotNull(events.next(DiameterRouteStateChangeEvent.class), "restored");
		assertEquals(DiameterRoute.RouteState.available, toC2.getRouteState());
		assertEquals("c2.j11", send(null));
	}

	@Test
	void tableRules() throws Exception {
		// Application -1 is the realm's route for any application, so the COMMON request goes to
		// c2.
		DiameterRoute anyApplication = add("c2.j11", -1, 1);
		assertEquals("c2.j11", send(null), "the realm's route for every application");
		long count = ((DiameterStackImpl) a).getNbRoutes();
		// The peer given in upper case still counts as the same peer, so this route is a duplicate
		// despite its metric of 2.
		DiameterRoute twice = a.createDiameterRoute(REALM, -1, Loopback.COMMON, "C2.J11", null, 2, false);
		assertEquals(DiameterStatus.rtAlreadyExists, a.addDiameterRoute(twice), "one route per realm, application and peer");
		assertEquals(count, ((DiameterStackImpl) a).getNbRoutes(), "the refused route is not counted (stack MBean)");
		a.removeDiameterRoute(anyApplication);
		// A second removal of the same route throws.
		assertThrows(DiameterException.class, () -> a.removeDiameterRoute(anyApplication));
		assertTrue(a.getDiameterRoutes().isEmpty());
	}
}
