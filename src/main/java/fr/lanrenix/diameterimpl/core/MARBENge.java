package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENge extends TimerTask {
	
	MARBENge (final MARBENhf owner) {
		this.owner = owner;
	}
	
	final MARBENhf owner;
	@Override
	public void run () {
		// Runs on the Timer's thread, not the scheduler's; each firing passes 9 to owner.timedSession.
		owner.timedSession.transition (9);
	}
	
}
