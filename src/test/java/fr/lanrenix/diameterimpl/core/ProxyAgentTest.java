/*
 * Checks that the proxy agent of stack B, in a three-stack chain, asks its listener before letting
 * A's traffic through, both when a request arrives and again when B forwards it. start builds the
 * chain with relay.agent on and creates a PROXY provider on B. That provider's listener sends each
 * raw message on, and a route hands A's realm to the local agent. A's peer is also set to refuse
 * incoming traffic, so the listener's answer alone admits a request. The answers list is consumed
 * in order until one entry is left, which then repeats. asked records each consultation.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.proxy.DiameterProxyAgentListener;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The proxy agent of stack B (relay.agent on) asks its DiameterProxyAgentListener whether the traffic of A may
 * pass, and obeys the answer.
 */
class ProxyAgentTest {

	/**
	 * Assigned inside start only after the chain has started; removeStacks skips teardown while it
	 * is still null.
	 */
	private Chain chain;

	@AfterEach
	void removeStacks() {
		if (chain != null) {
			chain.remove();
		}
	}

	/** Answers isTrafficEnabled from a list (the last answer repeats) and forwards what it is given. */
	static class ProxyListener extends Loopback.Recorder implements DiameterProxyAgentListener {
		DiameterProvider provider;
		final List<Boolean> answers = new CopyOnWriteArrayList<Boolean>();
		final List<String> asked = new CopyOnWriteArrayList<String>();

		public void receiveProxyMessage(byte[] raw) {
			try {
				// A null route leaves the next hop to B's own routing; any send failure becomes an
				// AssertionError.
				provider.sendMessage((DiameterRoute) null, raw);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		public boolean isTrafficEnabled(String sessionId, String originHost, String originRealm, byte[] raw) {
			asked.add(sessionId + " " + originHost + " " + originRealm);
			// With exactly one answer left it is returned every time; with more, the head is
			// removed first. So TRUE, FALSE gives TRUE on the first call and FALSE on every later
			// call. An empty list reaches remove(0), which throws IndexOutOfBoundsException.
			return answers.size() == 1 ? answers.get(0) : answers.remove(0);
		}
	}

	private ProxyListener start(String tag) throws Exception {
		Properties relayAgent = new Properties();
		relayAgent.setProperty("relay.agent", "true");
		chain = new Chain(tag).start(relayAgent);
		Properties agent = new Properties();
		agent.setProperty("agent", "PROXY");
		ProxyListener proxy = new ProxyListener();
		proxy.provider = chain.b.createDiameterProvider("proxy", agent);
		proxy.provider.setDiameterListener(proxy);
		// the traffic of A is handled by the local proxy agent (application -2); only the agent lets it in
		chain.b.addDiameterRoute(chain.b.createDiameterRoute(chain.a.getLocalRealm(), -2, "proxy", chain.a.getLocalFQDN(), null, 1, true));
		// Without receive enabled on A's peer, B does not admit A's traffic by itself, so
		// isTrafficEnabled decides.
		chain.b.getDiameterPeer(chain.a.getLocalFQDN()).setTrafficState(DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE);
		return proxy;
	}

	@Test
	void trafficPassesOnlyWhenTheListenerEnablesIt() throws Exception {
		ProxyListener proxy = start("j13");
		proxy.answers.add(Boolean.FALSE);
		DiameterMessage first = chain.send(chain.c.getLocalRealm());
		DiameterMessage refused = chain.answer();
		assertNotNull(refused, "the refused request is answered");
		assertEquals(3002, refused.getResultCodeAVP());
		// The consultation is recorded as the refused request's session id, A's FQDN and A's
		// realm, joined by single spaces.
		assertEquals(first.getSessionIdAVPValue() + " " + chain.a.getLocalFQDN() + " " + chain.a.getLocalRealm(), proxy.asked.get(0));

		// Replacing the only remaining answer makes every later consultation return TRUE.
		proxy.answers.set(0, Boolean.TRUE);
		chain.send(chain.c.getLocalRealm());
		DiameterMessage answer = chain.answer();
		assertNotNull(answer, "the enabled request is answered");
		assertEquals(2001, answer.getResultCodeAVP());
		// Only message events are counted at C, so a count of 1 shows the refused first request
		// never got there.
		assertEquals(1, chain.serverEvents.events.stream().filter(e -> e instanceof fr.lanrenix.diameter.DiameterMessageEvent).count(),
			"C got the enabled request only");
	}

	@Test
	void forwardingAsksAgain() throws Exception {
		ProxyListener proxy = start("j13f");
		// C does not let the traffic through by its state: the listener decides at forwarding too
		chain.b.getDiameterPeer(chain.c.getLocalFQDN()).setTrafficState(DiameterPeer.TrafficState.ENABLE_RECEIVE_DISABLE_SEND);
		proxy.answers.add(Boolean.TRUE);
		proxy.answers.add(Boolean.FALSE);
		chain.send(chain.c.getLocalRealm());
		DiameterMessage refused = chain.answer();
		assertNotNull(refused, "the request refused at forwarding is answered");
		assertTrue(refused.getErrorBit() && !refused.getRequestBit());
		// One consultation on entry into B (TRUE) and one at forwarding toward C (FALSE), because
		// C's peer state disables sending.
		assertEquals(2, proxy.asked.size());
		// The pause gives a late forward time to reach C before checking that C recorded nothing.
		Thread.sleep(300);
		assertTrue(chain.serverEvents.events.isEmpty(), "C gets no request");
	}
}
