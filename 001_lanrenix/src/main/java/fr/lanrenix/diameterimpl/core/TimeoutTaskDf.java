package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

//TIMER THREAD

class TimeoutTaskDf
extends TimerTask {
	
	TimeoutTaskDf(MARBENdf obj)
	{
		owner = obj;
	}
	
	public void run() {
		owner.MARBENr.MARBENc(5);
	}
	
	private final MARBENdf owner;
}
