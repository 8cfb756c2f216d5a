/*
 * Runnable that moves at most one session per run from the dispatcher's delayedSessions queue into
 * its sessionPool, adding it only if the pool doesn't already hold it; an interruption during take
 * is logged at INFO and leaves the pool unchanged.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;

import java.util.logging.Level;

/**
 * Moves the next queued session into the outer handler's session list.
 */
class SessionQueueWorker implements Runnable {

    final DiameterMessageDispatcher outer;

    SessionQueueWorker(DiameterMessageDispatcher outer) {
        this.outer = outer;
    }

    public void run() {

        try {
            final DiameterSession session = this.outer.delayedSessions.take(); //remove the top most element
            // Skips sessions already pooled, so one session never appears twice.
            if (!this.outer.sessionPool.contains(session)) {
                this.outer.sessionPool.add(session);
            }
        } catch (InterruptedException e) {
            // Checking the level first avoids building the parameter array when INFO is off.
            if (DiameterMessageDispatcher.errorLogger.isLoggable(Level.INFO)){
                DiameterMessageDispatcher.errorLogger.log(Level.INFO, message, new Object[]{e, e.getMessage()});}
        }
    }
    private static final String message;

    static {
        // Each character is XOR-ed with one of five keys chosen by position modulo 5, then the
        // result is interned.
        char[] data = "".toCharArray();

        for (int i = 0, n = data.length; i < n; i++) {
            char c = data[i];

            switch (i % 5) {
                case 0:
                    c ^= (char) 81;
                    break;
                case 1:
                    c ^= (char) 2;
                    break;
                case 2:
                    c ^= (char) 56;
                    break;
                case 3:
                    c ^= (char) 24;
                    break;
                default:
                    c ^= (char) 59;
                    break;
            }

            data[i] = c;
        }
        message = new String(data).intern();
    }
}
