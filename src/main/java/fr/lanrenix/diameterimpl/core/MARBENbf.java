package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterAVPSet;
import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the state machines of the auth sessions (AuthSession, SessionStateMachine).
 * <p>
 * A machine turns the messages and events of its session into event codes
 * ({@link #eventCodeOf(DiameterMessage, boolean)}, {@link #eventCodeOf(DiameterEvent)}) and runs
 * the transition of an event code ({@link #runTransition(int)}).
 */
public abstract class MARBENbf extends MARBENaf<MARBENsb> {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = GatedLogger.getLogger(MARBENbf.class.getName());

	/** AVP codes of RFC 6733 used to read the outcome of an answer. */
	public static final int RESULT_CODE = 268;
	public static final int EXPERIMENTAL_RESULT = 297;
	public static final int EXPERIMENTAL_RESULT_CODE = 298;
	public static final int VENDOR_ID = 266;

	public MARBENbf(MARBENsb session) {
		super(session);
	}

	/**
	 * Sets the machine up again for a reused session.
	 */
	public abstract void reset(MARBENzb mode, MARBENsb session);

	/**
	 * Cancels the timers of the machine (the session is cleaned up).
	 */
	public abstract void cancelTimers();

	/**
	 * @param message a message of the session
	 * @param received true for a message received from the peer, false for a message to send
	 * @return the event code of the message
	 */
	public abstract int eventCodeOf(DiameterMessage message, boolean received);

	/**
	 * @return the event code of an event of the session
	 */
	public abstract int eventCodeOf(DiameterEvent event);

	/**
	 * Runs the transition of an event code.
	 *
	 * @return the result of the transition
	 */
	public abstract boolean runTransition(int event);

	/**
	 * Keeps the last message received.
	 */
	public abstract DiameterStatus setReceivedMessage(DiameterMessage message);

	/**
	 * Keeps the last message to send.
	 */
	public abstract DiameterStatus setOutgoingMessage(DiameterMessage message);

	/**
	 * Arms the timers again (session restored from the HA store).
	 */
	public abstract void restartTimers();

	/**
	 * Success test of a result code (2xxx, RFC 6733 section 7.1.2).
	 *
	 * @param resultCode the value of the Result-Code or Experimental-Result-Code
	 * @param kind the kind of code (only traced)
	 * @return true for a success code
	 */
	public boolean isSuccessCode(int resultCode, String kind) {
		boolean success = resultCode >= 2000 && resultCode < 3000;
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.log(Level.FINER, "result code {0} {1} success={2}",
				new Object[] { kind, Integer.valueOf(resultCode), Boolean.valueOf(success) });
		}
		return success;
	}

	/**
	 * Reads the Result-Code of a message, or the Experimental-Result-Code of its
	 * Experimental-Result, found by AVP code.
	 *
	 * @return the code, -1 when the message carries none
	 */
	public static int resultCodeOf(DiameterMessage message) {
		DiameterAVP code = avpOf(message, RESULT_CODE);
		if (code != null) {
			return intValue(code);
		}
		DiameterAVP grouped = avpOf(message, EXPERIMENTAL_RESULT);
		if (grouped instanceof DiameterGroupedAVP) {
			return intValue(avpOf((DiameterGroupedAVP) grouped, EXPERIMENTAL_RESULT_CODE));
		}
		return -1;
	}

	/**
	 * @return the first AVP of that code in the message or grouped AVP, null if none.
	 */
	public static DiameterAVP avpOf(DiameterAVPSet set, long code) {
		for (int i = 0; set != null && i < set.size(); i++) {
			if (set.get(i) != null && set.get(i).getCode() == code) {
				return set.get(i);
			}
		}
		return null;
	}

	private static int intValue(DiameterAVP avp) {
		if (avp instanceof DiameterUnsigned32AVP) {
			return (int) ((DiameterUnsigned32AVP) avp).getValue();
		}
		if (avp instanceof DiameterInteger32AVP) {
			return ((DiameterInteger32AVP) avp).getValue();
		}
		return -1;
	}

	/**
	 * @return true when the answer carries a success result code.
	 */
	public boolean isSuccess(DiameterMessage answer) {
		int code = resultCodeOf(answer);
		return code != -1 && isSuccessCode(code, "");
	}

	/**
	 * A terminated session accepts an event only while one of its exchanges is still open.
	 */
	@Override
	public boolean accepts(int event) {
		return target == null || !target.isTerminated() || target.getOpenTransactions() > 0;
	}
}
