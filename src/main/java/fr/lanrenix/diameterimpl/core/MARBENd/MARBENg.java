/*
 * Sorts each message into a numbered event and acts on it. handle picks the event, statusFor turns
 * it into a DiameterStatus and calls the engine's check callbacks, processEvent performs the
 * action and isFinal says whether the session ends. The command, vendor, result, AVP and
 * enumerated codes are resolved from the dictionary once, in the constructor. The answer builders
 * copy the header of the request stored by onRequest, add a result AVP and two request AVPs, send
 * the answer through the stack router, then delete the session or report the request as invalid.
 * pendingAction links events: 38–41 set it to 11, and 42–45 reset it to 0.
 */
package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterInvalidMessageReceivedEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterServiceEvent;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENab;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENbc;
import fr.lanrenix.diameterimpl.core.MARBENa.SessionManager;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENs;
import fr.lanrenix.diameterimpl.core.MARBENag;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.DiameterDictionaryImpl;
import fr.lanrenix.diameterimpl.core.MARBENoe;
import fr.lanrenix.diameterimpl.core.MARBENwe;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENg extends MARBENbc {
	private static final long serialVersionUID = 5058629029558902847L;

	/**
	 * The only command code handle treats as its own; messages with any other code map to events
	 * 22–25.
	 */
	private int commandCode;
	/**
	 * Resolved from the same name that handle and the builders use to find the request's Integer32
	 * AVP; the four enumerated values are looked up under this code.
	 */
	private int avpCode;
	public int MARBENC;

	/**
	 * Set when sendInvalidEvent reports a message, returned by isReady, and cleared by bind and
	 * initialize.
	 */
	private boolean invalidMessage;
	/**
	 * MARBENz, MARBENB, MARBENy and MARBENu hold enumerated values of the avpCode AVP; handle
	 * compares the request's value with them in that order to choose among events 38–45.
	 */
	public int MARBENz;
	public int MARBENB;
	public int MARBENy;
	public int MARBENu;
	/**
	 * Result codes by builder: MARBENv for buildAndSendAnswer, MARBENg for buildAnswerB, MARBENi
	 * for buildAnswerC, MARBENp for buildAnswerD, and MARBENr or MARBENq for buildAnswer, chosen
	 * by useAltResult.
	 */
	public int MARBENv;
	public int MARBENg;
	public long MARBENi;
	public long MARBENp;
	public int MARBENr;
	public int MARBENq;
	/**
	 * Event last given to processEvent, -1 until then; checkState and checkRetry branch on it.
	 */
	private int currentState;
	/**
	 * Copied from the engine's MARBENx() by initialize and bind; decides whether checkRetry builds
	 * an answer or only sets the session's pending state to 32.
	 */
	private boolean hasPending;

	public transient Timer timer;

	/**
	 * Transient, like dictionary: after deserialization both are null until reset restores them
	 * from context.
	 */
	private transient SessionManager stateHandler;

	/**
	 * The request stored by onRequest and returned by lastMessage; the builders read its header,
	 * its session id and the AVPs they copy.
	 */
	private MARBENwe requestMessage;

	/**
	 * Returned by nextMessage. The sending builders clear it before and after sending, so only
	 * buildAnswer leaves an answer here.
	 */
	private DiameterMessage answerMessage;

	/**
	 * Last copies of the request's avpCode and MARBENC AVPs, found by the same names those codes
	 * were resolved from.
	 */
	private DiameterInteger32AVP integerAvp;
	private DiameterUnsigned32AVP unsignedAvp;
	/**
	 * Replaced by a new MARBENag on each handle call and by a dictionary-created AVP in
	 * buildAnswerD, where it collects zero-valued AVPs for those missing from the request.
	 */
	private DiameterAVP groupAvp;
	private DiameterAVP extraAvp;
	private int vendorId;
	/**
	 * Either 0 or 11. While it is 0, answers are sent only when the stack auto-answers, and the
	 * builders delete the session; at 11 they always send and report an invalid-message event on
	 * the session instead.
	 */
	private int pendingAction;
	private DiameterStatus status;
	private MARBENs context;

	/**
	 * Chooses MARBENr over MARBENq in buildAnswer.
	 */
	private boolean useAltResult;

	private static final Logger errorLogger;
	private static final Logger logger;
	transient DiameterDictionaryImpl dictionary;
	// XOR-masked string table, decoded at class load
	private static final String[] strings;
	static {
		// Built once at class load. Entries are read by fixed index as dictionary names and log
		// text, and decode interns each one, so equal entries share a single String.
		String[] strings0 = { decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars("")) };
		strings = strings0;
		errorLogger = Logger.getLogger(decode(toChars("")));
		logger = GatedLogger.getLogger(decode(toChars("")));
	}

	/**
	 * A DiameterException from initialize, thrown when the session has no engine, is logged and
	 * not rethrown. The object then exists with its codes at 0 and its dictionary and engine null.
	 */
	public MARBENg(MARBENs context) {
		super(context);
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[17]);
		this.context = context;
		try {
			initialize();
		} catch (DiameterException e) {
			if (errorLogger.isLoggable(Level.SEVERE))
				errorLogger.log(Level.SEVERE, strings[16]);
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[19]);
		}
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[18]);
	}

	/**
	 * Order matters: the application id comes from the engine's application name and scopes the
	 * command-code lookup, vendorId scopes the result-code and AVP lookups, and avpCode scopes the
	 * four enumerated values.
	 */
	private void initialize() throws DiameterException {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINER, strings[56]);
		stateHandler = (SessionManager) context.getEngine();
		if (null == stateHandler) {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[54]);
			if (errorLogger.isLoggable(Level.SEVERE))
				errorLogger.log(Level.SEVERE, strings[16]);
			throw new DiameterException(strings[47]);
		}
		dictionary = stateHandler.getDictionary();
		useAltResult = stateHandler.MARBENb();
		requestMessage = null;
		answerMessage = null;

		currentState = -1;
		pendingAction = 0;
		invalidMessage = false;
		integerAvp = null;
		unsignedAvp = null;

		hasPending = stateHandler.MARBENx();
		int applicationId = dictionary.findApplicationId(stateHandler
				.getApplicationName());
		commandCode = dictionary.findCommandCode(applicationId,
				strings[46]);
		vendorId = dictionary.findVendorId(strings[3]);
		MARBENq = dictionary.findReturnCode(vendorId,
				strings[53]);
		MARBENr = dictionary.findReturnCode(vendorId,
				strings[52]);
		MARBENp = dictionary.findReturnCode(vendorId,
				strings[58]);
		MARBENi = dictionary.findReturnCode(vendorId,
				strings[55]);
		MARBENg = dictionary.findReturnCode(vendorId,
				strings[51]);
		MARBENv = dictionary.findReturnCode(vendorId,
				strings[50]);
		avpCode = dictionary.findAVPCode(vendorId,
				strings[5]);
		MARBENC = dictionary.findAVPCode(vendorId,
				strings[1]);
		MARBENz = dictionary.findEnumCode(vendorId, avpCode,
				strings[49]);
		MARBENB = dictionary.findEnumCode(vendorId, avpCode,
				strings[57]);
		MARBENy = dictionary.findEnumCode(vendorId, avpCode,
				strings[60]);
		MARBENu = dictionary.findEnumCode(vendorId, avpCode,
				strings[48]);
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, strings[59]);
	}

	@Override
	public void bind(int eventConfig, MARBENs context) {
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, strings[24]);
		dictionary = context.getEngine().getDictionary();

		stateHandler = (SessionManager) context.getEngine();

		useAltResult = stateHandler.MARBENb();

		requestMessage = null;

		answerMessage = null;

		currentState = -1;

		pendingAction = 0;

		invalidMessage = false;

		integerAvp = null;

		unsignedAvp = null;
		hasPending = stateHandler.MARBENx();
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, strings[23]);
	}

	@Override
	public boolean processEvent(int state) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[42]);
			logger.log(Level.FINE, strings[43] + state);
		}

		currentState = state;
		switch (state) {
		case 22:
			return buildAndSendAnswer();
		case 23:
		case 24:
		case 25:
		case 26:
		case 28:
		case 31:
			return checkState();
		case 27:
			return buildAnswerD();
		case 29:
			return buildAnswerB();
		case 38:
		case 39:
		case 40:
		case 41:
			return pendingAction == 0 ? checkRetry() : false;
		case 42:
		case 43:
		case 44:
		case 45:
			return (pendingAction == 11) ? checkState() : false;
		case 32:
			// Event 32 is acted on with either pendingAction value; checkState leaves
			// pendingAction unchanged for it.
			return ((pendingAction == 11) || (pendingAction == 0)) ? checkState()
					: false;
		case 46:
			return buildAnswerC();
		case 30:
			return sendInvalidEvent();
		case 47:
			// with any other pending action the answer is built instead
			return ((pendingAction == 11) || (pendingAction == 0)) ? sendServiceEvent()
					: buildAndSendAnswer();
		}
		return false;
	}

	/**
	 * Always reports the event as handled; its only effect is returning pendingAction to 0 after
	 * events 42–45.
	 */
	private boolean checkState() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[22]);
		if ((currentState == 42) || (currentState == 43)
				|| (currentState == 45) || (currentState == 44)) {
			pendingAction = 0;
		}
		return true;
	}

	/**
	 * Only processEvent calls this, for events 38–41 while pendingAction is 0, so the final test
	 * always holds and pendingAction becomes 11. With hasPending the answer is built and left for
	 * nextMessage; without it the session's pending state becomes 32 and no answer is prepared.
	 */
	private boolean checkRetry() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[64]);
		if (hasPending) {
			buildAnswer();
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[66]);
		} else
			context.setPendingState(32);
		if ((pendingAction == 0)
				&& ((currentState == 38) || (currentState == 39)
						|| (currentState == 41) || (currentState == 40)))
			pendingAction = 11;
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[65]);

		return true;
	}

	/**
	 * Reached for event 47 while pendingAction is 0 or 11; delivers a service event of type 3 to
	 * the listener through the engine, with the session's provider set on it twice.
	 */
	private boolean sendServiceEvent() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[73]);
		DiameterServiceEvent serviceEvent = new DiameterServiceEvent(context
				.getEngine().getProvider(), context, 3);

		serviceEvent.setDiameterProvider(context.getEngine().getProvider());
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, strings[72] + serviceEvent.toString());
		}
		stateHandler.deliverEvent(context, serviceEvent);
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[71]);
		return true;
	}

	/**
	 * The event carries the session and the stored request from lastMessage; invalidMessage is set
	 * before delivery, so isReady is true from then on.
	 */
	private boolean sendInvalidEvent() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[63]);
		DiameterEvent invalidEvent = new DiameterInvalidMessageReceivedEvent(
				context.getEngine().getProvider(), context, lastMessage());
		invalidEvent.setDiameterProvider(context.getEngine().getProvider());
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, strings[61] + invalidEvent.toString());
		}
		invalidMessage = true;
		stateHandler.deliverEvent(context, invalidEvent);
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[62]);
		return true;
	}

	/**
	 * Used after the session has been deleted, so the event carries no session and is delivered
	 * with a null session. Any exception is logged and turned into false, which only buildAnswerB
	 * passes on.
	 */
	private boolean sendInvalidEventFallback() {
		try {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[70]);
			DiameterInvalidMessageReceivedEvent invalidEvent = new DiameterInvalidMessageReceivedEvent(
					context.getEngine().getProvider(), null, lastMessage());

			invalidEvent.setDiameterProvider(context.getEngine().getProvider());
			stateHandler.deliverEvent(null, invalidEvent);
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[69]);
			return true;
		} catch (Exception e) {
			if (errorLogger.isLoggable(Level.SEVERE))
				errorLogger.log(Level.SEVERE,
						strings[68] + e.getMessage());
		}
		return false;
	}

	/**
	 * Answers with the MARBENv result code, building the answer only when pendingAction is not 0
	 * or the stack auto-answers. Then, with pendingAction 0, the session is set to terminate when
	 * idle and deleted before the sessionless invalid-message event goes out; otherwise the
	 * invalid event is reported on the live session.
	 */
	private boolean buildAndSendAnswer() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[21]);
		clearNextMessage();
		if ((pendingAction != 0)
				|| (stateHandler.getStack().isAcctAutoAnswer()))
		{
			requestMessage = lastMessage();
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[13] + requestMessage.toString());
			answerMessage = new MARBENwe();
			answerMessage.loadHeader(requestMessage);
			answerMessage.setRequestBit(false);
			answerMessage.setProxiableBit(true);
			DiameterUnsigned32AVP resultCodeAVP = null;

			try {
				resultCodeAVP = (DiameterUnsigned32AVP) dictionary.createAVP(
						strings[4], strings[3],
						strings[6]);
				resultCodeAVP.setValue(MARBENv);
			} catch (DiameterInvalidArgumentException e) {
			}
			answerMessage.add(resultCodeAVP);
			// The avpCode and MARBENC AVPs of the request are copied only when present.
			integerAvp = (DiameterInteger32AVP) requestMessage.find(
					strings[5], strings[3]);

			if (integerAvp != null) {
				answerMessage.add(integerAvp);
			}
			unsignedAvp = (DiameterUnsigned32AVP) requestMessage.find(
					strings[1], strings[3]);
			if (unsignedAvp != null) {
				answerMessage.add(unsignedAvp);
			}
			answerMessage.setSessionIdAVPValue(requestMessage
					.getSessionIdAVPValue());

			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[12] + answerMessage.toString());
			MARBENoe answerToSend = new MARBENoe(
					context, answerMessage);
			stateHandler.getStack().getRouter().sendSessionMessage(answerToSend,
					context);
		}
		if ((pendingAction == 0) && (null != context)) {
			context.terminateWhenIdle();
			context.delete();
			sendInvalidEventFallback();
		} else {
			sendInvalidEvent();
		}
		clearNextMessage();
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[20]);
		return true;
	}

	/**
	 * Works like buildAndSendAnswer with MARBENg as the result code, plus the request's
	 * strings[15] AVP. When the request lacks that AVP, a new one carrying the session's
	 * application id is added. Unlike the other builders, it returns the outcome of the event
	 * delivery.
	 */
	private boolean buildAnswerB() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[14]);
		clearNextMessage();
		if ((pendingAction != 0) || (stateHandler.getStack().isAcctAutoAnswer())) {
			requestMessage = lastMessage();
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[13] + requestMessage.toString());
			answerMessage = new MARBENwe();
			answerMessage.loadHeader(requestMessage);
			answerMessage.setRequestBit(false);
			answerMessage.setProxiableBit(true);
			DiameterUnsigned32AVP resultCodeAVP = null;

			try {
				resultCodeAVP = (DiameterUnsigned32AVP) dictionary.createAVP(
						strings[4], strings[3],
						strings[6]);
				resultCodeAVP.setValue(MARBENg);
			} catch (DiameterInvalidArgumentException e) {
			}
			answerMessage.add(resultCodeAVP);
			DiameterUnsigned32AVP avp = (DiameterUnsigned32AVP) requestMessage
					.find(strings[15], strings[3]);
			if (avp != null)
				answerMessage.add(avp);
			else {
				resultCodeAVP = resultCodeAVP.resetUnInt32();
				try {
					avp = (DiameterUnsigned32AVP) dictionary.createAVP(
							strings[15], strings[3],
							strings[6]);
					resultCodeAVP = avp;
				} catch (DiameterInvalidArgumentException e) {
				}
				resultCodeAVP.setValue(context.getApplicationId());
				answerMessage.add(resultCodeAVP);
			}
			integerAvp = (DiameterInteger32AVP) requestMessage.find(
					strings[5], strings[3]);

			if (integerAvp != null) {
				answerMessage.add(integerAvp);
			}
			unsignedAvp = (DiameterUnsigned32AVP) requestMessage.find(
					strings[1], strings[3]);
			if (unsignedAvp != null) {
				answerMessage.add(unsignedAvp);
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, strings[12] + answerMessage.toString());
			}
			answerMessage.setSessionIdAVPValue(requestMessage
					.getSessionIdAVPValue());

			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[10] + answerMessage.toString());
			MARBENoe answerToSend = new MARBENoe(
					context, answerMessage);
			stateHandler.getStack().getRouter().sendSessionMessage(answerToSend,
					context);
		}
		boolean result;
		if ((pendingAction == 0) && (null != context)) {
			context.terminateWhenIdle();
			context.delete();
			result = sendInvalidEventFallback();
		} else {
			result = sendInvalidEvent();
		}
		clearNextMessage();
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[11]);
		return result;
	}

	/**
	 * Answers event 46, a retried request whose avpCode value matches none of the four enumerated
	 * values, with the MARBENi result code; the rest follows buildAndSendAnswer.
	 */
	private boolean buildAnswerC() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[74]);
		clearNextMessage();
		if ((pendingAction != 0) || (stateHandler.getStack().isAcctAutoAnswer())) {
			requestMessage = lastMessage();
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[13] + requestMessage.toString());
			answerMessage = new MARBENwe();
			answerMessage.loadHeader(requestMessage);
			answerMessage.setRequestBit(false);
			answerMessage.setProxiableBit(true);
			DiameterUnsigned32AVP resultCodeAVP = null;

			try {
				resultCodeAVP = (DiameterUnsigned32AVP) dictionary.createAVP(
						strings[4], strings[3],
						strings[6]);
				resultCodeAVP.setValue(MARBENi);
			} catch (DiameterInvalidArgumentException e) {
			}
			answerMessage.add(resultCodeAVP);
			integerAvp = (DiameterInteger32AVP) requestMessage.find(
					strings[5], strings[3]);

			if (integerAvp != null) {
				answerMessage.add(integerAvp);
			}
			unsignedAvp = (DiameterUnsigned32AVP) requestMessage.find(
					strings[1], strings[3]);
			if (unsignedAvp != null) {
				answerMessage.add(unsignedAvp);
			}
			answerMessage.setSessionIdAVPValue(requestMessage
					.getSessionIdAVPValue());
			MARBENoe answerToSend = new MARBENoe(
					context, answerMessage);
			stateHandler.getStack().getRouter().sendSessionMessage(answerToSend,
					context);
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[10] + answerMessage.toString());
		}
		if ((pendingAction == 0) && (null != context)) {
			context.terminateWhenIdle();
			context.delete();
			sendInvalidEventFallback();
		} else {
			sendInvalidEvent();
		}
		clearNextMessage();
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[75]);
		return true;
	}

	/**
	 * Answers event 27, a retried request that lacks one of the AVPs handle requires, with the
	 * MARBENp result code. It uses requestMessage as it stands rather than reloading it through
	 * lastMessage, which returns the same field.
	 */
	private boolean buildAnswerD() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[33]);
		clearNextMessage();
		if ((pendingAction != 0) || (stateHandler.getStack().isAcctAutoAnswer())) {
			answerMessage = new MARBENwe();
			try {
				groupAvp = dictionary.createAVP(
						strings[37], strings[3],
						strings[35]);
			} catch (DiameterInvalidArgumentException e) {
				if (logger.isLoggable(Level.FINEST))
					logger.log(
							Level.FINEST,
							strings[34],
							new Object[] { strings[41], e,
									e.getMessage() });
			}
			answerMessage.loadHeader(requestMessage);
			answerMessage.setRequestBit(false);
			answerMessage.setProxiableBit(true);
			DiameterUnsigned32AVP resultCodeAVP = null;

			try {
				resultCodeAVP = (DiameterUnsigned32AVP) dictionary.createAVP(
						strings[4], strings[3],
						strings[6]);
				resultCodeAVP.setValue(MARBENp);
			} catch (DiameterInvalidArgumentException e) {
			}
			answerMessage.add(resultCodeAVP);
			integerAvp = (DiameterInteger32AVP) requestMessage.find(
					strings[5], strings[3]);
			unsignedAvp = (DiameterUnsigned32AVP) requestMessage.find(
					strings[1], strings[3]);
			extraAvp = requestMessage.find(strings[40], strings[3]);
			answerMessage.add(extraAvp);
			// missing AVPs are reported with a zero value inside the grouped AVP
			if (integerAvp == null) {
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, strings[39]);
				DiameterInteger32AVP avp = null;
				try {
					avp = (DiameterInteger32AVP) dictionary.createAVP(
							strings[5], strings[3],
							strings[38]);
					avp.setValue(0);
				} catch (DiameterInvalidArgumentException e1) {
				}
				((DiameterGroupedAVP) groupAvp).add(avp);

			} else
				answerMessage.add(integerAvp);
			if (unsignedAvp == null) {
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, strings[32]);
				DiameterUnsigned32AVP avp = resultCodeAVP;
				if (avp != null)
					resultCodeAVP = resultCodeAVP.resetUnInt32();
				try {
					avp = (DiameterUnsigned32AVP) dictionary.createAVP(
							strings[1], strings[3],
							strings[6]);
					resultCodeAVP = avp;
					resultCodeAVP.setValue(0L);
				} catch (DiameterInvalidArgumentException e) {
				}
				((DiameterGroupedAVP) groupAvp).add(resultCodeAVP);

			} else
				answerMessage.add(unsignedAvp);
			// The grouped AVP is added only when at least one of the two AVPs had to be created
			// with value 0. For example, with the Integer32 AVP present and the Unsigned32 one
			// absent, the answer holds the copied Integer32 AVP and a grouped AVP containing one
			// Unsigned32 of 0.
			if ((unsignedAvp == null) || (integerAvp == null))
				answerMessage.add(groupAvp);
			answerMessage.setSessionIdAVPValue(requestMessage
					.getSessionIdAVPValue());
			MARBENoe answerToSend = new MARBENoe(
					context, answerMessage);
			stateHandler.getStack().getRouter().sendSessionMessage(answerToSend,
					context);
		}
		if ((pendingAction == 0) && (null != context)) {
			context.terminateWhenIdle();
			context.delete();
			sendInvalidEventFallback();
		} else {
			sendInvalidEvent();
		}
		clearNextMessage();
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[36]);
		return true;
	}

	/**
	 * Builds an answer to the stored request with MARBENr or MARBENq as the result code but does
	 * not send it; onAnswer keeps it for nextMessage. Returns false in every case.
	 */
	public boolean buildAnswer() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[0]);
		clearNextMessage();
		answerMessage = new MARBENwe();
		requestMessage = lastMessage();
		answerMessage.loadHeader(requestMessage);
		answerMessage.setRequestBit(false);
		answerMessage.setProxiableBit(true);
		DiameterUnsigned32AVP resultCodeAVP = null;

		try {
			resultCodeAVP = (DiameterUnsigned32AVP) dictionary.createAVP(
					strings[4], strings[3],
					strings[6]);
		} catch (DiameterInvalidArgumentException e) {
		}
		if (useAltResult)
			resultCodeAVP.setValue(MARBENr);
		else
			resultCodeAVP.setValue(MARBENq);
		answerMessage.add(resultCodeAVP);
		integerAvp = (DiameterInteger32AVP) requestMessage.find(strings[5],
				strings[3]);

		answerMessage.add(integerAvp);
		unsignedAvp = (DiameterUnsigned32AVP) requestMessage.find(
				strings[1], strings[3]);
		answerMessage.add(unsignedAvp);
		answerMessage.setSessionIdAVPValue(requestMessage
				.getSessionIdAVPValue());
		onAnswer(answerMessage);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[8] + answerMessage.toString());
			logger.log(Level.FINE, strings[2]);
			logger.log(Level.FINE, strings[7]);
		}
		return false;
	}

	@Override
	public DiameterStatus onAnswer(DiameterMessage message) {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[45]);

		answerMessage = message;
		return DiameterStatus.ok;
	}

	@Override
	public boolean clearNextMessage() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[44]);
		answerMessage = null;
		return true;
	}

	@Override
	public MARBENwe lastMessage() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[76]);
		return requestMessage;
	}

	@Override
	public void close() {

	}

	@Override
	public MARBENab getQueue() {
		return null;
	}

	@Override
	public DiameterMessage nextMessage() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[67]);
		return answerMessage;
	}

	@Override
	public int handle(DiameterMessage message, boolean retry) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[106]);
			logger.log(Level.FINE, strings[103] + message.toString()
					+ strings[97] + retry);
		}
		int event = 32;
		boolean sent = false;
		boolean req = false;
		DiameterAVP avp = null;
		DiameterAVP resAvp = null;
		// A new grouped AVP for each message, so nothing set for an earlier message is left in it.
		groupAvp = new MARBENag();
		if (message.getCommandCode() == commandCode) {
			if ((sent = retry)) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[96]);
			} else {
				req = true;
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[105]);
			}
			// The session's pending state is set before any check: 31 for non-retry messages, 29
			// for retried requests and 30 for retried answers.
			if (!retry)
				context.setPendingState(31);
			else if (message.getRequestBit())
				context.setPendingState(29);
			else
				context.setPendingState(30);
			if (retry && !message.getRequestBit()) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[102]);
				return 30;
			}
			if (!retry && message.getRequestBit()) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[90]);
				return 31;
			}
			// sent holds only for retried requests and req only for non-retry answers, since the
			// other two combinations returned above.
			if (sent) {
				avp = message.find(strings[89],
						strings[3]);
				if (avp == null) {
					if (logger.isLoggable(Level.FINER))
						logger.log(Level.FINER, strings[98]);
					return 27;
				}
				avp = message.find(strings[5],
						strings[3]);
				if (avp == null) {
					if (logger.isLoggable(Level.FINER))
						logger.log(Level.FINER, strings[100]);
					return 27;
				}
				avp = message.find(strings[1],
						strings[3]);
				if (avp == null) {
					if (logger.isLoggable(Level.FINER))
						logger.log(Level.FINER, strings[108]);
					return 27;
				}
			}
			if (req) {
				avp = message.find(strings[5],
						strings[3]);
				if (avp == null) {
					if (logger.isLoggable(Level.FINER))
						logger.log(Level.FINER, strings[100]);
					return 26;
				}
				avp = message.find(strings[1],
						strings[3]);
				if (avp == null) {
					if (logger.isLoggable(Level.FINER))
						logger.log(Level.FINER, strings[108]);
					return 26;
				}
				avp = message.find(strings[4],
						strings[3]);
				resAvp = avp;
				avp = message.find(strings[92],
						strings[3]);
				// A missing strings[4] AVP is accepted when the strings[92] AVP is present; with
				// neither, the event is 26.
				if (resAvp == null) {
					if (avp == null) {
						if (logger.isLoggable(Level.FINER))
							logger.log(Level.FINER, strings[94]);
						return 26;
					} else {
						avp = message.find(strings[5],
								strings[3]);
					}
				} else {
					avp = message.find(strings[5],
							strings[3]);
				}
			} else {
				avp = message.find(strings[5],
						strings[3]);
			}
			// Exactly one of sent and req is true here, so the chain below always assigns event;
			// for example, a non-retry answer whose value equals MARBENy yields 43.
			long avpValue = ((DiameterInteger32AVP) avp).getValue();

			if (avpValue == MARBENz) {
				if (sent)
					event = 40;
				else if (req)
					event = 44;
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[110]);
			} else if (avpValue == MARBENB) {
				if (sent)
					event = 38;
				else if (req)
					event = 42;
			} else if (avpValue == MARBENy) {
				if (sent)
					event = 39;
				else if (req)
					event = 43;
			} else if (avpValue == MARBENu) {
				if (sent)
					event = 41;
				else if (req)
					event = 45;
			} else if (sent) {
				// A retried request with a value outside the four is recorded as text in groupAvp
				// and answered through event 46.
				String number = String.valueOf(((DiameterInteger32AVP) avp)
						.getValue());
				groupAvp.setValue(number);
				event = 46;
			} else
				event = 31;
			if (event == 29) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[95]);
			} else if (event == 30) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[99]);
			} else if (event == 31) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[111]);
			} else if (event == 32) {
				stateHandler.onMessageChecked();
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[107]);
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, strings[107]);
				logger.log(Level.FINE, strings[93]);
			}
			return event;
		}
		// For other command codes only the flag and the request bit count: retried request 22,
		// retried answer 23, request 24, answer 25.
		if (retry) {
			if (message.getRequestBit()) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[104]);
				return 22;
			}
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[91]);
			return 23;
		}
		if (message.getRequestBit()) {
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[109]);
			return 24;
		}
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, strings[101]);
		return 25;
	}

	@Override
	public DiameterStatus statusFor(int event) {
		boolean result = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[87]);
			logger.log(Level.FINE, strings[27] + event);
		}
		switch (event) {
		case 22:
		case 23:
		case 24: {
			stateHandler.onMessageChecked();
			result = stateHandler.MARBENy();
			break;
		}
		case 25: {
			stateHandler.onMessageChecked();
			result = stateHandler.MARBENy();
			break;

		}
		case 26: {
			stateHandler.onMessageChecked();
			result = stateHandler.MARBENh();
			if (result) {
				stateHandler.onRecordAccepted();
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, strings[79]);
				return DiameterStatus.ok;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, strings[88]);
				logger.log(Level.FINE, strings[86]);
			}
			return DiameterStatus.acctMandatoryAvpNotFoundError;
		}
		case 27: {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[86]);
			return DiameterStatus.acctMandatoryAvpNotFoundError;
		}
		case 46: {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[77]);
			return DiameterStatus.acctInvalidAvpValueError;
		}
		case 29:
		case 30: {
			stateHandler.onMessageChecked();
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[84]);
			return DiameterStatus.acctInvalidMessage;
		}
		case 31: {
			stateHandler.onMessageChecked();
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[81]);
			return DiameterStatus.acctInvalidMessage;
		}
		default: {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[85]);
			return DiameterStatus.ok;
		}
		}

		// Only events 22–25 reach this point; every other case returned inside the switch.
		if (result) {
			stateHandler.onRecordAccepted();
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[83]);
			return DiameterStatus.ok;
		}
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[78]);
		if (event != 22 && event != 23) {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, strings[82]);
			return DiameterStatus.acctRejectInvalidCmdMsg;
		}
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[80]);
		return DiameterStatus.acctDontForwardInvalidCmdMsg;
	}

	@Override
	public DiameterStatus onRequest(DiameterMessage message) {
		requestMessage = (MARBENwe) message;
		return DiameterStatus.ok;
	}

	@Override
	public boolean isFinal(int event) {
		boolean result = false;
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[30]);
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, strings[27] + event);
		switch (event) {
		case 42:
		case 43:
		case 44:
		case 45:
			if (stateHandler.MARBENx()) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[31]);
				result = true;
				break;
			}
			if ((stateHandler.MARBENa_2())) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, strings[26]);
				result = true;
				break;
			}
			if (context.isTerminated()) {
				result = true;
				break;
			}
			if (context.isTerminationPending()) {
				context.resetTransactions();
				context.terminateWhenIdle();
				result = true;
				break;
			}
			context.terminateWhenIdle();
			break;
		case 47:
			if (stateHandler.active) {
				if (logger.isLoggable(Level.FINER)) {
					logger.log(Level.FINER, strings[29]);
				}
				result = true;
			} else if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[28]);
			break;
		default:
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, strings[28]);
			break;
		}
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, strings[25]);
		return result;
	}

	@Override
	public int pick(int state) {
		switch (state) {
		case 33:
			return 47;
		}
		if (errorLogger.isLoggable(Level.FINER))
			errorLogger.log(Level.FINER, strings[9]);
		return 32;
	}

	@Override
	public boolean isReady() {
		return invalidMessage;
	}

	@Override
	public void reset() {
		stateHandler = (SessionManager) context.getEngine();
		dictionary = context.getEngine().getDictionary();
	}

	@Override
	public boolean accepts(int eventId) {
		return false;
	}

	/**
	 * Only a one-character string gets an extra XOR with 'G' before decode applies its key.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 'G';
		}
		return chars;
	}

	// XOR with a five-character rolling key
	private static String decode(char[] chars) {
		// Changes the array in place, position by position; intern makes equal results share one
		// String instance.
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] ^= (i % 5 == 4) ? 'G' : (i % 5 == 3) ? 5
					: (i % 5 == 2) ? '\'' : (i % 5 == 1) ? 3 : '<';
		}
		return new String(chars).intern();
	}

}
