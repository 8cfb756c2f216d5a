/*
 * Tracks one server-side accounting session through Idle and Open. handle turns each incoming or
 * outgoing message into an event code, and pick maps timer and send-failure codes. processEvent
 * applies the event, updating the state, the session's open transactions and the supervision
 * timer. received is set by onRequest, and record reads it, so onRequest must store the request
 * before a record event is processed. outgoing comes from onAnswer or from the out-of-space path
 * and is returned by nextMessage. isFinal ends the session only after at least one record and with
 * no open transaction.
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

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base accounting stateful server state machine (session type 9,
 * DiameterBaseAcctProvider.RFC_SRV_FULL), after the server accounting state machine of
 * RFC 6733 section 8.2.
 * <p>
 * The accounting requests are delivered to the listener, which answers them; the session
 * is Open from a START (or INTERIM) record to the STOP record. The session supervision
 * timer Ts (AcctSupervisionTask, event 34) runs while the session is Open, for twice the
 * Acct-Interim-Interval of the records when they carry one: when it expires the session
 * goes back to Idle, the listener gets a DiameterTimeoutEvent (type {@link #TIMEOUT_TS})
 * and the session ends. While the provider is out of space (DiameterBaseAcctOutOfSpaceEvent)
 * the requests are answered at once with DIAMETER_OUT_OF_SPACE (4002).
 */
public class MARBENf extends MARBENbc {

    private static final long serialVersionUID = 1L;

    static final Logger LOGGER = GatedLogger.getLogger(MARBENf.class.getName());

    // event codes
    static final int START_RECEIVED = 1;
    static final int INTERIM_RECEIVED = 2;
    static final int STOP_RECEIVED = 3;
    static final int EVENT_RECEIVED = 4;
    static final int REQUEST_RECEIVED = 5;
    static final int ANSWER_SENT = 6;
    static final int REQUEST_SENT = 7;
    static final int ANSWER_RECEIVED = 8;
    /**
     * Codes 10 and 13 come only from pick; handle produces codes 1 to 8.
     */
    static final int TS_EXPIRED = 10;
    static final int SEND_FAILED = 13;
    static final int REQUEST_ON_TERMINATED = 19;
    static final int INVALID_RECEIVED = 20;
    /**
     * pick's result for any code other than TS_TIMER and SEND_FAILURE_EVENT; processEvent has no
     * case for it and returns false, and statusFor answers it with acctEventAnalysisFail.
     */
    static final int NO_STATE = 23;
    /**
     * An input code for pick rather than an event: pick turns it into SEND_FAILED.
     */
    static final int SEND_FAILURE_EVENT = 95;

    /** Event code of the timer AcctSupervisionTask. */
    private static final int TS_TIMER = fr.lanrenix.diameterimpl.core.MARBENd.MARBENh.TIMEOUT_TIMER_EVENT;

    // states
    static final int IDLE = 0;
    static final int OPEN = 1;

    /** DiameterTimeoutEvent type of the session supervision timer. */
    public static final int TIMEOUT_TS = 3;

    /** The session. */
    MARBENs MARBENk;

    /** The timers. */
    AcctTimers MARBENh;

    private int state = IDLE;
    /**
     * Set by the first accounting record and cleared only by bind; isFinal requires it, so an
     * ANSWER_SENT for a non-accounting request cannot end a session that never had a record.
     */
    private boolean started;
    /**
     * Result of the engine's isActive() at the last record; statusFor uses it to reject records,
     * and a non-accounting request clears it.
     */
    private boolean outOfSpace;

    /**
     * Transient: after deserialization both are null until the next onRequest or onAnswer.
     */
    private transient DiameterMessage received;
    private transient DiameterMessage outgoing;

    public MARBENf(MARBENs session) {
        super(session);
        this.MARBENk = session;
        this.MARBENh = new AcctTimers(session);
    }

    @Override
    public int handle(DiameterMessage msg, boolean received) {
        if (!received) {
            return msg.getRequestBit() ? REQUEST_SENT : ANSWER_SENT;
        }
        if (!msg.getRequestBit()) {
            return ANSWER_RECEIVED;
        }
        if (!AcctRecords.isAccounting(msg)) {
            return REQUEST_RECEIVED;
        }
        switch (AcctRecords.recordType(msg)) {
            case AcctRecords.START_RECORD:
                return START_RECEIVED;
            case AcctRecords.INTERIM_RECORD:
                return INTERIM_RECEIVED;
            case AcctRecords.STOP_RECORD:
                return STOP_RECEIVED;
            case AcctRecords.EVENT_RECORD:
                return EVENT_RECEIVED;
            default:
                return REQUEST_RECEIVED;
        }
    }

    @Override
    public int pick(int eventCode) {
        if (eventCode == TS_TIMER) {
            return TS_EXPIRED;
        }
        if (eventCode == SEND_FAILURE_EVENT) {
            return SEND_FAILED;
        }
        return NO_STATE;
    }

