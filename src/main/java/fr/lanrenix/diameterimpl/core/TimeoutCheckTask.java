/*
 * Runs periodically for a MARBENsb owner and adds MARBENj to its MARBENx counter each time. When
 * the counter reaches MARBENg the owner is stopped, terminated, marked idle and deleted; otherwise
 * the check is started again. FINER and FINE trace records mark the start and end of each run.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

class TimeoutCheckTask extends TimerTask {

    final MARBENsb lanrenix_owner;
    TimeoutCheckTask(MARBENsb owner) {
        super();
        lanrenix_owner = owner;
    }
    @Override
    public void run() {
        MARBENsb.TRACE_LOGGER.log(Level.FINER, STRINGS[0], STRINGS[2]);
        try {
            // The current check is stopped before the counter changes, so at most one is pending
            // when startLifetimeCheck runs again.
            lanrenix_owner.stopLifetimeCheck();
            lanrenix_owner.MARBENx += lanrenix_owner.MARBENj;
            // For example, with MARBENj at 30, MARBENg at 90 and the counter starting at 0, the
            // first two runs restart the check and the third reaches 90 and tears the owner down.
            if (lanrenix_owner.MARBENx >= lanrenix_owner.MARBENg) {
                lanrenix_owner.stopLifetimeCheck();
                lanrenix_owner.terminate();
                lanrenix_owner.setIdle(true);
                lanrenix_owner.delete();
            } else {
                lanrenix_owner.startLifetimeCheck();
            }
        } catch (Exception e) {
        }


        if (MARBENsb.TRACE_LOGGER.isLoggable(Level.FINE)) {
            MARBENsb.TRACE_LOGGER.log(Level.FINE, STRINGS[1], STRINGS[2]);

        }
    }

    private static final String[] STRINGS;

    static {
        String[] s = new String[3];
        String s0 = "";
        for (int i = 0, length; (length = s0.length()) > i; i++) s0 = s0.substring(0, i) + (char) (s0.charAt(i) ^ "8k)%+".charAt(i % 5)) + s0.substring(i + 1);
        s[0] = s0.intern();
        String s1 = "";
        for (int i = 0, length; (length = s1.length()) > i; i++) s1 = s1.substring(0, i) + (char) (s1.charAt(i) ^ "8k)%+".charAt(i % 5)) + s1.substring(i + 1);
        s[1] = s1.intern();
        String s2 = "";
        for (int i = 0, length; (length = s2.length()) > i; i++) s2 = s2.substring(0, i) + (char) (s2.charAt(i) ^ "8k)%+".charAt(i % 5)) + s2.substring(i + 1);
        s[2] = s2.intern();
        STRINGS = s;
    }
}
