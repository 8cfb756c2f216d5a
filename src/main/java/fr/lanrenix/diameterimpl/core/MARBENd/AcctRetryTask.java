/*
 * Timer task that tells a MARBENe machine, through MARBENh.RETRY_TIMER_EVENT on its session, that
 * the stored records may be sent again.
 */
package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameterimpl.core.MARBENa.MARBENab;

import java.util.TimerTask;
import java.util.logging.Level;

class AcctRetryTask extends TimerTask {

    private static final String message = decode("".toCharArray());

    final MARBENe outer;

    AcctRetryTask(MARBENe em) {
        super();
        this.outer = em;
    }

    @Override
    public void run() {
        // The AcctTimers bookkeeping runs even when MARBENab.MARBENb is set; only the FINE log and
        // the event are skipped in that case.
        outer.MARBENkb.onTimerExpired();
        if (!MARBENab.MARBENb) {
            if (MARBENe.LOGGER.isLoggable(Level.FINE)) {
                MARBENe.LOGGER.log(Level.FINE, message);
            }

            outer.MARBENr.handleEventCode(MARBENh.RETRY_TIMER_EVENT);
        }
    }

    /**
     * Evaluated once at class load: it XORs each char in place with one of five constants selected
     * by index modulo 5 and interns the resulting String.
     */
    private static String decode(char[] in) {
        for (int counter = 0; counter < in.length; counter++) {
            switch (counter % 5) {
            case 0: {
                in[counter] = (char) (0x32 ^ in[counter]);
                break;
            }
            case 1: {
                in[counter] = (char) (0x25 ^ in[counter]);
                break;
            }
            case 2: {
                in[counter] = (char) (0x36 ^ in[counter]);
                break;
            }
            case 3: {
                in[counter] = (char) (0x7A ^ in[counter]);
                break;
            }
            default: {
                in[counter] = (char) (0x52 ^ in[counter]);
                break;
            }
            }
        }
        return new String(in).intern();
    }

}
