/*
 * Timer task that, when its timer fires, calls transition 8 on the owner's timedSession.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENgb extends TimerTask {
	
	final MARBENcf owner;
	
	
MARBENgb(MARBENcf timers) {


	super();
	
	owner=timers;
}

public void run() {
	
	
	owner.timedSession.transition(8);
	
}
	}
