/*
 * Timer task whose run purges the Timer it was given, removing cancelled tasks from its queue; the
 * owner is only stored.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.Timer;
import java.util.TimerTask;

/** Purges cancelled tasks from the Timer. */
class PurgeTask extends TimerTask {

    Timer t;
    final DiameterMessageDispatcher owner;

    public PurgeTask(final DiameterMessageDispatcher owner, Timer t) {
        super();
        this.owner = owner;
        this.t = t;
    }

    public void run() {
        t.purge();
    }
}
