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

	static final Logger MARBENn = GatedLogger.getLogger(MARBENsb.class.getName());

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
		MARBENn.log(Level.FINER, "new auth session {0} {1}", new Object[] { sessionId, mode });
		bind(engine, sessionId, mode);
		machine = newMachine();
	}

	/**
	 * Sets a pooled session up again.
	 */
	public synchronized void MARBENa(DiameterMessageDispatcher engine, String sessionId, MARBENzb newMode) {
		MARBENn.log(Level.FINER, "reuse auth session {0} {1}", new Object[] { sessionId, newMode });
		MARBENg_3();
		super.MARBENo();
		boolean sameKind = mode != null && newMode != null && mode.isServer() == newMode.isServer();
		bind(engine, sessionId, newMode);
		if (sameKind && machine != null) {
			machine.MARBENa(newMode, this);
		} else {
			machine = newMachine();
		}
	}

	private void bind(DiameterMessageDispatcher engine, String sessionId, MARBENzb newMode) {
		MARBENs = engine;
		MARBENo = sessionId;
		MARBENp = engine != null ? engine.getProvider() : null;
		mode = newMode != null ? newMode : MARBENzb.AUTH_CL_LESS;
		if (!mode.isStateful()) {
			MARBENh();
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
	public boolean MARBENb() {
		return isStateless();
	}

	/**
	 * @return true while the session is busy with a message.
	 */
	public boolean MARBENr() {
		return MARBENy();
	}

	/**
	 * Closes the open exchange of the session.
	 */
	public void MARBENk() {
		closeTransaction();
	}

	/**
	 * @return true for a stateful session (kept until it is terminated).
	 */
	public boolean MARBENt() {
		return mode.isStateful() && !isStateless();
	}

	/**
	 * @return true when the session times its unanswered requests (client side).
	 */
	public boolean MARBENa_4() {
		return !mode.isServer();
	}

	// ---------------------------------------------------------------- lifetime supervision

	/**
	 * Starts (again) the lifetime check of the unanswered request.
	 */
	public synchronized void MARBENc_2() {
		if (deleted || MARBENs == null) {
			return;
		}
		if (lifetimeTask != null) {
			lifetimeTask.cancel();
		}
		lifetimeTask = new TimeoutCheckTask(this);
		MARBENs.getTimer().schedule(lifetimeTask, MARBENj);
		if (MARBENn.isLoggable(Level.FINEST)) {
			MARBENn.log(Level.FINEST, "lifetime check of {0}: {1}/{2} ms",
				new Object[] { MARBENo, Long.valueOf(MARBENx), Long.valueOf(MARBENg) });
		}
	}

	/**
	 * Stops the lifetime check.
	 */
	public synchronized void MARBENg_3() {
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
	public synchronized void MARBENe() {
		if (MARBENx >= MARBENg && MARBENp() > 0 && MARBENs != null) {
			DiameterTimeoutEvent timeout = new DiameterTimeoutEvent(MARBENs.getProvider(), this, 1);
			timeout.setDiameterProvider(MARBENs.getProvider());
			MARBENs.deliverEvent(this, timeout);
			MARBENv();
		}
		super.MARBENe();
	}

	// ---------------------------------------------------------------- messages and events

	/**
	 * Feeds an event code to the state machine.
	 */
	public synchronized boolean MARBENc(int event) {
		if (machine == null || !machine.accepts(event)) {
			MARBENn.log(Level.FINER, "event {0} refused by session {1}", new Object[] { Integer.valueOf(event), MARBENo });
			return false;
		}
		return machine.MARBENa(event);
	}

	/**
	 * A message received from the peer.
	 */
	public synchronized void MARBENb(DiameterMessage message) {
		if (MARBENn.isLoggable(Level.FINER)) {
			MARBENn.log(Level.FINER, "session {0} received {1}", new Object[] { MARBENo, message });
		}
		boolean request = message.getRequestBit();
		if (request) {
			openTransaction();
		}
		machine.MARBENb(message);
		int event = machine.MARBENa(message, true);
		MARBENc(event);
		if (!request) {
			closeTransaction();
			if (isStateless() && !isServer() && MARBENp() == 0) {
				delete();
			}
		}
	}

	/**
	 * A message of the application to send.
	 */
	public synchronized void MARBENa(DiameterMessage message) throws DiameterException {
		if (MARBENn.isLoggable(Level.FINER)) {
			MARBENn.log(Level.FINER, "session {0} sends {1}", new Object[] { MARBENo, message });
		}
		MARBENg(false);
		if (message.getSessionIdAVPValue() == null) {
			message.setSessionIdAVPValue(MARBENo);
		}
		boolean request = message.getRequestBit();
		if (MARBENs() && request) {
			MARBENb(true);
			throw new DiameterException("session " + MARBENo + " is terminated");
		}
		if (request) {
			MARBENx = 0;
			openTransaction();
		}
		machine.MARBENa(message);
		int event = machine.MARBENa(message, false);
		MARBENc(event);
		MARBENw = true;
		MARBENa(false);
		if (!request) {
			closeTransaction();
		}
	}

	/**
	 * A raw message received for the session: decoded, then handled as a received message.
	 */
	public void MARBENa(byte[] bytes) {
		try {
			MARBENb(MARBENs.decoder.decodeMessage(bytes));
		} catch (Exception e) {
			if (ERROR_LOGGER.isLoggable(Level.WARNING)) {
				ERROR_LOGGER.log(Level.WARNING, "session " + MARBENo + ": undecodable message", e);
			}
		}
	}

	/**
	 * An event for the session (send result, close, timeout...).
	 */
	public synchronized void MARBENa(DiameterEvent event) {
		if (MARBENn.isLoggable(Level.FINER)) {
			MARBENn.log(Level.FINER, "session {0} event {1}", new Object[] { MARBENo, event });
		}
		boolean sendResult = event instanceof MARBENme || event instanceof MARBENle;
		if (sendResult) {
			MARBENb(true);
		}
		MARBENc(machine.MARBENa(event));
		if (sendResult && isStateless() && isServer() && MARBENp() == 0 && !deleted) {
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
		MARBENn.log(Level.FINE, "delete auth session {0}", MARBENo);
		MARBENg_3();
		if (machine != null) {
			machine.MARBENb_3();
		}
		MARBENe_2();
		DiameterMessageDispatcher engine = MARBENs;
		if (engine == null) {
			return;
		}
		try {
			engine.diameterStack.getRouter().MARBENb().MARBENc(this);
		} catch (Exception e) {
			if (MARBENn.isLoggable(Level.INFO)) {
				MARBENn.log(Level.INFO, "session " + MARBENo + " not in the session table", e);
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
				MARBENa(engine.getReuseDelay());
				engine.delayedSessions.offer(this);
			} else if (engine.sessionPool != null && !engine.sessionPool.contains(this)) {
				engine.sessionPool.offer(this);
			}
		}
	}
}
