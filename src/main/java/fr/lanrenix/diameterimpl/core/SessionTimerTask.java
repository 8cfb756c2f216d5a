package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * {@link TimerTask} of the session timer of an AuthSession: feeds event 5 to the owner's session.
 */
class SessionTimerTask extends TimerTask {

	final AuthSession owner;

	SessionTimerTask(AuthSession owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		if (MARBENsb.TRACE_LOGGER.isLoggable(Level.FINE)) {
			MARBENsb.TRACE_LOGGER.log(Level.FINE, "session timer expired for {0}", owner.context);
		}
		owner.context.transition(5);
	}
}
