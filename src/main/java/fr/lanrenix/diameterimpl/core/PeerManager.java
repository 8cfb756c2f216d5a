package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterLocalIdentity;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterSupportedApplication;
import fr.lanrenix.diameterimpl.MARBENb.TcpConnection;
import fr.lanrenix.diameterimpl.MARBENb.TransportException;
import fr.lanrenix.diameterimpl.MARBENb.TransportEndpoint;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Peer manager of a stack: builds the peers of the configuration and those that connect to the
 * stack, starts and stops them, and builds the base protocol messages (capabilities exchange,
 * watchdog, disconnection, error answers) they send.
 */
public class PeerManager {

	static Logger LOG = GatedLogger.getLogger(PeerManager.class.getName());
	static Logger EVENTS = Logger.getLogger(PeerManager.class.getName());

	// AVP codes of the base protocol (RFC 6733); Session-Id, Origin-Host, Origin-Realm and Result-Code
	// are DiameterDecoderImpl's
	static final int HOST_IP_ADDRESS = 257;
	static final int VENDOR_ID = 266;
	static final int PRODUCT_NAME = 269;
	static final int ORIGIN_STATE_ID = 278;
	static final int AUTH_APPLICATION_ID = 258;
	static final int ACCT_APPLICATION_ID = 259;
	static final int VENDOR_SPECIFIC_APPLICATION_ID = 260;
	static final int ERROR_MESSAGE = 281;
	static final int FAILED_AVP = 279;
	static final int DISCONNECT_CAUSE = 273;

	/** application id advertised by relays and proxies */
	static final long RELAY = 0xffffffffL;

	/** longest wait, in ms, for the peers to say goodbye when the stack stops */
	static final long STOP_WAIT = 3000L;

	private final DiameterStackImpl stack;
	private final TransportManager transport;
	private final SessionRegistry peers = new SessionRegistry();
	private final Timer timer;
	private final long originStateId = System.currentTimeMillis() / 1000L;
	private final AtomicInteger endToEnd = new AtomicInteger((int) (Math.random() * 0xfffff));
	private volatile boolean running;
	private volatile boolean stopping;
	private volatile DiameterDecoderImpl decoder;
	private final List<MARBENkf> restored = new java.util.concurrent.CopyOnWriteArrayList<MARBENkf>();

	public PeerManager(DiameterStackImpl stack) {
		this.stack = stack;
		this.timer = new Timer("Diameter peers " + stack.getLocalFQDN(), true);
		this.transport = new TransportManager(this);
	}

	// ------------------------------------------------------------------ lifecycle

	/**
	 * Opens the listening socket (if configured) and starts every configured peer.
	 *
	 * @throws DiameterException if the listening socket cannot be bound
	 */
	public synchronized void start() throws DiameterException {
		if (running) {
			return;
		}
		stopping = false;
		try {
			transport.start(stack.getListenAddress(), stack.getListenPort());
		} catch (TransportException e) {
			transport.stop();
			throw new DiameterException(e.getMessage(), e);
		}
		running = true;
		for (MARBENkf peer : getPeers()) {
			// peers added before the start (routes of the configuration)
			if (peer.isInitiator() && !peer.isRunning()) {
				run(peer);
			}
		}
		Map<String, String> configured = stack.getConfiguredPeers();
		if (configured != null) {
			for (Map.Entry<String, String> entry : configured.entrySet()) {
				try {
					if (peers.findByName(entry.getKey()) != null) {
						continue;
					}
					startPeer(entry.getKey(), entry.getValue());
				} catch (RuntimeException | DuplicateKeyException e) {
					if (EVENTS.isLoggable(Level.WARNING)) {
						EVENTS.log(Level.WARNING, "peer " + entry.getKey() + " not started", e);
					}
				}
			}
		}
		if (EVENTS.isLoggable(Level.INFO)) {
			EVENTS.log(Level.INFO, "{0}: peers started, listening port {1}",
					new Object[] { stack.getLocalFQDN(), Integer.valueOf(getLocalPort()) });
		}
	}

