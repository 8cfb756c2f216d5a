package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameterimpl.core.MARBENa.MARBENs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Timers of an accounting state machine (MARBENe, MARBENf): the armed tasks by
 * event code, on the engine's timer.
 */
public class AcctTimers {

    private final Map<Integer, TimerTask> armed = new HashMap<Integer, TimerTask>();

    private final MARBENs session;

    private int expired;

    AcctTimers(MARBENs session) {
        this.session = session;
    }

    /**
     * Arms (again) the timer of an event code.
     */
    synchronized void start(int event, TimerTask task, long delayMillis) {
        cancel(event);
        armed.put(Integer.valueOf(event), task);
        session.MARBENu().MARBENxb().schedule(task, Math.max(0L, delayMillis));
    }

    synchronized void cancel(int event) {
        TimerTask task = armed.remove(Integer.valueOf(event));
        if (task != null) {
            task.cancel();
        }
    }

    synchronized void cancelAll() {
        for (Iterator<TimerTask> it = armed.values().iterator(); it.hasNext();) {
            it.next().cancel();
        }
        armed.clear();
    }

    synchronized boolean isArmed(int event) {
        return armed.containsKey(Integer.valueOf(event));
    }

    /**
     * A timer went off: counts it and forgets the tasks that have run.
     */
    public synchronized void MARBENC() {
        expired++;
        long now = System.currentTimeMillis();
        for (Iterator<TimerTask> it = armed.values().iterator(); it.hasNext();) {
            if (it.next().scheduledExecutionTime() <= now) {
                it.remove();
            }
        }
    }

    /**
     * @return how many timers went off.
     */
    public synchronized int getExpiredCount() {
        return expired;
    }
}
