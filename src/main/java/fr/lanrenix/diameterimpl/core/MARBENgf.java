package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Owner of the timers of a session state machine (events 5, 18 and 19).
 * Each timer feeds its event code to the session {@link #timedSession} when it expires.
 */
public class MARBENgf extends SessionTimers {

	/** The session the timers feed. */
	public final MARBENrb timedSession;

	public MARBENgf(MARBENrb session) {
		super(session);
		this.timedSession = session;
	}

	@Override
	protected TimerTask newTask(int event) {
		switch (event) {
			case 5:
				return new TimeoutTaskGf(this);
			case 18:
				return new TimeoutTaskGf18(this);
			case 19:
				return new WatchdogTaskTwo(this);
			default:
				return null;
		}
	}
}
