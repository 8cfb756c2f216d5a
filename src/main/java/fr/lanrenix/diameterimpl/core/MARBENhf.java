package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Owner of the timers of a session state machine (events 1, 5, 9 and 21).
 * Each timer feeds its event code to the session {@link #timedSession} when it expires.
 */
public class MARBENhf extends SessionTimers {

	/** The session the timers feed. */
	public final MARBENrb timedSession;

	public MARBENhf(MARBENrb session) {
		super(session);
		this.timedSession = session;
	}

	@Override
	protected TimerTask newTask(int event) {
		switch (event) {
			case 1:
				return new StatusTask(this);
			case 5:
				return new TimeoutTaskHf(this);
			case 9:
				return new MARBENge(this);
			case 21:
				return new MARBENi(this);
			default:
				return null;
		}
	}
}
