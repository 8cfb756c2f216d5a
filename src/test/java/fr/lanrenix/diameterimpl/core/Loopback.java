package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterStack;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test support: stacks on 127.0.0.1, a listener that records its events, and the send step behind the licence gate.
 */
final class Loopback {

	static final String COMMON = "Diameter Common Messages";

	private Loopback() {
	}

	/** A stack that listens on an ephemeral port of 127.0.0.1. */
	static DiameterStack server(String realm, String fqdn, Properties extra) throws Exception {
		Properties p = new Properties();
		p.setProperty("listen.address", "127.0.0.1");
		p.setProperty("listen.port", "0");
		if (extra != null) {
			p.putAll(extra);
		}
		return DiameterFactory.getInstance().createDiameterStack(realm, fqdn, p);
	}

	/** A stack that connects to the given stacks (which listen). */
	static DiameterStack client(String realm, String fqdn, Properties extra, DiameterStack... peers) throws Exception {
		Properties p = new Properties();
		StringBuilder list = new StringBuilder();
		for (DiameterStack peer : peers) {
			list.append(list.length() == 0 ? "" : ",").append(peer.getLocalFQDN()).append("=127.0.0.1:").append(port(peer));
		}
		p.setProperty("peers", list.toString());
		if (extra != null) {
			p.putAll(extra);
		}
		return DiameterFactory.getInstance().createDiameterStack(realm, fqdn, p);
	}

	static int port(DiameterStack stack) {
		return ((DiameterStackImpl) stack).getPeerManager().getLocalPort();
	}

	/** Waits until the peer of that FQDN is open on the stack. */
	static DiameterPeer open(DiameterStack stack, String fqdn) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			DiameterPeer peer = stack.getDiameterPeer(fqdn);
			if (peer != null && ((MARBENkf) peer).isOpen()) {
				return peer;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("peer " + fqdn + " not open on " + stack.getLocalFQDN());
	}

	static void remove(DiameterStack... stacks) {
		for (DiameterStack stack : stacks) {
			if (stack != null) {
				DiameterFactory.getInstance().removeDiameterStack(stack.getLocalRealm(), stack.getLocalFQDN());
			}
		}
	}

	/**
	 * What DiameterProvider.sendMessage does after its licence gate (which refuses: no licence exists): the message
	 * goes to the engine of the provider as an event of its session.
	 */
	static void sendBehindLicence(DiameterProvider provider, DiameterMessage message) {
		DiameterProviderImpl impl = (DiameterProviderImpl) provider;
		DiameterEvent event = new DiameterEvent(impl);
		event.setApplicationData(message);
		MARBENrb session = (MARBENrb) impl.getDiameterSession(message.getSessionIdAVPValue());
		session.setIdle(false);
		session.setSendQueued(true);
		impl.getEngine().dispatchEvent(event);
	}

	/** A listener that keeps its events; an optional reaction runs on each of them. */
	static class Recorder implements DiameterListener {
		final BlockingQueue<DiameterEvent> events = new LinkedBlockingQueue<DiameterEvent>();

		public void processEvent(DiameterEvent event) {
			events.add(event);
		}

		/** The next event of that class (others are skipped), or null after 10 s. */
		<T extends DiameterEvent> T next(Class<T> type) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
				DiameterEvent event = events.poll(left, TimeUnit.MILLISECONDS);
				if (type.isInstance(event)) {
					return type.cast(event);
				}
			}
			return null;
		}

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
