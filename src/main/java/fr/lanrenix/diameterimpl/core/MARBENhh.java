/*
 * Timer task that fires transition 9 on its owner's timed session.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENhh extends TimerTask {
	final MARBENef owner;

	MARBENhh(MARBENef owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
			// The session is read from owner when the task runs, not when it is built.
			owner.timedSession.transition(9);
	}
}
