package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A client request goes to the server stack over TCP and its answer comes back to the client's listener. */
class ClientRequestTest {

	private DiameterStack server;
	private DiameterStack client;

	@AfterEach
	void removeStacks() {
		Loopback.remove(client, server);
	}

	@Test
	void answerReachesTheClientListener() throws Exception {
		server = Loopback.server("server.realm", "server.j7", null);
		client = Loopback.client("client.realm", "client.j7", null, server);
		Loopback.open(client, "server.j7");
		DiameterProvider serverProvider = server.createDiameterProvider(Loopback.COMMON, null);
		Loopback.Recorder serverListener = new Loopback.Recorder();
		serverProvider.setDiameterListener(serverListener);
		DiameterProvider clientProvider = client.createDiameterProvider(Loopback.COMMON, null);
		Loopback.Recorder clientListener = new Loopback.Recorder();
		clientProvider.setDiameterListener(clientListener);

		DiameterSession session = clientProvider.createClientDiameterSession(null);
		DiameterMessage request = client.getDiameterMessageFactory().createMessage(true, 275L, Loopback.COMMON);
		request.setSessionIdAVPValue(session.getSessionId());
		request.setOriginHostAVPValue("client.j7");
		request.setOriginRealmAVPValue("client.realm");
		request.setDestinationRealmAVPValue("server.realm");
		// no licence exists: the public send is refused, the test goes on behind the gate
		assertThrows(DiameterInvalidMessageException.class, () -> clientProvider.sendMessage(request));
		Loopback.sendBehindLicence(clientProvider, request);

		DiameterMessageEvent received = serverListener.next(DiameterMessageEvent.class);
		assertNotNull(received, "the request reaches the server listener");
		DiameterMessage req = received.getDiameterMessage();
		assertEquals(session.getSessionId(), req.getSessionIdAVPValue());
		DiameterMessage answer = server.getDiameterMessageFactory().createMessage(false, 275L, Loopback.COMMON);
		answer.loadHeader(req);
		answer.setRequestBit(false);
		answer.setSessionIdAVPValue(req.getSessionIdAVPValue());
		answer.setOriginHostAVPValue("server.j7");
		answer.setOriginRealmAVPValue("server.realm");
		answer.setResultCodeAVP(2001);
		Loopback.sendBehindLicence(serverProvider, answer);

		DiameterMessageEvent back = clientListener.next(DiameterMessageEvent.class);
		assertNotNull(back, "the answer reaches the client listener");
		assertEquals(2001, back.getDiameterMessage().getResultCodeAVP());
		assertEquals(session.getSessionId(), back.getDiameterMessage().getSessionIdAVPValue());
	}
}
