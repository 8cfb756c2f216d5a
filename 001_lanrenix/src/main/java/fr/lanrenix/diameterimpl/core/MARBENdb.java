package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * {@link TimerTask} of the idle timer (the open session is stopped) of an AuthSession: feeds event 4 to the owner's session.
 */
class MARBENdb extends TimerTask {

	final AuthSession owner;

	MARBENdb(AuthSession owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		if (MARBENsb.MARBENn.isLoggable(Level.FINE)) {
			MARBENsb.MARBENn.log(Level.FINE, "idle timer expired for {0}", owner.context);
		}
		owner.context.MARBENc(4);
	}
}
