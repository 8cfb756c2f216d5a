/*
 * Timer task whose run calls transition(1) on the timedSession of the MARBENhf it was built with.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class StatusTask extends TimerTask
{
	final MARBENhf outer;

	StatusTask(MARBENhf outer)
	{
		this.outer = outer;
	}

	public void run()
	{
		this.outer.timedSession.transition(1);
	}
}
