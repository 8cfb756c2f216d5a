package fr.lanrenix.diameterimpl.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timers of a session state machine. Each timer is a {@link TimerTask} that feeds its
 * event code to the session (MARBENrb.MARBENc(int)) when it expires; an owner
 * (MARBENef, TimeoutTimers, MARBENgf, MARBENcf, MARBENhf) knows which task goes with
 * which event code.
 */
public abstract class SessionTimers {

	private static final Logger LOGGER = GatedLogger.getLogger(SessionTimers.class.getName());

	private final Map<Integer, TimerTask> armed = new HashMap<Integer, TimerTask>();

	private final MARBENrb session;

	protected SessionTimers(MARBENrb session) {
		this.session = session;
	}

	/**
	 * @return a new task feeding the event code, null when the owner has no timer for it.
	 */
	protected abstract TimerTask newTask(int event);

	private Timer timer() {
		return session.getEngine().getTimer();
	}

	/**
	 * Arms (again) the timer of an event code.
	 *
	 * @return false when the owner has no timer for that code.
	 */
	public synchronized boolean start(int event, long delayMillis) {
		TimerTask task = newTask(event);
		if (task == null) {
			cancel(event);
			return false;
		}
		start(event, task, delayMillis);
		return true;
	}

	/**
	 * Arms (again) the timer of an event code with the given task.
	 */
	public synchronized void start(int event, TimerTask task, long delayMillis) {
		cancel(event);
		armed.put(Integer.valueOf(event), task);
		timer().schedule(task, Math.max(0L, delayMillis));
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "timer {0} of {1} armed for {2} ms",
				new Object[] { Integer.valueOf(event), session, Long.valueOf(delayMillis) });
		}
	}

	/**
	 * Cancels the timer of an event code.
	 */
	public synchronized void cancel(int event) {
		TimerTask task = armed.remove(Integer.valueOf(event));
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Cancels every timer.
	 */
	public synchronized void cancelAll() {
		for (Iterator<TimerTask> it = armed.values().iterator(); it.hasNext();) {
			it.next().cancel();
		}
		armed.clear();
	}

	/**
	 * Forgets the tasks that have run.
	 */
	protected synchronized void forgetRun() {
		long now = System.currentTimeMillis();
		for (Iterator<TimerTask> it = armed.values().iterator(); it.hasNext();) {
			if (it.next().scheduledExecutionTime() <= now) {
				it.remove();
			}
		}
	}
}
