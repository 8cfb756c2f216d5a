package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageDroppedEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionEvent;
import fr.lanrenix.diameter.DiameterStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The router of a stack ({@link DiameterStackImpl#getRouter()}): between the peers and the engines.
 * <ul>
 * <li>send: {@link #sendSessionMessage(MARBENoe, DiameterSession)} encodes the message of a session, chooses
 * the peer (Destination-Host, else a route of the realm and application, else an open peer of the
 * realm) and queues the bytes on it ({@link #sendToPeer(MARBENkf, byte[])});</li>
 * <li>receive: {@link #receiveMessage(byte[], MARBENkf)} finds the engine of an application message and
 * queues a work item on it;</li>
 * <li>events: {@link #dispatchEvent(DiameterEvent)} hands a session event to the engine of the session,
 * any other event to the listener of every provider;</li>
 * <li>the messages saved by a peer that closed come back through {@link #queueForResend(byte[])} and are
 * sent again on another way by the up-stream thread ({@link UpstreamWorker});</li>
 * <li>the peers with messages waiting for them would be checked by a {@link PendingCheckTask}, but nothing starts one.</li>
 * </ul>
 */
public class MessageRouter {

    static Logger logger = Logger.getLogger(MessageRouter.class.getName());

    /**
     * A peer with messages waiting for it to open again (see {@link PendingCheckTask}).
     */
    static class PendingPeer {
        private final String peerFQDN;
        private volatile long delay;
        private volatile boolean flagged;

        PendingPeer(String peerFQDN, long delay, boolean flagged) {
            this.peerFQDN = peerFQDN;
            this.delay = delay;
            this.flagged = flagged;
        }

        /** @return true when the messages go as soon as the peer is open */
        boolean isFlagged() {
            return flagged;
        }

        /** @return the FQDN of the peer */
        String getPeerFQDN() {
            return peerFQDN;
        }

        /** @return the ticks (runs of the check) left before the messages are sent again */
        long getDelay() {
            return delay;
        }

        void setDelay(long delay) {
            this.delay = delay;
        }

        @Override
        public String toString() {
            return "pending " + peerFQDN + " (" + delay + (flagged ? ", flagged)" : ")");
        }
    }

    /** The stack. */
    private final DiameterStackImpl stack;

    /** The peer manager. */
    PeerManager peerManager;

    /** The route table. */
    RoutingTable routeTable;

    /** The restore tasks of the routes in quarantine. */
    final Map<DiameterRoute, java.util.TimerTask> restoreTasks = new ConcurrentHashMap<DiameterRoute, java.util.TimerTask>();

    /** Routing rules by peer FQDN, read by the route choice of the route table (nothing fills it yet). */
    private final java.util.HashMap<String, fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule> outgoingRequests =
        new java.util.HashMap<String, fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule>();

    /** The peers with messages waiting, by FQDN. */
    final Map<String, PendingPeer> pendingPeers = new ConcurrentHashMap<String, PendingPeer>();

    /** The entries of {@link #pendingPeers} not resent yet at the last check. */
    final Collection<PendingPeer> notResentPeers = Collections.newSetFromMap(new ConcurrentHashMap<PendingPeer, Boolean>());

    /** Stops the up-stream thread. */
    volatile boolean upstreamStopped = false;

    /** Messages saved by closed peers, to send again. */
    private final FifoQueue<byte[]> upstream = new FifoQueue<byte[]>();

    private final SessionTable sessions;

    private final ApplicationRegistry applications;

    private final DiameterDecoderImpl decoder;

    private final DiameterEncoderImpl encoder;

    private final AtomicInteger endToEnd;

    /** Ids of the last requests received, for answers sent without them. */
    private final ConcurrentHashMap<RequestKey, long[]> receivedRequests = new ConcurrentHashMap<RequestKey, long[]>();

    private PendingCheckTask pendingCheck;

    private Thread upstreamThread;

    public MessageRouter(DiameterStackImpl stack, SessionTable sessions, ApplicationRegistry applications) {
        this.stack = stack;
        this.sessions = sessions;
        this.applications = applications;
        this.decoder = new DiameterDecoderImpl(stack.getDictionary());
        this.decoder.setTimeAVPCorrection(stack.isTimeAvpCorrection());
        this.encoder = new DiameterEncoderImpl(stack.getDictionary());
        // RFC 6733 3: high 12 bits from the time, low 20 bits random
        int seed = (int) ((System.currentTimeMillis() / 1000L) << 20) | new java.util.Random().nextInt(1 << 20);
        this.endToEnd = new AtomicInteger(seed);
    }

    /**
     * Sets the peer manager and the route table (made after the router).
     */
    void setPeerManagerAndRouteTable(PeerManager peers, RoutingTable routes) {
        this.peerManager = peers;
        this.routeTable = routes;
    }

    /**
     * Starts the up-stream thread.
     */
    synchronized void start() {
        if (upstreamThread != null) {
            return;
        }
        upstreamStopped = false;
        upstreamThread = new Thread(new UpstreamWorker(this), "router-upstream-" + stack.getLocalFQDN());
        upstreamThread.setDaemon(true);
        upstreamThread.start();
    }

    /**
     * Stops the up-stream thread and the pending check.
     */
    synchronized void stop() {
        upstreamStopped = true;
        if (upstreamThread != null) {
            upstreamThread.interrupt();
            upstreamThread = null;
        }
        if (pendingCheck != null) {
            pendingCheck.cancel();
            pendingCheck = null;
        }
        pendingPeers.clear();
        notResentPeers.clear();
        upstream.clear();
    }

    // ---------------------------------------------------------------- getters

    /** @return the peer manager */
    public PeerManager getPeerManager() {
        return peerManager;
    }

    /** @return the stack-wide session table */
    public SessionTable getSessionTable() {
        return sessions;
    }

    /** @return the engines by application id */
    public ApplicationRegistry getApplications() {
        return applications;
    }

    /** @return the engines by application id */
    public ApplicationRegistry getApplicationRegistry() {
        return applications;
    }

    /** @return the route table */
    public RoutingTable getRouteTable() {
        return routeTable;
    }

    /** @return the routing rules by peer FQDN */
    public java.util.HashMap<String, fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule> getOutgoingRequests() {
        return outgoingRequests;
    }

    /** @return the queue of the saved messages to send again */
    public FifoQueue<byte[]> getQueue() {
        return upstream;
    }

    // ---------------------------------------------------------------- sessions

    /**
     * Registers a new session in the session table.
     *
     * @throws DuplicateKeyException when another session has this Session-Id
     */
    public void registerSession(DiameterSession session) throws DuplicateKeyException, DiameterException {
        DiameterSession other = sessions.getSession(session.getSessionId());
        if (other != null && other != session) {
            throw new DuplicateKeyException("Session-Id already in use: " + session.getSessionId());
        }
        sessions.addSession(session);
    }

    // ---------------------------------------------------------------- send

    /**
     * Sends the message of a session.
     *
     * @return ok, rtNoRouteFound when no peer can take it, internalError when it cannot be encoded
     */
    public DiameterStatus sendSessionMessage(MARBENoe sendEvent, DiameterSession session) {
        DiameterMessage message = sendEvent.getMessage();
        DiameterStatus status = send(message, session, session != null ? session.getPeerFQDN() : null);
        if (status != DiameterStatus.ok && session instanceof MARBENrb && ((MARBENrb) session).getEngine() != null) {
            ((MARBENrb) session).getEngine().counters.failedSending();
        }
        return status;
    }

    /**
     * Sends a message of a stateless provider (no session machine).
     */
    public void sendStatelessMessage(MARBENwe message, String sessionId) {
        DiameterSession session = sessions.getSession(sessionId);
        DiameterStatus status = send(message, session, session != null ? session.getPeerFQDN() : null);
        if (status != DiameterStatus.ok && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "stateless message of session {0} not sent: {1}", new Object[] { sessionId, status });
        }
    }

    private DiameterStatus send(DiameterMessage message, DiameterSession session, String sessionPeer) {
        if (message == null) {
            return DiameterStatus.internalError;
        }
        MARBENkf peer = choosePeer(message, sessionPeer);
        if (peer == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "no route for {0}", message.getCommandCode());
            }
            return DiameterStatus.rtNoRouteFound;
        }
        if (message.getRequestBit()) {
            if (message.getHopbyHopId() == 0) {
                message.setHopbyHopId(peer.getNextHopByHopId() & 0xFFFFFFFFL);
            }
            if (message.getEndtoEndId() == 0) {
                message.setEndtoEndId(endToEnd.incrementAndGet() & 0xFFFFFFFFL);
            }
            if (message.isTransmitBitSet() && session instanceof MARBENrb && ((MARBENrb) session).getEngine() != null) {
                ((MARBENrb) session).getEngine().counters.retransmission();
            }
        } else if (message.getSessionIdAVPValue() != null) {
            long[] ids = receivedRequests.remove(new RequestKey(message.getSessionIdAVPValue(), message.getCommandCode()));
            if (ids != null && message.getHopbyHopId() == 0 && message.getEndtoEndId() == 0) {
                message.setHopbyHopId(ids[0]);
                message.setEndtoEndId(ids[1]);
            }
        }
        byte[] bytes;
        try {
            bytes = encoder.encode(message);
        } catch (DiameterInvalidMessageException e) {
            logger.log(Level.WARNING, "message not encoded: {0}", e.getMessage());
            return DiameterStatus.internalError;
        }
        if (session != null) {
            session.setFQDN(peer.getFQDN());
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "{0} bytes to {1}", new Object[] { bytes.length, peer.getFQDN() });
        }
        return sendToPeer(peer, bytes);
    }

    /**
     * The peer of a message: its route, its Destination-Host, the peer of its session, a route of its
     * realm and application, an open peer of its realm.
     */
    private MARBENkf choosePeer(DiameterMessage message, String sessionPeer) {
        if (peerManager == null) {
            return null;
        }
        SessionRegistry table = peerManager.getPeerTable();
        if (message instanceof MARBENwe) {
            DiameterRoute route = ((MARBENwe) message).getRoute();
            if (route != null) {
                MARBENkf peer = table.findByName(route.getRemotePeerFQDN());
                if (isOpen(peer)) {
                    return peer;
                }
            }
            String host = ((MARBENwe) message).getHost();
            if (host != null) {
                MARBENkf peer = table.findByName(host);
                if (isOpen(peer)) {
                    return peer;
                }
            }
        }
        String destinationHost = message.getDestinationHostAVPValue();
        if (destinationHost != null) {
            MARBENkf peer = table.findByName(destinationHost);
            if (isOpen(peer)) {
                return peer;
            }
        }
        if (!message.getRequestBit() && sessionPeer != null) {
            MARBENkf peer = table.findByName(sessionPeer);
            if (isOpen(peer)) {
                return peer;
            }
        }
        String realm = message.getDestinationRealmAVPValue();
        if (realm != null && routeTable != null) {
            long applicationId = message.getApplicationId();
            DiameterRoute selected = routeTable.selectRoute(realm, applicationId, message.getSessionIdAVPValue(), null);
            if (selected != null) {
                MARBENkf peer = table.findByName(selected.getRemotePeerFQDN());
                if (isOpen(peer)) {
                    return peer;
                }
            }
            List<MARBENl> routes = new ArrayList<MARBENl>();
            addRoutes(routes, routeTable.getRoutes(realm, applicationId));
            addRoutes(routes, routeTable.getRoutes(realm, -1L));
            Collections.sort(routes, new Comparator<MARBENl>() {
                public int compare(MARBENl a, MARBENl b) {
                    return Integer.compare(a.getMetric(), b.getMetric());
                }
            });
            for (MARBENl route : routes) {
                if (route.getRouteState() != DiameterRoute.RouteState.available
                        || (route.getQuarantineApp() != null && route.getQuarantineApp().contains(Long.valueOf(applicationId)))) {
                    continue;
                }
                MARBENkf peer = table.findByName(route.getRemotePeerFQDN());
                if (isOpen(peer)) {
                    return peer;
                }
            }
        }
        if (sessionPeer != null) {
            MARBENkf peer = table.findByName(sessionPeer);
            if (isOpen(peer) && (realm == null || realm.equalsIgnoreCase(peer.getPeerRealm()))) {
                return peer;
            }
        }
        if (realm != null) {
            for (MARBENkf peer : peerManager.getPeers()) {
                if (isOpen(peer) && realm.equalsIgnoreCase(peer.getPeerRealm())) {
                    return peer;
                }
            }
        }
        return null;
    }

    private static void addRoutes(List<MARBENl> to, List from) {
        if (from == null) {
            return;
        }
        for (Object o : from) {
            if (o instanceof MARBENl && !to.contains(o)) {
                to.add((MARBENl) o);
            }
        }
    }

    private static boolean isOpen(MARBENkf peer) {
        return peer != null && peer.isOpen();
    }

    /**
     * Queues raw bytes on a peer.
     *
     * @return ok, rtNoRouteFound without a peer
     */
    public DiameterStatus sendToPeer(MARBENkf peer, byte[] message) {
        if (peer == null || message == null) {
            return DiameterStatus.rtNoRouteFound;
        }
        peer.enqueue(new PeerQueueItem(PeerQueueItemType.DOWNSTREAM, message));
        return DiameterStatus.ok;
    }

    // ---------------------------------------------------------------- receive

    /**
     * An application message received from a peer: queued on the engine of its application.
     * A session known by its Session-Id keeps its engine; the other requests go to the engine of
     * their application, else to the relay (or redirect) or the proxy agent; the other answers go
     * to an agent, else to the engine of their application. The tracking engine gets a copy of
     * every message.
     *
     * @throws NoSuchApplicationException when no engine takes the message
     */
    public void receiveMessage(byte[] message, MARBENkf from) throws NoSuchApplicationException {
        String fromFQDN = from != null ? from.getFQDN() : null;
        long applicationId = decoder.getAppId(message) & 0xFFFFFFFFL;
        boolean request = decoder.isRequestBit(message);
        String sessionId = decoder.getSessionId(message);
        if (request && sessionId != null) {
            receivedRequests.put(new RequestKey(sessionId, decoder.getCmdCode(message)),
                new long[] { decoder.getHopByHopId(message) & 0xFFFFFFFFL, decoder.getEndToEndId(message) & 0xFFFFFFFFL });
        }
        DiameterMessageDispatcher engine = null;
        DiameterSession session = sessions.getSession(sessionId);
        if (session instanceof MARBENrb) {
            engine = ((MARBENrb) session).getEngine();
        }
        if (engine == null) {
            long id = (int) applicationId;
            if (request) {
                engine = first(id, DiameterMessageDispatcher.RELAY_ID, DiameterMessageDispatcher.PROXY_ID);
            } else {
                engine = first(DiameterMessageDispatcher.RELAY_ID, DiameterMessageDispatcher.PROXY_ID, id);
            }
        }
        if (applications.contains(DiameterMessageDispatcher.TRACKING_ID)) {
            DiameterMessageDispatcher tracking = applications.get(DiameterMessageDispatcher.TRACKING_ID);
            if (tracking != engine) {
                tracking.queueWorkItem(new MARBENq(message, fromFQDN));
            }
        }
        if (engine == null) {
            throw new NoSuchApplicationException("no engine for application " + applicationId);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "message of application {0} from {1} to {2}",
                new Object[] { applicationId, fromFQDN, engine });
        }
        engine.queueWorkItem(new MARBENq(message, fromFQDN));
    }

    private DiameterMessageDispatcher first(long... ids) {
        for (long id : ids) {
            DiameterMessageDispatcher engine = applications.sessions.get(Long.valueOf(id));
            if (engine != null) {
                return engine;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- events

    /**
     * An event of the stack, a peer or a route: a session event goes to the engine of its session,
     * any other event to the listener of every provider.
     */
    public void dispatchEvent(DiameterEvent event) {
        if (event instanceof DiameterSessionEvent) {
            DiameterSession session = ((DiameterSessionEvent) event).getDiameterSession();
            if (session instanceof MARBENrb && ((MARBENrb) session).getEngine() != null) {
                DiameterMessageDispatcher engine = ((MARBENrb) session).getEngine();
                if (event.getDiameterProvider() == null) {
                    event.setDiameterProvider(engine.getProvider());
                }
                engine.queueWorkItem(new MARBENq(event));
                return;
            }
        }
        broadcastEvent(event);
    }

    /**
     * An event for the listener of every provider.
     */
    public void broadcastEvent(final DiameterEvent event) {
        Executor pool = stack.getDownStreamThreadPool();
        for (final DiameterMessageDispatcher engine : new ArrayList<DiameterMessageDispatcher>(applications.sessions.values())) {
            final DiameterProvider provider = engine.getProvider();
            if (provider == null || provider.getDiameterListener() == null) {
                continue;
            }
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        provider.getDiameterListener().processEvent(event);
                    } catch (RuntimeException e) {
                        DiameterMessageDispatcher.errorLogger.log(Level.SEVERE, "listener of " + engine.getApplicationName() + " failed", e);
                    }
                }
            };
            try {
                pool.execute(task);
            } catch (RejectedExecutionException e) {
                task.run();
            }
        }
    }

    // ---------------------------------------------------------------- saved messages

    /**
     * A message saved by a peer that closed: queued to be sent again by the up-stream thread.
     */
    public void queueForResend(byte[] message) {
        if (message != null && !upstreamStopped) {
            upstream.put(message);
        }
    }

    /**
     * One step of the up-stream thread: takes a saved message and sends it on another way; a
     * message no peer takes is dropped and its session or provider is told.
     */
    public void resendQueued() {
        byte[] message;
        try {
            message = upstream.take();
        } catch (InterruptedException e) {
            return;
        }
        DiameterMessage decoded;
        try {
            decoded = decoder.decodeMessage(message);
        } catch (Exception e) {
            logger.log(Level.FINE, "saved message not decoded: {0}", e.getMessage());
            return;
        }
        DiameterSession session = sessions.getSession(decoded.getSessionIdAVPValue());
        if (decoded.getRequestBit()) {
            decoded.setTransmitBit(true);
        }
        DiameterStatus status = send(decoded, session, null);
        if (status == DiameterStatus.ok) {
            return;
        }
        if (session instanceof MARBENrb && ((MARBENrb) session).getEngine() != null) {
            DiameterMessageDispatcher engine = ((MARBENrb) session).getEngine();
            MARBENle failure = new MARBENle(engine.getProvider(), session, 4);
            failure.setDiameterProvider(engine.getProvider());
            engine.queueWorkItem(new MARBENq(failure));
            return;
        }
        DiameterMessageDispatcher engine = applications.sessions.get(Long.valueOf((int) decoded.getApplicationId()));
        if (engine != null) {
            DiameterMessageDroppedEvent dropped = new DiameterMessageDroppedEvent(stack, decoded,
                DiameterMessageDroppedEvent.OUT_MESSAGE_DROPPED_NO_SESSION);
            dropped.setDiameterProvider(engine.getProvider());
            engine.deliverEvent((DiameterSession) null, dropped);
        }
    }

    /**
     * Every waiting message was sent: the check stops until something waits again.
     */
    synchronized void stopPendingCheck() {
        if (pendingCheck != null && pendingPeers.isEmpty()) {
            pendingCheck.cancel();
            pendingCheck = null;
            notResentPeers.clear();
        }
    }

    /**
     * Forgets the ids of the requests whose session is gone.
     */
    void purgeRequests() {
        for (RequestKey key : receivedRequests.keySet()) {
            if (sessions.getSession(key.sessionId) == null) {
                receivedRequests.remove(key);
            }
        }
    }

    /**
     * Key of a received request: its session and command.
     */
    private static final class RequestKey {
        private final String sessionId;
        private final long commandCode;

        RequestKey(String sessionId, long commandCode) {
            this.sessionId = sessionId;
            this.commandCode = commandCode;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RequestKey)) {
                return false;
            }
            RequestKey k = (RequestKey) o;
            return commandCode == k.commandCode && sessionId.equals(k.sessionId);
        }

        @Override
        public int hashCode() {
            return sessionId.hashCode() * 31 + (int) commandCode;
        }
    }
}
