package fr.lanrenix.diameterimpl.core;

import java.util.logging.Level;

/**
 * Watchdog of an open peer connection (RFC 3539 §3.4, reduced to the states of WatchdogState). Its timer
 * (PeerWatchdogTask) ticks once per watchdog interval Tw: a connection that carried no message during the
 * last Tw gets a watchdog request (DWR); a request still unanswered one Tw later means the
 * connection failed and the peer closes it.
 */
public class PeerWatchdog implements WatchdogTarget {

	private final PeerStateMachine owner;
	private volatile WatchdogState state = WatchdogState.IDLE;
	private volatile long lastTraffic;
	private volatile long requestSent;
	private volatile long interval;

	PeerWatchdog(PeerStateMachine owner) {
		this.owner = owner;
	}

	/**
	 * The connection opened: the watchdog starts from a fresh interval.
	 *
	 * @param intervalMillis Tw in milliseconds
	 */
	synchronized void open(long intervalMillis) {
		interval = intervalMillis;
		lastTraffic = System.currentTimeMillis();
		state = WatchdogState.OPEN;
	}

	/**
	 * The connection closed.
	 */
	synchronized void close() {
		state = WatchdogState.IDLE;
	}

	/**
	 * A message came from the peer: the connection is alive.
	 */
	synchronized void traffic() {
		lastTraffic = System.currentTimeMillis();
		if (state == WatchdogState.PENDING) {
			state = WatchdogState.OPEN;
		}
	}

	/**
	 * The watchdog request went out.
	 */
	synchronized void requestSent() {
		requestSent = System.currentTimeMillis();
		state = WatchdogState.PENDING;
	}

	/**
	 * The watchdog answer came back.
	 *
	 * @param success true if its result code is a success
	 */
	synchronized void answered(boolean success) {
		lastTraffic = System.currentTimeMillis();
		state = success ? WatchdogState.OPEN : WatchdogState.DISCON;
	}

	/**
	 * The connection failed its watchdog.
	 */
	synchronized void failed() {
		state = WatchdogState.DISCON;
	}

	/**
	 * One watchdog interval elapsed (PeerWatchdogTask): asks the peer for a watchdog request, or reports the
	 * failure of the connection.
	 */
	public void intervalElapsed() {
		int event = PeerStateMachine.NO_EVENT;
		long now = System.currentTimeMillis();
		synchronized (this) {
			switch (WatchdogStateSwitchMap.CASE_BY_ORDINAL[state.ordinal()]) {
			case 2: // OPEN
				if (now - lastTraffic >= interval - interval / 10) {
					event = owner.isInitiatorSide() ? PeerStateMachine.EV_I_WATCHDOG : PeerStateMachine.EV_R_WATCHDOG;
				}
				break;
			case 4: // PENDING
				if (now - requestSent >= interval - interval / 10) {
					event = owner.isInitiatorSide() ? PeerStateMachine.EV_I_WATCHDOG_LOST : PeerStateMachine.EV_R_WATCHDOG_LOST;
				}
				break;
			case 3: // DISCON
				event = PeerStateMachine.EV_CLOSE;
				break;
			default: // IDLE
				break;
			}
		}
		if (event != PeerStateMachine.NO_EVENT && owner.ownerPeer != null) {
			if (PeerStateMachine.traceLogger.isLoggable(Level.FINE)) {
				PeerStateMachine.traceLogger.log(Level.FINE, "watchdog of {0} ({1}): event {2}",
						new Object[] { owner.ownerPeer.getFQDN(), state, Integer.valueOf(event) });
			}
			owner.ownerPeer.processEvent(event);
		}
	}

	/**
	 * @return the name of the watchdog state
	 */
	public String toString() {
		return state.name();
	}
}
