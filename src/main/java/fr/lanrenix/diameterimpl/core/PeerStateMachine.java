package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionEvent;
import fr.lanrenix.diameter.DiameterVendorApplication;
import fr.lanrenix.diameterimpl.MARBENb.TcpConnection;
import fr.lanrenix.diameterimpl.MARBENb.TransportException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Driver of the peer state machine (RFC 6733 §5.6). The transition table PeerStateTable visits it with the
 * current state ({@link #getIndex()}) and an event; it performs the action of the transition
 * ({@link #accepts(int)}) and takes the next state.
 * <p>
 * States (rows of PeerStateTable): 0 Closed, 1 Closing, 2 I-Open, 3 R-Open, 5 Wait-Conn-Ack,
 * 6 Wait-Conn-Ack/Elect, 7 Wait-I-CEA, 8 Wait-Returns, 9 CER being sent, 10 and 11 CEA being sent
 * after an election, 12 CEA being sent, 15 and 16 DPR being sent (R and I side), 17 CER being sent
 * during an election. A state "being sent" waits for the send result of the sender thread (28 done,
 * 43 failed) or its expiry (27).
 * <p>
 * Events (columns): see the EV_ constants. An action may ask for a follow-up event
 * ({@link #setPendingEvent(int)}); it is read by {@link #getPendingEvent()} (47: none) and run by {@link #afterEvent()},
 * which every caller runs after an event. afterEvent() also sets the timers the new state needs.
 */
public class PeerStateMachine extends MARBENaf<MARBENkf> {

	private static final long serialVersionUID = 1L;

	static Logger traceLogger = GatedLogger.getLogger(PeerStateMachine.class.getName());
	static Logger logger = Logger.getLogger(PeerStateMachine.class.getName());

	// states
	static final int CLOSED = 0;
	static final int CLOSING = 1;
	static final int I_OPEN = 2;
	static final int R_OPEN = 3;
	static final int WAIT_CONN_ACK = 5;
	static final int WAIT_CONN_ACK_ELECT = 6;
	static final int WAIT_I_CEA = 7;
	static final int WAIT_RETURNS = 8;
	static final int SENDING_CER = 9;
	static final int SENDING_CEA_NACK = 10;
	static final int SENDING_CEA_WON = 11;
	static final int SENDING_CEA = 12;
	static final int SENDING_R_DPR = 15;
	static final int SENDING_I_DPR = 16;
	static final int SENDING_CER_ELECT = 17;

	// events
	static final int EV_I_PEER_DISC = 0;
	static final int EV_I_CONN_ACK = 1;
	static final int EV_I_CONN_NACK = 2;
	static final int EV_I_CEA_FAILED = 3;
	static final int EV_I_CEA = 4;
	static final int EV_I_CER = 5;
	static final int EV_I_DPA = 6;
	static final int EV_I_DWR = 7;
	static final int EV_I_DWA = 8;
	static final int EV_I_DPR = 9;
	static final int EV_I_MESSAGE = 10;
	static final int EV_R_CONN_CER = 11;
	static final int EV_R_PEER_DISC = 12;
	static final int EV_R_CEA = 13;
	static final int EV_R_CER = 14;
	static final int EV_R_DPA = 15;
	static final int EV_R_DWR = 16;
	static final int EV_R_DWA = 17;
	static final int EV_R_DPR = 18;
	static final int EV_R_MESSAGE = 19;
	static final int EV_SEND = 20;
	static final int EV_START = 21;
	static final int EV_STOP = 22;
	static final int EV_TIMEOUT = 23;
	static final int EV_WIN_ELECTION = 24;
	static final int EV_I_NON_CEA_CER = 25;
	static final int EV_EXPIRY = 27;
	static final int EV_SENT = 28;
	static final int EV_I_NON_CEA_DWR = 31;
	static final int EV_I_NON_CEA_DWA = 32;
	static final int EV_DPR_NOT_OPEN = 33;
	static final int EV_I_NON_CEA_DPA = 34;
	static final int EV_CUR_NOT_OPEN = 35;
	static final int EV_CUA_NOT_OPEN = 36;
	static final int EV_CUR = 37;
	static final int EV_CUA = 38;
	static final int EV_UNKNOWN_COMMAND = 39;
	static final int EV_SAVE = 40;
	static final int EV_RELEASE_SAVED = 41;
	static final int EV_IGNORE = 42;
	static final int EV_SEND_FAILED = 43;
	static final int EV_UNEXPECTED = 45;
	static final int NO_EVENT = 47;
	static final int EV_R_TRAFFIC = 48;
	static final int EV_RETRY_LATER = 49;
	static final int EV_I_TRAFFIC = 50;
	static final int EV_STOP_RETRY = 51;
	static final int EV_APPLICATION_UNSUPPORTED = 52;
	static final int EV_REFUSED = 53;
	static final int EV_CER_REJECTED = 54;
	static final int EV_GIVE_UP = 55;
	static final int EV_CLOSE = 56;
	static final int EV_I_WATCHDOG_LOST = 57;
	static final int EV_I_WATCHDOG = 58;
	static final int EV_R_WATCHDOG_LOST = 59;
	static final int EV_R_WATCHDOG = 60;
	static final int EV_CAPABILITIES_CHANGED = 61;
	static final int EV_CAPABILITIES_REFUSED = 64;

	// command codes of the base protocol (RFC 6733, RFC 6737)
	static final int CMD_CE = 257;
	static final int CMD_DW = 280;
	static final int CMD_DP = 282;
	static final int CMD_CU = 328;

	// result codes
	static final int SUCCESS = 2001;
	static final int COMMAND_UNSUPPORTED = 3001;
	static final int UNABLE_TO_DELIVER = 3002;
	static final int APPLICATION_UNSUPPORTED = 3007;
	static final int NO_COMMON_APPLICATION = 5010;
	static final int UNABLE_TO_COMPLY = 5012;

	/** Disconnect-Cause REBOOTING (the stack is going away) */
	static final int REBOOTING = 0;

	/**
	 * true while an interruption of the worker thread is worth a warning: set when the peer opens,
	 * cleared when it closes (a stopped peer's worker is interrupted on purpose) and once reported
	 */
	boolean warnOnInterrupt;
	/** current state, the same value as getIndex() (read by the peer without the table) */
	volatile int currentState;
	/** the peer */
	transient MARBENkf ownerPeer;
	/** connection attempts made since the peer was last open */
	int connectionAttempts;
	/** target of the watchdog timer (PeerWatchdogTask) */
	transient WatchdogTarget watchdogTarget;

	private transient final PeerWatchdog watchdog;
	private transient ConnectionSide mode;
	private transient volatile TcpConnection iConnection;
	private transient volatile TcpConnection rConnection;
	private transient volatile TcpConnection rExchanged;
	private transient volatile Object capabilities;
	/**
	 * What an event brings along (its code, the message sent or received, the follow-up asked by the
	 * action): set by the thread that hands the event to the table and read by the action on that same
	 * thread, so that events handed at once by several threads (reader, worker, timers) keep theirs.
	 */
	private transient final ThreadLocal<Context> context = ThreadLocal.withInitial(Context::new);
	private transient volatile boolean trafficSeen;
	private transient volatile byte[] closeAfter;
	private transient final Map<byte[], TcpConnection> arrivals = new LinkedHashMap<byte[], TcpConnection>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<byte[], TcpConnection> eldest) {
			return size() > 64;
		}
	};
	private transient final Object timers = new Object();
	private transient TimerTask expiry;
	private transient boolean expiryArmed;
	private transient boolean timeoutArmed;
	private transient PeerWatchdogTask watchdogTask;
	private transient ReconnectTask reconnect;
	private transient int reconciledState = -1;
	private transient volatile boolean released;
	private transient volatile boolean attempted;
	/** send results already taken as done from an answer (eventOfMessage(DiameterMessage, boolean)) */
	private transient int sentTaken;

	public PeerStateMachine(MARBENkf peer, ConnectionSide mode) {
		super(peer);
		this.ownerPeer = peer;
		this.mode = mode;
		this.watchdog = new PeerWatchdog(this);
		this.watchdogTarget = watchdog;
		setIndex(CLOSED);
	}

	@Override
	public void setIndex(int index) {
		super.setIndex(index);
		currentState = index;
	}

	/**
	 * @return the current state
	 */
	public int getState() {
		return getIndex();
	}

	/**
	 * @param state a state
	 * @return true if the machine is in that state
	 */
	public boolean isInState(int state) {
		return getIndex() == state;
	}

	/**
	 * @return true in I-Open and R-Open
	 */
	public boolean isOpen() {
		int state = getIndex();
		return state == I_OPEN || state == R_OPEN;
	}

	// ------------------------------------------------------------------ data given with an event

	/**
	 * @param event the event about to be visited
	 */
	public void setEvent(int event) {
		ctx().event = event;
	}

	/**
	 * @param message the message the event is about (sent or to send)
	 */
	public void setMessage(byte[] message) {
		ctx().message = message;
	}

	/**
	 * @param message the message just received (request or matched answer)
	 */
	public void setReceivedMessage(byte[] message) {
		ctx().received = message;
		trafficSeen = true;
	}

	/**
	 * @param message the decoded base message just received
	 */
	public void setDecodedMessage(DiameterMessage message) {
		ctx().decoded = message;
	}

	/**
	 * Notes on which connection a message arrived (called by the transport before the message is
	 * queued on the peer).
	 */
	public void noteArrival(byte[] message, TcpConnection connection) {
		if (message.length >= TcpConnection.HEADER_LENGTH && appId(message) == 0) {
			synchronized (arrivals) {
				arrivals.put(message, connection);
			}
		}
	}

	private TcpConnection arrivalOf(byte[] message) {
		if (message == null) {
			return null;
		}
		synchronized (arrivals) {
			return arrivals.get(message);
		}
	}

	/**
	 * @param event an event to visit after the current one (47: none)
	 */
	public void setPendingEvent(int event) {
		ctx().pending = event;
	}

	/**
	 * @return the follow-up event asked for by the last action, 47 if none
	 */
	public int getPendingEvent() {
		return ctx().pending;
	}

	/**
	 * @return what the capability events carry: the last capabilities message exchanged
	 */
	public Object getCapabilities() {
		return capabilities;
	}

	/**
	 * @return the watchdog
	 */
	public PeerWatchdog getWatchdog() {
		return watchdog;
	}

	/**
	 * Maps a transport event (send result) to its event.
	 *
	 * @return the event, -1 for an event the machine does not know
	 */
	public int eventOfSendResult(DiameterEvent event) {
		ctx().result = event;
		if (event instanceof MARBENme) {
			synchronized (timers) {
				if (sentTaken > 0) {
					sentTaken--;
					return EV_IGNORE;
				}
			}
			return EV_SENT;
		}
		if (event instanceof MARBENle) {
			return EV_SEND_FAILED;
		}
		return -1;
	}

	/**
	 * Maps a received base message (CER/CEA, DWR/DWA, DPR/DPA, CUR/CUA) to its event. The event for a
	 * message that the current state does not expect is left as the follow-up (45).
	 *
	 * @param message the decoded message
	 * @param received true for a received message
	 * @return the event
	 */
	public int eventOfMessage(DiameterMessage message, boolean received) {
		byte[] raw = ctx().received;
		TcpConnection from = arrivalOf(raw);
		boolean iSide = from != null ? from.isInitiator() : mode == ConnectionSide.I_CONNECTION;
		int state = getIndex();
		if (received && isSending(state) && (from == null || from == getActiveConnection())) {
			// the peer already answers on the connection of the message being sent: it went out (its own
			// send result, when it comes, is then ignored)
			synchronized (timers) {
				sentTaken++;
			}
			if (traceLogger.isLoggable(Level.FINER)) {
				traceLogger.log(Level.FINER, "{0}: send result taken as done in state {1}",
						new Object[] { ownerPeer.getFQDN(), Integer.valueOf(state) });
			}
			ownerPeer.processEvent(EV_SENT);
			state = getIndex();
		}
		int command = (int) message.getCommandCode();
		boolean request = message.getRequestBit();
		int event;
		switch (command) {
		case CMD_CE:
			if (request) {
				if (iSide) {
					event = state == WAIT_I_CEA ? EV_I_NON_CEA_CER : EV_I_CER;
				} else {
					event = (from != null && from == rExchanged) ? EV_R_CER : EV_R_CONN_CER;
				}
			} else if (iSide) {
				event = (state == WAIT_I_CEA && !isSuccess(raw)) ? EV_I_CEA_FAILED : EV_I_CEA;
			} else {
				event = EV_R_CEA;
			}
			break;
		case CMD_DW:
			if (iSide && state == WAIT_I_CEA) {
				event = request ? EV_I_NON_CEA_DWR : EV_I_NON_CEA_DWA;
			} else if (request) {
				event = iSide ? EV_I_DWR : EV_R_DWR;
			} else {
				event = iSide ? EV_I_DWA : EV_R_DWA;
			}
			break;
		case CMD_DP:
			if (request) {
				if (state == CLOSED || (iSide && state == WAIT_I_CEA)) {
					event = EV_DPR_NOT_OPEN;
				} else {
					event = iSide ? EV_I_DPR : EV_R_DPR;
				}
			} else if (iSide && state == WAIT_I_CEA) {
				event = EV_I_NON_CEA_DPA;
			} else {
				event = iSide ? EV_I_DPA : EV_R_DPA;
			}
			break;
		case CMD_CU:
			if (state == CLOSED) {
				event = request ? EV_CUR_NOT_OPEN : EV_CUA_NOT_OPEN;
			} else {
				event = request ? EV_CUR : EV_CUA;
			}
			break;
		default:
			event = EV_UNKNOWN_COMMAND;
			break;
		}
		ctx().pending = EV_UNEXPECTED;
		ctx().event = event;
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "{0}: received {1}{2} on {3}: event {4} in state {5}", new Object[] {
					ownerPeer.getFQDN(), Integer.valueOf(command), request ? "R" : "A", from,
					Integer.valueOf(event), Integer.valueOf(state) });
		}
		return event;
	}

	private static boolean isSending(int state) {
		return state == SENDING_CER || state == SENDING_CER_ELECT || state == SENDING_CEA
				|| state == SENDING_CEA_NACK || state == SENDING_CEA_WON || state == SENDING_R_DPR
				|| state == SENDING_I_DPR;
	}

	// ------------------------------------------------------------------ connections

	/**
	 * @param mode the side in use
	 */
	public void setMode(ConnectionSide mode) {
		this.mode = mode;
	}

	/**
	 * @param connection the connection this stack opened (null: none)
	 */
	public void setInitiatorConnection(TcpConnection connection) {
		iConnection = connection;
	}

	/**
	 * @param connection the connection this stack accepted (null: none)
	 */
	public void setResponderConnection(TcpConnection connection) {
		rConnection = connection;
	}

	/**
	 * @return the connection in use: the one of the open side, else the one of the current mode
	 */
	public TcpConnection getActiveConnection() {
		switch (getIndex()) {
		case I_OPEN:
		case SENDING_I_DPR:
		case SENDING_CER:
		case SENDING_CER_ELECT:
		case WAIT_CONN_ACK:
		case WAIT_I_CEA:
			return iConnection;
		case R_OPEN:
		case SENDING_R_DPR:
		case SENDING_CEA:
		case SENDING_CEA_NACK:
		case SENDING_CEA_WON:
			return rConnection;
		default:
			return mode == ConnectionSide.I_CONNECTION ? iConnection : rConnection;
		}
	}

	/**
	 * @return the connection this stack accepted, null if none
	 */
	public TcpConnection getResponderConnection() {
		return rConnection;
	}

	/**
	 * @return true if the peer is open (or being opened) on the connection this stack opened
	 */
	boolean isInitiatorSide() {
		int state = getIndex();
		if (state == I_OPEN) {
			return true;
		}
		if (state == R_OPEN) {
			return false;
		}
		return mode == ConnectionSide.I_CONNECTION;
	}

	/**
	 * A connection of the peer was lost (reported by the transport).
	 */
	public void connectionLost(TcpConnection connection) {
		MARBENkf peer = ownerPeer;
		if (peer == null) {
			return;
		}
		if (connection == peer.getConnection()) {
			// the connection in use: through the queue of the peer, after what it holds
			if (connection.isInitiator()) {
				peer.initiatorConnectionLost();
			} else {
				peer.responderConnectionLost();
			}
		} else if (connection == iConnection) {
			peer.processEvent(EV_I_PEER_DISC);
		} else if (connection == rConnection) {
			peer.processEvent(EV_R_PEER_DISC);
		}
	}

	// ------------------------------------------------------------------ timers

	/**
	 * @return true if the expiry of the state being sent is armed
	 */
	public boolean isExpiryArmed() {
		synchronized (timers) {
			return expiryArmed;
		}
	}

	/**
	 * The expiry fired: it is no longer armed.
	 */
	public void expiryFired() {
		synchronized (timers) {
			expiryArmed = false;
			expiry = null;
		}
	}

	/**
	 * @return true if the timeout of a waiting state is armed
	 */
	public boolean isTimeoutArmed() {
		synchronized (timers) {
			return timeoutArmed;
		}
	}

	/**
	 * The timeout fired: it is no longer armed.
	 */
	public void timeoutFired() {
		synchronized (timers) {
			timeoutArmed = false;
		}
	}

	/**
	 * @return true while the watchdog timer runs
	 */
	public boolean isWatchdogRunning() {
		synchronized (timers) {
			return watchdogTask != null;
		}
	}

	/**
	 * Stops the watchdog timer.
	 */
	public void stopWatchdog() {
		synchronized (timers) {
			if (watchdogTask != null) {
				watchdogTask.cancel();
				watchdogTask = null;
			}
		}
		watchdog.close();
	}

	private void startWatchdog() {
		long interval = manager().getWatchdogMillis();
		synchronized (timers) {
			if (watchdogTask != null || released) {
				return;
			}
			watchdog.open(interval);
			watchdogTask = new PeerWatchdogTask(this);
			schedule(watchdogTask, interval, interval);
		}
	}

	private void armExpiry() {
		synchronized (timers) {
			if (expiry != null) {
				expiry.cancel();
			}
			if (released) {
				return;
			}
			expiry = new ExpiryTask(this);
			expiryArmed = true;
			schedule(expiry, manager().getTimeoutMillis(), 0);
		}
	}

	private void cancelExpiry() {
		synchronized (timers) {
			if (expiry != null) {
				expiry.cancel();
				expiry = null;
			}
			expiryArmed = false;
		}
	}

	private void armTimeout() {
		MARBENkf peer = ownerPeer;
		synchronized (timers) {
			peer.cancelTimeoutTask();
			if (released) {
				return;
			}
			PeerTimeoutTask task = new PeerTimeoutTask(this);
			peer.setTimeoutTask(task);
			timeoutArmed = true;
			schedule(task, manager().getTimeoutMillis(), 0);
		}
	}

	private void cancelTimeout() {
		synchronized (timers) {
			if (timeoutArmed) {
				ownerPeer.cancelTimeoutTask();
				timeoutArmed = false;
			}
		}
	}

	/**
	 * Arms the reconnection timer of an initiator peer (one attempt after the reconnect interval).
	 */
	public void scheduleReconnect() {
		MARBENkf peer = ownerPeer;
		if (peer == null || !peer.isInitiator() || manager().isStopping()) {
			return;
		}
		synchronized (timers) {
			if (reconnect != null || released) {
				return;
			}
			reconnect = new ReconnectTask(this);
			schedule(reconnect, manager().getReconnectMillis(), 0);
		}
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "{0}: new attempt in {1} ms",
					new Object[] { peer.getFQDN(), Long.valueOf(manager().getReconnectMillis()) });
		}
	}

	/**
	 * Cancels the reconnection timer.
	 */
	public void cancelReconnect() {
		synchronized (timers) {
			if (reconnect != null) {
				reconnect.cancel();
				reconnect = null;
			}
		}
	}

	/**
	 * One reconnection attempt (from the reconnection timer): a closed peer starts again.
	 */
	public void attemptReconnect() {
		MARBENkf peer = ownerPeer;
		if (peer == null || released || manager().isStopping()) {
			return;
		}
		if (getIndex() == CLOSED) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "{0}: connection attempt {1}",
						new Object[] { peer.getFQDN(), Integer.valueOf(connectionAttempts) });
			}
			peer.processEvent(EV_START);
		}
	}

	/**
	 * Frees the machine when its peer goes away: every timer stops, the connections are forgotten.
	 */
	public void release() {
		released = true;
		if (ownerPeer != null && ownerPeer.getPeerManager() != null) {
			ownerPeer.getPeerManager().unregisterMBean(ownerPeer);
		}
		cancelReconnect();
		cancelExpiry();
		stopWatchdog();
		synchronized (timers) {
			if (timeoutArmed && ownerPeer != null) {
				ownerPeer.cancelTimeoutTask();
			}
			timeoutArmed = false;
		}
		iConnection = null;
		rConnection = null;
		rExchanged = null;
		synchronized (arrivals) {
			arrivals.clear();
		}
	}

	private void schedule(TimerTask task, long delay, long period) {
		try {
			Timer timer = manager().getTimer();
			if (period > 0) {
				timer.schedule(task, Math.max(1L, delay), period);
			} else {
				timer.schedule(task, Math.max(1L, delay));
			}
		} catch (IllegalStateException e) {
			// the stack is going away: its timer no longer runs
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, "timer stopped: {0}", e.getMessage());
			}
		}
	}

	// ------------------------------------------------------------------ after every event

	/**
	 * Runs the follow-up events asked for by the actions, then sets the timers and connections the
	 * current state needs.
	 */
	public void afterEvent() {
		MARBENkf peer = ownerPeer;
		if (peer == null) {
			return;
		}
		int event;
		while ((event = takePending()) != NO_EVENT) {
			peer.processEvent(event);
		}
		if (trafficSeen) {
			trafficSeen = false;
			int state = getIndex();
			if (state == I_OPEN) {
				peer.processEvent(EV_I_TRAFFIC);
			} else if (state == R_OPEN) {
				peer.processEvent(EV_R_TRAFFIC);
			}
		}
		reconcile();
	}

	/**
	 * Timers and connections of the current state.
	 */
	private void reconcile() {
		if (released) {
			return;
		}
		int state = getIndex();
		boolean entered;
		synchronized (timers) {
			entered = state != reconciledState;
			reconciledState = state;
		}
		switch (state) {
		case WAIT_CONN_ACK:
		case WAIT_CONN_ACK_ELECT:
		case WAIT_I_CEA:
		case WAIT_RETURNS:
		case CLOSING:
			cancelExpiry();
			if (entered || !isTimeoutArmed()) {
				armTimeout();
			}
			stopWatchdog();
			break;
		case SENDING_CER:
		case SENDING_CER_ELECT:
		case SENDING_CEA:
		case SENDING_CEA_NACK:
		case SENDING_CEA_WON:
		case SENDING_R_DPR:
		case SENDING_I_DPR:
			if (entered || !isExpiryArmed()) {
				armExpiry();
			}
			break;
		case I_OPEN:
		case R_OPEN:
			cancelExpiry();
			cancelTimeout();
			if (entered) {
				opened(state);
			}
			startWatchdog();
			break;
		default: // CLOSED
			cancelExpiry();
			cancelTimeout();
			stopWatchdog();
			if (entered) {
				closed();
			}
			break;
		}
	}

	/**
	 * The peer just opened: the retries start again from 0, the other connection (if any) is
	 * closed, the messages saved meanwhile are sent.
	 */
	private void opened(int state) {
		MARBENkf peer = ownerPeer;
		cancelReconnect();
		connectionAttempts = 0;
		warnOnInterrupt = true;
		peer.cancelCleanup();
		peer.cancelRemovalTask();
		if (state == I_OPEN) {
			closeConnection(rConnection, false);
		} else {
			closeConnection(iConnection, true);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "{0} open ({1})", new Object[] { peer.getFQDN(),
					state == I_OPEN ? "initiator" : "responder" });
		}
		while (!peer.savedMessages.isEmpty()) {
			Object saved = peer.savedMessages.poll();
			if (saved instanceof byte[]) {
				peer.sendMessage((byte[]) saved);
			}
		}
	}

	/**
	 * The peer just closed: its connections go, an initiator tries again later, a responder is
	 * removed after the cleanup delay unless it comes back.
	 */
	private void closed() {
		MARBENkf peer = ownerPeer;
		warnOnInterrupt = false;
		closeConnection(iConnection, true);
		closeConnection(rConnection, false);
		rExchanged = null;
		closeAfter = null;
		synchronized (timers) {
			sentTaken = 0;
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "{0} closed", peer.getFQDN());
		}
		if (manager().isStopping()) {
			return;
		}
		if (peer.isInitiator()) {
			if (attempted) {
				scheduleReconnect();
			}
		} else {
			peer.scheduleCleanup(peer);
		}
	}

	private void closeConnection(TcpConnection connection, boolean initiatorSide) {
		if (connection == null) {
			return;
		}
		MARBENkf peer = ownerPeer;
		if (initiatorSide) {
			if (iConnection == connection) {
				iConnection = null;
			}
		} else {
			if (rConnection == connection) {
				rConnection = null;
			}
			if (rExchanged == connection) {
				rExchanged = null;
			}
		}
		manager().getTransport().close(connection);
		if (peer != null && traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "{0}: closed {1}", new Object[] { peer.getFQDN(), connection });
		}
	}

	private PeerManager manager() {
		return ownerPeer.getPeerManager();
	}

	// ------------------------------------------------------------------ the actions

	/**
	 * Performs the action of a transition of PeerStateTable.
	 *
	 * @param action the action (1..63)
	 * @return true to take the transition
	 */
	@Override
	public boolean accepts(int action) {
		MARBENkf peer = ownerPeer;
		if (peer == null) {
			return false;
		}
		ctx().pending = NO_EVENT;
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "{0}: state {1}, event {2}: action {3}", new Object[] { peer.getFQDN(),
					Integer.valueOf(getIndex()), Integer.valueOf(ctx().event), Integer.valueOf(action) });
		}
		try {
			return perform(action);
		} catch (RuntimeException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, peer.getFQDN() + ": action " + action + " failed", e);
			}
			return true;
		}
	}

	private boolean perform(int action) {
		MARBENkf peer = ownerPeer;
		switch (action) {
		case 1: // Start: I-Snd-Conn-Req
			return connect();
		case 2: // R-Conn-CER: R-Accept, Process-CER, R-Snd-CEA
			acceptCer(arrivalOf(ctx().received), true);
			return true;
		case 3: // I-Rcv-Conn-Ack: I-Snd-CER
			sendCer();
			return true;
		case 4: // the state changes, nothing else to do
			return true;
		case 5: // the CER could not be sent: Error
			closeConnection(iConnection, true);
			return true;
		case 6: // Timeout: Error
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "{0}: timeout in state {1}",
						new Object[] { peer.getFQDN(), Integer.valueOf(getIndex()) });
			}
			closeConnection(iConnection, true);
			closeConnection(rConnection, false);
			return true;
		case 7: // I-Rcv-Conn-Nack: Cleanup
			iConnection = null;
			return true;
		case 8: // R-Conn-CER while the CER is being sent: R-Accept, Process-CER; Elect once the CER is out
			acceptCer(arrivalOf(ctx().received), false);
			return true;
		case 9: // CEA of a capability re-exchange
			processCapabilities(ctx().received);
			if (!isSuccess(ctx().received)) {
				ctx().pending = EV_CLOSE;
			}
			return true;
		case 10: // R-Conn-CER while waiting for the CEA: R-Accept, Process-CER, Elect
			acceptCer(arrivalOf(ctx().received), false);
			elect();
			return true;
		case 11: // I-Disc
			closeConnection(iConnection, true);
			return true;
		case 12: // the CER went out during an election: Elect
			elect();
			return true;
		case 13: // R-Snd-CEA (again on the same connection, or after the election)
			sendCea(rConnection, ctx().event == EV_R_CER || cerOfElection == null ? ctx().received : cerOfElection, true);
			return true;
		case 14: // R-Disc
			closeConnection(rConnection, false);
			return true;
		case 15: // R-Reject
			reject(arrivalOf(ctx().received));
			return true;
		case 16: // Win-Election or I-Peer-Disc: I-Disc, R-Snd-CEA
			closeConnection(iConnection, true);
			peer.setConnectionMode(ConnectionSide.R_CONNECTION);
			sendCea(rConnection, cerOfElection, true);
			return true;
		case 17: // Send-Message on the responder side
			return send(rConnection, ctx().message);
		case 18: // a message received while the peer only feeds the machine
			watchdog.traffic();
			return true;
		case 19: // I-Rcv-Conn-Ack once open on the responder side: I-Disc, the R connection stays in use
			closeConnection(iConnection, true);
			peer.setConnectionMode(ConnectionSide.R_CONNECTION);
			return true;
		case 21: // DWA: Process-DWA
			watchdog.answered(isSuccess(ctx().received));
			if (!isSuccess(ctx().received)) {
				ctx().pending = EV_CLOSE;
			}
			return true;
		case 22: // Stop on the responder side: R-Snd-DPR
			return sendDpr(rConnection);
		case 23: // DWR on the responder side: Process-DWR, R-Snd-DWA
			watchdog.traffic();
			return answer(rConnection, ctx().received, SUCCESS, false);
		case 37: // DWR on the initiator side: Process-DWR, I-Snd-DWA
			watchdog.traffic();
			return answer(iConnection, ctx().received, SUCCESS, false);
		case 24: // Send-Message on the initiator side
			return send(iConnection, ctx().message);
		case 26: // Stop on the initiator side: I-Snd-DPR
			return sendDpr(iConnection);
		case 28: // CER on the initiator connection of an open peer: Process-CER, I-Snd-CEA
			processCapabilities(ctx().received);
			sendCea(iConnection, ctx().received, false);
			return true;
		case 30: // DPR while closed: DPA, then the connection goes
			answerAndClose(arrivalOf(ctx().received), SUCCESS);
			return true;
		case 31: // CUR while closed: refused
			answerAndClose(arrivalOf(ctx().received), UNABLE_TO_COMPLY);
			return true;
		case 32: // CUA while closed: nothing to update
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, "{0}: capabilities update answer ignored (closed)", peer.getFQDN());
			}
			return true;
		case 33: // DPR: Snd-DPA, then the connection goes once the DPA is out
			watchdog.traffic();
			closeAfter = answerBytes(ctx().received, SUCCESS, false);
			if (closeAfter == null || !send(getActiveConnection(), closeAfter)) {
				closeAfter = null;
				ctx().pending = EV_CLOSE;
			}
			return true;
		case 36: // the DPR could not be sent: disconnect now
			ctx().pending = getIndex() == SENDING_I_DPR ? EV_I_PEER_DISC : EV_R_PEER_DISC;
			return true;
		case 38: // a message to send while closed: saved until the peer opens
			if (ctx().message != null) {
				peer.savedMessages.add(ctx().message);
			}
			scheduleReconnect();
			return true;
		case 39: // the saved messages go back to the router
			peer.returnSavedMessages();
			return true;
		case 40: // I-Rcv-CEA: Process-CEA
			processCapabilities(ctx().received);
			rExchanged = null;
			peer.setConnectionMode(ConnectionSide.I_CONNECTION);
			return true;
		case 41: // a message went out
			if (closeAfter != null && (ctx().message == closeAfter || isDpa(ctx().message))) {
				closeAfter = null;
				ctx().pending = EV_CLOSE;
			}
			resultToSession();
			return true;
		case 42: // a message could not go out (initiator side), or a late expiry
		case 44: // the same on the responder side
			if (closeAfter != null && (ctx().message == closeAfter || isDpa(ctx().message))) {
				closeAfter = null;
				ctx().pending = EV_CLOSE;
			} else if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, "{0}: send failed or late expiry", peer.getFQDN());
			}
			resultToSession();
			return true;
		case 45: // CUR: process, CUA
			processCapabilities(ctx().received);
			return answer(getActiveConnection(), ctx().received, SUCCESS, false);
		case 46: // CUA
			if (isSuccess(ctx().received)) {
				processCapabilities(ctx().received);
			} else {
				ctx().pending = getIndex() == I_OPEN ? EV_CAPABILITIES_REFUSED : EV_CLOSE;
			}
			return true;
		case 47: // a base command this stack does not know
			return answer(arrivalOr(getActiveConnection()), ctx().received, COMMAND_UNSUPPORTED, true);
		case 48: // a base message the state does not expect
			unexpected();
			return true;
		case 49: // traffic on the open connection: the watchdog waits again
			watchdog.traffic();
			return true;
		case 50: // no more attempts for now
			cancelReconnect();
			return true;
		case 51: // one more attempt later
			scheduleReconnect();
			return true;
		case 52: // no application for the received request
			return answerCurrent(APPLICATION_UNSUPPORTED);
		case 53: // the traffic state or the agent refuses the request
			return answerCurrent(UNABLE_TO_DELIVER);
		case 54: // the CEA went out: R-Open
			rExchanged = rConnection;
			peer.setConnectionMode(ConnectionSide.R_CONNECTION);
			return true;
		case 55: // no way to connect: give up
			cancelReconnect();
			closeConnection(iConnection, true);
			return true;
		case 56: // I-Rcv-CEA while waiting for the election: R-Disc, Process-CEA
			closeConnection(rConnection, false);
			processCapabilities(ctx().received);
			peer.setConnectionMode(ConnectionSide.I_CONNECTION);
			return true;
		case 59: // the watchdog interval passed quietly: DWR
			return sendDwr();
		case 60: // the DWR stayed unanswered: the connection failed
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: no watchdog answer, connection closed", peer.getFQDN());
			}
			watchdog.failed();
			ctx().pending = EV_CLOSE;
			return true;
		case 61: // the local applications changed: CUR
			return sendCur();
		case 63: // the capabilities were refused: I-Disc
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: capabilities refused", peer.getFQDN());
			}
			closeConnection(iConnection, true);
			return true;
		default:
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: unknown action {1}",
						new Object[] { peer.getFQDN(), Integer.valueOf(action) });
			}
			return false;
		}
	}

	/** the CER received while an election runs, answered by the winner */
	private transient volatile byte[] cerOfElection;

	private boolean connect() {
		MARBENkf peer = ownerPeer;
		mode = ConnectionSide.I_CONNECTION;
		if (!peer.isInitiator() || manager().isStopping()) {
			ctx().pending = EV_GIVE_UP;
			return true;
		}
		attempted = true;
		armTimeout();
		TcpConnection connection = manager().getTransport().connect(peer);
		if (connection == null) {
			ctx().pending = EV_I_CONN_NACK;
		}
		return true;
	}

	private void acceptCer(TcpConnection connection, boolean answer) {
		MARBENkf peer = ownerPeer;
		byte[] cer = ctx().received;
		if (connection == null) {
			connection = rConnection;
		}
		if (connection != null && connection != rConnection) {
			// a new responder connection replaces a stale one; a CER on the connection this stack opened
			// makes that connection serve the responder side
			if (rConnection != null) {
				closeConnection(rConnection, false);
			}
			if (connection == iConnection) {
				iConnection = null;
			}
			peer.setResponderConnection(connection);
		}
		processCapabilities(cer);
		if (!answer) {
			cerOfElection = cer;
			return;
		}
		if (getIndex() == WAIT_CONN_ACK) {
			// the responder side wins over the connection still being opened
			closeConnection(iConnection, true);
		}
		peer.setConnectionMode(ConnectionSide.R_CONNECTION);
		boolean common = manager().hasCommonApplication(cer);
		if (!common) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: no common application", peer.getFQDN());
			}
			answer(connection, cer, NO_COMMON_APPLICATION, false);
			ctx().pending = getIndex() == CLOSED ? EV_CER_REJECTED : EV_CLOSE;
			return;
		}
		sendCea(connection, cer, true);
	}

	private void sendCer() {
		MARBENkf peer = ownerPeer;
		TcpConnection connection = iConnection;
		try {
			MARBENwe cer = manager().newRequest(peer, CMD_CE);
			manager().addCapabilities(cer, connection);
			capabilities = cer;
			byte[] bytes = peer.getEncoder().encode(cer);
			if (!send(connection, bytes)) {
				ctx().pending = EV_SEND_FAILED;
			}
		} catch (DiameterInvalidMessageException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: CER not built: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
			}
			ctx().pending = EV_SEND_FAILED;
		}
	}

	private void sendCea(TcpConnection connection, byte[] cer, boolean responder) {
		MARBENkf peer = ownerPeer;
		if (cer == null) {
			return;
		}
		try {
			MARBENwe cea = manager().newAnswer(peer, cer, SUCCESS, false);
			manager().addCapabilities(cea, connection);
			capabilities = cea;
			byte[] bytes = peer.getEncoder().encode(cea);
			if (!send(connection, bytes)) {
				ctx().pending = EV_SEND_FAILED;
			}
		} catch (DiameterInvalidMessageException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: CEA not built: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
			}
			ctx().pending = EV_SEND_FAILED;
		}
	}

	private boolean sendDwr() {
		MARBENkf peer = ownerPeer;
		try {
			MARBENwe dwr = manager().newRequest(peer, CMD_DW);
			manager().addOriginStateId(dwr);
			if (send(getActiveConnection(), peer.getEncoder().encode(dwr))) {
				watchdog.requestSent();
			}
		} catch (DiameterInvalidMessageException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: DWR not built: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
			}
		}
		return true;
	}

	private boolean sendDpr(TcpConnection connection) {
		MARBENkf peer = ownerPeer;
		try {
			MARBENwe dpr = manager().newRequest(peer, CMD_DP);
			manager().addDisconnectCause(dpr, REBOOTING);
			if (!send(connection, peer.getEncoder().encode(dpr))) {
				ctx().pending = EV_SEND_FAILED;
			}
		} catch (DiameterInvalidMessageException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: DPR not built: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
			}
			ctx().pending = EV_SEND_FAILED;
		}
		return true;
	}

	private boolean sendCur() {
		MARBENkf peer = ownerPeer;
		try {
			MARBENwe cur = manager().newRequest(peer, CMD_CU);
			manager().addCapabilities(cur, getActiveConnection());
			capabilities = cur;
			send(getActiveConnection(), peer.getEncoder().encode(cur));
		} catch (DiameterInvalidMessageException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: CUR not built: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
			}
		}
		return true;
	}

	/**
	 * Queues a message to the sender thread of the peer, which writes it on the given connection.
	 */
	private boolean send(TcpConnection connection, byte[] bytes) {
		MARBENkf peer = ownerPeer;
		if (connection == null || bytes == null || !connection.isOpen()) {
			return false;
		}
		manager().getTransport().setHandler(peer, connection);
		peer.sendMessage(bytes);
		return true;
	}

	/**
	 * Writes a message at once on a connection that is not the one in use.
	 */
	private boolean writeNow(TcpConnection connection, byte[] bytes) {
		if (connection == null || bytes == null) {
			return false;
		}
		try {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			long deadline = System.currentTimeMillis() + manager().getTimeoutMillis();
			while (buffer.hasRemaining()) {
				if (connection.send(buffer) == 0 && System.currentTimeMillis() > deadline) {
					return false;
				}
			}
			return true;
		} catch (TransportException e) {
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, "write failed: {0}", e.getMessage());
			}
			return false;
		}
	}

	private byte[] answerBytes(byte[] request, int resultCode, boolean errorBit) {
		MARBENkf peer = ownerPeer;
		if (request == null || (request.length > 4 && (request[4] & 0x80) == 0)) {
			return null;
		}
		try {
			return peer.getEncoder().encode(manager().newAnswer(peer, request, resultCode, errorBit));
		} catch (DiameterInvalidMessageException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "{0}: answer not built: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
			}
			return null;
		}
	}

	/**
	 * Answers a received request through the sender thread (connection in use) or at once (another
	 * connection).
	 */
	private boolean answer(TcpConnection connection, byte[] request, int resultCode, boolean errorBit) {
		byte[] bytes = answerBytes(request, resultCode, errorBit);
		if (bytes == null || connection == null) {
			return true;
		}
		if (connection == getActiveConnection() && isOpen()) {
			send(connection, bytes);
		} else {
			writeNow(connection, bytes);
		}
		return true;
	}

	private boolean answerCurrent(int resultCode) {
		byte[] request = ctx().message != null ? ctx().message : ctx().received;
		return answer(getActiveConnection(), request, resultCode, true);
	}

	private void answerAndClose(TcpConnection connection, int resultCode) {
		if (connection == null) {
			return;
		}
		writeNow(connection, answerBytes(ctx().received, resultCode, resultCode != SUCCESS && resultCode < 4000));
		closeConnection(connection, connection.isInitiator());
	}

	private TcpConnection arrivalOr(TcpConnection connection) {
		TcpConnection from = arrivalOf(ctx().received);
		return from != null ? from : connection;
	}

	private void reject(TcpConnection connection) {
		MARBENkf peer = ownerPeer;
		if (connection == null || connection == iConnection || connection == rExchanged) {
			return;
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "{0}: second connection {1} rejected", new Object[] { peer.getFQDN(), connection });
		}
		if (connection == rConnection) {
			rConnection = null;
			peer.setResponderConnection((TcpConnection) null);
			int state = getIndex();
			peer.setConnectionMode(state == I_OPEN || state == WAIT_I_CEA || state == WAIT_CONN_ACK ? ConnectionSide.I_CONNECTION
					: ConnectionSide.R_CONNECTION);
		}
		manager().getTransport().close(connection);
	}

	private void unexpected() {
		MARBENkf peer = ownerPeer;
		byte[] message = ctx().received;
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "{0}: unexpected event {1} in state {2}", new Object[] { peer.getFQDN(),
					Integer.valueOf(ctx().event), Integer.valueOf(getIndex()) });
		}
		if (message != null && message.length > 4 && (message[4] & 0x80) != 0) {
			TcpConnection connection = arrivalOf(message);
			if (connection != null && connection.isOpen()) {
				writeNow(connection, answerBytes(message, UNABLE_TO_COMPLY, false));
			}
		}
	}

	/**
	 * Election (RFC 6733 §5.6.4): the side with the higher Origin-Host wins; the winner keeps the
	 * connection it accepted.
	 */
	private void elect() {
		MARBENkf peer = ownerPeer;
		String local = manager().localHost(peer);
		String remote = peer.getDecoder().getOriginHost(cerOfElection != null ? cerOfElection : ctx().received);
		if (remote == null) {
			remote = peer.getFQDN();
		}
		boolean won = compare(local, remote) > 0;
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "{0}: election {1} / {2}: {3}",
					new Object[] { peer.getFQDN(), local, remote, won ? "won" : "lost" });
		}
		if (won) {
			ctx().pending = EV_WIN_ELECTION;
		}
	}

	private static int compare(String a, String b) {
		byte[] x = a.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		byte[] y = b.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int d = (x[i] & 0xff) - (y[i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return x.length - y.length;
	}

	/**
	 * Takes from a CER, CEA or CUR the realm and the applications of the peer.
	 */
	private void processCapabilities(byte[] message) {
		MARBENkf peer = ownerPeer;
		if (message == null) {
			return;
		}
		String realm = peer.getDecoder().getOriginRealm(message);
		if (realm != null && realm.length() > 0) {
			peer.setOriginRealm(realm);
		}
		if (ctx().decoded != null && ctx().decoded.getCommandCode() == commandCode(message)) {
			capabilities = ctx().decoded;
		}
	}

	/**
	 * Sends a message through the machine: written if the peer is open, saved if it is closed.
	 *
	 * @param message the encoded message
	 */
	public void send(byte[] message) {
		MARBENkf peer = ownerPeer;
		ctx().message = message;
		ctx().pending = getIndex() == CLOSED ? EV_SAVE : NO_EVENT;
		peer.processEvent(EV_SEND);
	}

	/**
	 * Criteria of the messages refused while the peer manager stops (PeerManager.isStopping()): an
	 * application request is refused, the base protocol goes on.
	 *
	 * @return this machine
	 */
	public PeerStateMachine getStopCriteria() {
		return this;
	}

	/**
	 * @param commandCode a command code
	 * @param request true for a request
	 * @return true if the message is refused while the peer manager stops
	 */
	public boolean isRefusedWhileStopping(long commandCode, boolean request) {
		boolean base = commandCode == CMD_CE || commandCode == CMD_DW || commandCode == CMD_DP || commandCode == CMD_CU;
		return request && !base;
	}

	/**
	 * An application was added on the stack: only logged here; the event 61 the peer visits next sends
	 * the capabilities update.
	 *
	 * @param application the application
	 * @param remoteEntity who asked for it
	 */
	public void applicationAdded(DiameterVendorApplication application, String remoteEntity) {
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, "{0}: application {1} added by {2}",
					new Object[] { ownerPeer.getFQDN(), application, remoteEntity });
		}
	}

	public String toString() {
		return "state " + getIndex() + ", watchdog " + watchdog;
	}

	/**
	 * Hands the send result (MARBENme / MARBENle) of an application message to the session of that message,
	 * through the router, which queues it on the session's engine.
	 */
	private void resultToSession() {
		DiameterEvent result = ctx().result;
		byte[] sent = ctx().message;
		if (!(result instanceof DiameterSessionEvent) || sent == null || sent.length < TcpConnection.HEADER_LENGTH) {
			return;
		}
		int command = commandCode(sent);
		if (command == CMD_CE || command == CMD_DW || command == CMD_DP || command == CMD_CU) {
			return;
		}
		MARBENkf peer = ownerPeer;
		String sessionId = peer.getDecoder().getSessionId(sent);
		MessageRouter router = peer.getPeerManager().getStack().getRouter();
		DiameterSession session = sessionId == null ? null : router.getSessionTable().getSession(sessionId);
		if (session != null) {
			((DiameterSessionEvent) result).setDiameterSession(session);
			router.dispatchEvent(result);
		}
	}

	private static final class Context {
		int pending = NO_EVENT;
		int event = NO_EVENT;
		byte[] message;
		byte[] received;
		DiameterMessage decoded;
		DiameterEvent result;
	}

	private Context ctx() {
		return context.get();
	}

	private int takePending() {
		Context c = ctx();
		int event = c.pending;
		c.pending = NO_EVENT;
		return event;
	}

	// ------------------------------------------------------------------ raw message reading

	static boolean isSuccess(byte[] message) {
		long code = unsigned(first(message, DiameterDecoderImpl.RESULT_CODE));
		return code >= 2000 && code < 3000;
	}

	private static boolean isDpa(byte[] message) {
		return message != null && message.length >= TcpConnection.HEADER_LENGTH && commandCode(message) == CMD_DP
				&& (message[4] & 0x80) == 0;
	}

	static int commandCode(byte[] message) {
		return ((message[5] & 0xff) << 16) | ((message[6] & 0xff) << 8) | (message[7] & 0xff);
	}

	static long appId(byte[] message) {
		return readInt(message, 8) & 0xffffffffL;
	}

	private static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
				| (data[offset + 3] & 0xff);
	}

	/**
	 * @return the data of the first AVP of that code at the top level of the message (or of a grouped
	 *         AVP's data when start is 0), null if none
	 */
	static byte[] first(byte[] message, int code) {
		List<byte[]> all = all(message, code, TcpConnection.HEADER_LENGTH);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * @return the data of every AVP of that code found from the offset on
	 */
	static List<byte[]> all(byte[] data, int code, int offset) {
		List<byte[]> result = new ArrayList<byte[]>(2);
		if (data == null) {
			return result;
		}
		int position = offset;
		while (position + 8 <= data.length) {
			int avpCode = readInt(data, position);
			int flags = data[position + 4] & 0xff;
			int length = readInt(data, position + 4) & 0xffffff;
			int header = (flags & 0x80) != 0 ? 12 : 8;
			if (length < header || position + length > data.length) {
				break;
			}
			if (avpCode == code) {
				byte[] value = new byte[length - header];
				System.arraycopy(data, position + header, value, 0, value.length);
				result.add(value);
			}
			position += (length + 3) & ~3;
		}
		return result;
	}

	static long unsigned(byte[] data) {
		if (data == null || data.length < 4) {
			return -1L;
		}
		return readInt(data, 0) & 0xffffffffL;
	}
}
