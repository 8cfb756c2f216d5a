package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterSession;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the Diameter sessions (auth sessions MARBENsb and accounting sessions
 * core.MARBENa.MARBENs).
 * <p>
 * It keeps what every session shares: its engine, its id, the peer it talks to,
 * the flags the dispatcher and the provider set around each message, the count of
 * open request/answer exchanges and the timestamps of the provider statistics.
 * It is a HA cache entry (its key is the session id) and a {@link Delayed} element
 * of the engine's pool queue (a deleted session becomes reusable after a delay).
 */
public abstract class MARBENrb implements DiameterSession, MARBENx, Delayed {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = GatedLogger.getLogger(MARBENrb.class.getName());

    /** The engine of the session. */
    protected transient DiameterMessageDispatcher sessionEngine;

    /** The session id. */
    protected String MARBENo;

    /** The provider of the engine. */
    protected transient DiameterProvider diameterProvider;

    /** The FQDN of the peer the session talks to. */
    protected String MARBENC;

    /** A message was handed to the router and its send result is awaited. */
    protected boolean MARBENw;

    /** Application id of the engine, kept to find the engine again after a HA restore. */
    private long applicationId = -1;

    // flags set by the dispatcher and the provider around each message
    private boolean idle = true;
    private boolean sendQueued = false;
    private boolean locked = false;
    private boolean exchangeDone = true;

    // kind of session
    private boolean stateless = false;
    private boolean server = false;

    // life of the session
    private boolean terminated = false;
    private boolean terminationPending = false;
    private int openTransactions = 0;

    private long lastActivityTime = 0;

    private long reqSentTime = 0;
    private long respRecvdTime = 0;
    private long respProcessedTime = 0;

    /** Time (ms) from which a deleted session may leave the pool delay queue. */
    private long reusableAt = 0;

    public MARBENrb() {
        super();
    }

