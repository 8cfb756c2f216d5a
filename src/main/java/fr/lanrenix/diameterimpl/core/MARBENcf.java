package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Owner of the timers of a session state machine (events 1, 5, 8 and 18).
 * Each timer feeds its event code to the session {@link #timedSession} when it expires.
 */
public class MARBENcf extends SessionTimers {

	/** The session the timers feed. */
	public final MARBENrb timedSession;

	public MARBENcf(MARBENrb session) {
		super(session);
		this.timedSession = session;
	}

	@Override
	protected TimerTask newTask(int event) {
		switch (event) {
			case 1:
				return new RetryTask(this);
			case 5:
				return new TimeoutTaskCf(this);
			case 8:
				return new MARBENgb(this);
			case 18:
				return new WatchdogTask(this);
			default:
				return null;
		}
	}
}
