/*
 * A timer task that, when it fires, calls transition(1) on its owner's timedSession.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENah extends TimerTask {
	
	final MARBENef outer;

	MARBENah(MARBENef owner) {
	super();
	this.outer = owner;
	}

	@Override
	public void run() {
	outer.timedSession.transition(1);
	}

	}
