package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.TimerTask;

class ExpiryTask extends TimerTask
{
	final MARBENif outer;

	ExpiryTask(MARBENif outer)
	{
		this.outer = outer;
	}

	public void run()
	{
		MARBENkf dc = this.outer.MARBENxb;
		if (MARBENa.EVENTDIE == 0) {
			if (dc == null)
				return;
			dc = this.outer.MARBENxb;
		}
		dc.processEvent(27);
	}
}
