/*
 * On expiry, feeds the event code Constants.LANRENIXHc to the timed session of its MARBENgf owner.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class TimeoutTaskGf extends TimerTask
{
	final MARBENgf outer;

	TimeoutTaskGf(MARBENgf outer)
	{
		this.outer = outer;
	}

	public void run()
	{
		outer.timedSession.transition(Constants.LANRENIXHc);
	}
}
