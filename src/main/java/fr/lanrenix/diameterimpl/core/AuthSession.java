/*
 * Runs an authorization state machine for one Diameter session on top of MARBENbf. The two
 * eventCodeOf methods turn messages and events into integer codes, and runTransition sends each
 * code to one private handler. Each handler checks authState and sessionState, delivers events or
 * the stored received message to the context's engine, and moves the state forward. Received
 * messages are kept in request and outgoing ones in response through the two setters, so a handler
 * reads whichever was stored last. Three TimerTasks (ack, session, idle) are scheduled on the
 * context's session engine timer, and each is tracked by a boolean flag that the start, cancel and
 * restart methods keep in step with its task.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterServiceEvent;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterTimeoutEvent;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to implement an authorization session.
 */
public class AuthSession extends MARBENbf {
  /**
   * Fixes the serialized form's version; the transient timers and tasks are left out of
   * serialization and are null in a deserialized instance.
   */
  private static final long serialVersionUID = 3586712713822341053L;

  private DiameterMessage storedMessage;

  //
  // Time out values for the state machine.
  //

  private int ackTimeout;

  /** The session timeout in milliseconds. */
  private int sessionTimeout;

  /** The idle timeout in milliseconds. */
  private int idleTimeout;

  //
  // Events.
  //

  private DiameterTimeoutEvent timeoutEvent;

  /**
   * Built by handleLocalClose with code 4 when retry is set; eventCodeOf maps this event type to
   * transition 6.
   */
  private MARBENme abortEvent;

  /** The close event to use. */
  private MARBENle closeEvent;

  private DiameterServiceEvent serviceEvent;

  //
  // Instance variables.
  //

  /** The ack task (so that it can be cancelled). */
  private transient AckTimerTask ackTask = null;

  /** The session task (so that it can be cancelled). */
  private transient SessionTimerTask sessionTimerTask = null;

  /** The idle task (so that it can be cancelled). */
  private transient IdleTimerTask idleTask = null;

  /** The context to use. */
  MARBENsb context;

  /**
   * Numeric outcome of the last transition: -1 after init, 0 after sendRequest, 2 when
   * processAnswer authorizes, 3 when it rejects, 11 after abortSession.
   */
  public int resultState;

  //
  // Attributes.
  //

  /** The authorization state. */
  public MARBENue authState;

  /**
   * Gates the handlers: sendRequest needs IDLE, handleTimeout and handleStop need OPEN, and
   * processAnswer moves it to OPEN only on success.
   */
  public MARBENqf sessionState;

  /**
   * Last message handed in by setReceivedMessage; processAnswer reads result AVPs from it, and
   * several handlers pass it on to the engine.
   */
  public DiameterMessage request;

  /**
   * Last message handed in by setOutgoingMessage; sendRequest wraps and routes this one.
   */
  public DiameterMessage response;

  //
  // Timer instance variables.
  //

  public transient Timer ackTimer;

  public transient Timer sessionTimer;

  public transient Timer idleTimer;

  //
  // State flags.
  //

  private boolean sessionTimerSet = false;

  /**
   * True while ackTask is scheduled and not cancelled; cancelAckTimer calls cancel only when this
   * is set, so it must stay in step with ackTask.
   */
  private boolean ackTimerSet = false;

  /**
   * Plays the same role for idleTask as ackTimerSet does for ackTask.
   */
  private boolean idleTimerSet = false;

  /**
   * When true, processAnswer deletes the context after handling the answer, but only if the
   * received message's session id matches strings[44].
   */
  public boolean pendingClose;

  /**
   * When true, sendRequest also starts the session timer, and the close and reauth handlers cancel
   * it.
   */
  public boolean cancelPending;

  /**
   * Makes handleLocalClose build abortEvent, and makes handleRemoteClose and handleReauth build
   * closeEvent and then throw instead of releasing the context.
   */
  public boolean retry;

  public int retryCount;

  /**
   * Read by handleTimeout: true deletes the context after a timeout, false only cancels the timers
   * again.
   */
  public boolean sessionFlag;

  public boolean active;

  /**
   * Copied from context.isClientMode() in init; sendRequest starts the context's lifetime check,
   * and processAnswer stops it, only when this is true.
   */
  private boolean ownsSession = false;

  //
  // Static class variables.
  //

  /** Class loaded or not. */
  private static boolean initialized = false;

  /** The vendor ID to use. */
  private static int vendorId;

