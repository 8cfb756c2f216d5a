/*
 * When the timer fires, moves the owner's timedSession through transition 19.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class WatchdogTaskTwo extends TimerTask {

    final MARBENgf owner;

    WatchdogTaskTwo(MARBENgf dopey) {
        this.owner = dopey;
    }

    @Override
    public void run() {
        owner.timedSession.transition(19);
    }
}
