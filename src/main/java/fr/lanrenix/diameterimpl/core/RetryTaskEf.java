/*
 * Timer task that, when run, drives its MARBENef owner's timedSession with transition(21).
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class RetryTaskEf extends TimerTask
{
	final MARBENef outer;

	RetryTaskEf(MARBENef outer)
	{
		this.outer = outer;
	}

	public void run()
	{
		this.outer.timedSession.transition(21);
	}
}
