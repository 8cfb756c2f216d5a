package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Owner of the timers of a session state machine (events 1, 5, 9, 18 and 21).
 * Each timer feeds its event code to the session {@link #timedSession} when it expires.
 */
public class MARBENef extends SessionTimers {

	/** The session the timers feed. */
	public final MARBENrb timedSession;

	public MARBENef(MARBENrb session) {
		super(session);
		this.timedSession = session;
	}

	@Override
	protected TimerTask newTask(int event) {
		switch (event) {
			case 1:
				return new MARBENah(this);
			case 5:
				return new TimeoutTask(this);
			case 9:
				return new MARBENhh(this);
			case 18:
				return new MARBENtg(this);
			case 21:
				return new RetryTaskEf(this);
			default:
				return null;
		}
	}
}