  /** The return code to use. */
  private static int returnCode;

  //
  // Class variables.
  //

  private static final Logger errorLogger = Logger.getLogger(decode(toChars("")));

  /**
   * Trace logger for the entry and exit messages of each handler; errorLogger above receives only
   * the SEVERE report from runTransition.
   */
  private static final Logger logger = GatedLogger.getLogger(decode(toChars("")));

  /** The strings table to use. */
  private static final String[] strings = { decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
  };

  /**
   * Constructor.
   * @param context the context to use.
   */
  public AuthSession(MARBENsb context) {
    super(context);
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, strings[48]);
    }
    // Assigned before init(), which reads the engine's dictionary and the client mode through this
    // field.
    this.context = context;
    init();

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[47]);
    }
  }

  /**
   * Method to initialize a context.
   * @return always true.
   */
  private boolean init() {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2], strings[33]);
    }

    // Each init, including those called from reset, returns the machine to PENDING and IDLE with
    // no stored messages and resultState -1.
    authState = MARBENue.PENDING;
    sessionState = MARBENqf.IDLE;
    resultState = -1;

    request = null;
    response = null;

    // vendorId and returnCode are static, so the dictionary lookup runs only for the first
    // instance, and each later session reuses those values whatever engine its own context has.
    if (!initialized) {
      initialized = true;
      DiameterDictionaryImpl dictionary = context.getEngine().getDictionary();
      vendorId = dictionary.findVendorId(strings[24]);
      returnCode = dictionary.findReturnCode(vendorId,
          strings[32]);

    }

    // Fixed delays in milliseconds: 30000 gives a 30 s ack timer and 45000 a 45 s session timer.
    ackTimeout = 30000;
    sessionTimeout = 45000;

    ownsSession = context.isClientMode();

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[31]);
    }

    return true;
  }

  /**
   * Method to setup a context.
   * @param mode the mode of the reused session
   * @param context the context to use.
   */
  @Override
  public void reset(MARBENzb mode, MARBENsb context) {

    // The context is replaced before init() so that the new context's client mode decides
    // ownsSession.
    this.context = context;
    init();

    // Cancel all the timers.

    cancelIdleTimer();
    // Each cancel method acts only when its flag is set, so a timer that is not running is left
    // untouched.
    cancelSessionTimer();
    cancelAckTimer();

    // Leaves all three flags false, so a later restartTimers schedules nothing until a start
    // method runs.
    sessionTimerSet = false;
    ackTimerSet = false;
    idleTimerSet = false;
  }

  /**
   * Method to update the timers associated with the cleanup of a context.
   */
  @Override
  public void cancelTimers() {
    // These checks repeat the ones inside each cancel method, so the effect matches calling all
    // three cancel methods unconditionally.
    if (idleTimerSet) {
      cancelIdleTimer();
    }
    if (sessionTimerSet) {
      cancelSessionTimer();
    }
    if (ackTimerSet) {
      cancelAckTimer();
    }
  }

  /**
   * Method to process an answer.
   * @throws DiameterInvalidMessageException if the session is not pending
   * @return true if successful
   */
  private boolean processAnswer() throws DiameterInvalidMessageException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2], strings[22]);
    }

    // Only a session still waiting for authorization accepts an answer; any other authState
    // reaches the throw at the end, which runTransition catches and logs.
    if ((authState == MARBENue.PENDING)) {
      boolean found = false;
      boolean success = false;
      int opCode = 0;
      String opCodeName = "";
      // base AVPs by their RFC 6733 codes (their names here are blank and would find nothing)
      DiameterUnsigned32AVP resultCode = (DiameterUnsigned32AVP) avpOf(request, RESULT_CODE);
      DiameterGroupedAVP experimentalResultCode = (DiameterGroupedAVP) avpOf(request, EXPERIMENTAL_RESULT);

      // When both Result-Code and Experimental-Result are present, found stays false and the
      // answer is treated like one with neither, taking the rejection branch with event code 3.
      if ((resultCode != null) && (experimentalResultCode != null)) {
        if (logger.isLoggable(Level.FINEST)) {
          logger.log(Level.FINEST, strings[20]);
        }
      } else if (resultCode != null) {
        opCode = (int) resultCode.getValue();
        opCodeName = strings[21];
        found = true;
      } else if (experimentalResultCode != null) {
        // Experimental-Result counts as found only when it holds both Experimental-Result-Code and
        // Vendor-Id; with the code but no Vendor-Id, opCode is set but found stays false.
        DiameterUnsigned32AVP code = (DiameterUnsigned32AVP) avpOf(experimentalResultCode, EXPERIMENTAL_RESULT_CODE);
        if (code != null) {
          opCode = (int) code.getValue();
          opCodeName = strings[27];
          code = (DiameterUnsigned32AVP) avpOf(experimentalResultCode, VENDOR_ID);
          if (code != null) {
            found = true;
          }
        }
      }
      if (found) {
        // Only a found code is passed to isSuccessCode, along with the string naming which AVP it
        // came from; otherwise success stays false.
        success = isSuccessCode(opCode, opCodeName);
      }
      // There are three outcomes, each delivering a DiameterServiceEvent and then the received
      // message to the engine. Code 0 authorizes and opens the session with resultState 2, code 1
      // rejects a found but unsuccessful code, and code 3 rejects an answer with no usable result;
      // both rejections return to IDLE with resultState 3.
      if (success == true) {
        DiameterServiceEvent event = new DiameterServiceEvent(context.getEngine()
            .getProvider(), context, 0);
        event.setDiameterProvider(context.getEngine()
            .getProvider());
        context.getEngine().deliverEvent(context, event);

        // Pass on the request message.
        context.getEngine().deliverMessage(context, getRequest());
        authState = MARBENue.AUTHORIZED;
        sessionState = MARBENqf.OPEN;
        resultState = 2;

        request.equals(storedMessage);
        // In client mode, the lifetime check that sendRequest started is stopped once an answer
        // settles the session.
        if (ownsSession) {
          context.stopLifetimeCheck();
        }
      } else if (found == true) {
        DiameterServiceEvent event = new DiameterServiceEvent(context.getEngine()
            .getProvider(), context, 1);

        event.setDiameterProvider(context.getEngine()
            .getProvider());
        context.getEngine().deliverEvent(context, event);
        context.getEngine().deliverMessage(context, getRequest());
        authState = MARBENue.REJECTED;
        sessionState = MARBENqf.IDLE;
        resultState = 3;

        request.equals(storedMessage);
        if (ownsSession) {
          context.stopLifetimeCheck();
        }
      } else {
        DiameterServiceEvent event = new DiameterServiceEvent(context.getEngine()
            .getProvider(), context, 3);

        event.setDiameterProvider(context.getEngine()
            .getProvider());
        context.getEngine().deliverEvent(context, event);
        context.getEngine().deliverMessage(context, getRequest());
        authState = MARBENue.REJECTED;
        sessionState = MARBENqf.IDLE;
        resultState = 3;

        request.equals(storedMessage);
        if (ownsSession) {
          context.stopLifetimeCheck();
        }
      }
      // Runs after every outcome, so a pending close deletes the context even after a successful
      // authorization, provided the session id matches.
      if (pendingClose) {
        if (matchesSessionId(request)) {
          context.delete();
        }
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[1], strings[22]);
      }

      return true;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[3], strings[22]);
      logger.log(Level.FINE, strings[6],
          new Object[] { strings[22], strings[0] });
    }

    throw new DiameterInvalidMessageException(strings[23]);
  }

  /**
   * Method to send a request.
   * @throws DiameterInvalidMessageException if the session is not idle
   * @return true
   */
  private boolean sendRequest() throws DiameterInvalidMessageException {
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, strings[51]);
    }

    try {
      // Messages can be sent only from IDLE; after sending, sessionState stays IDLE and authState
      // stays PENDING until processAnswer handles the answer.
      if ((sessionState == MARBENqf.IDLE)) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, strings[50]
              + getResponse().toString());
        }
        // The outgoing message is the one stored by setOutgoingMessage, routed by the stack's
        // router as a session message for this context.
        MARBENoe message = new MARBENoe(context,
            getResponse());
        DiameterStatus status = context.getEngine().diameterStack
            .getRouter().sendSessionMessage(message, context);
        authState = MARBENue.PENDING;
        sessionState = MARBENqf.IDLE;
        resultState = 0;
        // The ack timer is armed only when the router reports ok, so a failed send leaves no ack
        // timeout pending, while the state fields above are already updated.
        if (status == DiameterStatus.ok) {
          startAckTimer();
        }
        // cancelPending also arms the 45 s session timer alongside the ack timer.
        if (cancelPending) {
          startSessionTimer();
        }
        {
          if (ownsSession) {
            context.startLifetimeCheck();
          }
        }
      } else {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, strings[3], strings[52]);
          logger.log(Level.FINE, strings[6],
              new Object[] { strings[52], strings[0] });
        }

        throw new DiameterInvalidMessageException(
            strings[53]);
      }
    } catch (DiameterException e) {
      // Logged at FINER and rethrown unchanged, so runTransition reports it.
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, strings[49], new Object[] {
            strings[52], e, e.getMessage() });
      }
      throw e;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[52]);
    }

    return true;
  }

  /**
   * Method to abort the session.
   * @return true
   */
  private boolean abortSession() {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[46]);
    }
    // Passes the received message to the engine and records resultState 11 without touching
    // authState, sessionState or any timer.
    context.getEngine().deliverMessage(context, getRequest());
    resultState = 11;
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[45]);
    }
    return true;
  }

  /**
   * Method to handle local close requests.
   * @return true
   * @throws DiameterInvalidMessageException if the session is neither idle nor open
   */
  private boolean handleLocalClose()
      throws DiameterInvalidMessageException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2], strings[12]);
    }

    // Both timers are cancelled before the state check, so even a close rejected by the throw
    // below leaves them stopped.
    cancelAckTimer();
    cancelSessionTimer();
    if ((sessionState == MARBENqf.IDLE)
        || (sessionState == MARBENqf.OPEN)) {

      // Evaluation order matters: response reaches matchesCommand only when the session is IDLE
      // and PENDING, and in that case the ack timer is cancelled again, plus the session timer
      // when cancelPending is set.
      if ((sessionState == MARBENqf.IDLE) && (authState == MARBENue.PENDING) && matchesCommand(response)) {
        authState = MARBENue.PENDING;
        cancelAckTimer();

        if (cancelPending == true) {
          cancelSessionTimer();
        }
      }
      if (retry == true) {
        abortEvent = new MARBENme(
            context, context,
            4);
      }

      // In stateless mode, an exchange still being handled is closed first; the release below then
      // checks the handling state again.
      boolean freeChild = context.isStatelessMode();
      if (freeChild) {
        boolean freeContext = context.isHandlingMessage();
        if (freeContext) {
          context.closeExchange();
        }
      }
      // The context is released in steps: it is marked idle if it is handling a message, and
      // deleted only when its exchange is done and it is also terminated.
      boolean freeContext = context.isHandlingMessage();
      if (freeContext) {
        context.setIdle(true);
        boolean freeSocket = context.isExchangeDone();
        if (freeSocket) {
          boolean freeReactor = context.isTerminated();
          if (freeReactor) {
            context.delete();
          }
        }
      }

      // At FINER the method returns here and skips the FINE exit log; the result is true either
      // way.
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, strings[11],
            new Object[] { strings[12], Boolean.valueOf(true) });
        return true;
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[1], strings[12]);
      }

      return true;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[3], strings[12]);
      logger.log(Level.FINE, strings[6],
          new Object[] { strings[12], strings[0] });
    }

    throw new DiameterInvalidMessageException(strings[10]);
  }

  /**
   * Method to handle remote requests.
   * @return true
   * @throws DiameterInvalidMessageException if a retry is pending
   */
  private boolean handleRemoteClose()
      throws DiameterInvalidMessageException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2], strings[8]);
    }

    cancelAckTimer();
    cancelSessionTimer();
    // Unlike handleLocalClose, a session outside IDLE and OPEN is not rejected here; it skips this
    // block and goes straight to releasing the context.
    if ((sessionState == MARBENqf.IDLE) || (sessionState == MARBENqf.OPEN)) {
      if ((sessionState == MARBENqf.IDLE) && (authState == MARBENue.PENDING) && matchesCommand(response)) {
        sessionState = MARBENqf.IDLE;
        cancelAckTimer();
      }
      if (cancelPending) {
        cancelSessionTimer();
      }

      // With retry set, closeEvent is built and the method throws before the release below, so the
      // context is left as it was.
      if (retry) {
        closeEvent = new MARBENle(context,
            context, 0);
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, strings[3], strings[8]);
          logger.log(Level.FINE, strings[6], new Object[] {
              strings[8], strings[0] });
        }

        throw new DiameterInvalidMessageException(
            strings[9]);
      }
    }

    // The same stepwise release as in handleLocalClose: idle if handling a message, deleted only
    // when the exchange is done and the context is terminated.
    boolean freeContext = context.isHandlingMessage();
    if (freeContext) {
      context.setIdle(true);
      boolean freeSocket = context.isExchangeDone();
      if (freeSocket) {
        boolean freeReactor = context.isTerminated();
        if (freeReactor) {
          context.delete();
        }
      }
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[8]);
    }

    return true;
  }

  /**
   * Method to handle re-authentication requests.
   * @throws DiameterInvalidMessageException if the state does not allow it
   * @return true
   */
  private boolean handleReauth() throws DiameterInvalidMessageException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2], strings[37]);
    }

    cancelAckTimer();
    cancelSessionTimer();
    // Unlike handleRemoteClose, any state other than IDLE or OPEN is rejected here, after both
    // timers have already been cancelled.
    if (!((sessionState == MARBENqf.IDLE)
        || (sessionState == MARBENqf.OPEN))) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[3], strings[37]);
        logger.log(Level.FINE, strings[6], new Object[] {
            strings[37], strings[0] });
      }

      throw new DiameterInvalidMessageException(
          strings[38]);
    }

    if ((sessionState == MARBENqf.IDLE) && (authState == MARBENue.PENDING) && matchesCommand(response)) {
      sessionState = MARBENqf.IDLE;
      cancelAckTimer();
    }
    if (cancelPending) {
      cancelSessionTimer();
    }

    // A pending retry builds closeEvent and throws with the same message as the state check, so
    // the two failures read alike in the log.
    if (retry == true) {
      closeEvent = new MARBENle(context,
          context, 0);

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[3], strings[37]);
        logger.log(Level.FINE, strings[6], new Object[] {
            strings[37], strings[0] });
      }

      throw new DiameterInvalidMessageException(
          strings[38]);
    }

    boolean freeContext = context.isHandlingMessage();
    if (freeContext) {
      context.setIdle(true);
      boolean freeSocket = context.isExchangeDone();

      if (freeSocket) {
        boolean freeReactor = context.isTerminated();
        if (freeReactor) {
          context.delete();
        }
      }
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[37]);
    }

    return true;
  }

  /**
   * Method to handle timeout requests.
   * @return false
   * @throws DiameterInvalidMessageException if the session is not open
   */
  private boolean handleTimeout() throws DiameterInvalidMessageException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2], strings[14]);
    }

    // Both timers are stopped first, whatever the state.
    cancelSessionTimer();
    cancelAckTimer();
    if (sessionState == MARBENqf.OPEN) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[13],
            Integer.valueOf(sessionTimeout));
      }
      // The code 0 timeout event goes to the engine before the received message, in the same order
      // processAnswer uses.
      timeoutEvent = new DiameterTimeoutEvent(context.getEngine()
          .getProvider(), context, 0);
      timeoutEvent.setDiameterProvider(context.getEngine()
          .getProvider());
      context.getEngine().deliverEvent(context, timeoutEvent);
      context.getEngine().deliverMessage(context, getRequest());
      // sessionFlag decides whether the timeout ends the context or leaves it in place with no
      // timers running.
      if (sessionFlag) {
        context.delete();
      } else {
        cancelSessionTimer();
        cancelAckTimer();
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[1], strings[16]);
      }
      // Returning false here is what runTransition passes back; only a throw leaves its result at
      // true.
      return false;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[3], strings[16]);
      logger.log(Level.FINE, strings[6],
          new Object[] { strings[16], strings[0] });
    }

    throw new DiameterInvalidMessageException(strings[15]);
  }

  /**
   * Method to handle stop requests.
   * @return false
   * @throws DiameterInvalidMessageException if the session is not open
   */
  private boolean handleStop() throws DiameterInvalidMessageException {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2], strings[5]);
    }

    // Only an OPEN session can be stopped; the context is deleted without cancelling timers or
    // changing state. Neither eventCodeOf produces 4, so this handler is reached by passing 4 to
    // runTransition.
    if (sessionState == MARBENqf.OPEN) {
      context.delete();

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[1], strings[7]);
      }
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, strings[1], strings[7]);
      }
      return false;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[3], strings[7]);
      logger.log(Level.FINE, strings[6],
          new Object[] { strings[7], strings[0] });
    }

    throw new DiameterInvalidMessageException(strings[4]);
  }

  /**
   * Method to map a message to a state machine event.
   * @param message the message to use.
   * @param received true for a message received from the peer, false for a message to send
   * @return the event code.
   */
  @Override
  public int eventCodeOf(DiameterMessage message, boolean received) {
    if (logger.isLoggable(Level.FINER)) {
      // At FINER the message and its direction are logged; at FINE only a fixed entry string is
      // logged.
      String data = strings[34] + message + ""
          + received + "";
      logger.log(Level.FINER, strings[2], data);
    } else if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2],
          strings[36]);
    }
    int event;
    // Requests map to 11 when received (abortSession) and to 0 when about to be sent
    // (sendRequest), while every answer maps to 12 (processAnswer) whichever way it travels. For
    // example, an incoming message with the request bit clear gives 12.
    if (message.getRequestBit()) {
      event = (received ? 11
          : 0);
    } else {
      event = 12;
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, strings[11], new Object[] {
          strings[35], Integer.valueOf(event) });
      return event;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[35]);
    }

    return event;
  }

  /**
   * Method to map an event to a state machine transition.
   * @param event the event to use.
   * @return the transition code.
   */
  @Override
  public int eventCodeOf(DiameterEvent event) {
    if (logger.isLoggable(Level.FINER)) {
      String data = strings[29] + event + "";
      logger.log(Level.FINER, strings[2], data);
    } else if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2],
          strings[30]);
    }

    int transition;

    // Mapping: 6 goes to handleLocalClose, 7 to handleRemoteClose, 8 to handleReauth and 5 to
    // handleTimeout, with the first matching check winning. Anything else gives 1, which
    // runTransition has no case for, so its result stays true.
    if (event instanceof MARBENme) {
      transition = 6;
    } else if ((event instanceof MARBENle)) {
      transition = 7;
    } else if ((event instanceof MARBENne)) {
      transition = 8;
    } else if (event instanceof MARBENke) {
      transition = 5;
    } else {
      transition = 1;
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, strings[11], new Object[] {
          strings[28], Integer.valueOf(transition) });
      return transition;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[28]);
    }

    return transition;
  }

  /**
   * Method to invoke an event.
   * @param event the event to use.
   * @return the result of the handler, true if none ran or it failed.
   */
  @Override
  public boolean runTransition(int event) {
    if (logger.isLoggable(Level.FINER)) {
      String data = strings[41] + event + "";
      logger.log(Level.FINER, strings[2], data);
    } else if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[2],
          strings[40]);
    }

    // Starts true, so an unmatched code, or a handler that throws before the assignment completes,
    // returns true; only handleTimeout and handleStop return false.
    boolean result = true;

    try {
      switch (event) {
      case 12: {
        result = processAnswer();

        break;
      }
      case 7: {
        result = handleRemoteClose();

        break;
      }
      case 8: {
        result = handleReauth();

        break;
      }
      case 5: {
        result = handleTimeout();

        break;
      }
      case 6: {
        result = handleLocalClose();

        break;
      }
      case 4: {
        result = handleStop();

        break;
      }
      case 11: {
        result = abortSession();

        break;
      }
      case 0: {
        result = sendRequest();

        break;
      }
      default: {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, strings[42]);
        }

        break;
      }
      }
    } catch (DiameterInvalidMessageException e) {
      // Invalid-state exceptions end here: they are reported at SEVERE and never reach the caller.
      if (errorLogger.isLoggable(Level.SEVERE)) {
        errorLogger.log(Level.SEVERE, strings[39], new Object[] {
            strings[43], e,
            e.getMessage() });
      }
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, strings[11], new Object[] {
          strings[43], Boolean.valueOf(result) });
      return result;
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, strings[1], strings[43]);
    }

    return result;
  }

  /**
   * Returns false only for a message with application id 0 and the
   * listed command name.
   */
  public boolean matchesCommand(DiameterMessage message) {
    boolean result = true;
    // The cast requires each message passed in to be a MARBENwe, or a ClassCastException is
    // raised. For example, application id 0 with a command name equal to strings[17], ignoring
    // case, gives false, while application id 4 gives true whatever the name.
    if (((MARBENwe) message).getApplicationId() == 0
        && message.getCommandName().equalsIgnoreCase(strings[17])) {
      result = false;
    }

    return result;
  }

  public boolean matchesSessionId(DiameterMessage message) {
    boolean result = false;

    // Compares the whole session id value with strings[44], ignoring case; processAnswer uses this
    // to decide whether a pending close deletes the context.
    if (message.getSessionIdAVPValue().equalsIgnoreCase(strings[44])) {
      result = true;
    }

    return result;
  }

  public boolean isHandled(DiameterEvent event) {
    return false;
  }

  @Override
  public DiameterStatus setReceivedMessage(DiameterMessage message) {
    // Stores any received message, request or answer alike, so processAnswer later reads the
    // answer from this field.
    request = message;

    return DiameterStatus.ok;
  }

  public DiameterMessage getRequest() {
    return request;
  }

  @Override
  public DiameterStatus setOutgoingMessage(DiameterMessage message) {
    // Stores the message that sendRequest will route on its next run.
    response = message;
    return DiameterStatus.ok;
  }

  public DiameterMessage getResponse() {
    return response;
  }

  /**
   * Replaces any running session task: the old one is cancelled only if the flag says it is
   * scheduled. A fresh SessionTimerTask is then needed because a cancelled java.util.TimerTask
   * cannot be scheduled again, and it fires sessionTimeout ms from now.
   */
  public DiameterStatus startSessionTimer() {
    if (null != sessionTimerTask) {
      if (sessionTimerSet == true) {
        sessionTimerTask.cancel();
      }
    }
    sessionTimerTask = new SessionTimerTask(this);

    context.sessionEngine.getTimer().schedule(sessionTimerTask,
        sessionTimeout);

    sessionTimerSet = true;

    return DiameterStatus.ok;
  }

  /**
   * Follows the same pattern for the ack task, firing ackTimeout ms from now, which is 30000 after
   * init.
   */
  public DiameterStatus startAckTimer() {
    if (null != ackTask) {
      if (ackTimerSet) {
        ackTask.cancel();
      }
    }
    ackTask = new AckTimerTask(this);

    context.sessionEngine.getTimer().schedule(ackTask, ackTimeout);

    ackTimerSet = true;

    return DiameterStatus.ok;
  }

  /**
   * Follows the same pattern for the idle task, using idleTimeout as the delay.
   */
  public DiameterStatus startIdleTimer() {
    if (idleTask != null) {
      if (idleTimerSet) {
        idleTask.cancel();
      }
    }
    idleTask = new IdleTimerTask(this);

    context.sessionEngine.getTimer().schedule(idleTask, idleTimeout);

    idleTimerSet = true;

    return DiameterStatus.ok;
  }

  /**
   * When the flag is false the task is not touched, even if it is null; clearing the flag makes a
   * second call do nothing.
   */
  public DiameterStatus cancelAckTimer() {
    if (ackTimerSet) {
      ackTask.cancel();
      ackTimerSet = false;
    }

    return DiameterStatus.ok;
  }

  public DiameterStatus cancelIdleTimer() {
    if (idleTimerSet) {
      idleTask.cancel();
      idleTimerSet = false;
    }

    return DiameterStatus.ok;
  }

  public DiameterStatus cancelSessionTimer() {
    if (sessionTimerSet) {
      sessionTimerTask.cancel();
      sessionTimerSet = false;
    }

    return DiameterStatus.ok;
  }

  /**
   * This method resets the timers. This will cancel the timers if they
   * have been set and create new timers.
   */
  @Override
  public void restartTimers() {

    // If the session timer has been set, then create a new one
    // and set it.
    if (sessionTimerSet) {
      // startSessionTimer cancels the scheduled task itself, so the delay counts again from now; a
      // session timer with 10 s left is pushed back to a full 45 s.
      startSessionTimer();
    }

    // If the ack timer has been set, then create a new one
    // and set it.
    if (ackTimerSet) {
      startAckTimer();
    }

    // If the idle timer has been set, then create a new one and set
    // it.
    if (idleTimerSet) {
      startIdleTimer();
    }
  }

  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    // Only a one-character input is changed, by XOR with 63; empty or longer input comes back as
    // its plain character array.
    if (cs.length == 1) {
      cs[0] ^= 63;
    }
    return cs;
  }

  private static String decode(char[] cs) {
    int length = cs.length;
    for (int i = 0; i < length; i++) {
      // Each character is XORed in place with a key that repeats every five positions; position 7,
      // for example, uses the key for 7 % 5 = 2. The result is interned so that equal table
      // entries share one instance.
      cs[i] ^= switch (i % 5) {
      case 0 -> 86;
      case 1 -> 113;
      case 2 -> 118;
      case 3 -> 78;
      default -> 63;
      };
    }
    return new String(cs).intern();
  }

}
