/*
 * Tests a TRACKING provider on the relay stack B of an A-B-C chain. start adds a RELAY provider
 * and then a tracking provider. The tracking listener records each message it is handed as command
 * code, application, error, proxiable and request flags, and raw length. exchange sends one
 * request from A toward C and waits for the answer, then pauses so that late tracking calls are in
 * the list before it is checked.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterSupportedApplication;
import fr.lanrenix.diameter.tracking.DiameterTrackingAgentListener;
import fr.lanrenix.diameter.tracking.DiameterTrackingProvider;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The tracking provider of the relay stack B hands each message it sees to its listener. */
class TrackingTest {

	private Chain chain;

	@AfterEach
	void removeStacks() {
		if (chain != null) {
			chain.remove();
		}
	}

	static class TrackingListener extends Loopback.Recorder implements DiameterTrackingAgentListener {
		/**
		 * The tests match entries by prefix, so the trailing raw length is never compared.
		 */
		final List<String> seen = new CopyOnWriteArrayList<String>();

		public void receiveTrackingMessage(byte[] raw, int commandCode, int applicationId, boolean isError, boolean isProxiable,
			boolean isRequest) {
			seen.add(commandCode + " " + applicationId + " E" + isError + " P" + isProxiable + " R" + isRequest + " " + raw.length);
		}
	}

	private TrackingListener start(String tag) throws Exception {
		chain = new Chain(tag).start(null);
		Properties relay = new Properties();
		relay.setProperty("agent", "RELAY");
		chain.b.createDiameterProvider("Relay", relay);
		Properties tracking = new Properties();
		tracking.setProperty("agent", "TRACKING");
		TrackingListener listener = new TrackingListener();
		DiameterTrackingProvider provider = (DiameterTrackingProvider) chain.b.createDiameterProvider("tracking", tracking);
		provider.setDiameterListener(listener);
		return listener;
	}

	private void exchange() throws Exception {
		chain.send(chain.c.getLocalRealm());
		assertNotNull(chain.answer(), "the answer comes back through B");
		Thread.sleep(300);
	}

	@Test
	void requestAndAnswerAreTracked() throws Exception {
		TrackingListener listener = start("j14");
		exchange();
		assertEquals(2, listener.seen.size(), listener.seen.toString());
		// The request is tracked first and the answer second; both carry command 275 and
		// application 4.
		assertTrue(listener.seen.get(0).startsWith("275 4 Efalse Ptrue Rtrue "), listener.seen.get(0));
		assertTrue(listener.seen.get(1).startsWith("275 4 Efalse Ptrue Rfalse "), listener.seen.get(1));
	}

	@Test
	void onlyTheChosenApplicationsAreTracked() throws Exception {
		TrackingListener listener = start("j14a");
		DiameterTrackingProvider provider = (DiameterTrackingProvider) chain.b.getDiameterProvider("tracking");
		// Restricting tracking to application 5 filters out all of the chain's traffic.
		provider.setAppId(Collections.singletonList(application(5)));
		exchange();
		assertTrue(listener.seen.isEmpty(), listener.seen.toString());
		// Choosing the chain's own application makes both the request and the answer tracked
		// again.
		provider.setAppId(Collections.singletonList(application(Chain.APP)));
		exchange();
		assertEquals(2, listener.seen.size(), listener.seen.toString());
	}

	/**
	 * Builds an AUTH application with vendor 0, named "app" followed by the id.
	 */
	private static DiameterSupportedApplication application(final long id) {
		return new DiameterSupportedApplication() {
			public long getApplicationId() {
				return id;
			}

			public String getApplicationName() {
				return "app" + id;
			}

			public long getVendorId() {
				return 0;
			}

			public ApplicationType getType() {
				return ApplicationType.AUTH;
			}
		};
	}
}
