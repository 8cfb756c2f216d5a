package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * {@link TimerTask} of the idle timer (the open session is stopped) of an AuthSession: feeds event 4 to the owner's session.
 */
class IdleTimerTask extends TimerTask {

	final AuthSession owner;

	IdleTimerTask(AuthSession owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		if (MARBENsb.TRACE_LOGGER.isLoggable(Level.FINE)) {
			MARBENsb.TRACE_LOGGER.log(Level.FINE, "idle timer expired for {0}", owner.context);
		}
		owner.context.transition(4);
	}
}
