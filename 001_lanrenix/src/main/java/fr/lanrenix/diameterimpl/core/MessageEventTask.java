package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterMessageEvent;

import java.util.logging.Level;

/**
 * Task that hands a message event to the provider's listener.
 */
class MessageEventTask implements Runnable {

    final DiameterMessageEvent msgEvent;
    final MARBENjg owner;

    MessageEventTask(MARBENjg mr, DiameterMessageEvent ev) {
        owner = mr;
        msgEvent = ev;
    }

    public void run() {
        try {
            msgEvent.setDiameterProvider(owner.MARBENO);
            owner.MARBENO.getDiameterListener().processEvent(msgEvent);
        } catch (Exception e) {
            if (MARBENjg.MARBENQ.isLoggable(Level.FINE)) {
                MARBENjg.MARBENQ.log(Level.FINE, strings[2], new Object[] { e, e.getMessage(),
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
