package fr.lanrenix.diameterimpl.core.MARBENa;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterTimeoutEvent;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.TimeoutTimers;
import fr.lanrenix.diameterimpl.core.DiameterMessageDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plain session state machine (session type 0, and the base of the other session
 * types that have no machine of their own).
 * <p>
 * It passes the messages both ways: a request received is delivered to the listener,
 * the answer of the application is sent; a request of the application is sent, its
 * answer is delivered to the listener. Each request opens an exchange of the session
 * that its answer closes. A request sent waits for its answer at most the stack's
 * pending timeout: then the listener gets a DiameterTimeoutEvent.
 * A stateless (or terminated) session is over once it has no open exchange. An answer is delivered
 * only when a request of the session with its end-to-end id still waits: one that comes after its
 * timeout is not.
 */
public class MARBENnc extends MARBENbc {

    private static final long serialVersionUID = 1L;

    /** A request received from the peer. */
    public static final int REQUEST_RECEIVED = 1;
    /** An answer received from the peer. */
    public static final int ANSWER_RECEIVED = 2;
    /** A request of the application to send. */
    public static final int REQUEST_SENT = 3;
    /** An answer of the application to send. */
    public static final int ANSWER_SENT = 4;
    /** The answer of a request sent did not come in time (timer of TimeoutTimers). */
    public static final int ANSWER_TIMEOUT = 5;
    /** A message could not be handed to the router. */
    public static final int SEND_FAILED = 6;
    /** A request received on a terminated session. */
    public static final int REQUEST_ON_TERMINATED = 19;
    /** An invalid message received. */
    public static final int INVALID_RECEIVED = 20;
    /** The event code MARBENs feeds when the router refused a message. */
    public static final int SEND_FAILURE_EVENT = 95;
    /** The state MARBENs reads as "event not analysed". */
    public static final int NO_STATE = 23;

    /** DiameterTimeoutEvent type of an unanswered request. */
    public static final int TIMEOUT_NO_ANSWER = 1;

    private static final Logger LOGGER = GatedLogger.getLogger(MARBENnc.class.getName());

    protected MARBENs session;

    private transient DiameterMessage received;

    private transient DiameterMessage outgoing;

    private transient TimeoutTimers timers;

    private transient List<DiameterMessage> awaited;

    public MARBENnc(MARBENs session) {
        super(session);
        this.session = session;
    }

    /**
     * @return the timers of the machine (created with the engine's timer on first use).
     */
    protected synchronized TimeoutTimers timers() {
        if (timers == null) {
            timers = new TimeoutTimers(session);
        }
        return timers;
    }

    /**
     * @return the requests sent that wait for their answer, oldest first.
     */
    private synchronized List<DiameterMessage> awaited() {
        if (awaited == null) {
            awaited = new ArrayList<DiameterMessage>();
        }
        return awaited;
    }

    @Override
    public int handle(DiameterMessage msg, boolean received) {
        int event;
        if (received) {
            event = msg.getRequestBit() ? REQUEST_RECEIVED : ANSWER_RECEIVED;
        } else {
            event = msg.getRequestBit() ? REQUEST_SENT : ANSWER_SENT;
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "session {0}: message event {1}",
                new Object[]{session.getSessionId(), Integer.valueOf(event)});
        }
        return event;
    }

    @Override
    public int pick(int eventCode) {
        if (eventCode == SEND_FAILURE_EVENT) {
            return SEND_FAILED;
        }
        return NO_STATE;
    }

    @Override
    public boolean isFinal(int event) {
        switch (event) {
            case ANSWER_RECEIVED:
            case ANSWER_SENT:
            case ANSWER_TIMEOUT:
            case SEND_FAILED:
            case INVALID_RECEIVED:
                return session.isTerminated() || (session.isStateless() && session.getOpenTransactions() == 0);
            default:
                return false;
        }
    }

    @Override
    public DiameterStatus statusFor(int event) {
        switch (event) {
            case REQUEST_RECEIVED:
            case ANSWER_RECEIVED:
            case REQUEST_SENT:
            case ANSWER_SENT:
            case INVALID_RECEIVED:
                return DiameterStatus.ok;
            case REQUEST_ON_TERMINATED:
                return DiameterStatus.acctInvalidMessage;
            default:
                return DiameterStatus.acctEventAnalysisFail;
        }
    }

    @Override
    public DiameterStatus onRequest(DiameterMessage request) {
        received = request;
        return DiameterStatus.ok;
    }

    @Override
    public DiameterStatus onAnswer(DiameterMessage answer) {
        outgoing = answer;
        return DiameterStatus.ok;
    }

    @Override
    public DiameterMessage nextMessage() {
        return outgoing;
    }

    @Override
    public DiameterMessage lastMessage() {
        return received;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean clearNextMessage() {
        outgoing = null;
        return true;
    }

    @Override
    public void close() {
        if (timers != null) {
            timers.cancelAll();
        }
        received = null;
        outgoing = null;
        awaited = null;
    }

    @Override
    public MARBENab getQueue() {
        return null;
    }

    @Override
    public void bind(int type, MARBENs newSession) {
        close();
        this.session = newSession;
        this.target = newSession;
        this.timers = null;
    }

    @Override
    public void reset() {
        this.timers = null;
    }

    @Override
    public boolean processEvent(int event) {
        switch (event) {
            case REQUEST_RECEIVED:
                outgoing = null;
                session.openTransaction();
                return true;
            case ANSWER_RECEIVED:
                if (!awaited().removeIf(request -> (request.getEndtoEndId() & 0xFFFFFFFFL) == received.getEndtoEndId())) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "session {0}: no request waits for this answer, not delivered", session.getSessionId());
                    }
                    return false;
                }
                outgoing = null;
                timers().cancel(ANSWER_TIMEOUT);
                session.closeTransaction();
                return true;
            case REQUEST_SENT:
                session.openTransaction();
                awaited().add(outgoing);
                timers().start(ANSWER_TIMEOUT, answerTimeout());
                return true;
            case ANSWER_SENT:
                session.closeTransaction();
                return true;
            case ANSWER_TIMEOUT:
            case SEND_FAILED:
                return noAnswer(event);
            case INVALID_RECEIVED:
                outgoing = null;
                return true;
            case REQUEST_ON_TERMINATED:
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "session {0} is terminated: request not delivered", session.getSessionId());
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * A request sent will get no answer: the listener gets a DiameterTimeoutEvent and the
     * exchange is closed.
     */
    private boolean noAnswer(int event) {
        timers().cancel(ANSWER_TIMEOUT);
        if (!awaited().isEmpty()) { // the last request sent: the one the timer waited for
            awaited().remove(awaited().size() - 1);
        }
        if (session.getOpenTransactions() <= 0) {
            return false;
        }
        DiameterMessageDispatcher engine = session.getEngine();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "session {0}: no answer ({1})",
                new Object[]{session.getSessionId(), Integer.valueOf(event)});
        }
        DiameterTimeoutEvent timeout = new DiameterTimeoutEvent(engine.getProvider(), session, TIMEOUT_NO_ANSWER);
        timeout.setDiameterProvider(engine.getProvider());
        engine.deliverEvent(session, timeout);
        session.closeTransaction();
        return true;
    }

    /**
     * @return how long a request sent waits for its answer (ms): the stack's pending timeout.
     */
    protected long answerTimeout() {
        long timeout = ((SessionManager) session.getEngine()).getStack().getPendingTimeout();
        return timeout > 0 ? timeout : 30000L;
    }
}
