package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * {@link TimerTask} of the ack timer (no send result in time) of an AuthSession: feeds event 5 to the owner's session.
 */
class MARBENw extends TimerTask {

	final AuthSession owner;

	MARBENw(AuthSession owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		if (MARBENsb.MARBENn.isLoggable(Level.FINE)) {
			MARBENsb.MARBENn.log(Level.FINE, "ack timer expired for {0}", owner.context);
		}
		owner.context.MARBENc(5);
	}
}
