/*
 * Runs one event through the listener of the dispatcher's provider as a Runnable task; any
 * exception the listener throws is caught and logged at SEVERE on the dispatcher's error logger
 * instead of leaving run().
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;

import java.util.logging.Level;

class EventDispatchTask implements Runnable {
	
	EventDispatchTask(DiameterMessageDispatcher owneri, 
			DiameterEvent evt) {
		owner = owneri;
		event = evt;
	}
	
	public void run() {
		try {
			// The listener is looked up when the task executes, not when it is built, so whichever
			// listener the provider holds at that moment gets the event.
			owner.provider.getDiameterListener().processEvent(event);
		}
		catch (Exception sthrown) {
			if (DiameterMessageDispatcher.errorLogger.isLoggable(Level.SEVERE)) {
				DiameterMessageDispatcher.errorLogger.log(Level.SEVERE,
						MESSAGES[0], new Object[] { MESSAGES[1], sthrown, sthrown.getMessage() });
			}
		}
	}
	
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 108;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	private static final String[] MESSAGES = {
		decode(""),
		decode("")
	};
	
	private final DiameterMessageDispatcher owner;
	private final DiameterEvent event;
}
