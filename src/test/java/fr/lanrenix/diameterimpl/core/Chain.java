package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterStack;

import java.util.Properties;

/**
 * Test support for the agents: client stack A -> agent stack B -> server stack C on 127.0.0.1, an application
 * (id 4, unknown to B) on A and C, a route of A to C's realm through B, a local relay route of B to C. C answers
 * every request with 2001.
 */
final class Chain {

	static final long APP = 4;

	final String tag;
	DiameterStack a, b, c;
	DiameterProvider client, server;
	final Loopback.Recorder clientEvents = new Loopback.Recorder();
	final Loopback.Recorder serverEvents = new Loopback.Recorder() {
		public void processEvent(DiameterEvent event) {
			super.processEvent(event);
			if (event instanceof DiameterMessageEvent && ((DiameterMessageEvent) event).getDiameterMessage().getRequestBit()) {
				DiameterMessage request = ((DiameterMessageEvent) event).getDiameterMessage();
				DiameterMessage answer = c.getDiameterMessageFactory().createMessage(false, request.getCommandCode(), Loopback.COMMON);
				answer.loadHeader(request);
				answer.setRequestBit(false);
				answer.setSessionIdAVPValue(request.getSessionIdAVPValue());
				answer.setOriginHostAVPValue(c.getLocalFQDN());
				answer.setOriginRealmAVPValue(c.getLocalRealm());
				answer.setResultCodeAVP(2001);
				Loopback.sendBehindLicence(server, answer);
			}
		}
	};

	Chain(String tag) {
		this.tag = tag;
	}

	/** Builds the three stacks (B with its extra properties), the providers of A and C and the routes. */
	Chain start(Properties agentProperties) throws Exception {
		c = Loopback.server("realm-c." + tag, "c." + tag, null);
		Properties pb = new Properties();
		pb.setProperty("peers", c.getLocalFQDN() + "=127.0.0.1:" + Loopback.port(c));
		if (agentProperties != null) {
			pb.putAll(agentProperties);
		}
		b = Loopback.server("realm-b." + tag, "b." + tag, pb);
		a = Loopback.client("realm-a." + tag, "a." + tag, null, b);
		Loopback.open(a, b.getLocalFQDN());
		Loopback.open(b, c.getLocalFQDN());
		Properties app = new Properties();
		app.setProperty("application.id", String.valueOf(APP));
		client = a.createDiameterProvider("chain", app);
		client.setDiameterListener(clientEvents);
		server = c.createDiameterProvider("chain", app);
		server.setDiameterListener(serverEvents);
		a.addDiameterRoute(a.createDiameterRoute(c.getLocalRealm(), APP, "chain", b.getLocalFQDN(), null, 1, false));
		b.addDiameterRoute(b.createDiameterRoute(c.getLocalRealm(), APP, "chain", c.getLocalFQDN(), null, 1, true));
		return this;
	}

	/** A request of A's client session to the realm (with the extra AVPs), sent behind the licence gate. */
	DiameterMessage send(String realm, DiameterAVP... extra) {
		DiameterSession session = client.createClientDiameterSession(null);
		DiameterMessage request = a.getDiameterMessageFactory().createMessage(true, 275L, Loopback.COMMON);
		request.setApplicationId((int) APP);
		request.setProxiableBit(true);
		request.setSessionIdAVPValue(session.getSessionId());
		request.setOriginHostAVPValue(a.getLocalFQDN());
		request.setOriginRealmAVPValue(a.getLocalRealm());
		request.setDestinationRealmAVPValue(realm);
		for (DiameterAVP avp : extra) {
			request.add(avp);
		}
		Loopback.sendBehindLicence(client, request);
		return request;
	}

	/** The next message A's listener receives (null after 10 s). */
	DiameterMessage answer() throws InterruptedException {
		DiameterMessageEvent event = clientEvents.next(DiameterMessageEvent.class);
		return event == null ? null : event.getDiameterMessage();
	}

	void remove() {
		Loopback.remove(a, b, c);
	}
}
