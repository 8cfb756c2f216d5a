package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Owner of the timers of a session state machine (event 5: timeout).
 * Each timer feeds its event code to the session {@link #timedSession} when it expires.
 */
public class TimeoutTimers extends SessionTimers {

	/** The session the timers feed. */
	public final MARBENrb timedSession;

	public TimeoutTimers(MARBENrb session) {
		super(session);
		this.timedSession = session;
	}

	@Override
	protected TimerTask newTask(int event) {
		switch (event) {
			case 5:
				return new TimeoutTaskDf(this);
			default:
				return null;
		}
	}
}
