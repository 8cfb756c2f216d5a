package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameterimpl.core.MARBENa.MARBENs;
import fr.lanrenix.diameterimpl.core.SessionTimers;

import java.util.TimerTask;

/**
 * Timers of an accounting state machine (MARBENe, MARBENf): the armed tasks by
 * event code, on the engine's timer. The machines give the task of each timer to
 * {@link #start(int, TimerTask, long)}.
 */
public class AcctTimers extends SessionTimers {

    AcctTimers(MARBENs session) {
        super(session);
    }

    @Override
    protected TimerTask newTask(int event) {
        return null;
    }

    /**
     * A timer went off: forgets the tasks that have run.
     */
    public void onTimerExpired() {
        forgetRun();
    }
}