    /**
     * Resets the session so that it can be reused from the pool.
     */
    public void reset() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "reset session {0}", MARBENo);
        }
        MARBENo = null;
        MARBENC = null;
        MARBENw = false;
        idle = true;
        sendQueued = false;
        locked = false;
        exchangeDone = true;
        stateless = false;
        server = false;
        terminated = false;
        terminationPending = false;
        openTransactions = 0;
        lastActivityTime = 0;
        reqSentTime = 0;
        respRecvdTime = 0;
        respProcessedTime = 0;
        reusableAt = 0;
    }

    /**
     * @return the engine of the session.
     */
    public DiameterMessageDispatcher getEngine() {
        return sessionEngine;
    }

    public String getSessionId() {
        return MARBENo;
    }

    public long getApplicationId() {
        return sessionEngine != null ? sessionEngine.getApplicationId() : applicationId;
    }

    public String getPeerFQDN() {
        return MARBENC;
    }

    public void setFQDN(String fqdn) {
        MARBENC = fqdn;
    }

    // ---------------------------------------------------------------- kind

    /** Marks the session stateless (it is deleted once its exchange is over). */
    public void markStateless() {
        stateless = true;
    }

    /** Marks the session as a server side session. */
    public void markServer() {
        server = true;
    }

    public boolean isStateless() {
        return stateless;
    }

    public boolean isServer() {
        return server;
    }

    // ---------------------------------------------------------------- flags

    /** Locks (true) or unlocks the session while the dispatcher works on it. */
    public void setLocked(boolean lock) {
        locked = lock;
    }

    /** The session is idle (true) or busy with a message (false). */
    public void setIdle(boolean isIdle) {
        idle = isIdle;
        if (isIdle) {
            MARBENw = false;
        }
    }

    /** A message of the application is queued for sending (true) or was taken (false). */
    public void setSendQueued(boolean queued) {
        sendQueued = queued;
    }

    /** Records the time of the last message, received (true) or sent (false). */
    public void updateLastActivity(boolean inbound) {
        lastActivityTime = System.currentTimeMillis();
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    /** The exchange of a stateless answer is done (true) or the answer is still on its way (false). */
    public void setExchangeDone(boolean done) {
        exchangeDone = done;
    }

    public boolean isExchangeDone() {
        return exchangeDone;
    }

    /** Sets or clears the pending termination (asked while an exchange was open). */
    public void setTerminationPending(boolean pending) {
        terminationPending = pending;
    }

    /** Sets or clears the pending termination. */
    public void deferTermination(boolean pending) {
        terminationPending = pending;
    }

    /**
     * @return true when a termination was asked while an exchange was open.
     */
    public boolean isTerminationPending() {
        return terminationPending;
    }

    /**
     * @return true while the session is busy with a message.
     */
    public boolean isBusy() {
        return !idle;
    }

    /**
     * @return true while a message of the application is queued for sending.
     */
    public boolean isSendQueued() {
        return sendQueued;
    }

    /**
     * @return true when the session is terminated.
     */
    public boolean isTerminated() {
        return terminated;
    }

    /**
     * @return true while an incoming request must wait (session locked, busy or with a queued send).
     */
    public boolean isIncomingBlocked() {
        return locked || !idle || sendQueued;
    }

    /**
     * @return true while an outgoing message must wait (session locked, or the previous
     *         message still on its way).
     */
    public boolean isOutgoingBlocked() {
        return locked || MARBENw;
    }

    // ---------------------------------------------------------------- exchanges

    /**
     * @return the number of open request/answer exchanges.
     */
    public int getOpenTransactions() {
        return openTransactions;
    }

    /**
     * A request was sent (client) or received (server): one more open exchange.
     */
    public void openTransaction() {
        openTransactions++;
        reqSentTime = System.currentTimeMillis();
    }

    /**
     * The answer of an open exchange was received (client) or sent (server).
     * A termination asked meanwhile takes place when the last exchange closes.
     */
    public void closeTransaction() {
        if (openTransactions > 0) {
            openTransactions--;
        }
        if (openTransactions == 0 && terminationPending) {
            terminateWhenIdle();
        }
    }

    /** Drops the open exchanges and the pending termination. */
    public void resetTransactions() {
        openTransactions = 0;
        terminationPending = false;
    }

    /**
     * Terminates the session.
     */
    public void terminate() {
        terminateWhenIdle();
    }

    /**
     * Terminates the session now when no exchange is open, else when the last one closes.
     */
    public void terminateWhenIdle() {
        if (openTransactions == 0) {
            terminated = true;
            terminationPending = false;
        } else {
            deferTermination(true);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "session {0} terminated={1} pending={2}",
                new Object[]{MARBENo, terminated, terminationPending});
        }
    }

    // ---------------------------------------------------------------- route, statistics

    /**
     * The application sends a request on the route it chose (the message carries the route
     * to the router): marks the send time.
     */
    public void markRequestSent(DiameterRoute diameterRoute) {
        reqSentTime = System.currentTimeMillis();
    }

    public long getReqSentTime() {
        return reqSentTime;
    }

    public long getRespRecvdTime() {
        return respRecvdTime;
    }

    public void setRespRecvdTime(long time) {
        respRecvdTime = time;
    }

    public long getRespProcessedTime() {
        return respProcessedTime;
    }

    public void setRespProcessedTime(long time) {
        respProcessedTime = time;
    }

    // ---------------------------------------------------------------- pool delay queue

    /** The session may leave the engine's pool delay queue after delayMillis ms. */
    public void setReuseDelay(long delayMillis) {
        reusableAt = System.currentTimeMillis() + delayMillis;
    }

    public long getDelay(TimeUnit unit) {
        return unit.convert(reusableAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public int compareTo(Delayed other) {
        if (other == this) {
            return 0;
        }
        long diff = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
        return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
    }

    // ---------------------------------------------------------------- HA

    /**
     * @return the HA key of the session: its id.
     */
    public String getKey() {
        return MARBENo;
    }

    /**
     * Binds a session restored from the HA store to the engine of its application.
     */
    public void restore(ProviderHandle parent) {
        try {
            sessionEngine = parent.getContext().getApplications().get(applicationId);
        } catch (NoSuchApplicationException e) {
            throw new DiameterRuntimeException(MARBENo, e);
        }
        diameterProvider = sessionEngine.getProvider();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "session {0} restored on application {1}",
                new Object[]{MARBENo, applicationId});
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (sessionEngine != null) {
            applicationId = sessionEngine.getApplicationId();
        }
        out.defaultWriteObject();
    }

    // ---------------------------------------------------------------- messages and events

    /**
     * A message received from the peer for this session.
     */
    public abstract void receiveMessage(DiameterMessage message);

    /**
     * A message of the application to send on this session.
     */
    public abstract void sendMessage(DiameterMessage message) throws DiameterException;

    /**
     * A raw message received for this session.
     */
    public abstract void receiveRawMessage(byte[] bytes);

    /**
     * An event for this session (send result, timeout, invalid message...).
     */
    public abstract void handleEvent(DiameterEvent event);

    /**
     * Feeds an event code to the state machine of the session.
     *
     * @return true when the state machine accepted it.
     */
    public abstract boolean transition(int event);

    public abstract void delete();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + MARBENo + "]";
    }
}
