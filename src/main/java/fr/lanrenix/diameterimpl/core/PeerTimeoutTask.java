package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * One-shot timer of a peer state machine: the peer did not reach its next state in time
 * (connection, capability exchange or disconnection answer). Fires the timeout event (23).
 * The peer holds the pending one (MARBENkf.setTimeoutTask(PeerTimeoutTask)) and cancels it (MARBENkf.cancelTimeoutTask()).
 */
class PeerTimeoutTask extends TimerTask {

	final PeerStateMachine owner;

	PeerTimeoutTask(PeerStateMachine owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		MARBENkf peer = owner.ownerPeer;
		if (peer == null) {
			return;
		}
		if (PeerStateMachine.traceLogger.isLoggable(Level.FINE)) {
			PeerStateMachine.traceLogger.log(Level.FINE, "timeout of {0} in state {1}",
					new Object[] { peer.getFQDN(), Integer.valueOf(owner.getState()) });
		}
		peer.processEvent(PeerStateMachine.EV_TIMEOUT);
	}
}
