package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;
import fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctListener;
import fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctOutOfSpaceEvent;
import fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctProvider;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENs;
import fr.lanrenix.diameterimpl.interfaces.ietf.baseacct.DiameterBaseAcctProviderImpl;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Base accounting records and answers between two stacks on loopback; the out-of-space state. */
class AccountingTest {

	static final String ACCT = "Diameter Base Accounting";

	private DiameterStack server;
	private DiameterStack client;
	private DiameterBaseAcctProviderImpl serverProvider;
	private DiameterBaseAcctProviderImpl clientProvider;
	private final AcctRecorder serverListener = new AcctRecorder();
	private final AcctRecorder clientListener = new AcctRecorder();

	@AfterEach
	void removeStacks() {
		Loopback.remove(client, server);
	}

	@Test
	void recordAndAnswerReachTheAccountingListeners() throws Exception {
		connect("j10");

		DiameterSession session = clientProvider.createClientDiameterAcctSession(null);
		Loopback.sendBehindLicence(clientProvider, record(session));
		DiameterMessageEvent received = serverListener.requests.next(DiameterMessageEvent.class);
		assertNotNull(received, "the record reaches accountingRequestReceived");
		DiameterMessage request = received.getDiameterMessage();
		assertEquals(271, request.getCommandCode());
		assertEquals("acct-1 server.j10 2 server.realm", serverListener.values, "Acct-Session-Id, Destination-Host, type, realm");
		DiameterMessage answer = server.getDiameterMessageFactory().createMessage(false, 271L, ACCT);
		answer.loadHeader(request);
		answer.setRequestBit(false);
		answer.setSessionIdAVPValue(request.getSessionIdAVPValue());
		answer.setOriginHostAVPValue(server.getLocalFQDN());
		answer.setOriginRealmAVPValue(server.getLocalRealm());
		answer.setResultCodeAVP(2001);
		Loopback.sendBehindLicence(serverProvider, answer);

		DiameterMessageEvent back = clientListener.answers.next(DiameterMessageEvent.class);
		assertNotNull(back, "the answer reaches accountingAnswerReceived");
		assertEquals(2001, back.getDiameterMessage().getResultCodeAVP());
		assertEquals("DIAMETER_SUCCESS", clientListener.resultName, "Result-Code name handed to the listener");
		assertEquals(session.getSessionId(), back.getDiameterMessage().getSessionIdAVPValue());
	}

	@Test
	void outOfSpaceRefusesRecordsUntilItEnds() throws Exception {
		connect("j10b");
		DiameterSession refused = clientProvider.createClientDiameterAcctSession(null);
		DiameterSession accepted = clientProvider.createClientDiameterAcctSession(null);
		serverSession(refused);
		serverSession(accepted);
		assertThrows(DiameterInvalidArgumentException.class, () -> new DiameterBaseAcctOutOfSpaceEvent(serverProvider, 3));
		assertThrows(DiameterException.class, () -> serverProvider.eventRaised(new DiameterEvent(serverProvider)));

		serverProvider.eventRaised(new DiameterBaseAcctOutOfSpaceEvent(serverProvider, DiameterBaseAcctOutOfSpaceEvent.EVT_OUT_OF_SPACE));
		Loopback.sendBehindLicence(clientProvider, record(refused));
		DiameterMessageEvent answer = clientListener.answers.next(DiameterMessageEvent.class);
		assertNotNull(answer, "the server stack answers the record itself");
		DiameterMessage own = answer.getDiameterMessage();
		assertEquals(4002, own.getResultCodeAVP());
		assertEquals("DIAMETER_OUT_OF_SPACE", clientListener.resultName);
		assertEquals(server.getLocalFQDN(), own.getOriginHostAVPValue());
		assertEquals(server.getLocalRealm(), own.getOriginRealmAVPValue());
		assertEquals(2, ((DiameterInteger32AVP) own.getAVP(480L).get(0)).getValue(), "Accounting-Record-Type of the request");
		assertEquals(7L, ((DiameterUnsigned32AVP) own.getAVP(485L).get(0)).getValue(), "Accounting-Record-Number of the request");

		serverProvider.eventRaised(new DiameterBaseAcctOutOfSpaceEvent(serverProvider, DiameterBaseAcctOutOfSpaceEvent.EVT_END_OUT_OF_SPACE));
		Loopback.sendBehindLicence(clientProvider, record(accepted));
		DiameterMessageEvent delivered = serverListener.requests.next(DiameterMessageEvent.class);
		assertNotNull(delivered, "records are delivered again");
		assertEquals(accepted.getSessionId(), delivered.getDiameterMessage().getSessionIdAVPValue(), "the refused record is not delivered");
	}