	private MARBENkf startPeer(String fqdn, String address) throws DuplicateKeyException {
		String text = address.trim();
		boolean tls = false;
		if (text.regionMatches(true, 0, "tls://", 0, 6)) {
			tls = true;
			text = text.substring(6);
		} else if (text.regionMatches(true, 0, "tcp://", 0, 6)) {
			text = text.substring(6);
		}
		TransportEndpoint endpoint = TransportEndpoint.parse(text);
		MARBENkf peer = new MARBENkf(endpoint, fqdn, this, ConnectionSide.I_CONNECTION, null, true, localAction(),
				stack.getLocalIdentity());
		peer.setTransportType(tls ? fr.lanrenix.diameter.TransportType.TLS : fr.lanrenix.diameter.TransportType.TCP);
		peer.setSecurityType(tls ? fr.lanrenix.diameter.SecurityType.Secure : fr.lanrenix.diameter.SecurityType.NotSecure);
		peers.register(fqdn, peer);
		registerMBean(peer);
		if (running) {
			run(peer);
		}
		return peer;
	}

	/**
	 * Starts the threads of an initiator peer and its first connection.
	 */
	private void run(MARBENkf peer) {
		peer.start();
		if (peer.getState() == PeerStateMachine.CLOSED && !getRouter().getApplicationRegistry().contains(0L) && !stack.isPeerPassiveStart()) {
			// no base engine to read the start flag through: start as the stack says
			peer.processEvent(PeerStateMachine.EV_START);
		}
		peer.getStateMachine().afterEvent();
	}

	/**
	 * Opens one more listening socket for incoming peers (closed by stop()).
	 *
	 * @param host the local address, null or empty for every address
	 * @param port the port, 0 for any free one
	 * @return the port bound
	 * @throws DiameterException if the socket cannot be bound
	 */
	public int openListeningPoint(String host, int port) throws DiameterException {
		try {
			return transport.listen(host, port);
		} catch (TransportException e) {
			throw new DiameterException(e.getMessage(), e);
		}
	}

	/**
	 * Adds an initiator peer while the stack runs (a route names a peer that is not known yet).
	 *
	 * @param fqdn the peer name
	 * @param hostPort its address ("host:port", optional tls:// or tcp://)
	 * @return the peer (the existing one if the name is known)
	 * @throws DiameterException if the address is wrong or the peer cannot be registered
	 */
	public synchronized MARBENkf connectPeer(String fqdn, String hostPort) throws DiameterException {
		MARBENkf existing = peers.findByName(fqdn);
		if (existing != null) {
			return existing;
		}
		try {
			return startPeer(fqdn, hostPort);
		} catch (RuntimeException | DuplicateKeyException e) {
			if (e instanceof DuplicateKeyException && peers.findByName(fqdn) != null) {
				return peers.findByName(fqdn); // its connection came in meanwhile (accept)
			}
			throw new DiameterException("peer " + fqdn + " at " + hostPort + ": " + e, e);
		}
	}

	/**
	 * Drops a peer from the peer table (its delayed removal, PeerRemovalTask).
	 *
	 * @param peer the peer
	 */
	public void removePeer(MARBENkf peer) {
		if (peer != null) {
			peers.remove(peer);
		}
	}

	/**
	 * Keeps a peer restored from the HA store: its pending requests and hop-by-hop counter go to the
	 * peer of the same address when it is built (MARBENkf constructors, through
	 * DiameterStackImpl.findPeerByAddress(address) and findByAddress).
	 *
	 * @param peer the restored peer
	 */
	public void addPeer(MARBENkf peer) {
		if (peer == null) {
			return;
		}
		if (peer.getFQDN() != null && peers.findByName(peer.getFQDN()) == null) {
			try {
				peers.register(peer.getFQDN(), peer);
				return;
			} catch (DuplicateKeyException e) {
				// kept below
			}
		}
		restored.add(peer);
	}

	/**
	 * @return the connections this stack opened
	 */
	public long getNbConnectionsCreated() {
		return transport.getCreated();
	}

	/**
	 * @return the connections this stack accepted
	 */
	public long getNbConnectionsAccepted() {
		return transport.getAccepted();
	}

	/**
	 * @return the connections open now
	 */
	public long getNbCurrentConnections() {
		return transport.getOpenConnections();
	}

