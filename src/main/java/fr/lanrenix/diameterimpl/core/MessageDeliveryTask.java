/*
 * Hands one incoming message to the provider's listener on whichever thread runs the task. run
 * logs at FINEST, wraps message, session and sender Origin-Host in a DiameterMessageEvent for the
 * dispatcher's provider, then calls processEvent. Any Exception from building or delivering the
 * event is caught and logged at SEVERE instead of propagating. Log texts are built once by the
 * static initializer.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.logging.Level;

/**
 * Forwards an incoming Diameter message to the listener of the provider.
 *
 */
class MessageDeliveryTask implements Runnable {

	final DiameterMessage message;
	final DiameterSession session;
	final String senderOriginHost;
	final DiameterMessageDispatcher dispatcher;

	/**
	 * Index 2 is the trace text; 0 is the error format and 1 its first argument.
	 */
	private static final String[] texts;

	static {
		String[] strings = new String[3];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		texts = strings;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		// Each char is XORed with one of five fixed keys chosen by its index modulo 5, and the
		// result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 57;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 19;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 105;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	MessageDeliveryTask(DiameterMessageDispatcher dispatcher,
			DiameterMessage message, DiameterSession session, String senderOriginHost) {

		this.dispatcher = dispatcher;
		this.message = message;
		this.session = session;
		this.senderOriginHost = senderOriginHost;
	}

	public void run() {

		try {
			// Both branches log at FINEST. When MARBENa.EVENTDIE is 0, the level check comes
			// first, which skips building the argument array when tracing is off.
			if(MARBENa.EVENTDIE == 0){
				if(DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST))
					DiameterMessageDispatcher.tracer.log(Level.FINEST, texts[2],
							new Object[]{dispatcher.provider, Thread.currentThread().getName(), message});
			} else {
				DiameterMessageDispatcher.tracer.log(Level.FINEST, texts[2],	new Object[]{dispatcher.provider, Thread.currentThread().getName(), message});
			}

			DiameterMessageEvent event = new DiameterMessageEvent(dispatcher.provider, session, message);
			event.setDiameterProvider(dispatcher.provider);
			event.setSenderOriginHost(senderOriginHost);

			dispatcher.provider.getDiameterListener().processEvent(event);

		} catch (Exception ex) {
			if(MARBENa.EVENTDIE == 0){
				if(DiameterMessageDispatcher.errorLogger.isLoggable(Level.SEVERE))
					DiameterMessageDispatcher.errorLogger.log(Level.SEVERE, texts[0],
							new Object [] {texts[1], ex, ex.getMessage()});
			} else {
				DiameterMessageDispatcher.errorLogger.log(Level.SEVERE, texts[0],
						new Object [] {texts[1], ex, ex.getMessage()});
			}
		}
	}
}