    @Override
    public boolean processEvent(int event) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "acct server {0}: state {1} event {2}",
                new Object[]{MARBENk.getSessionId(), Integer.valueOf(state), Integer.valueOf(event)});
        }
        switch (event) {
            case START_RECEIVED:
            case INTERIM_RECEIVED:
            case STOP_RECEIVED:
            case EVENT_RECEIVED:
                return record(event);
            case REQUEST_RECEIVED:
                // A non-accounting request drops any prepared answer and the out-of-space mark,
                // and opens a transaction that the matching ANSWER_SENT closes.
                outgoing = null;
                outOfSpace = false;
                MARBENk.openTransaction();
                return true;
            case ANSWER_SENT:
                MARBENk.closeTransaction();
                return true;
            case REQUEST_SENT:
                MARBENk.openTransaction();
                return true;
            // Closes the transaction opened by REQUEST_SENT and drops any prepared outgoing
            // message.
            case ANSWER_RECEIVED:
                outgoing = null;
                MARBENk.closeTransaction();
                return true;
            case TS_EXPIRED:
                return supervisionExpired();
            // A failed send changes neither the state nor the transaction count.
            case SEND_FAILED:
                return true;
            case INVALID_RECEIVED:
                outgoing = null;
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens a transaction for the record's answer and checks for space before looking at the
     * record type. So while the engine reports isActive(), every record, START included, gets the
     * out-of-space answer and leaves the session Idle.
     */
    private boolean record(int event) {
        started = true;
        MARBENk.openTransaction();
        SessionManager engine = (SessionManager) MARBENk.getEngine();
        outOfSpace = engine.isActive();
        if (outOfSpace) {
            // no space left to store the records: answered at once, Ts stopped
            outgoing = AcctRecords.answer(received, AcctRecords.DIAMETER_OUT_OF_SPACE, engine.getStack());
            MARBENh.cancel(TS_TIMER);
            state = IDLE;
            return true;
        }
        // Cleared so that the listener's answer, stored later by onAnswer, is the one nextMessage
        // returns.
        outgoing = null;
        switch (event) {
            case START_RECEIVED:
            case INTERIM_RECEIVED:
                state = OPEN;
                long interim = AcctRecords.value(received, AcctRecords.ACCT_INTERIM_INTERVAL);
                if (interim > 0) {
                    // 2000 ms per second of interval gives twice the interval: an
                    // Acct-Interim-Interval of 30 starts Ts for 60000 ms. A value of 0 or less
                    // leaves Ts as it was.
                    MARBENh.start(TS_TIMER, new AcctSupervisionTask(this), 2000L * interim);
                }
                break;
            default:
                // STOP and EVENT records close the Open phase; Ts is cancelled so it cannot fire
                // after the last record.
                MARBENh.cancel(TS_TIMER);
                state = IDLE;
                break;
        }
        return true;
    }

    private boolean supervisionExpired() {
        // A Ts expiry that arrives after a STOP, when the state is already Idle, is ignored and
        // reported as not handled.
        if (state != OPEN) {
            return false;
        }
        state = IDLE;
        // Dropping the open transactions lets isFinal see zero for this TS_EXPIRED event, so the
        // session can end.
        MARBENk.resetTransactions();
        DiameterMessageDispatcher owner = MARBENk.getEngine();
        DiameterTimeoutEvent event = new DiameterTimeoutEvent(owner.getProvider(), MARBENk, TIMEOUT_TS);
        event.setDiameterProvider(owner.getProvider());
        owner.deliverEvent(MARBENk, event);
        return true;
    }

    @Override
    public boolean isFinal(int event) {
        if (MARBENk.isTerminated()) {
            return true;
        }
        switch (event) {
            case ANSWER_SENT:
            case TS_EXPIRED:
                return started && state == IDLE && MARBENk.getOpenTransactions() == 0;
            default:
                return false;
        }
    }

    @Override
    public DiameterStatus statusFor(int event) {
        switch (event) {
            case START_RECEIVED:
            case INTERIM_RECEIVED:
            case STOP_RECEIVED:
            case EVENT_RECEIVED:
                // A record met while out of space is reported as acctRejectInvalidCmdMsg;
                // otherwise records are ok.
                return outOfSpace ? DiameterStatus.acctRejectInvalidCmdMsg : DiameterStatus.ok;
            case REQUEST_RECEIVED:
            case ANSWER_SENT:
            case REQUEST_SENT:
            case ANSWER_RECEIVED:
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
        MARBENh.cancelAll();
    }

    @Override
    public MARBENab getQueue() {
        return null;
    }

    @Override
    public void bind(int type, MARBENs session) {
        MARBENh.cancelAll();
        this.MARBENk = session;
        this.target = session;
        this.MARBENh = new AcctTimers(session);
        state = IDLE;
        started = false;
        outOfSpace = false;
        received = null;
        outgoing = null;
    }

    @Override
    public void reset() {
        this.MARBENh = new AcctTimers(MARBENk);
    }
}
