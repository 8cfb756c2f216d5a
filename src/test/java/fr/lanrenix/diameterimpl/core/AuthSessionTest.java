package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterServiceEvent;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionDeletedEvent;
import fr.lanrenix.diameter.DiameterTimeoutEvent;

import java.util.ArrayList;
import java.util.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Auth sessions. The provider option "" (any value but "") gives the auth engine: client sessions run the
 * AuthSession machine, server sessions the SessionStateMachine.
 */
class AuthSessionTest {

	private Traffic traffic;

	@AfterEach
	void removeStacks() {
		if (traffic != null) {
			traffic.remove();
		}
	}

	@Test
	void authorizedAnswerRaisesServiceEvent() throws Exception {
		traffic = new Traffic("j9", null, null, "auth", "auth");
		DiameterSession session = traffic.send();
		traffic.answer(traffic.received(), 2001);
		DiameterServiceEvent service = traffic.clientEvents.next(DiameterServiceEvent.class);
		assertNotNull(service, "service event");
		assertEquals(0, service.getType(), "authorized");
		assertSame(session, service.getDiameterSession());
		DiameterMessageEvent answer = traffic.clientEvents.next(DiameterMessageEvent.class);
		assertNotNull(answer, "then the answer");
		assertEquals(2001, answer.getDiameterMessage().getResultCodeAVP());
		// a stateless session ends with its answer
		assertNotNull(traffic.clientEvents.next(DiameterSessionDeletedEvent.class), "session deleted");
		assertNull(traffic.clientProvider.getDiameterSession(session.getSessionId()));
	}

	@Test
	void resultOfTheAnswerDecidesTheServiceEvent() throws Exception {
		traffic = new Traffic("j9r", null, null, "auth", "auth");
		long[][] cases = { { 4001, 0, 1 }, { 0, 2001, 0 }, { 0, 5001, 1 }, { 0, 0, 3 } }; // Result-Code, Experimental, type
		for (long[] c : cases) {
			traffic.send();
			DiameterMessage answer = traffic.answer(traffic.received(), (int) c[0], true);
			if (c[1] != 0) {
				answer.addAVPs(new ArrayList<>(traffic.server.getDiameterMessageFactory()
						.createExperimentalResultAVP(Long.valueOf(10415), Long.valueOf(c[1]))));
			}
			Loopback.sendBehindLicence(traffic.serverProvider, answer);
			DiameterServiceEvent service = traffic.clientEvents.next(DiameterServiceEvent.class);
			assertNotNull(service);
			assertEquals(c[2], service.getType(), "Result-Code " + c[0] + ", Experimental-Result-Code " + c[1]);
		}
	}

	@Test
	void unansweredRequestTimesOutAndEndsTheSession() throws Exception {
		traffic = new Traffic("j9t", null, PeerTest.props("pending.timeout", "1200"), "auth", "auth");
		long start = System.currentTimeMillis();
		DiameterSession session = traffic.send();
		traffic.received();
		DiameterTimeoutEvent timeout = traffic.clientEvents.next(DiameterTimeoutEvent.class);
		assertNotNull(timeout, "lifetime of the request");
		long elapsed = System.currentTimeMillis() - start;
		assertTrue(elapsed >= 1100 && elapsed < 1800, "after about the lifetime: " + elapsed);
		assertSame(session, timeout.getDiameterSession());
		assertNotNull(traffic.clientEvents.next(DiameterSessionDeletedEvent.class), "then the session ends");
		assertNull(traffic.clientProvider.getDiameterSession(session.getSessionId()));
	}

	@Test
	void statefulSessionsOutliveTheirExchange() throws Exception {
		traffic = new Traffic("j9s", null, null, "auth", "auth");
		// a request of an unknown session: sendMessage (behind its licence gate) has the engine build the session
		DiameterMessage request = traffic.request(traffic.clientProvider.getNextSessionIdValue(), traffic.server.getLocalRealm());
		DiameterSession client = ((DiameterProviderImpl) traffic.clientProvider).getEngine().createSession(request.getSessionIdAVPValue(), request, false);
		assertTrue(((MARBENsb) client).getMode().isStateful());
		Loopback.sendBehindLicence(traffic.clientProvider, request);
		DiameterMessage received = traffic.received();
		DiameterSession server = traffic.serverProvider.getDiameterSession(received.getSessionIdAVPValue());
		assertTrue(((MARBENsb) server).getMode().isStateful() && ((MARBENsb) server).getMode().isServer());
		traffic.answer(received, 2001);
		assertEquals(0, traffic.clientEvents.next(DiameterServiceEvent.class).getType());
		assertNotNull(traffic.clientEvents.next(DiameterMessageEvent.class));
		Thread.sleep(500);
		assertSame(client, traffic.clientProvider.getDiameterSession(client.getSessionId()), "kept once authorized");
		assertSame(server, traffic.serverProvider.getDiameterSession(received.getSessionIdAVPValue()), "kept after its answer");
		assertNull(traffic.clientEvents.events.poll(), "no deletion");
		client.delete();
		assertNotNull(traffic.clientEvents.next(DiameterSessionDeletedEvent.class));
	}

	@Test
	void settingUpAgainCancelsTheRunningTimers() throws Exception {
		traffic = new Traffic("j9u", null, null, "auth", "auth");
		MARBENsb session = (MARBENsb) traffic.clientProvider.createClientDiameterSession(null);
		AuthSession machine = new AuthSession(session);
		Timer timer = session.getEngine().getTimer();
		machine.startAckTimer();
		timer.purge();
		machine.reset(session.getMode(), session);
		assertEquals(1, timer.purge(), "the ack task of the former use is cancelled, it cannot fire on the new one");
	}
}
