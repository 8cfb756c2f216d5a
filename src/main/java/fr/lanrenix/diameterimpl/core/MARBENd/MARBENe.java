/*
 * Drives the client side of a Diameter accounting session. handle turns outgoing
 * Accounting-Requests and incoming answers into event codes, pick does the same for timer
 * expiries, and processEvent applies each event to the state, the session's open-transaction count
 * and the AcctTimers. The message to send must be stored through onAnswer, and a received answer
 * through onRequest, before its event runs, because sendRecord and answered read those fields.
 * Records whose answer never came wait in stored until sendStored sends them again.
 */
package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterTimeoutEvent;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENab;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENbc;
import fr.lanrenix.diameterimpl.core.MARBENa.SessionManager;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENs;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.DiameterMessageDispatcher;
import fr.lanrenix.diameterimpl.core.MARBENoe;
import fr.lanrenix.diameterimpl.core.MARBENwe;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base accounting client state machine (session type 8, DiameterBaseAcctProvider.RFC_CL),
 * after the client accounting state machine of RFC 6733 section 8.2.
 * <p>
 * The application sends the accounting records (START, EVENT, INTERIM, STOP); the machine
 * follows Idle / PendingS / PendingE / PendingI / PendingL / PendingB / Open. Three timers:
 * <ul>
 * <li>{@link AcctAnswerTimeoutTask} (event 34): the answer of a record did not come in time ("failure to send"):
 * the record is stored when the engine has space, and the listener gets a DiameterTimeoutEvent
 * (type {@link #TIMEOUT_NO_ANSWER});</li>
 * <li>{@link AcctInterimTask} (event 35): the interim interval (Acct-Interim-Interval of the start answer)
 * elapsed: the listener gets a DiameterTimeoutEvent (type {@link #TIMEOUT_INTERIM}) to send
 * its interim record;</li>
 * <li>{@link AcctRetryTask} (event 36): time to send the stored records again (PendingB, T flag set).</li>
 * </ul>
 */
public class MARBENe extends MARBENbc {

    private static final long serialVersionUID = 1L;

    static final Logger LOGGER = GatedLogger.getLogger(MARBENe.class.getName());

    // event codes
    static final int SEND_START = 1;
    static final int SEND_INTERIM = 2;
    static final int SEND_STOP = 3;
    static final int SEND_EVENT = 4;
    static final int SEND_OTHER = 5;
    static final int ANSWER_OK = 6;
    static final int ANSWER_FAILED = 7;
    static final int ANSWER_OTHER = 8;
    static final int REQUEST_RECEIVED = 9;
    static final int ANSWER_TIMEOUT = 10;
    static final int INTERIM_DUE = 11;
    static final int RETRY_DUE = 12;
    static final int SEND_FAILED = 13;
    static final int SEND_ANSWER = 14;
    static final int REQUEST_ON_TERMINATED = 19;
    static final int INVALID_RECEIVED = 20;
    static final int NO_STATE = 23;
    static final int SEND_FAILURE_EVENT = 95;

    // states
    static final int IDLE = 0;
    static final int PENDING_S = 1;
    static final int PENDING_E = 2;
    static final int PENDING_I = 3;
    static final int PENDING_L = 4;
    static final int PENDING_B = 5;
    static final int OPEN = 6;

    /** DiameterTimeoutEvent types. */
    public static final int TIMEOUT_NO_ANSWER = 1;
    public static final int TIMEOUT_INTERIM = 2;

    /** The session. */
    MARBENs MARBENr;

    /** The timers. */
    AcctTimers MARBENkb;

    /**
     * stateBeforeRetry holds IDLE or OPEN while a stored record is sent again, so the retry can
     * return there. started turns true with the first record sent and keeps isFinal false until
     * then.
     */
    private int state = IDLE;
    private int stateBeforeRetry = IDLE;
    private boolean started;
    /**
     * Set by each processEvent and read by statusFor for the same event.
     */
    private boolean accepted;
    /**
     * Taken from the start answer; zero means no interim timer is armed.
     */
    private long interimMillis;

    /**
     * These fields and stored are transient, so they come back null after Java deserialization;
     * reset rebuilds only stored.
     */
    private transient DiameterMessage received;
    private transient DiameterMessage outgoing;
    /** The record waiting for its answer. */
    private transient DiameterMessage pendingRecord;
    /** Records not delivered, sent again later. */
    private transient MARBENab stored = new MARBENab();

    public MARBENe(MARBENs session) {
        super(session);
        this.MARBENr = session;
        this.MARBENkb = new AcctTimers(session);
    }

    private SessionManager engine() {
        return (SessionManager) MARBENr.getEngine();
    }

    /**
     * Falls back to 30000 when the stack gives zero or less. The same value times answers and
     * retries.
     */
    private long answerTimeout() {
        long timeout = engine().getStack().getPendingTimeout();
        return timeout > 0 ? timeout : 30000L;
    }

    /**
     * The request bit is tested before the command code, so any received request maps to
     * REQUEST_RECEIVED. A received accounting answer with Result-Code 2001 gives ANSWER_OK, while
     * 3004 or a missing code (read as -1) gives ANSWER_FAILED. An outgoing accounting request is
     * classed by its Accounting-Record-Type: 2 gives SEND_START, and a missing or unknown type
     * gives SEND_OTHER.
     */
    @Override
    public int handle(DiameterMessage msg, boolean received) {
        boolean accounting = AcctRecords.isAccounting(msg);
        if (received) {
            if (msg.getRequestBit()) {
                return REQUEST_RECEIVED;
            }
            if (!accounting) {
                return ANSWER_OTHER;
            }
            return AcctRecords.isSuccess(msg) ? ANSWER_OK : ANSWER_FAILED;
        }
        if (!msg.getRequestBit()) {
            return SEND_ANSWER;
        }
        if (!accounting) {
            return SEND_OTHER;
        }
        switch (AcctRecords.recordType(msg)) {
            case AcctRecords.START_RECORD:
                return SEND_START;
            case AcctRecords.INTERIM_RECORD:
                return SEND_INTERIM;
            case AcctRecords.STOP_RECORD:
                return SEND_STOP;
            case AcctRecords.EVENT_RECORD:
                return SEND_EVENT;
            default:
                return SEND_OTHER;
        }
    }

    /**
     * Any other code gives NO_STATE, which processEvent refuses.
     */
    @Override
    public int pick(int eventCode) {
        switch (eventCode) {
            case MARBENh.TIMEOUT_TIMER_EVENT:
                return ANSWER_TIMEOUT;
            case MARBENh.INTERIM_TIMER_EVENT:
                return INTERIM_DUE;
            case MARBENh.RETRY_TIMER_EVENT:
                return RETRY_DUE;
            case SEND_FAILURE_EVENT:
                return SEND_FAILED;
            default:
                return NO_STATE;
        }
    }

    @Override
    public boolean processEvent(int event) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "acct client {0}: state {1} event {2}",
                new Object[]{MARBENr.getSessionId(), Integer.valueOf(state), Integer.valueOf(event)});
        }
        // Set before the switch so that only refusals, in sendRecord or the default case, leave it
        // false.
        accepted = true;
        switch (event) {
            case SEND_START:
                return sendRecord(state == IDLE, PENDING_S);
            case SEND_EVENT:
                return sendRecord(state == IDLE, PENDING_E);
            case SEND_INTERIM:
                return sendRecord(state == OPEN, PENDING_I);
            case SEND_STOP:
                // Cancelled before the state check, so even a refused STOP leaves interim
                // reporting off.
                MARBENkb.cancel(MARBENh.INTERIM_TIMER_EVENT);
                return sendRecord(state == OPEN || state == PENDING_I, PENDING_L);
            case SEND_OTHER:
                MARBENr.openTransaction();
                return true;
            case SEND_ANSWER:
                MARBENr.closeTransaction();
                return true;
            case REQUEST_RECEIVED:
                outgoing = null;
                MARBENr.openTransaction();
                return true;
            case ANSWER_OTHER:
                outgoing = null;
                MARBENr.closeTransaction();
                return true;
            case ANSWER_OK:
            case ANSWER_FAILED:
                outgoing = null;
                return answered(event == ANSWER_OK);
            case ANSWER_TIMEOUT:
            case SEND_FAILED:
                return failureToSend(event);
            case INTERIM_DUE:
                return interimDue();
            case RETRY_DUE:
                return sendStored();
            case INVALID_RECEIVED:
                outgoing = null;
                return true;
            default:
                accepted = false;
                return false;
        }
    }

    /**
     * A refused record changes nothing but accepted. An accepted one enters its pending state,
     * keeps outgoing as the record to store on failure, opens a transaction and arms the answer
     * timer.
     */
    private boolean sendRecord(boolean allowed, int pendingState) {
        if (!allowed) {
            accepted = false;
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "acct client {0}: record refused in state {1}",
                    new Object[]{MARBENr.getSessionId(), Integer.valueOf(state)});
            }
            return false;
        }
        started = true;
        state = pendingState;
        pendingRecord = outgoing;
        MARBENr.openTransaction();
        MARBENkb.start(MARBENh.TIMEOUT_TIMER_EVENT, new AcctAnswerTimeoutTask(this), answerTimeout());
        return true;
    }

    /**
     * Any answer stops the answer timer and closes the transaction opened by sendRecord or
     * sendStored. For a start answer, Acct-Interim-Interval 60 gives 60000; a missing AVP reads -1
     * and is clamped to 0, so no interim timer is armed. A failed start or interim answer goes to
     * IDLE, where armInterim does nothing.
     */
    private boolean answered(boolean success) {
        MARBENkb.cancel(MARBENh.TIMEOUT_TIMER_EVENT);
        MARBENr.closeTransaction();
        switch (state) {
            case PENDING_S:
                state = success ? OPEN : IDLE;
                interimMillis = 1000L * Math.max(0L, AcctRecords.value(received, AcctRecords.ACCT_INTERIM_INTERVAL));
                armInterim();
                break;
            case PENDING_I:
                state = success ? OPEN : IDLE;
                armInterim();
                break;
            // Success or not, the retried record leaves stored, the state returns to IDLE or OPEN,
            // and the next retry is armed if records remain.
            case PENDING_B:
                stored.remove();
                state = stateBeforeRetry;
                armRetry();
                break;
            case PENDING_E:
            case PENDING_L:
                state = IDLE;
                break;
            default:
                break;
        }
        if (state == IDLE) {
            MARBENkb.cancel(MARBENh.INTERIM_TIMER_EVENT);
        }
        pendingRecord = null;
        return true;
    }

    /**
     * Each interim answer re-arms this timer; interimDue does not.
     */
    private void armInterim() {
        if (state == OPEN && interimMillis > 0) {
            MARBENkb.start(MARBENh.INTERIM_TIMER_EVENT, new AcctInterimTask(this), interimMillis);
        }
    }

    /**
     * Retries start only from IDLE or OPEN, so they never overlap a pending record.
     */
    private void armRetry() {
        if (!stored.isEmpty() && (state == IDLE || state == OPEN)) {
            MARBENkb.start(MARBENh.RETRY_TIMER_EVENT, new AcctRetryTask(this), answerTimeout());
        }
    }

    /**
     * Handles both an answer timeout and a send failure. In IDLE or OPEN nothing is pending, so it
     * returns false and no one is notified. The state is settled before armInterim and armRetry
     * because both of them test it.
     */
    private boolean failureToSend(int event) {
        MARBENkb.cancel(MARBENh.TIMEOUT_TIMER_EVENT);
        if (state == IDLE || state == OPEN) {
            return false;
        }
        MARBENr.closeTransaction();
        // A record that is already being retried (PENDING_B) is in stored, so it is not added
        // twice; when it cannot be kept, it is removed instead.
        if (pendingRecord != null && !engine().isActive()) {
            // buffer space available: keep the record to send it again
            if (state != PENDING_B) {
                stored.add(pendingRecord);
            }
        } else if (state == PENDING_B) {
            stored.remove();
        }
        switch (state) {
            case PENDING_S:
            case PENDING_I:
                // A start or interim record that was kept leaves the session OPEN. After a start
                // timeout, interimMillis is still zero, so only the retry timer is armed.
                state = pendingRecord != null && !engine().isActive() ? OPEN : IDLE;
                break;
            case PENDING_B:
                state = stateBeforeRetry;
                break;
            default:
                state = IDLE;
                break;
        }
        pendingRecord = null;
        notifyListener(TIMEOUT_NO_ANSWER);
        armInterim();
        armRetry();
        return true;
    }

    /**
     * Only asks the listener to send an interim record; that record's answer re-arms the timer.
     */
    private boolean interimDue() {
        if (state != OPEN) {
            return false;
        }
        notifyListener(TIMEOUT_INTERIM);
        return true;
    }

    /**
     * Sends the oldest stored record again, with the T flag (RFC 6733 section 3).
     */
    private boolean sendStored() {
        // The record is only peeked, so it stays in stored until its answer or its failure removes
        // it. State and timer are set before the send; a status other than ok undoes them and
        // re-arms the retry, and the method still returns true.
        if (stored.isEmpty() || !(state == IDLE || state == OPEN)) {
            return false;
        }
        DiameterMessage record = (DiameterMessage) stored.peek();
        if (record instanceof MARBENwe) {
            ((MARBENwe) record).setTransmitBit(true);
        }
        stateBeforeRetry = state;
        state = PENDING_B;
        pendingRecord = record;
        MARBENr.openTransaction();
        MARBENkb.start(MARBENh.TIMEOUT_TIMER_EVENT, new AcctAnswerTimeoutTask(this), answerTimeout());
        DiameterStatus status = engine().getStack().getRouter().sendSessionMessage(new MARBENoe(MARBENr, record), MARBENr);
        if (status != DiameterStatus.ok) {
            MARBENkb.cancel(MARBENh.TIMEOUT_TIMER_EVENT);
            MARBENr.closeTransaction();
            state = stateBeforeRetry;
            pendingRecord = null;
            armRetry();
        }
        return true;
    }

    private void notifyListener(int type) {
        DiameterMessageDispatcher owner = MARBENr.getEngine();
        DiameterTimeoutEvent event = new DiameterTimeoutEvent(owner.getProvider(), MARBENr, type);
        event.setDiameterProvider(owner.getProvider());
        owner.deliverEvent(MARBENr, event);
    }

    /**
     * Only events that can end the last exchange may finish the session. Example: after a
     * successful STOP answer, with nothing stored and zero open transactions, state IDLE makes it
     * final.
     */
    @Override
    public boolean isFinal(int event) {
        if (MARBENr.isTerminated()) {
            return true;
        }
        switch (event) {
            case ANSWER_OK:
            case ANSWER_FAILED:
            case ANSWER_TIMEOUT:
            case SEND_FAILED:
            case RETRY_DUE:
                return started && state == IDLE && stored.isEmpty() && MARBENr.getOpenTransactions() == 0;
            default:
                return false;
        }
    }

    /**
     * Record sends read accepted, so this must follow processEvent for the same event; timer and
     * failure events fall to acctEventAnalysisFail.
     */
    @Override
    public DiameterStatus statusFor(int event) {
        switch (event) {
            case SEND_START:
            case SEND_INTERIM:
            case SEND_STOP:
            case SEND_EVENT:
                return accepted ? DiameterStatus.ok : DiameterStatus.acctRejectInvalidCmdMsg;
            case SEND_OTHER:
            case SEND_ANSWER:
            case REQUEST_RECEIVED:
            case ANSWER_OTHER:
            case ANSWER_OK:
            case ANSWER_FAILED:
            case INVALID_RECEIVED:
                return DiameterStatus.ok;
            case REQUEST_ON_TERMINATED:
                return DiameterStatus.acctInvalidMessage;
            default:
                return DiameterStatus.acctEventAnalysisFail;
        }
    }

    /**
     * The message kept here is the one answered reads the interim interval from and the one
     * lastMessage returns.
     */
    @Override
    public DiameterStatus onRequest(DiameterMessage request) {
        received = request;
        return DiameterStatus.ok;
    }

    /**
     * nextMessage returns this message, and sendRecord takes it as the pending record.
     */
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
        MARBENkb.cancelAll();
    }

    @Override
    public MARBENab getQueue() {
        return null;
    }

    /**
     * The old timers are cancelled before they are replaced, so none fires into the new session;
     * type is not used.
     */
    @Override
    public void bind(int type, MARBENs session) {
        MARBENkb.cancelAll();
        this.MARBENr = session;
        this.target = session;
        this.MARBENkb = new AcctTimers(session);
        state = IDLE;
        stateBeforeRetry = IDLE;
        started = false;
        accepted = false;
        interimMillis = 0;
        received = null;
        outgoing = null;
        pendingRecord = null;
        stored = new MARBENab();
    }

    /**
     * Builds fresh timers without cancelling the old ones, and recreates stored if deserialization
     * left it null.
     */
    @Override
    public void reset() {
        this.MARBENkb = new AcctTimers(MARBENr);
        if (stored == null) {
            stored = new MARBENab();
        }
    }
}
