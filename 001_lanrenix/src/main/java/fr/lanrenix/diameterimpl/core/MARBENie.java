package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * {@link TimerTask} of the session timer of an AuthSession: feeds event 5 to the owner's session.
 */
class MARBENie extends TimerTask {

	final AuthSession owner;

	MARBENie(AuthSession owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		if (MARBENsb.MARBENn.isLoggable(Level.FINE)) {
			MARBENsb.MARBENn.log(Level.FINE, "session timer expired for {0}", owner.context);
		}
		owner.context.MARBENc(5);
	}
}
