/*
 * Timer task that turns the expiry of a MARBENe machine's answer timer into
 * MARBENh.TIMEOUT_TIMER_EVENT on that machine's session.
 */
package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameterimpl.core.MARBENa.MARBENab;

import java.util.TimerTask;
import java.util.logging.Level;

class AcctAnswerTimeoutTask extends TimerTask {

    private static final String message = decode("".toCharArray());

    final MARBENe outer;

    AcctAnswerTimeoutTask(MARBENe em) {
        super();
        this.outer = em;
    }

    @Override
    public void run() {
        // The timers are told first that a task has run. Then, unless the shared MARBENab.MARBENb
        // flag is set, the task logs at FINE and feeds the event; with the flag set the event is
        // dropped.
        outer.MARBENkb.onTimerExpired();
        if (!MARBENab.MARBENb) {
            if (MARBENe.LOGGER.isLoggable(Level.FINE)) {
                MARBENe.LOGGER.log(Level.FINE, message);
            }

            outer.MARBENr.handleEventCode(MARBENh.TIMEOUT_TIMER_EVENT);
        }
    }

    /**
     * Runs once at class load: it XORs each char in place with one of five constants picked by
     * index modulo 5, then interns the result.
     */
    private static String decode(char[] in) {
        for (int counter = 0; counter < in.length; counter++) {
            switch (counter % 5) {
            case 0: {
                in[counter] = (char) (0x67 ^ in[counter]);
                break;
            }
            case 1: {
                in[counter] = (char) (0x2E ^ in[counter]);
                break;
            }
            case 2: {
                in[counter] = (char) (0x43 ^ in[counter]);
                break;
            }
            case 3: {
                in[counter] = (char) (0x0D ^ in[counter]);
                break;
            }
            default: {
                in[counter] = (char) (0x01 ^ in[counter]);
                break;
            }
            }
        }
        return new String(in).intern();
    }

}
