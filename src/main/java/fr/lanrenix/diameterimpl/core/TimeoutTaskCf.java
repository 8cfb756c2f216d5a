package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class TimeoutTaskCf extends TimerTask {
	
	TimeoutTaskCf (final MARBENcf owner) {
		this.owner = owner;
	}
	
	final MARBENcf owner;
	
	@Override
	public void run () {
		
		// Runs on the Timer's thread, not the scheduler's; each firing passes 5 to owner.timedSession.
		owner.timedSession.transition(5);
		
		
		
	}
	
	
}