	/**
	 * @return the peers open now
	 */
	public long getNbActivePeers() {
		long count = 0;
		for (MARBENkf peer : getPeers()) {
			if (peer.isOpen()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @param type a transport type (null counts every peer)
	 * @return the messages waiting in the in-queues of the peers of that transport
	 */
	public long getNbMsgInQueue(fr.lanrenix.diameter.TransportType type) {
		long count = 0;
		for (MARBENkf peer : getPeers()) {
			fr.lanrenix.diameter.TransportType peerType = peer.getTransportType() != null ? peer.getTransportType()
					: fr.lanrenix.diameter.TransportType.TCP;
			if (type == null || type == peerType) {
				count += peer.inQueue.getCount();
			}
		}
		return count;
	}

	/**
	 * Disconnects every peer (DPR/DPA when open), stops their threads and closes the sockets.
	 */
	public void stop() {
		List<MARBENkf> all;
		synchronized (this) {
			stopping = true;
			if (!running) {
				// never started, or its start failed: free what was opened
				for (MARBENkf peer : getPeers()) {
					peer.stopAndRemove();
				}
				transport.stop();
				timer.cancel();
				return;
			}
			all = getPeers();
		}
		for (MARBENkf peer : all) {
			peer.cancelReconnect();
			if (peer.isOpen()) {
				peer.processEvent(PeerStateMachine.EV_STOP);
			}
		}
		long deadline = System.currentTimeMillis() + STOP_WAIT;
		while (System.currentTimeMillis() < deadline && anyConnected(all)) {
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		for (MARBENkf peer : all) {
			peer.stopAndRemove();
		}
		transport.stop();
		timer.cancel();
		synchronized (this) {
			running = false;
		}
		if (EVENTS.isLoggable(Level.INFO)) {
			EVENTS.log(Level.INFO, "{0}: peers stopped", stack.getLocalFQDN());
		}
	}

	private static boolean anyConnected(List<MARBENkf> all) {
		for (MARBENkf peer : all) {
			int state = peer.getState();
			if (state != PeerStateMachine.CLOSED && state != PeerStateMachine.WAIT_CONN_ACK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds (or finds) the peer of an accepted connection from the CER it sent.
	 *
	 * @param connection the connection
	 * @param cer the first message received on it
	 * @return the peer, null if the CER does not name its sender
	 */
	MARBENkf accept(TcpConnection connection, byte[] cer) {
		String host = getDecoder().getOriginHost(cer);
		String realm = getDecoder().getOriginRealm(cer);
		if (host == null || host.length() == 0 || stopping) {
			return null;
		}
		MARBENkf peer = peers.findByName(host);
		MARBENkf created = null;
		if (peer == null) {
			created = new MARBENkf(connection.getRemote(), host, this, ConnectionSide.R_CONNECTION, realm, false, localAction(),
					stack.getLocalIdentity());
			try {
				peers.register(host, created);
				peer = created;
			} catch (DuplicateKeyException e) {
				// connectPeer registered it meanwhile: that peer takes the connection
				peer = peers.findByName(host);
				if (peer == null) {
					if (EVENTS.isLoggable(Level.WARNING)) {
						EVENTS.log(Level.WARNING, "peer {0} already known", host);
					}
					return null;
				}
			}
		}
		if (peer == created) {
			peer.setTransportType(fr.lanrenix.diameter.TransportType.TCP);
			peer.setSecurityType(connection instanceof fr.lanrenix.diameterimpl.MARBENb.TlsConnection
					? fr.lanrenix.diameter.SecurityType.Secure : fr.lanrenix.diameter.SecurityType.NotSecure);
			registerMBean(peer);
			if (EVENTS.isLoggable(Level.INFO)) {
				EVENTS.log(Level.INFO, "{0}: new peer {1} ({2}) from {3}",
						new Object[] { stack.getLocalFQDN(), host, realm, connection.getRemote() });
			}
		} else {
			peer.cancelCleanup();
		}
		if (realm != null && realm.length() > 0) {
			peer.setOriginRealm(realm);
		}
		if (!peer.isRunning()) {
			peer.startResponder();
		}
		connection.setAttachment(peer);
		TcpConnection responder = peer.getStateMachine().getResponderConnection();
		if (responder == null || !responder.isOpen()) {
			peer.setResponderConnection(connection);
		}
		return peer;
	}

	// ------------------------------------------------------------------ what the peers read

	/**
	 * The router holds messages for a peer (PendingCheckTask): a closed initiator peer tries to
	 * connect at once instead of waiting for its reconnection timer.
	 *
	 * @param peer the peer
	 */
	public void connectNow(MARBENkf peer) {
		if (peer == null || stopping || !running) {
			return;
		}
		if (peer.getState() == PeerStateMachine.CLOSED && peer.isInitiator()) {
			peer.cancelReconnect();
			peer.processEvent(PeerStateMachine.EV_START);
		}
	}

	/**
	 * @return the stack
	 */
	public DiameterStackImpl getStack() {
		return stack;
	}

	/**
	 * @return the router of the stack
	 */
	public MessageRouter getRouter() {
		return stack.getRouter();
	}

	/**
	 * @return the route table of the stack
	 */
	public RoutingTable getRouteTable() {
		return stack.getRouteTable();
	}

	/**
	 * @return the transport manager
	 */
	public TransportManager getTransport() {
		return transport;
	}

	/**
	 * @return the peer table (peers by FQDN)
	 */
	public SessionRegistry getPeerTable() {
		return peers;
	}

	/**
	 * @return the timer of the peers (state machine timers, delayed removals)
	 */
	public Timer getTimer() {
		return timer;
	}

	/**
	 * @return true between start() and stop()
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @return true while the stack stops: the peers say goodbye and refuse new application requests
	 */
	public boolean isStopping() {
		return stopping;
	}

	/**
	 * @return true if an agent listens: the provider of the relay (-1) or proxy (-2) context has a
	 *         listener
	 */
	public boolean hasAgentListener() {
		ApplicationRegistry applications = getApplications();
		if (applications == null) {
			return false;
		}
		for (long context : new long[] { DiameterMessageDispatcher.RELAY_ID, DiameterMessageDispatcher.PROXY_ID }) {
			if (applications.contains(context)) {
				try {
					DiameterMessageDispatcher engine = applications.get(context);
					if (engine.getProvider() != null && engine.getProvider().getDiameterListener() != null) {
						return true;
					}
				} catch (NoSuchApplicationException e) {
					// removed meanwhile
				}
			}
		}
		return false;
	}

	/**
	 * @param peer a peer
	 * @return the action of the agent route of the peer (relay, redirect, proxy, tracking), else the
	 *         action the peer was built with
	 */
	public DiameterRoute.LocalAction getLocalAction(MARBENkf peer) {
		RoutingTable routes = getRouteTable();
		DiameterRoute.LocalAction action = routes != null ? routes.getAgentAction(peer.getFQDN()) : null;
		if (action == null) {
			action = peer.getLocalAction();
		}
		return action != null ? action : DiameterRoute.LocalAction.LOCAL;
	}

	/**
	 * @param peer a peer
	 * @return true if the peer has a local agent route: its requests go to the agent listener rather
	 *         than to the application of their id
	 */
	public boolean hasAgentRoute(MARBENkf peer) {
		RoutingTable routes = getRouteTable();
		return routes != null && routes.hasAgentRoute(peer);
	}

	/**
	 * @return a decoder (raw-byte readers) on the dictionary of the stack
	 */
	public DiameterDecoderImpl getDecoder() {
		DiameterDecoderImpl result = decoder;
		if (result == null) {
			result = new DiameterDecoderImpl(new DiameterDictionaryImpl());
			decoder = result;
		}
		return result;
	}

	/**
	 * @return the number of reconnection attempts before a peer gives up, -1 for no limit
	 */
	public int getReconnectMax() {
		return stack.getReconnectMax();
	}

	/**
	 * @return the applications of the stack (engines by application id)
	 */
	public ApplicationRegistry getApplications() {
		return stack.getApplications();
	}

	/**
	 * @return the port bound for listening, -1 if none
	 */
	public int getLocalPort() {
		return transport.getLocalPort();
	}

	/**
	 * @return the peers of the stack
	 */
	@SuppressWarnings("unchecked")
	public List<MARBENkf> getPeers() {
		return new ArrayList<MARBENkf>(peers.getAll());
	}

	/**
	 * @param hostPort an address "host:port"
	 * @return the peer of that address, null if none
	 */
	public MARBENkf findByAddress(String hostPort) {
		if (hostPort == null) {
			return null;
		}
		for (MARBENkf peer : getPeers()) {
			if (hostPort.equalsIgnoreCase(peer.getAddress())) {
				return peer;
			}
		}
		for (MARBENkf peer : restored) {
			if (hostPort.equalsIgnoreCase(peer.getAddress())) {
				restored.remove(peer);
				return peer;
			}
		}
		return null;
	}

	long getWatchdogMillis() {
		return Math.max(1, stack.getWatchdogInterval()) * 1000L;
	}

	long getReconnectMillis() {
		return Math.max(1, stack.getReconnectInterval()) * 1000L;
	}

	/**
	 * @return how long a peer waits for a connection, a capabilities answer, a send result or a
	 *         disconnection answer
	 */
	long getTimeoutMillis() {
		return Math.max(1, stack.getReconnectInterval()) * 1000L;
	}

	private DiameterRoute.LocalAction localAction() {
		ApplicationRegistry applications = getApplications();
		if (applications != null && applications.contains(DiameterMessageDispatcher.RELAY_ID)) {
			return DiameterRoute.LocalAction.RELAY;
		}
		if (applications != null && applications.contains(DiameterMessageDispatcher.PROXY_ID)) {
			return DiameterRoute.LocalAction.PROXY;
		}
		return DiameterRoute.LocalAction.LOCAL;
	}

	// ------------------------------------------------------------------ error answers

	/**
	 * Builds the answer to a request refused by the base protocol.
	 *
	 * @param request the request
	 * @param errorBit true for a protocol error (E bit)
	 * @param cause the Error-Message, none if empty
	 * @param resultCode the Result-Code (5012 when not known)
	 * @return the answer (MARBENwe)
	 */
	public Object errorAnswer(byte[] request, boolean errorBit, String cause, int resultCode) {
		MARBENwe answer = newAnswer(null, request, resultCode > 0 ? resultCode : PeerStateMachine.UNABLE_TO_COMPLY, errorBit);
		if (cause != null && cause.length() > 0) {
			answer.add(octets(ERROR_MESSAGE, cause.getBytes(StandardCharsets.UTF_8), false));
		}
		return answer;
	}

	/**
	 * Builds the answer to a request that lacks an AVP.
	 *
	 * @param request the request
	 * @param errorBit true for a protocol error (E bit)
	 * @param cause the Error-Message, none if empty
	 * @param avpCode the code of the missing AVP, put in Failed-AVP when known
	 * @param resultCode the Result-Code (5012 when not known)
	 * @param avpName the name of the missing AVP (traces)
	 * @return the answer (MARBENwe)
	 */
	public Object missingAvpAnswer(byte[] request, boolean errorBit, String cause, int avpCode, int resultCode, String avpName) {
		MARBENwe answer = (MARBENwe) errorAnswer(request, errorBit, cause, resultCode);
		if (avpCode > 0) {
			MARBENxf failed = new MARBENxf();
			failed.setCode(FAILED_AVP);
			failed.setMBit(true);
			failed.add(octets(avpCode, new byte[0], true));
			answer.add(failed);
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "error answer {0} for missing AVP {1} ({2})",
					new Object[] { Integer.valueOf(resultCode), Integer.valueOf(avpCode), avpName });
		}
		return answer;
	}

	// ------------------------------------------------------------------ base messages

	/**
	 * @return a base request (application 0) with Origin-Host and Origin-Realm
	 */
	MARBENwe newRequest(MARBENkf peer, int commandCode) {
		MARBENwe message = new MARBENwe();
		message.setCommandCode(commandCode);
		message.setApplicationId(0);
		message.setRequestBit(true);
		message.setHopbyHopId(peer.getNextHopByHopId() & 0xffffffffL);
		message.setEndtoEndId(nextEndToEnd());
		message.add(octets(DiameterDecoderImpl.ORIGIN_HOST, localHost(peer).getBytes(StandardCharsets.UTF_8), true));
		message.add(octets(DiameterDecoderImpl.ORIGIN_REALM, localRealm(peer).getBytes(StandardCharsets.UTF_8), true));
		return message;
	}

	/**
	 * @return the answer to a request: same command, application and identifiers, the Session-Id of
	 *         the request if any, the Result-Code, Origin-Host and Origin-Realm
	 */
	MARBENwe newAnswer(MARBENkf peer, byte[] request, int resultCode, boolean errorBit) {
		MARBENwe message = new MARBENwe();
		message.setCommandCode(PeerStateMachine.commandCode(request));
		message.setApplicationId((int) PeerStateMachine.appId(request));
		message.setRequestBit(false);
		message.setProxiableBit((request[4] & 0x40) != 0);
		message.setErrorBit(errorBit);
		message.setHopbyHopId(getDecoder().getHopByHopId(request) & 0xffffffffL);
		message.setEndtoEndId(getDecoder().getEndToEndId(request) & 0xffffffffL);
		byte[] sessionId = PeerStateMachine.first(request, DiameterDecoderImpl.SESSION_ID);
		if (sessionId != null) {
			message.add(octets(DiameterDecoderImpl.SESSION_ID, sessionId, true));
		}
		message.add(unsigned32(DiameterDecoderImpl.RESULT_CODE, resultCode));
		message.add(octets(DiameterDecoderImpl.ORIGIN_HOST, localHost(peer).getBytes(StandardCharsets.UTF_8), true));
		message.add(octets(DiameterDecoderImpl.ORIGIN_REALM, localRealm(peer).getBytes(StandardCharsets.UTF_8), true));
		return message;
	}

	/**
	 * Adds what a CER, CEA or CUR tells of this stack: its address, vendor, product, state and
	 * applications.
	 */
	void addCapabilities(MARBENwe message, TcpConnection connection) {
		message.add(octets(HOST_IP_ADDRESS, address(connection), true));
		message.add(unsigned32(VENDOR_ID, stack.getVendorId()));
		String product = stack.getProductName();
		if (product == null || product.length() == 0) {
			product = stack.getLocalFQDN();
		}
		message.add(octets(PRODUCT_NAME, product.getBytes(StandardCharsets.UTF_8), false));
		addOriginStateId(message);
		for (long[] application : localApplications()) {
			long id = application[0];
			long vendor = application[2];
			int code = application[1] == 1 ? ACCT_APPLICATION_ID : AUTH_APPLICATION_ID;
			if (vendor != 0) {
				MARBENxf group = new MARBENxf();
				group.setCode(VENDOR_SPECIFIC_APPLICATION_ID);
				group.setMBit(true);
				group.add(unsigned32(VENDOR_ID, vendor));
				group.add(unsigned32(code, id));
				message.add(group);
			} else {
				message.add(unsigned32(code, id));
			}
		}
	}

	void addOriginStateId(MARBENwe message) {
		message.add(unsigned32(ORIGIN_STATE_ID, originStateId));
	}

	void addDisconnectCause(MARBENwe message, int cause) {
		Integer32Avp avp = new Integer32Avp();
		avp.setCode(DISCONNECT_CAUSE);
		avp.setMBit(true);
		avp.setValue(cause);
		message.add(avp);
	}

	/**
	 * @return the applications this stack serves: {id, 1 for accounting else 0, vendor id}
	 */
	List<long[]> localApplications() {
		List<long[]> result = new ArrayList<long[]>();
		ApplicationRegistry applications = getApplications();
		if (applications == null) {
			return result;
		}
		boolean relay = false;
		Set<Long> seen = new HashSet<Long>();
		for (DiameterMessageDispatcher engine : applications.getSessions().values()) {
			long id = engine.getApplicationId();
			if (id < 0) {
				relay = true;
			} else if (id != 0 && seen.add(Long.valueOf(id))) {
				DiameterSupportedApplication application = engine.getSupportedApplication();
				boolean accounting = application != null
						? application.getType() == DiameterSupportedApplication.ApplicationType.ACCT
						: engine instanceof fr.lanrenix.diameterimpl.core.MARBENa.SessionManager;
				long vendor = application != null ? application.getVendorId() : 0L;
				result.add(new long[] { id, accounting ? 1 : 0, vendor });
			}
		}
		if (relay) {
			result.add(new long[] { RELAY, 0, 0 });
		}
		return result;
	}

	/**
	 * @param cer a CER (or CEA) received
	 * @return true if the peer and this stack share an application (or one of them relays, or one of
	 *         them advertises none)
	 */
	boolean hasCommonApplication(byte[] cer) {
		Set<Long> local = new HashSet<Long>();
		for (long[] application : localApplications()) {
			local.add(Long.valueOf(application[0]));
		}
		Set<Long> remote = new HashSet<Long>();
		for (int code : new int[] { AUTH_APPLICATION_ID, ACCT_APPLICATION_ID }) {
			for (byte[] value : PeerStateMachine.all(cer, code, TcpConnection.HEADER_LENGTH)) {
				remote.add(Long.valueOf(PeerStateMachine.unsigned(value)));
			}
		}
		for (byte[] group : PeerStateMachine.all(cer, VENDOR_SPECIFIC_APPLICATION_ID, TcpConnection.HEADER_LENGTH)) {
			for (int code : new int[] { AUTH_APPLICATION_ID, ACCT_APPLICATION_ID }) {
				for (byte[] value : PeerStateMachine.all(group, code, 0)) {
					remote.add(Long.valueOf(PeerStateMachine.unsigned(value)));
				}
			}
		}
		if (local.isEmpty() || remote.isEmpty() || local.contains(Long.valueOf(RELAY))
				|| remote.contains(Long.valueOf(RELAY))) {
			return true;
		}
		for (Long id : remote) {
			if (local.contains(id)) {
				return true;
			}
		}
		return false;
	}

	String localHost(MARBENkf peer) {
		DiameterLocalIdentity identity = peer != null ? peer.getLocalIdentity() : null;
		if (identity != null && identity.getFqdn() != null && identity.getFqdn().length() > 0) {
			return identity.getFqdn();
		}
		return stack.getLocalFQDN();
	}

	String localRealm(MARBENkf peer) {
		DiameterLocalIdentity identity = peer != null ? peer.getLocalIdentity() : null;
		if (identity != null && identity.getRealm() != null && identity.getRealm().length() > 0) {
			return identity.getRealm();
		}
		return stack.getLocalRealm();
	}

	private long nextEndToEnd() {
		// high 12 bits from the clock, low 20 bits from a counter (RFC 6733 §3)
		long high = (System.currentTimeMillis() / 1000L) & 0xfffL;
		return (high << 20) | (endToEnd.incrementAndGet() & 0xfffffL);
	}

	/**
	 * @return the Address of the local end of the connection (address family then bytes)
	 */
	private byte[] address(TcpConnection connection) {
		InetAddress local = null;
		InetSocketAddress socket = connection != null ? connection.getLocalAddress() : null;
		if (socket != null) {
			local = socket.getAddress();
		}
		if (local == null || local.isAnyLocalAddress()) {
			try {
				DiameterLocalIdentity identity = stack.getLocalIdentity();
				local = identity != null && identity.getIpAddress() != null && identity.getIpAddress().length() > 0
						? InetAddress.getByName(identity.getIpAddress())
						: InetAddress.getLoopbackAddress();
			} catch (UnknownHostException e) {
				local = InetAddress.getLoopbackAddress();
			}
		}
		byte[] raw = local.getAddress();
		byte[] value = new byte[raw.length + 2];
		value[1] = (byte) (raw.length == 4 ? 1 : 2);
		System.arraycopy(raw, 0, value, 2, raw.length);
		return value;
	}

	static MARBENag octets(int code, byte[] value, boolean mandatory) {
		MARBENag avp = new MARBENag();
		avp.setCode(code);
		avp.setMBit(mandatory);
		avp.setValue(value);
		return avp;
	}

	static DiameterAVP unsigned32(int code, long value) {
		MARBENbg avp = new MARBENbg();
		avp.setCode(code);
		avp.setMBit(true);
		avp.setValue(value);
		return avp;
	}

	/**
	 * @return the JMX name of the MBean of a peer
	 */
	public ObjectName getMBeanName(MARBENkf peer) throws MalformedObjectNameException {
		Hashtable<String, String> keys = new Hashtable<String, String>();
		keys.put("type", "DiameterPeer");
		keys.put("stack", ObjectName.quote(stack.getLocalFQDN()));
		keys.put("name", ObjectName.quote(peer.getFQDN()));
		return new ObjectName("fr.lanrenix.diameter", keys);
	}

	/**
	 * Registers the MBean of a peer on the platform MBean server.
	 */
	void registerMBean(MARBENkf peer) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = getMBeanName(peer);
			if (!server.isRegistered(name)) {
				server.registerMBean(peer.getMBean(), name);
			}
		} catch (Exception e) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "MBean of {0} not registered: {1}", new Object[] { peer.getFQDN(), e.toString() });
			}
		}
	}

	/**
	 * Removes the MBean of a peer from the platform MBean server.
	 */
	void unregisterMBean(MARBENkf peer) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = getMBeanName(peer);
			if (server.isRegistered(name)) {
				server.unregisterMBean(name);
			}
		} catch (Exception e) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "MBean of {0} not unregistered: {1}", new Object[] { peer.getFQDN(), e.toString() });
			}
		}
	}

	public String toString() {
		return "peers of " + stack.getLocalFQDN();
	}
}
