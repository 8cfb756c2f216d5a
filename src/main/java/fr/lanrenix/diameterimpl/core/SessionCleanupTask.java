/*
 * Runs as a task for a dispatcher. It takes the request message out of the event's application
 * data and sends it statelessly through the stack's router under its Session-Id, then settles that
 * session in the session table. The static EVENTDIE flag picks the cleanup. When it is zero, the
 * task stops unless the provider's MARBENj() is true, and the session is deleted only once
 * terminated. Otherwise any session found is deleted. A session missing from the table ends the
 * task quietly.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterMessage;

import java.util.logging.Level;

class SessionCleanupTask implements Runnable {

	final DiameterEvent event;

	final DiameterMessageDispatcher outer;

	SessionCleanupTask(DiameterMessageDispatcher outer, DiameterEvent event) {
		this.outer = outer;
		this.event = event;
	}

	public void run() {
		// The event's application data must be a DiameterMessage, or the cast throws
		// ClassCastException and the task ends.
		DiameterMessage requestMesssage = (DiameterMessage) event
				.getApplicationData();
		String sessionId = requestMesssage.getSessionIdAVPValue();
		((DiameterStackImpl) outer.getProvider()
				.getDiameterStack()).getRouter().
				sendStatelessMessage((MARBENwe) requestMesssage, sessionId);

		if(fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.EVENTDIE == 0) {
			if (!((DiameterProviderImpl)outer.provider).MARBENj()) {
				return;
			}
			MARBENrb session = (MARBENrb) outer.diameterStack
			.getRouter().getSessionTable().getSession(sessionId);
			if (session == null) {
				return;
			}
			// The flags are updated even when the session is still live; only a terminated session
			// goes on to be deleted.
			session.setTerminationPending(false);				
			session.setExchangeDone(true);
			if (session.isTerminated()) {
				boolean delivery = session.isExchangeDone();
				if (delivery) {
					if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINE)) {
						DiameterMessageDispatcher.tracer.log(Level.FINE,
								SessionCleanupTask.text);
					}
					session.delete();
				}
			}
		} else {
			MARBENrb session = (MARBENrb) outer.diameterStack
			.getRouter().getSessionTable().getSession(sessionId);
			if (session == null) {
				return;
			}
			// In this branch, termination only decides the trace; the session is deleted either
			// way.
			if (session.isTerminated()) {
				DiameterMessageDispatcher.tracer.log(Level.FINE, SessionCleanupTask.text);
			}
			session.delete();
		}
	}
	
	/**
	 * Reverses the XOR encoding of the log text.
	 */
	private static String decode(String encoded) {
		// Same XOR scheme as elsewhere, with its own keys: index 6 gives 6 % 5 = 1 and so uses key
		// 71.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 81;
				break;
			case 1:
				key = 71;
				break;
			case 2:
				key = 87;
				break;
			case 3:
				key = 126;
				break;
			default:
				key = 67;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Decoded once, when the class loads.
	 */
	final private static String text = decode("");
}
