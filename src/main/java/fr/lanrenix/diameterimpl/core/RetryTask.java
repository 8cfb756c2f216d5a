/*
 * Timer task that, when run, moves its MARBENcf owner's timedSession through transition(1).
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

//TIMER THREAD
class RetryTask
extends TimerTask {
	
	
	RetryTask(MARBENcf obj)
	{
		super();
		owner = obj;
	}
	
	public void run() {

		owner.timedSession.transition(1);
	}
	
	private final MARBENcf owner;
}
