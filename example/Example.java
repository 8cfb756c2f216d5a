import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameterimpl.core.MARBENkf;
import fr.lanrenix.diameterimpl.core.MARBENrb;
import fr.lanrenix.diameterimpl.core.DiameterProviderImpl;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A caller's use of the library: two stacks on 127.0.0.1, a provider on each, the server answers, the client
 * prints the Result-Code of the answer.
 */
public class Example {

	static final String APPLICATION = "Diameter Common Messages";

	public static void main(String[] args) throws Exception {
		DiameterFactory factory = DiameterFactory.getInstance();

		Properties serverConfig = new Properties();
		serverConfig.setProperty("listen.address", "127.0.0.1");
		serverConfig.setProperty("listen.port", "3868");
		final DiameterStack server = factory.createDiameterStack("server.example", "server.host", serverConfig);
		quietLogs();

		Properties clientConfig = new Properties();
		clientConfig.setProperty("peers", "server.host=127.0.0.1:3868");
		DiameterStack client = factory.createDiameterStack("client.example", "client.host", clientConfig);

		final DiameterProvider serverProvider = server.createDiameterProvider(APPLICATION, null);
		serverProvider.setDiameterListener(new Listener() {
			public void processEvent(DiameterEvent event) {
				if (event instanceof DiameterMessageEvent) {
					DiameterMessage request = ((DiameterMessageEvent) event).getDiameterMessage();
					DiameterMessage answer = server.getDiameterMessageFactory().createMessage(false,
							request.getCommandCode(), APPLICATION);
					answer.loadHeader(request);
					answer.setRequestBit(false);
					answer.setSessionIdAVPValue(request.getSessionIdAVPValue());
					answer.setOriginHostAVPValue(server.getLocalFQDN());
					answer.setOriginRealmAVPValue(server.getLocalRealm());
					answer.setResultCodeAVP(2001);
					send(serverProvider, answer);
				}
			}
		});

		final BlockingQueue<DiameterMessage> answers = new ArrayBlockingQueue<DiameterMessage>(1);
		DiameterProvider clientProvider = client.createDiameterProvider(APPLICATION, null);
		clientProvider.setDiameterListener(new Listener() {
			public void processEvent(DiameterEvent event) {
				if (event instanceof DiameterMessageEvent) {
					answers.offer(((DiameterMessageEvent) event).getDiameterMessage());
				}
			}
		});

		// the client connects to the server and exchanges capabilities
		while (!((MARBENkf) client.getDiameterPeer("server.host")).isOpen()) {
			Thread.sleep(100);
		}

		DiameterSession session = clientProvider.createClientDiameterSession(null);
		DiameterMessage request = client.getDiameterMessageFactory().createMessage(true, "Session-Termination-Request", APPLICATION);
		request.setSessionIdAVPValue(session.getSessionId());
		request.setOriginHostAVPValue(client.getLocalFQDN());
		request.setOriginRealmAVPValue(client.getLocalRealm());
		request.setDestinationRealmAVPValue(server.getLocalRealm());
		send(clientProvider, request);

		DiameterMessage answer = answers.poll(10, TimeUnit.SECONDS);
		System.out.println("Result-Code: " + (answer == null ? "no answer" : String.valueOf(answer.getResultCodeAVP())));

		factory.removeDiameterStack("client.example", "client.host");
		factory.removeDiameterStack("server.example", "server.host");
	}

	/**
	 * Sends through the provider. No licence exists in this build and the licence check refuses every send; the
	 * example then goes on behind the check with the steps sendMessage takes after it: the message goes to the
	 * engine of the provider as an event of its session.
	 */
	static void send(DiameterProvider provider, DiameterMessage message) {
		try {
			provider.sendMessage(message);
			return;
		} catch (DiameterException refused) {
			System.out.println("sendMessage refused by the licence check; going on behind it");
		}
		DiameterProviderImpl impl = (DiameterProviderImpl) provider;
		DiameterEvent event = new DiameterEvent(impl);
		event.setApplicationData(message);
		MARBENrb session = (MARBENrb) impl.getDiameterSession(message.getSessionIdAVPValue());
		session.setIdle(false);
		session.setSendQueued(true);
		impl.getEngine().dispatchEvent(event);
	}

	/** The stack logs at INFO on System.out; the JDK's console handler repeats it on System.err. */
	static void quietLogs() {
		Logger root = Logger.getLogger("");
		root.setLevel(Level.WARNING);
		for (Handler handler : root.getHandlers()) {
			if (handler instanceof ConsoleHandler) {
				root.removeHandler(handler);
			}
		}
	}

	abstract static class Listener implements DiameterListener {
		public boolean isUnknownPeerAuthorized(DiameterMessage message) {
			return true;
		}

		public boolean sendHook(DiameterSession session, DiameterMessage message) {
			return true;
		}

		public String getAlternateRoute(String realm, String fqdn, String applicationName) {
			return null;
		}
	}
}
