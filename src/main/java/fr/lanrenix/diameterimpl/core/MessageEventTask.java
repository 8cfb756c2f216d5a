/*
 * Runs on its own as a Runnable: it stamps the dispatcher's provider onto one message event and
 * passes that event to the provider's listener. Any exception from that hand-off is caught and
 * only logged at FINE level.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterMessageEvent;

import java.util.logging.Level;

/**
 * Task that hands a message event to the provider's listener.
 */
class MessageEventTask implements Runnable {

    final DiameterMessageEvent msgEvent;
    final DiameterMessageDispatcher owner;

    MessageEventTask(DiameterMessageDispatcher mr, DiameterMessageEvent ev) {
        owner = mr;
        msgEvent = ev;
    }

    public void run() {
        try {
            // The provider is set before the listener runs, so the listener can reach it through
            // the event.
            msgEvent.setDiameterProvider(owner.provider);
            owner.provider.getDiameterListener().processEvent(msgEvent);
        } catch (Exception e) {
            if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINE)) {
                DiameterMessageDispatcher.tracer.log(Level.FINE, strings[2], new Object[] { e, e.getMessage(),
                    strings[0], strings[1] });
            }
        }
    }

	private static final String[] strings;
	static {
		String[] s = new String[3];
		s[0] = "".intern();
		s[1] = "".intern();
		s[2] = "".intern();
		strings = s;
    }
}
