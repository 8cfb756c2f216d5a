package fr.lanrenix.diameterimpl.core;

import java.util.logging.Level;

/**
 * Watchdog of an open peer connection (RFC 3539 §3.4, reduced to the states of MARBENnd). Its timer
 * (MARBENgg) ticks once per watchdog interval Tw: a connection that carried no message during the
 * last Tw gets a watchdog request (DWR); a request still unanswered one Tw later means the
 * connection failed and the peer closes it.
 */
public class MARBENbc implements MARBENod {

	private final MARBENif owner;
	private volatile MARBENnd state = MARBENnd.IDLE;
	private volatile long lastTraffic;
	private volatile long requestSent;
	private volatile long interval;

	MARBENbc(MARBENif owner) {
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
		state = MARBENnd.OPEN;
	}

	/**
	 * The connection closed.
	 */
	synchronized void close() {
		state = MARBENnd.IDLE;
	}

	/**
	 * A message came from the peer: the connection is alive.
	 */
	synchronized void traffic() {
		lastTraffic = System.currentTimeMillis();
		if (state == MARBENnd.PENDING) {
			state = MARBENnd.OPEN;
		}
	}

	/**
	 * The watchdog request went out.
	 */
	synchronized void requestSent() {
		requestSent = System.currentTimeMillis();
		state = MARBENnd.PENDING;
	}

	/**
	 * The watchdog answer came back.
	 *
	 * @param success true if its result code is a success
	 */
	synchronized void answered(boolean success) {
		lastTraffic = System.currentTimeMillis();
		state = success ? MARBENnd.OPEN : MARBENnd.DISCON;
	}

	/**
	 * The connection failed its watchdog.
	 */
	synchronized void failed() {
		state = MARBENnd.DISCON;
	}

	/**
	 * One watchdog interval elapsed (MARBENgg): asks the peer for a watchdog request, or reports the
	 * failure of the connection.
	 */
	public void MARBENe() {
		int event = MARBENif.NO_EVENT;
		long now = System.currentTimeMillis();
		synchronized (this) {
			switch (MARBENhb.MARBENa[state.ordinal()]) {
			case 2: // OPEN
				if (now - lastTraffic >= interval - interval / 10) {
					event = owner.isInitiatorSide() ? MARBENif.EV_I_WATCHDOG : MARBENif.EV_R_WATCHDOG;
				}
				break;
			case 4: // PENDING
				if (now - requestSent >= interval - interval / 10) {
					event = owner.isInitiatorSide() ? MARBENif.EV_I_WATCHDOG_LOST : MARBENif.EV_R_WATCHDOG_LOST;
				}
				break;
			case 3: // DISCON
				event = MARBENif.EV_CLOSE;
				break;
			default: // IDLE
				break;
			}
		}
		if (event != MARBENif.NO_EVENT && owner.MARBENxb != null) {
			if (MARBENif.MARBENl.isLoggable(Level.FINE)) {
				MARBENif.MARBENl.log(Level.FINE, "watchdog of {0} ({1}): event {2}",
						new Object[] { owner.MARBENxb.getFQDN(), state, Integer.valueOf(event) });
			}
			owner.MARBENxb.processEvent(event);
		}
	}

	/**
	 * @return the name of the watchdog state
	 */
	public String toString() {
		return state.name();
	}
}
