/*
 * Made by TimeoutTimers.newTask for event 5; on expiry it feeds event 5 to the owner's timed
 * session.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

//TIMER THREAD

class TimeoutTaskDf
extends TimerTask {
	
	TimeoutTaskDf(TimeoutTimers obj)
	{
		owner = obj;
	}
	
	public void run() {
		owner.timedSession.transition(5);
	}
	
	private final TimeoutTimers owner;
}
