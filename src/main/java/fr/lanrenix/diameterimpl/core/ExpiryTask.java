/*
 * Timer task that, when it fires, passes event code 27 to the ownerPeer of the PeerStateMachine it
 * was built with.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.TimerTask;

class ExpiryTask extends TimerTask
{
	final PeerStateMachine outer;

	ExpiryTask(PeerStateMachine outer)
	{
		this.outer = outer;
	}

	public void run()
	{
		MARBENkf dc = this.outer.ownerPeer;
		if (MARBENa.EVENTDIE == 0) {
			if (dc == null)
				return;
			dc = this.outer.ownerPeer;
		}
		dc.processEvent(27);
	}
}
