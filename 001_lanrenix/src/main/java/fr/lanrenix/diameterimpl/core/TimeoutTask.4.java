package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class TimeoutTask extends TimerTask
{
	final MARBENgf outer;

	TimeoutTask(MARBENgf outer)
	{
		this.outer = outer;
	}

	public void run()
	{
		outer.MARBENh.MARBENc(Constants.LANRENIXHc);
	}
}