	/** Two stacks, connected, each with its base accounting provider and a recording accounting listener. */
	private void connect(String name) throws Exception {
		server = Loopback.server("server.realm", "server." + name, null);
		client = Loopback.client("client.realm", "client." + name, null, server);
		Loopback.open(client, server.getLocalFQDN());
		assertThrows(MARBENuc.class, () -> server.createDiameterProvider(ACCT, null), "no licence: the stack refuses it");
		serverProvider = behindLicence(server);
		serverProvider.setDiameterBaseAcctListener(serverListener);
		clientProvider = behindLicence(client);
		clientProvider.setDiameterBaseAcctListener(clientListener);
	}

	/**
	 * The provider the stack makes for application 3 once its constructor's licence check passed (it never does: no
	 * licence exists). That constructor is its parent's constructor, then the check: the parent's constructor runs on
	 * a new instance with the stack's arguments, then what the constructor and the stack do after the check.
	 */
	private static DiameterBaseAcctProviderImpl behindLicence(DiameterStack stack) throws Exception {
		DiameterStackImpl qc = (DiameterStackImpl) stack;
		Properties p = new Properties();
		p.setProperty("application.id", "3");
		Constructor<?> parent = DiameterProviderImpl.class.getConstructor(DiameterStack.class, Properties.class, String.class,
			DiameterDictionaryImpl.class, String.class);
		Constructor<?> past = sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(DiameterBaseAcctProviderImpl.class, parent);
		DiameterBaseAcctProviderImpl provider = (DiameterBaseAcctProviderImpl) past.newInstance(qc, p, ACCT,
			qc.getDictionary(), qc.getLocalRealm());
		provider.setProviderMode(0);
		assertEquals(0, provider.getEngine().start());
		return provider;
	}

	/**
	 * A server session running the stateful accounting server machine (the one that reads the out-of-space state),
	 * made as the engine makes a server session of that type: no option can name the type, its key is blank.
	 */
	private void serverSession(DiameterSession clientSession) throws Exception {
		MARBENs session = new MARBENs(serverProvider.getEngine(), clientSession.getSessionId(), DiameterBaseAcctProvider.RFC_SRV_FULL);
		session.markServer();
		session.setFQDN(client.getLocalFQDN());
		((DiameterStackImpl) server).getRouter().getSessionTable().addSession(session);
	}

	/** A START record of that session to the server's realm. */
	private DiameterMessage record(DiameterSession session) {
		DiameterMessage request = client.getDiameterMessageFactory().createMessage(true, 271L, ACCT);
		request.setSessionIdAVPValue(session.getSessionId());
		request.setOriginHostAVPValue(client.getLocalFQDN());
		request.setOriginRealmAVPValue(client.getLocalRealm());
		request.setDestinationRealmAVPValue(server.getLocalRealm());
		request.setDestinationHostAVPValue(server.getLocalFQDN());
		request.add(client.getDiameterMessageFactory().createOctetStringAVP("Accounting-Session-Id", "", "acct-1"));
		request.add(client.getDiameterMessageFactory().createInteger32AVP("Accounting-Record-Type", "", 2));
		request.add(client.getDiameterMessageFactory().createUnsigned32AVP("Accounting-Record-Number", "", 7));
		return request;
	}

	/** Keeps the events of each accounting callback apart. */
	static class AcctRecorder extends Loopback.Recorder implements DiameterBaseAcctListener {
		final Loopback.Recorder requests = new Loopback.Recorder();
		final Loopback.Recorder answers = new Loopback.Recorder();
		volatile String values;
		volatile String resultName;

		public void accountingRequestReceived(String id, String host, int type, String realm, DiameterMessageEvent e) {
			values = id + " " + host + " " + type + " " + realm;
			requests.processEvent(e);
		}

		public void accountingAnswerReceived(String id, String host, int type, String realm, DiameterMessageEvent e) {
			resultName = id;
			answers.processEvent(e);
		}
	}
}
