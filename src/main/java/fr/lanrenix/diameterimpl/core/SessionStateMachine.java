/*
 * Drives one session's message exchange as a small state machine. Callers turn a message or event
 * into an integer trigger through the two eventCodeOf overloads, then pass that trigger to
 * runTransition, which picks the step. A received request is handed to the engine, a sent request
 * is routed out, and any answer is routed out and arms a 5-second SessionTimeoutTask. Later answer
 * events cancel that timeout and, on failure or clearing, set the session idle and delete it.
 * setReceivedMessage and setOutgoingMessage must store the message before the step that reads it,
 * since each step uses only the last stored request or answer.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionStateMachine extends MARBENbf {
    private static final long serialVersionUID = 3030598445716528926L;

    /**
     * Session whose messages this machine handles; reset replaces it so the same machine can serve
     * another session.
     */
    MARBENsb session;
    /**
     * Last step taken: -1 after a reset, otherwise the trigger of the send or forward step that
     * ran last (11, 10 or 23); the answer-event steps leave it unchanged.
     */
    private int state;
    private DiameterMessage request;
    private DiameterMessage answer;
    public final static int NONE = 0;
    private final static Logger classLogger = Logger.getLogger(decode(encode("")));
    private final static Logger LOGGER = GatedLogger.getLogger(decode(encode("")));
    public MARBENxd sessionState;
    /**
     * True only between scheduleTimeout and the next cancelTimeout or reset, so cancel is only
     * called on a task that was armed.
     */
    private boolean timeoutScheduled = false;
    /**
     * Pending timeout task; it is transient, so it is not serialized with the machine.
     */
    private transient SessionTimeoutTask timeoutTask;

    public SessionStateMachine(MARBENsb s) {
        super(s);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[21]);
        }
        session = s;
        // Puts the new machine in IDLE with no stored messages before any trigger runs.
        resetState();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[20]);
        }
    }

    /**
     * Set the state to IDLE
     */
    private boolean resetState() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[25]);
        }
        sessionState = MARBENxd.IDLE;
        // -1 marks that no step has run since the reset.
        state = -1;
        request = null;
        answer = null;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[24]);
        }
        return true;
    }

    @Override
    public void reset(MARBENzb e, MARBENsb session) {
        this.session = session;
        // stop timeout
        resetState();
        // Cancels any pending 5-second timeout so it cannot fire against the newly assigned
        // session.
        cancelTimeout();
        timeoutScheduled = false;
    }

    @Override
    public void cancelTimers() {
        if (timeoutScheduled) {
            cancelTimeout();
        }
    }

    /**
     * Passes a request received from the peer to the listener.
     */
    private boolean forwardRequest() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[19]);
        }
        // Hands the stored request to the engine for delivery; setReceivedMessage must have stored
        // it first, or getRequest returns an earlier message or null.
        session.getEngine().deliverMessage(session, getRequest());
        sessionState = MARBENxd.IDLE;
        state = 11;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[18]);
        }
        return true;
    }

    /**
     * Sends the outgoing request; no timer is armed.
     */
    private boolean sendAnswer() {
        LOGGER.log(Level.FINE, strings[2], strings[22]);

        // Wraps the stored outgoing message and the session in a send event for the router; this
        // step runs for trigger 10, which eventCodeOf returns for a request being sent.
        MARBENoe sendEv = new MARBENoe(session, getAnswer());
        // Dispatch request to network engine
        session.getEngine().diameterStack.getRouter().sendSessionMessage(sendEv, session);
        sessionState = MARBENxd.IDLE;
        state = 10;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[23]);
        }
        return true;
    }

    /**
     * SendAnswer, then set timer
     */
    private boolean sendAnswerAndWait() {
        LOGGER.log(Level.FINE, strings[2], strings[17]);

        MARBENoe sendEv = new MARBENoe(session, getAnswer());
        // Dispatch request to network engine
        session.getEngine().diameterStack.getRouter().sendSessionMessage(sendEv, session);
        // The timer is armed after the send, so the 5 seconds count from when the answer was
        // routed; scheduleTimeout replaces any timeout still pending.
        scheduleTimeout();
        sessionState = MARBENxd.IDLE;
        state = 23;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[16]);
        }
        return true;

    }

    /**
     * Step for trigger 5: changes nothing and reports success.
     */
    private boolean keepState() {
        return true;
    }

    /**
     * Stops the timer and deletes the session if the result is not a success
     */
    private boolean processAnswer() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[15]);
        }
        boolean success;
        // In stateless mode an exchange still in progress is closed before the timeout is
        // cancelled; otherwise only the timeout is cancelled.
        if (session.isStatelessMode()) {
            if (session.isHandlingMessage()) {
                session.closeExchange();
            }
            cancelTimeout();
            success = isSuccess(getAnswer());
        } else {
            cancelTimeout();
            success = isSuccess(getAnswer());
        }

        // On failure the session is released: one still handling a message is set idle, a stateful
        // one is deleted only once terminated, and any other is deleted at once.
        if (!success) {
            // received an error
            if (session.isHandlingMessage()) {
                session.setIdle(true);
            }
            if (session.isStateful()) {
                if (session.isTerminated()) {
                    session.delete();
                }
            } else {
                session.delete();
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, strings[0], strings[15]);
            }
        }
        return true;
    }

    private boolean handleSuccess() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[14]);
        }
        boolean success;
        // Same handling as processAnswer, but without closing a stateless-mode exchange first.
        cancelTimeout();
        success = isSuccess(getAnswer());
        if (!success) {
            // received an error
            if (session.isHandlingMessage()) {
                session.setIdle(true);
            }
            if (session.isStateful()) {
                if (session.isTerminated()) {
                    session.delete();
                }
            } else {
                session.delete();
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, strings[0], strings[12]);
            }
        }
        return true;
    }

    /**
     * Step for trigger 8: runs the failure cleanup of processAnswer unconditionally, whatever the
     * stored answer contains.
     */
    private boolean clearSession() {
        // once the msg has been sent back, we no longer need session stuff, remove ref
        cancelTimeout();
        if (session.isHandlingMessage()) {
            session.setIdle(true);
        }
        if (session.isStateful()) {
            if (session.isTerminated()) {
                session.delete();
            }
        } else {
            session.delete();
        }
        return true;
    }

    /**
     * Runs the step matching the given trigger value.
     */
    @Override
    public boolean runTransition(int eventKind) {
        // Level checks keep the concatenation with eventKind from running unless FINER is enabled;
        // at FINE only a fixed message is logged.
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, strings[2], strings[8] + eventKind + "");
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[6]);
        }
        // Starts true, so an unknown trigger, including 0 from eventCodeOf for an unmatched event,
        // falls to the default branch and still reports success.
        boolean callBack = true;
        switch (eventKind) {
            case 11:

                callBack = forwardRequest();
                break;
            case 23:
                callBack = sendAnswerAndWait();
                break;
            case 10:
                callBack = sendAnswer();
                break;
            case 6:
                callBack = processAnswer();
                break;
            case 7:
                callBack = handleSuccess();
                break;
            case 8:
                callBack = clearSession();
                break;
            case 5:
                callBack = keepState();
                break;
            default:
                break;

        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, strings[3], new Object[]{strings[7], callBack});
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[7]);
        }
        return callBack;
    }

    /** Computes the trigger value from the message direction and origin */
    @Override
    public int eventCodeOf(DiameterMessage msg, boolean received) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, strings[2], strings[9] + msg + "" + received + "");
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[10]);
        }
        int triggerValue;
        // Only the request bit and the direction matter. For example, an incoming request gives
        // 11, so runTransition calls forwardRequest; a sent request gives 10; any answer, sent or
        // received, gives 23, which routes the stored answer and arms the timeout.
        boolean isRequest = msg.getRequestBit();
        if (isRequest) {
            if (received) {
                triggerValue = 11;
            } else {
                triggerValue = 10;
            }
        } else {
            triggerValue = 23;
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, strings[3], new Object[]{strings[11], triggerValue});
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[11]);
        }
        return triggerValue;
    }

    /**
     * Defines the correspondence between event class and event type.
     */
    @Override
    public int eventCodeOf(DiameterEvent e) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, strings[2], strings[4] + e + "");
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[2], strings[1]);
        }
        // Starts at 0, so an event of none of the four listed types selects no step in
        // runTransition.
        int typeEvent = 0;
        // The first matching instanceof wins, which matters only if one of these event types
        // extends another.
        if (e instanceof MARBENme) {
            typeEvent = 6;
        } else if (e instanceof MARBENle) {
            typeEvent = 7;
        } else if (e instanceof MARBENne) {
            typeEvent = 8;
        } else if (e instanceof MARBENke) {
            typeEvent = 5;
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, strings[3], new Object[]{strings[5], typeEvent});
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, strings[0], strings[5]);
        }
        return typeEvent;
    }

    /**
     * Stores origin request
     */
    @Override
    public DiameterStatus setReceivedMessage(DiameterMessage t) {
        // keep only a ref to the last message
        request = t;
        return DiameterStatus.ok;
    }

    /**
     * Store answer message
     */
    @Override
    public DiameterStatus setOutgoingMessage(DiameterMessage msg) {
        // Overwrites any earlier answer; the send steps and the success checks all read this one
        // field.
        answer = msg;
        return DiameterStatus.ok;
    }

    public DiameterMessage getAnswer() {
        return this.answer;
    }

    public DiameterMessage getRequest() {
        return this.request;
    }

    /**
     * No timer is re-armed (the 5 s timer is not restored).
     */
    @Override
    public void restartTimers() {

    }

    /**
     * set timer
     */
    public DiameterStatus scheduleTimeout() {
        // A previous task is cancelled only while it is still marked scheduled, so rescheduling
        // before the old timeout fires does not leave two timeouts pending.
        if (null != timeoutTask) {
            if (timeoutScheduled) {
                timeoutTask.cancel();
            }
        }
        timeoutTask = new SessionTimeoutTask(this);
        // Fires once, 5000 ms later, on the session engine's Timer; a fresh task object is needed
        // because a TimerTask that was scheduled or cancelled cannot be scheduled again.
        session.sessionEngine.getTimer().schedule(timeoutTask, 5000);
        timeoutScheduled = true;
        return DiameterStatus.ok;
    }

    /**
     * stop timer
     */
    public DiameterStatus cancelTimeout() {
        if (timeoutScheduled) {
            // TimerTask.cancel stops the task only if it has not run yet; a cancelled task stays
            // in the timer's queue until the timer is purged.
            timeoutTask.cancel();
            timeoutScheduled = false;
        }
        return DiameterStatus.ok;
    }

    // <editor-fold defaultstate="collapsed" desc="BYTECODE_STRINGS">
    // Protect some strings
    private static final String[] strings = new String[]{decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode("")), decode(encode(""))};
    
    /** Un codage pour les chaines de caracteres :
    modifie le premier caractere des chaines de moins de deux caracteres.*/
    private static char[] encode(String string) {
        // Only a string of exactly one character is altered, by XORing that character with 99; a
        // string of any other length is returned as its unchanged character array.
        char[] c = string.toCharArray();
        if (c.length==1)	{
            c[0] ^= 99;
	}
        return c;
    }

    /** Le decodage correspondant. */
    private static String decode(char[] c) {
        // Each character is XORed in place with one of five fixed keys, chosen by its position
        // modulo 5. The result is interned, so equal decoded strings share one instance.
        int len = c.length;
        for (int i=0; i<len; i++)	{
            int key;
            switch (i%5)	{
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 99;
			}
            c[i] ^= key;
	}
        return new String(c).intern();
    }
    // </editor-fold>
}
