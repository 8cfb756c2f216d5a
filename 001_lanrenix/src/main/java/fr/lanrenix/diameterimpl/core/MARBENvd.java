package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * One-shot timer of a peer state machine: the peer did not reach its next state in time
 * (connection, capability exchange or disconnection answer). Fires the timeout event (23).
 * The peer holds the pending one (MARBENkf.MARBENa(MARBENvd)) and cancels it (MARBENkf.MARBENd()).
 */
class MARBENvd extends TimerTask {

	final MARBENif owner;

	MARBENvd(MARBENif owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		MARBENkf peer = owner.MARBENxb;
		if (peer == null) {
			return;
		}
		if (MARBENif.MARBENl.isLoggable(Level.FINE)) {
			MARBENif.MARBENl.log(Level.FINE, "timeout of {0} in state {1}",
					new Object[] { peer.getFQDN(), Integer.valueOf(owner.MARBENa()) });
		}
		peer.processEvent(MARBENif.EV_TIMEOUT);
	}
}
