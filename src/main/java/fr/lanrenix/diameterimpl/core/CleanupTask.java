/*
 * Timer task that takes one peer object (actor) out of service when the owner's timer fires. run
 * calls stopAndRemove on the actor and logs any exception only at FINEST. Its finally block then
 * always drops the actor reference, cancels the task and purges the owner's peer-manager timer, so
 * the task does not stay queued.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;
import java.util.logging.Level;

class CleanupTask extends TimerTask {

	/**
	 * Supplies the peer manager whose timer is purged after the task runs.
	 */
	final MARBENkf outer;

	CleanupTask(
									MARBENkf owner, MARBENkf actor2) {
		outer = owner;
		actor = actor2;
	}

	// runs once: afterwards the actor is released and the timer purged
	@Override
	public void run() {
		if (MARBENkf.traceLogger.isLoggable(Level.FINE)) {
			MARBENkf.traceLogger.log(Level.FINE, strings[4], strings[0]);
		}

		// Any exception thrown by stopAndRemove is swallowed after logging, so the cleanup in
		// finally still runs.
		try {
			actor.stopAndRemove();
			if (MARBENkf.traceLogger.isLoggable(Level.FINEST)) {
				MARBENkf.traceLogger.log(Level.FINEST, strings[2]);
			}
		} catch (Exception e) {
			if (MARBENkf.traceLogger.isLoggable(Level.FINEST)) {
				MARBENkf.traceLogger.log(Level.FINEST, e.getMessage());
			}
		} finally {
			if (MARBENkf.traceLogger.isLoggable(Level.FINEST)) {
				MARBENkf.traceLogger.log(Level.FINEST, strings[3]);
			}
			actor = null;
			// cancel comes before purge, so purge can remove this now-cancelled task from the
			// timer queue.
			cancel();
			outer.peerManager.getTimer().purge();
		}

		if (MARBENkf.traceLogger.isLoggable(Level.FINE)) {
			MARBENkf.traceLogger.log(Level.FINE, strings[1], strings[0]);
		}
	}

	private static final java.lang.String[] strings = {
			decode("".toCharArray()), decode("".toCharArray()),
			decode("".toCharArray()), decode("".toCharArray()),
			decode("".toCharArray()) };

	/**
	 * Becomes null after the first run.
	 */
	MARBENkf actor;

	// removes the rolling XOR mask from a string constant
	private static java.lang.String decode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ 77);
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ 2);
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 37);
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ 4);
				break;
			default:
				chars[i] = (char) (chars[i] ^ 27);
				break;
			}
		}
		return new java.lang.String(chars).intern();
	}
}
