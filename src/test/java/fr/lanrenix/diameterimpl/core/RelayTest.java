/*
 * Exercises agent providers of the middle stack B in an A-B-C chain. In the relay test, a listener
 * counts each raw message and sends it on with a null route. The test checks that C sees A's
 * origin host, with A's FQDN as the last Route-Record, and that A gets a 2001 answer with the same
 * session id. The other tests drive the error answers B builds itself while C receives nothing: no
 * route gives 3002, and a Route-Record already naming B gives 3005. A redirect answer is built
 * from a routing rule added to B directly.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterOctetStringAVP;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;
import fr.lanrenix.diameter.relay.DiameterRelayAgentListener;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A request of stack A reaches stack C through the relay agent of stack B, and its answer comes back. */
class RelayTest {

	/**
	 * Assigned in each test by the first statement; removeStacks tears it down when set.
	 */
	private Chain chain;

	@AfterEach
	void removeStacks() {
		if (chain != null) {
			chain.remove();
		}
	}

	static class RelayListener extends Loopback.Recorder implements DiameterRelayAgentListener {
		DiameterProvider provider;
		/**
		 * Counts the messages handed to receiveRelayMessage; the first test expects exactly one.
		 */
		int received;

		public void receiveRelayMessage(byte[] raw) {
			received++;
			try {
				// A null route lets B's routing table choose the next hop; a send failure becomes
				// an AssertionError.
				provider.sendMessage((fr.lanrenix.diameter.DiameterRoute) null, raw);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		public boolean isTrafficEnabled(String sessionId, String originHost, String originRealm, byte[] raw) {
			// Admits all traffic, so routing alone decides what happens to a request.
			return true;
		}
	}

	@Test
	void requestThroughRelayAndAnswerBack() throws Exception {
		chain = new Chain("j12").start(null);
		Properties agent = new Properties();
		agent.setProperty("agent", "RELAY");
		RelayListener relay = new RelayListener();
		relay.provider = chain.b.createDiameterProvider("Relay", agent);
		relay.provider.setDiameterListener(relay);

		DiameterMessage request = chain.send(chain.c.getLocalRealm());
		DiameterMessageEvent atServer = chain.serverEvents.next(DiameterMessageEvent.class);
		assertNotNull(atServer, "the request reaches C");
		assertEquals(request.getSessionIdAVPValue(), atServer.getDiameterMessage().getSessionIdAVPValue());
		assertEquals(chain.a.getLocalFQDN(), atServer.getDiameterMessage().getOriginHostAVPValue());
		// C sees A's FQDN as the last Route-Record, the hop B received the request from.
		assertEquals(chain.a.getLocalFQDN(), atServer.getDiameterMessage().getLastRouteRecordAVPValue(), "RFC 6733 6.1.9");
		DiameterMessage answer = chain.answer();
		assertNotNull(answer, "the answer comes back to A");
		assertEquals(2001, answer.getResultCodeAVP());
		assertEquals(request.getSessionIdAVPValue(), answer.getSessionIdAVPValue());
		assertEquals(1, relay.received, "the relay listener had the request");
	}

	private DiameterProvider agent(String mode) throws Exception {
		Properties agent = new Properties();
		agent.setProperty("agent", mode);
		// Every agent provider on B is created under the name "Relay", whatever its mode.
		return chain.b.createDiameterProvider("Relay", agent);
	}

	private void routeThroughB(String realm) throws Exception {
		// Points A's requests for the given realm at B with metric 1, so they reach B even though
		// B has no route for that realm.
		chain.a.addDiameterRoute(chain.a.createDiameterRoute(realm, Chain.APP, "chain", chain.b.getLocalFQDN(), null, 1, false));
	}

	@Test
	void refusedRequestsGetAnErrorAnswer() throws Exception {
		chain = new Chain("j12e").start(null);
		// No listener is set on this provider yet, so the first two answers come from B itself.
		DiameterProvider agent = agent("RELAY");
		routeThroughB("nowhere.j12e");
		chain.send("nowhere.j12e");
		DiameterMessage noRoute = chain.answer();
		assertNotNull(noRoute, "no route at B: an answer comes back");
		assertTrue(noRoute.getErrorBit() && !noRoute.getRequestBit());
		assertEquals(3002, noRoute.getResultCodeAVP(), "relay.noroute.result (DIAMETER_UNABLE_TO_DELIVER)");
		// the request already went through B (RFC 6733 6.1.3: loop detected)
		chain.send(chain.c.getLocalRealm(), chain.a.getDiameterMessageFactory().createOctetStringAVP("Route-Record", "", chain.b.getLocalFQDN()));
		DiameterMessage loop = chain.answer();
		assertNotNull(loop, "loop: an answer comes back");
		assertTrue(loop.getErrorBit() && !loop.getRequestBit());
		assertEquals(3005, loop.getResultCodeAVP(), "DIAMETER_LOOP_DETECTED");
		// the agent's listener names a peer the agent does not know, then lets the agent route: no route, and the
		// sender is no longer on record, so the answer goes to the Origin-Host
		RelayListener namesAPeerFirst = new RelayListener() {
			public void receiveRelayMessage(byte[] raw) {
				try {
					// Naming a peer B does not know returns the rtNoRouteFound status as a string
					// rather than throwing. The method then falls through to the plain relay send
					// with a null route.
					assertEquals(DiameterStatus.rtNoRouteFound.toString(), provider.sendMessage("unknown.j12e", raw));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				super.receiveRelayMessage(raw);
			}
		};
		// Reuses the RELAY provider created at the top of this test and gives it this listener.
		namesAPeerFirst.provider = agent;
		agent.setDiameterListener(namesAPeerFirst);
		chain.send("nowhere.j12e");
		DiameterMessage unrecorded = chain.answer();
		assertNotNull(unrecorded, "sender not on record: the answer comes back to the Origin-Host");
		assertEquals(3002, unrecorded.getResultCodeAVP());
		// The pause lets any stray forward reach C before checking that C recorded no event at
		// all.
		Thread.sleep(300);
		assertTrue(chain.serverEvents.events.isEmpty(), "C gets neither request");
	}

	@Test
	void redirectAgentAnswersWithTheHostsOfItsRule() throws Exception {
		chain = new Chain("j12r").start(null);
		// The REDIRECT provider only has to exist; B answers from the rule added below.
		agent("REDIRECT");
		// redirect rules have no configuration key: application, realm, host, usage (REALM_AND_APPLICATION), order
		((DiameterStackImpl) chain.b).addRoutingRule(new fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule(Chain.APP, chain.c.getLocalRealm(),
			"aaa://" + chain.c.getLocalFQDN(), 3, 60));
		chain.send(chain.c.getLocalRealm());
		DiameterMessage redirect = chain.answer();
		assertNotNull(redirect, "the redirect answer comes back");
		assertTrue(redirect.getErrorBit() && !redirect.getRequestBit());
		assertEquals(3006, redirect.getResultCodeAVP(), "DIAMETER_REDIRECT_INDICATION");
		assertEquals(3, ((DiameterInteger32AVP) redirect.getAVP(261).get(0)).getValue(), "Redirect-Host-Usage of the rule");
		assertEquals(60L, ((DiameterUnsigned32AVP) redirect.getAVP(262).get(0)).getValue(), "Redirect-Max-Cache-Time of the rule");
		assertEquals("aaa://" + chain.c.getLocalFQDN(), ((DiameterOctetStringAVP) redirect.getAVP(292).get(0)).getStringValue(), "Redirect-Host");
		// A realm with no redirect rule gets 3002 rather than a redirect answer.
		routeThroughB("other.j12r");
		chain.send("other.j12r");
		DiameterMessage noRule = chain.answer();
		assertNotNull(noRule, "no rule: an answer comes back");
		assertEquals(3002, noRule.getResultCodeAVP(), "relay.noroute.result (DIAMETER_UNABLE_TO_DELIVER)");
		Thread.sleep(300);
		assertTrue(chain.serverEvents.events.isEmpty(), "C gets no request");
	}
}
