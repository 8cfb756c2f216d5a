/*
 * Timer task that feeds MARBENh.TIMEOUT_TIMER_EVENT into the session held in MARBENk of its
 * MARBENf owner when the timer fires.
 */
package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameterimpl.core.MARBENa.MARBENab;

import java.util.TimerTask;
import java.util.logging.Level;

class AcctSupervisionTask extends TimerTask {

    private static final String message = decode("".toCharArray());

    final MARBENf outer;

    AcctSupervisionTask(MARBENf em) {
        super();
        this.outer = em;
    }

    @Override
    public void run() {
        // The owner's MARBENh timers are told first that a task has run. The event reaches the
        // session only while the shared MARBENab.MARBENb flag is false.
        outer.MARBENh.onTimerExpired();
        if (!MARBENab.MARBENb) {
            if (MARBENf.LOGGER.isLoggable(Level.FINE)) {
                MARBENf.LOGGER.log(Level.FINE, message);
            }

            outer.MARBENk.handleEventCode(MARBENh.TIMEOUT_TIMER_EVENT);
        }
    }

    /**
     * Runs once for the static message: it XORs each char in place with one of five constants
     * picked by index modulo 5, then interns the String.
     */
    private static String decode(char[] in) {
        for (int counter = 0; counter < in.length; counter++) {
            switch (counter % 5) {
            case 0: {
                in[counter] = (char) (0x1C ^ in[counter]);
                break;
            }
            case 1: {
                in[counter] = (char) (0x71 ^ in[counter]);
                break;
            }
            case 2: {
                in[counter] = (char) (0x64 ^ in[counter]);
                break;
            }
            case 3: {
                in[counter] = (char) (0x1E ^ in[counter]);
                break;
            }
            default: {
                in[counter] = (char) (0x62 ^ in[counter]);
                break;
            }
            }
        }
        return new String(in).intern();
    }

}
