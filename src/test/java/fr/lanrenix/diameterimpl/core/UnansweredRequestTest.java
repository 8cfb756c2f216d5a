/*
 * Drives a loopback client stack and server stack (built by Traffic) through client requests that
 * end without an answer or get answered out of order. Each test stores its Traffic in the field so
 * the after-each hook removes both stacks, even when an assertion fails. Events are read from the
 * client and server recorders in arrival order.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageDroppedEvent;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterTimeoutEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rules of client requests: what ends a client request that gets no answer, and which answer goes to which session. */
class UnansweredRequestTest {

	private Traffic traffic;

	@AfterEach
	void removeStacks() {
		// Null when the Traffic constructor threw, so there are no stacks to remove.
		if (traffic != null) {
			traffic.remove();
		}
	}

	@Test
	void unansweredRequestTimesOut() throws Exception {
		// Only the client stack gets pending.timeout 1000, so its unanswered request should end
		// about a second after sending; the 900 ms bound below allows some clock slack.
		traffic = new Traffic("j7t", null, PeerTest.props("pending.timeout", "1000"), null, null);
		long start = System.currentTimeMillis();
		DiameterSession session = traffic.send();
		// The server takes the request but holds back its answer, so it can send a late answer
		// after the timeout.
		DiameterMessage request = traffic.received();
		DiameterTimeoutEvent timeout = traffic.clientEvents.next(DiameterTimeoutEvent.class);
		assertNotNull(timeout, "the request times out");
		assertTrue(System.currentTimeMillis() - start >= 900, "not before the pending timeout");
		assertEquals(1, timeout.getType());
		assertSame(session, timeout.getDiameterSession());
		assertNull(traffic.clientEvents.events.poll(), "nothing else (no answer)");
		// The same session sends again after its timeout.
		Loopback.sendBehindLicence(traffic.clientProvider, traffic.request(session.getSessionId(), traffic.server.getLocalRealm()));
		DiameterMessage next = traffic.received();
		// The late answer (2001) goes out first; if it were delivered, it would be the first
		// message event and the 2002 check would fail.
		traffic.answer(request, 2001);
		traffic.answer(next, 2002);
		assertEquals(2002, traffic.clientEvents.next(DiameterMessageEvent.class).getDiameterMessage().getResultCodeAVP(),
				"an answer after its timeout is not delivered, the next request's answer is");
		// The pause gives a stray late answer time to arrive before the queue is polled.
		Thread.sleep(500);
		assertNull(traffic.clientEvents.events.poll(), "nothing else");
	}

	@Test
	void requestWithoutRouteEndsAtOnce() throws Exception {
		traffic = new Traffic("j7r", null, null, null, null);
		DiameterSession session = traffic.clientProvider.createClientDiameterSession(null);
		DiameterMessage request = traffic.request(session.getSessionId(), "nowhere.realm");
		long start = System.currentTimeMillis();
		Loopback.sendBehindLicence(traffic.clientProvider, request);
		DiameterEvent end = traffic.clientEvents.next(DiameterEvent.class);
		assertTrue(end instanceof DiameterTimeoutEvent || end instanceof DiameterMessageDroppedEvent, "ended: " + end);
		// Either end event is accepted; only a timeout event is checked for its session.
		assertTrue(System.currentTimeMillis() - start < 10000, "well before the pending timeout (30 s)");
		if (end instanceof DiameterTimeoutEvent) {
			assertSame(session, ((DiameterTimeoutEvent) end).getDiameterSession());
		}
	}

	@Test
	void requestsParkedInTheSameMsAllGoOut() throws Exception {
		traffic = new Traffic("j7p", null, null, null, null);
		DiameterSession session = traffic.clientProvider.createClientDiameterSession(null);
		DiameterEvent[] events = new DiameterEvent[4];
		// Four requests of one session, each carried as the application data of a plain event.
		for (int i = 0; i < events.length; i++) {
			events[i] = new DiameterEvent(traffic.clientProvider);
			events[i].setApplicationData(traffic.request(session.getSessionId(), traffic.server.getLocalRealm()));
		}
		// the engine parks the requests of a busy session until it is free; these are parked within the same ms
		for (DiameterEvent event : events) {
			((DiameterProviderImpl) traffic.clientProvider).getEngine().parkEvent(session.getSessionId(), event);
		}
		// received() throws when a request never arrives, so one lost parked request fails the
		// test.
		for (int i = 0; i < events.length; i++) {
			traffic.received();
		}
	}

	@Test
	void answersReachTheirOwnSessions() throws Exception {
		traffic = new Traffic("j7s", null, PeerTest.props("pending.timeout", "1000"), null, null);
		DiameterSession first = traffic.send(), second = traffic.send();
		DiameterMessage one = traffic.received(), two = traffic.received();
		// Answers go back in reverse order, so the loop matches each one by its Session-Id, not by
		// position: 2001 belongs to the first session.
		traffic.answer(two, 2002);
		traffic.answer(one, 2001);
		for (int i = 0; i < 2; i++) {
			DiameterMessageEvent back = traffic.clientEvents.next(DiameterMessageEvent.class);
			assertNotNull(back, "answer " + i);
			DiameterMessage answer = back.getDiameterMessage();
			boolean toFirst = first.getSessionId().equals(answer.getSessionIdAVPValue());
			assertEquals(toFirst ? 2001 : 2002, answer.getResultCodeAVP());
			assertSame(toFirst ? first : second, back.getDiameterSession());
		}
		// 1500 ms outlasts the 1000 ms pending timeout, so a pending request left behind by an
		// answer would show up as a timeout event.
		Thread.sleep(1500);
		assertTrue(traffic.clientEvents.events.stream().noneMatch(e -> e instanceof DiameterTimeoutEvent),
				"answered in time: no timeout afterwards");
	}
}
