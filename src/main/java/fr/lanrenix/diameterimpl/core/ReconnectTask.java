/*
 * Runs on a timer thread for a PeerStateMachine and decides what happens to the messages its peer
 * queued while it was disconnected. Each run cancels the pending reconnect, counts one attempt,
 * and then takes one of three paths. If the peer is running in I_OPEN or R_OPEN, the queue is
 * sent. If the configured reconnect maximum is reached, the queue is emptied and the sessions of
 * the messages are expired. Otherwise the peer is told to reconnect. The owner's
 * connectionAttempts counter carries over between runs and is reset on the first two paths.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Timer task that retries the connection of the owner's peer and then either
 * flushes the queued messages, expires the queued sessions or lets the peer
 * continue its processing.
 */

class ReconnectTask extends TimerTask {
	/**
	 * State machine whose ownerPeer and connectionAttempts every run reads and changes.
	 */
	final PeerStateMachine owner;

	ReconnectTask(PeerStateMachine owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		// A state machine with no peer has nothing to flush or reconnect, so the run ends before
		// any logging.
		if (owner.ownerPeer == null)
			return;
		PeerStateMachine.traceLogger.log(Level.FINER, strings[1], strings[0]);
		PeerStateMachine.traceLogger.log(Level.INFO, strings[5]
				+ owner.ownerPeer.savedMessages.size());
		try {
			// Cancelling first keeps an earlier scheduled reconnect from overlapping this run. The
			// attempt is counted before the state check, so a run that finds the peer open still
			// increments the counter and then resets it to zero.
			owner.ownerPeer.cancelReconnect();
			owner.connectionAttempts++;
			if (owner.ownerPeer.isRunning()
					&& (owner.ownerPeer.getState() == PeerStateMachine.I_OPEN
					|| owner.ownerPeer.getState() == PeerStateMachine.R_OPEN)) {
				/*
				 * connected: reset the retry counter and hand every queued
				 * message to the peer
				 */
				owner.connectionAttempts = 0;
				// Each poll is cast to byte[], so only encoded messages may be queued. A send that
				// throws leaves the rest queued and ends the run through the outer catch.
				do {
					if (owner.ownerPeer.savedMessages.isEmpty())
						break;
					owner.ownerPeer.sendMessage((byte[]) owner.ownerPeer.savedMessages
							.poll());
				} while (true);
			} else if (owner.ownerPeer.getPeerManager().getReconnectMax() != -1
					&& owner.connectionAttempts == owner.ownerPeer.getPeerManager()
							.getReconnectMax()) {
				/*
				 * retry limit reached: reset the counter and expire the
				 * sessions of all queued messages
				 */
				owner.connectionAttempts = 0;
				// This branch runs only when getReconnectMax() is not -1 and the counter equals it
				// exactly. For example, with a maximum of 3 and the counter at 2, the next failed
				// run raises it to 3 and lands here. With -1, every run that is not open
				// reconnects.
				final MessageRouter router = owner.ownerPeer
						.getPeerManager().getRouter();
				// Each message gets its own try, so one message that cannot be decoded does not
				// stop the others from being expired.
				do {
					if (owner.ownerPeer.savedMessages.size() == 0)
						break;
					try {
						final byte[] lByte = (byte[]) owner.ownerPeer.savedMessages
								.poll();
						final String lSessID = owner.ownerPeer
								.getDecoder()
								.getSessionId(lByte);
						final DiameterSession lSession = router
								.getSessionTable()
								.getSession(
										lSessID);
						if (PeerStateMachine.traceLogger.isLoggable(Level.INFO))
							PeerStateMachine.traceLogger
									.log(Level.INFO,
											strings[2]
													+ owner.ownerPeer.getFQDN()
													+ strings[7]
													+ lSessID);
						// Messages whose Session-Id is not in the router's session table are only
						// logged; for the others, a MARBENle with code 4 is dispatched.
						if (lSession != null)
							router.dispatchEvent(new MARBENle(
									this, lSession, 4));
					} catch (final Exception ex) {
						// The message was polled before the failure, so it is dropped rather than
						// kept for a later run.
						PeerStateMachine.traceLogger
								.log(Level.FINER,
										strings[3]);
						if (PeerStateMachine.logger.isLoggable(Level.WARNING))
							PeerStateMachine.logger
									.log(Level.WARNING,
											strings[4]
													+ ex.toString());
					}
				} while (true);
			} else {
				// Below the limit the queue is left untouched for a later run.
				owner.ownerPeer.reconnect();
			}
		} catch (final Exception ex) {
			/*
			 * any failure ends this run; only the final trace is written
			 */
		}
		if (PeerStateMachine.traceLogger.isLoggable(Level.FINE))
			PeerStateMachine.traceLogger.log(Level.FINE, strings[6], strings[0]);
	}
	private static final String[] strings;
	static {
		// All eight entries are built the same way: each character is XOR-ed in place with a key
		// picked by index modulo 5, then the text is interned.
		String[] s = new String[8];
		char[] chars;
		int length;
		char[] buf;
		int key;

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[0] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[1] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[2] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[3] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[4] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[5] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[6] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[7] = new String(buf).intern();

		strings = s;
	}
}
