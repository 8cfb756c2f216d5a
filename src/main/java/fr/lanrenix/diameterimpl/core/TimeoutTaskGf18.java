/*
 * On expiry, feeds event code 18 to the timed session of its MARBENgf owner.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class TimeoutTaskGf18 extends TimerTask {

	final MARBENgf outer;

	TimeoutTaskGf18(MARBENgf outer) {
		this.outer = outer;
	}

	public void run() {
		outer.timedSession.transition(18);
	}
}
