/*
 * Timer task that turns the end of a MARBENe machine's interim interval into
 * MARBENh.INTERIM_TIMER_EVENT on that machine's session.
 */
package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameterimpl.core.MARBENa.MARBENab;

import java.util.TimerTask;
import java.util.logging.Level;

class AcctInterimTask extends TimerTask {

    private static final String message = decode("".toCharArray()); //$NON-NLS-1$

    final MARBENe outer;

    AcctInterimTask(MARBENe em) {
        super();
        this.outer = em;
    }

    @Override
    public void run() {
        // onTimerExpired comes first, so the timers forget this task before the machine handles
        // the event. The event is fed only while the shared MARBENab.MARBENb flag is false.
        outer.MARBENkb.onTimerExpired();
        if (!MARBENab.MARBENb) {
            if (MARBENe.LOGGER.isLoggable(Level.FINE)) {
                MARBENe.LOGGER.log(Level.FINE, message);
            }

            outer.MARBENr.handleEventCode(MARBENh.INTERIM_TIMER_EVENT);
        }
    }

    /**
     * Called once for the static message: each char is XORed in place with one of five constants
     * chosen by its index modulo 5, and the String is interned.
     */
    private static String decode(char[] in) {
        for (int counter = 0; counter < in.length; counter++) {
            switch (counter % 5) {
            case 0: {
                in[counter] = (char) (0x23 ^ in[counter]);
                break;
            }
            case 1: {
                in[counter] = (char) (0x7B ^ in[counter]);
                break;
            }
            case 2: {
                in[counter] = (char) (0x60 ^ in[counter]);
                break;
            }
            case 3: {
                in[counter] = (char) (0x51 ^ in[counter]);
                break;
            }
            default: {
                in[counter] = (char) (0x13 ^ in[counter]);
                break;
            }
            }
        }
        return new String(in).intern();
    }

}
