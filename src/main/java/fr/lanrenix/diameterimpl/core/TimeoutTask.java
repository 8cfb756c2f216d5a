/*
 * On expiry, runs on the Timer's thread and feeds event 5 to the owning MARBENef's timed session.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Timer task for session handling.
 */
class TimeoutTask extends TimerTask {
    final MARBENef outer;

    TimeoutTask(MARBENef outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.timedSession.transition(5);

    }
}
