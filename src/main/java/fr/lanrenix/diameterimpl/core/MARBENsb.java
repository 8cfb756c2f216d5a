package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSessionDeletedEvent;
import fr.lanrenix.diameter.DiameterTimeoutEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Auth session (engine AuthSessionManager).
 * <p>
 * Client sessions (AUTH_CL_*) run the AuthSession state machine: a request sent,
 * the answer's Result-Code turned into a service event (authorized / rejected), the
 * answer delivered; a request from the server delivered. Server sessions (AUTH_SV_*)
 * run SessionStateMachine: the request delivered, the answer sent.
 * <p>
 * A client session that waits for an answer is timed by TimeoutCheckTask: every
 * {@link #MARBENj} ms (at most 1 s, a whole fraction of the lifetime) the elapsed time
 * {@link #MARBENx} grows, and when it reaches the lifetime {@link #MARBENg} the session
 * times out and is deleted.
 */
public class MARBENsb extends MARBENrb {

	private static final long serialVersionUID = 1L;

	static final Logger TRACE_LOGGER = GatedLogger.getLogger(MARBENsb.class.getName());

	private static final Logger ERROR_LOGGER = Logger.getLogger(MARBENsb.class.getName());

	/** Default lifetime of an unanswered request when the stack gives none (ms). */
	private static final long DEFAULT_LIFETIME = 30000;

	/** Elapsed time (ms) of the lifetime supervision. */
	long MARBENx;

	/** Period (ms) of the lifetime check. */
	long MARBENj;

	/** Lifetime (ms) of an unanswered request. */
	long MARBENg;

	private MARBENzb mode;

	private MARBENbf machine;

	private transient TimeoutCheckTask lifetimeTask;

	private boolean deleted;

	public MARBENsb(DiameterMessageDispatcher engine, String sessionId, MARBENzb mode) {
		super();
		TRACE_LOGGER.log(Level.FINER, "new auth session {0} {1}", new Object[] { sessionId, mode });
		bind(engine, sessionId, mode);
		machine = newMachine();
	}

	/**
	 * Sets a pooled session up again.
	 */
	public synchronized void reuse(DiameterMessageDispatcher engine, String sessionId, MARBENzb newMode) {
		TRACE_LOGGER.log(Level.FINER, "reuse auth session {0} {1}", new Object[] { sessionId, newMode });
		stopLifetimeCheck();
		super.reset();
		boolean sameKind = mode != null && newMode != null && mode.isServer() == newMode.isServer();
		bind(engine, sessionId, newMode);
		if (sameKind && machine != null) {
			machine.reset(newMode, this);
		} else {
			machine = newMachine();
		}
	}

	private void bind(DiameterMessageDispatcher engine, String sessionId, MARBENzb newMode) {
		sessionEngine = engine;
		MARBENo = sessionId;
		diameterProvider = engine != null ? engine.getProvider() : null;
		mode = newMode != null ? newMode : MARBENzb.AUTH_CL_LESS;
		if (!mode.isStateful()) {
			markStateless();
		}
		deleted = false;
		MARBENx = 0;
		long lifetime = engine != null && engine.diameterStack != null ? engine.diameterStack.getPendingTimeout() : 0;
		MARBENg = lifetime > 0 ? lifetime : DEFAULT_LIFETIME;
		long checks = (MARBENg + 999) / 1000;
		MARBENj = (MARBENg + checks - 1) / checks;
	}

	private MARBENbf newMachine() {
		if (mode.isServer()) {
			return new SessionStateMachine(this);
		}
		return new AuthSession(this);
	}

	/**
	 * @return the mode of the session.
	 */
	public MARBENzb getMode() {
		return mode;
	}

	// ---------------------------------------------------------------- queries of the machines

	/**
	 * @return true for a stateless session.
	 */
	public boolean isStatelessMode() {
		return isStateless();
	}

	/**
	 * @return true while the session is busy with a message.
	 */
	public boolean isHandlingMessage() {
		return isBusy();
	}

	/**
	 * Closes the open exchange of the session.
	 */
	public void closeExchange() {
		closeTransaction();
	}

	/**
	 * @return true for a stateful session (kept until it is terminated).
	 */
	public boolean isStateful() {
		return mode.isStateful() && !isStateless();
	}

	/**
	 * @return true when the session times its unanswered requests (client side).
	 */
	public boolean isClientMode() {
		return !mode.isServer();
	}

	// ---------------------------------------------------------------- lifetime supervision

	/**
	 * Starts (again) the lifetime check of the unanswered request.
	 */
	public synchronized void startLifetimeCheck() {
		if (deleted || sessionEngine == null) {
			return;
		}
		if (lifetimeTask != null) {
			lifetimeTask.cancel();
		}
		lifetimeTask = new TimeoutCheckTask(this);
		sessionEngine.getTimer().schedule(lifetimeTask, MARBENj);
		if (TRACE_LOGGER.isLoggable(Level.FINEST)) {
			TRACE_LOGGER.log(Level.FINEST, "lifetime check of {0}: {1}/{2} ms",
				new Object[] { MARBENo, Long.valueOf(MARBENx), Long.valueOf(MARBENg) });
		}
	}

	/**
	 * Stops the lifetime check.
	 */
	public synchronized void stopLifetimeCheck() {
		if (lifetimeTask != null) {
			lifetimeTask.cancel();
			lifetimeTask = null;
		}
	}

	/**
	 * Terminates the session. When its lifetime ran out while a request still waits for
	 * its answer, the listener gets a DiameterTimeoutEvent first.
	 */
	@Override
	public synchronized void terminate() {
		if (MARBENx >= MARBENg && getOpenTransactions() > 0 && sessionEngine != null) {
			DiameterTimeoutEvent timeout = new DiameterTimeoutEvent(sessionEngine.getProvider(), this, 1);
			timeout.setDiameterProvider(sessionEngine.getProvider());
			sessionEngine.deliverEvent(this, timeout);
			resetTransactions();
		}
		super.terminate();
	}

	// ---------------------------------------------------------------- messages and events

	/**
	 * Feeds an event code to the state machine.
	 */
	public synchronized boolean transition(int event) {
		if (machine == null || !machine.accepts(event)) {
			TRACE_LOGGER.log(Level.FINER, "event {0} refused by session {1}", new Object[] { Integer.valueOf(event), MARBENo });
			return false;
		}
		return machine.runTransition(event);
	}

	/**
	 * A message received from the peer.
	 */
	public synchronized void receiveMessage(DiameterMessage message) {
		if (TRACE_LOGGER.isLoggable(Level.FINER)) {
			TRACE_LOGGER.log(Level.FINER, "session {0} received {1}", new Object[] { MARBENo, message });
		}
		boolean request = message.getRequestBit();
		if (request) {
			openTransaction();
		}
		machine.setReceivedMessage(message);
		int event = machine.eventCodeOf(message, true);
		transition(event);
		if (!request) {
			closeTransaction();
			if (isStateless() && !isServer() && getOpenTransactions() == 0) {
				delete();
			}
		}
	}

	/**
	 * A message of the application to send.
	 */
	public synchronized void sendMessage(DiameterMessage message) throws DiameterException {
		if (TRACE_LOGGER.isLoggable(Level.FINER)) {
			TRACE_LOGGER.log(Level.FINER, "session {0} sends {1}", new Object[] { MARBENo, message });
		}
		setSendQueued(false);
		if (message.getSessionIdAVPValue() == null) {
			message.setSessionIdAVPValue(MARBENo);
		}
		boolean request = message.getRequestBit();
		if (isTerminated() && request) {
			setIdle(true);
			throw new DiameterException("session " + MARBENo + " is terminated");
		}
		if (request) {
			MARBENx = 0;
			openTransaction();
		}
		machine.setOutgoingMessage(message);
		int event = machine.eventCodeOf(message, false);
		transition(event);
		MARBENw = true;
		updateLastActivity(false);
		if (!request) {
			closeTransaction();
		}
	}

	/**
	 * A raw message received for the session: decoded, then handled as a received message.
	 */
	public void receiveRawMessage(byte[] bytes) {
		try {
			receiveMessage(sessionEngine.decoder.decodeMessage(bytes));
		} catch (Exception e) {
			if (ERROR_LOGGER.isLoggable(Level.WARNING)) {
				ERROR_LOGGER.log(Level.WARNING, "session " + MARBENo + ": undecodable message", e);
			}
		}
	}

	/**
	 * An event for the session (send result, close, timeout...).
	 */
	public synchronized void handleEvent(DiameterEvent event) {
		if (TRACE_LOGGER.isLoggable(Level.FINER)) {
			TRACE_LOGGER.log(Level.FINER, "session {0} event {1}", new Object[] { MARBENo, event });
		}
		boolean sendResult = event instanceof MARBENme || event instanceof MARBENle;
		if (sendResult) {
			setIdle(true);
		}
		transition(machine.eventCodeOf(event));
		if (sendResult && isStateless() && isServer() && getOpenTransactions() == 0 && !deleted) {
			// a stateless server session ends once its answer is gone
			delete();
		}
	}

	/**
	 * Deletes the session: removed from the session table, timers stopped, back to the
	 * engine's pool, and the listener told.
	 */
	public synchronized void delete() {
		if (deleted) {
			return;
		}
		deleted = true;
		TRACE_LOGGER.log(Level.FINE, "delete auth session {0}", MARBENo);
		stopLifetimeCheck();
		if (machine != null) {
			machine.cancelTimers();
		}
		terminateWhenIdle();
		DiameterMessageDispatcher engine = sessionEngine;
		if (engine == null) {
			return;
		}
		try {
			engine.diameterStack.getRouter().getSessionTable().removeSession(this);
		} catch (Exception e) {
			if (TRACE_LOGGER.isLoggable(Level.INFO)) {
				TRACE_LOGGER.log(Level.INFO, "session " + MARBENo + " not in the session table", e);
			}
		}
		if (engine.isSessionDeletedEvents()) {
			DiameterSessionDeletedEvent deletedEvent = new DiameterSessionDeletedEvent(engine.getProvider(), this);
			deletedEvent.setDiameterProvider(engine.getProvider());
			engine.deliverEvent(this, deletedEvent);
		}
		engine.sessionDeleted(MARBENo);
		if (!engine.diameterStack.isSessionPoolingDisabled()) {
			if (engine.hasReuseDelay() && engine.delayedSessions != null) {
				engine.delayedSessions.remove(this);
				setReuseDelay(engine.getReuseDelay());
				engine.delayedSessions.offer(this);
			} else if (engine.sessionPool != null && !engine.sessionPool.contains(this)) {
				engine.sessionPool.offer(this);
			}
		}
	}
}
