/*
 * Tests the server side of sessions. One test runs a client-server pair through Traffic: the
 * server builds a session from the received request and answers 2001, then the client deletes its
 * own session. Another test uses providers with three session options on one loopback server. It
 * checks when createServerDiameterSession refuses, when it returns an existing session, and when
 * it builds a server machine. A third test checks that pooled server sessions are deleted once
 * their answer has been sent. removeStacks tears down whichever of traffic or stack a test set up.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionDeletedEvent;
import fr.lanrenix.diameter.DiameterStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The server side. An incoming request reaches the listener, the server session answers it, sessions end. */
class ServerSessionTest {

	private Traffic traffic;
	private DiameterStack stack;

	@AfterEach
	void removeStacks() {
		if (traffic != null) {
			traffic.remove();
		}
		Loopback.remove(stack);
	}

	@Test
	void serverSessionAnswersTheClient() throws Exception {
		// provider option "" = "": the session mode that allows server sessions
		traffic = new Traffic("j8", null, null, "", null);
		DiameterSession client = traffic.send();
		DiameterMessage request = traffic.received();
		// The server session takes its id from the request's Session-Id, so it matches the
		// client's id.
		DiameterSession server = traffic.serverProvider.createServerDiameterSession(request);
		assertEquals(client.getSessionId(), server.getSessionId());
		// Creating the session also registers it with the provider under the request's Session-Id.
		assertSame(server, traffic.serverProvider.getDiameterSession(request.getSessionIdAVPValue()));
		// no licence exists: the send goes on behind the gate
		Loopback.sendBehindLicence(traffic.serverProvider, traffic.answer(request, 2001, true));
		DiameterMessageEvent back = traffic.clientEvents.next(DiameterMessageEvent.class);
		assertNotNull(back, "the answer reaches the client");
		assertEquals(2001, back.getDiameterMessage().getResultCodeAVP());

		client.delete();
		DiameterSessionDeletedEvent deleted = traffic.clientEvents.next(DiameterSessionDeletedEvent.class);
		assertNotNull(deleted, "session deleted event");
		assertSame(client, deleted.getDiameterSession());
		// After delete, the client provider no longer finds the session by its id.
		assertNull(traffic.clientProvider.getDiameterSession(client.getSessionId()));
	}

	@Test
	void createServerDiameterSessionRules() throws Exception {
		stack = Loopback.server("server.realm", "server.j8r", null);
		// Three providers whose session option is null, "" and "x"; each request below carries the
		// matching number.
		DiameterProvider plain = Traffic.provider(stack, 5, null), server = Traffic.provider(stack, 6, ""),
				auth = Traffic.provider(stack, 7, "x");
		assertThrows(DiameterException.class, () -> plain.createServerDiameterSession(request(275, 5, "peer;1")),
				"no session mode, no server session");
		assertThrows(DiameterInvalidArgumentException.class, () -> server.createServerDiameterSession(null));
		// A request without a Session-Id is rejected as an invalid argument, the same as a null
		// request.
		assertThrows(DiameterInvalidArgumentException.class, () -> server.createServerDiameterSession(request(275, 6, null)));
		DiameterSession made = server.createServerDiameterSession(request(275, 6, "peer;2"));
		assertEquals("peer;2", made.getSessionId());
		assertSame(made, server.getDiameterSession("peer;2"));
		// Asking again with an id already registered returns the existing session, not a new one.
		assertSame(made, server.createServerDiameterSession(request(275, 6, "peer;2")), "the session of that id");
		// auth mode: only a Re-Auth-Request opens a server session, and a server machine runs it
		assertThrows(DiameterException.class, () -> auth.createServerDiameterSession(request(275, 7, "peer;3")));
		// Command 258 is the Re-Auth-Request, whereas 275 in this mode was refused just above.
		DiameterSession reauth = auth.createServerDiameterSession(request(258, 7, "peer;4"));
		assertTrue(((MARBENsb) reauth).getMode().isServer());
	}

	@Test
	void statelessServerSessionEndsWithItsAnswer() throws Exception {
		// pooled sessions: each round reuses the session the previous one gave back
		traffic = new Traffic("j8s", PeerTest.props("session.pooling", "true"), null, null, null);
		// Three rounds, so that rounds 1 and 2 run on a session returned to the pool by the round
		// before.
		for (int round = 0; round < 3; round++) {
			DiameterSession client = traffic.send();
			DiameterMessage request = traffic.received();
			// round 1: the answer carries no ids, the session gives it those of the request
			Loopback.sendBehindLicence(traffic.serverProvider, traffic.answer(request, 2001, round != 1));
			DiameterMessageEvent back = traffic.clientEvents.next(DiameterMessageEvent.class);
			assertNotNull(back, "answer of round " + round);
			assertEquals(client.getSessionId(), back.getDiameterMessage().getSessionIdAVPValue());
			assertNotNull(traffic.serverEvents.next(DiameterSessionDeletedEvent.class), "server session deleted, round " + round);
			// Once deleted, the server session can no longer be found by the request's id.
			assertNull(traffic.serverProvider.getDiameterSession(request.getSessionIdAVPValue()));
		}
	}

	private DiameterMessage request(long command, int application, String sessionId) {
		// Builds a request with the given command and application. A null session id leaves
		// Session-Id out, which the rules test uses to provoke a rejection.
		DiameterMessage request = stack.getDiameterMessageFactory().createMessage(true, command, Loopback.COMMON);
		request.setApplicationId(application);
		if (sessionId != null) {
			request.setSessionIdAVPValue(sessionId);
		}
		request.setOriginHostAVPValue("peer.j8r");
		request.setOriginRealmAVPValue("peer.realm");
		return request;
	}
}
