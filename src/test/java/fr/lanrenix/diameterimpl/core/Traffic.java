package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterStack;

import java.util.Properties;

/**
 * Test support of the client request, server side and auth session tests: a server stack and a client stack connected on 127.0.0.1, a provider of
 * application {@link #APP} on each. The provider option "" (every option key of the provider is blank) gives a
 * session mode: "" keeps the pooled engine with server sessions, any other value gives the auth engine.
 */
final class Traffic {

	static final int APP = 4;

	final DiameterStack server, client;
	final DiameterProvider serverProvider, clientProvider;
	final Loopback.Recorder serverEvents = new Loopback.Recorder(), clientEvents = new Loopback.Recorder();

	Traffic(String tag, Properties serverStack, Properties clientStack, String serverMode, String clientMode) throws Exception {
		server = Loopback.server("server.realm", "server." + tag, serverStack);
		client = Loopback.client("client.realm", "client." + tag, clientStack, server);
		Loopback.open(client, server.getLocalFQDN());
		serverProvider = provider(server, APP, serverMode);
		serverProvider.setDiameterListener(serverEvents);
		clientProvider = provider(client, APP, clientMode);
		clientProvider.setDiameterListener(clientEvents);
	}

	/** The provider of that application, with the option "" when mode is not null. */
	static DiameterProvider provider(DiameterStack stack, int application, String mode) throws Exception {
		Properties p = new Properties();
		p.setProperty("application.id", String.valueOf(application));
		if (mode != null) {
			p.setProperty("", mode);
		}
		return stack.createDiameterProvider("app" + application, p);
	}

	/** A request of that client session to that realm. */
	DiameterMessage request(String sessionId, String realm) {
		DiameterMessage request = client.getDiameterMessageFactory().createMessage(true, 275L, Loopback.COMMON);
		request.setApplicationId(APP);
		request.setSessionIdAVPValue(sessionId);
		request.setOriginHostAVPValue(client.getLocalFQDN());
		request.setOriginRealmAVPValue(client.getLocalRealm());
		request.setDestinationRealmAVPValue(realm);
		return request;
	}

	/** A new client session sends a request; returns the session. */
	DiameterSession send() {
		DiameterSession session = clientProvider.createClientDiameterSession(null);
		Loopback.sendBehindLicence(clientProvider, request(session.getSessionId(), server.getLocalRealm()));
		return session;
	}

	/** The next request the server listener receives. */
	DiameterMessage received() throws InterruptedException {
		DiameterMessageEvent event = serverEvents.next(DiameterMessageEvent.class);
		if (event == null) {
			throw new AssertionError("no request reached the server");
		}
		return event.getDiameterMessage();
	}

	/** The server's answer to a request (ids of the request when withIds), with a Result-Code unless rc is 0. */
	DiameterMessage answer(DiameterMessage request, int rc, boolean withIds) {
		DiameterMessage answer = server.getDiameterMessageFactory().createMessage(false, request.getCommandCode(), Loopback.COMMON);
		if (withIds) {
			answer.loadHeader(request);
		}
		answer.setRequestBit(false);
		answer.setApplicationId(APP);
		answer.setSessionIdAVPValue(request.getSessionIdAVPValue());
		answer.setOriginHostAVPValue(server.getLocalFQDN());
		answer.setOriginRealmAVPValue(server.getLocalRealm());
		if (rc != 0) {
			answer.setResultCodeAVP(rc);
		}
		return answer;
	}

	void answer(DiameterMessage request, int rc) {
		Loopback.sendBehindLicence(serverProvider, answer(request, rc, true));
	}

	void remove() {
		Loopback.remove(client, server);
	}
}
