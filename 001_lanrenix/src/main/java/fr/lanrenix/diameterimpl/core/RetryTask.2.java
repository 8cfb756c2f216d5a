package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class RetryTask extends TimerTask
{
	final MARBENef outer;

	RetryTask(MARBENef outer)
	{
		this.outer = outer;
	}

	public void run()
	{
		this.outer.MARBENY.MARBENc(21);
	}
}
