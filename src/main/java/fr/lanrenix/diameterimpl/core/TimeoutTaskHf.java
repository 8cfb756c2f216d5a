/*
 * On expiry, feeds event 5 to the timed session of its MARBENhf owner.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class TimeoutTaskHf extends TimerTask {
	public void run() {
		owner.timedSession.transition(5);
	}

	final MARBENhf owner;

	TimeoutTaskHf(MARBENhf m) {
		owner = m;
	}
}
