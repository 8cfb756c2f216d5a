package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * {@link TimerTask} of the ack timer (no send result in time) of an AuthSession: feeds event 5 to the owner's session.
 */
class AckTimerTask extends TimerTask {

	final AuthSession owner;

	AckTimerTask(AuthSession owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		if (MARBENsb.TRACE_LOGGER.isLoggable(Level.FINE)) {
			MARBENsb.TRACE_LOGGER.log(Level.FINE, "ack timer expired for {0}", owner.context);
		}
		owner.context.transition(5);
	}
}
