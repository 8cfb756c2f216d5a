/*
 * When the timer fires, moves the owner's timedSession through transition 18.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class WatchdogTask extends TimerTask {
    final MARBENcf owner;
    WatchdogTask(MARBENcf dopey) {
        this.owner = dopey;
    }

    public void run() {
        owner.timedSession.transition(18);
    }
}
