package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterHA;
import fr.lanrenix.diameter.DiameterListeningPoint;
import fr.lanrenix.diameter.DiameterLocalIdentity;
import fr.lanrenix.diameter.DiameterMessageFactory;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.TransportType;
import fr.lanrenix.diameterimpl.MARBENb.TransportEndpoint;
import fr.lanrenix.diameterimpl.interfaces.ietf.baseacct.DiameterBaseAcctProviderImpl;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The Diameter stack: it makes and wires every part of a node, in this order: the log manager,
 * the HA registry ({@link ConnectionRegistry}), the dictionary and the message factory, the application
 * registry and the session table, the thread pools and the timer, the router {@link MessageRouter},
 * the peer manager {@link PeerManager}, the route table {@link RoutingTable}, the licence gate, the
 * provider of the base application (id 0), the MBeans; the peer manager starts last (listening
 * socket, connection of the configured peers). {@link #stop()} undoes it all.
 * <p>
 * Threads: the peers have their own threads (peer manager); the router has an up-stream thread
 * ({@link UpstreamWorker}, on the general pool); each engine has an in thread and an out thread; the
 * listeners are called on the application pool; the events of the stack, the peers and the routes
 * reach the listeners on the down-stream pool; the peers write on the transport pool. One timer
 * runs the stack cleanup ({@link StackCleanupTask}) and the pending check of the router.
 * <p>
 * Configuration (the properties of the stack, all optional; times in seconds unless told):
 * {@code listen.address}, {@code listen.port}, {@code peers} ({@code fqdn=host:port,...}),
 * {@code watchdog.interval} (30), {@code reconnect.interval} (30), {@code reconnect.max} (-1),
 * {@code pending.timeout} (ms, 30000), {@code routes} ({@code realm,applicationId,peerFQDN[,metric];...}),
 * {@code ha.enable} (false; on when a DiameterHA store is given under {@code DiameterHA.ENABLE_HA}), {@code ha.mode}
 * (Auto | BulkAuto | BulkUser), {@code ha.bulk} (true), {@code management.agent} (false),
 * {@code management.port} (0: a free port), {@code crypt.avps} (false), {@code crypt.password},
 * {@code crypt.hmac.key}, {@code session.pooling} (false), {@code session.idle.timeout} (0 never),
 * {@code cleanup.period} (60), {@code threads} (2), {@code app.threads} (1), {@code transport.threads} (2),
 * {@code downstream.threads} (2), {@code request.timeout} (30), {@code peer.cleanup.delay} (30),
 * {@code peer.paused} (false), {@code peer.passive.start} (false), {@code peer.discard.applications} (false),
 * {@code peer.reject.unsupported} (false), {@code capability.events} (true), {@code tls.write.retries} (-1),
 * {@code time.avp.correction} (false), {@code relay.agent} (false), {@code relay.rewrite} (false),
 * {@code relay.realm.rewrite} (false), {@code relay.answers.listener} (false), {@code relay.noroute.result}
 * (DIAMETER_UNABLE_TO_DELIVER), {@code routing.sequential} (false), {@code routes.named} (false),
 * {@code acct.auto.answer} (false).
 */
public class DiameterStackImpl implements DiameterStack {

    static Logger logger = Logger.getLogger(DiameterStackImpl.class.getName());

    /** The session table (purged by {@link StackCleanupTask}). */
    SessionTable sessionTable;

    private final String localFQDN;
    private final String localRealm;
    private final Properties properties;

    // configuration
    private final String listenAddress;
    private final int listenPort;
    private final Map<String, String> configuredPeers;
    private final int watchdogInterval;
    private final int reconnectInterval;
    private final int reconnectMax;
    private final long pendingTimeout;
    private final boolean haEnabled;
    private final boolean haBulk;
    private final boolean managementAgent;
    private final int managementPort;
    private final boolean cryptAvps;
    private final boolean sessionPooling;
    private final int requestTimeout;
    private final int peerCleanupDelay;
    private final boolean peerPaused;
    private final boolean peerPassiveStart;
    private final boolean peerDiscardApplications;
    private final boolean peerRejectUnsupported;
    private final boolean capabilityEvents;
    private final int tlsWriteRetries;
    private final boolean timeAvpCorrection;
    private final boolean relayAgent;
    private final boolean relayRewrite;
    private final boolean relayRealmRewrite;
    private final boolean relayAnswersListener;
    private final String relayNoRouteResult;
    private final boolean routingSequential;
    private final boolean namedRoutes;
    private final boolean acctAutoAnswer;

    // parts
    private DiameterLogManager logManager;
    private final DiameterDictionaryImpl dictionary;
    private final DiameterMessageFactoryImpl messageFactory;
    private final ApplicationRegistry applications;
    private final MessageRouter router;
    private PeerManager peerManager;
    private final RoutingTable routeTable;
    private final LicenceCheck licence = new LicenceCheck();
    private MessageCrypter crypter;
    private final SessionEndHandler sessionEnd;
    private final Timer timer;
    private final ThreadPoolExecutor threadPool;
    private final ThreadPoolExecutor appThreadPool;
    private final ThreadPoolExecutor transportOutThreadPool;
    private final ThreadPoolExecutor downStreamThreadPool;
    private final DiameterStackMBeanImpl mBean;
    private ObjectName mBeanName;

    private final Map<String, DiameterProviderImpl> providers = new ConcurrentHashMap<String, DiameterProviderImpl>();
    private final Map<DiameterProviderImpl, ObjectName> providerMBeans = new ConcurrentHashMap<DiameterProviderImpl, ObjectName>();
    private final List<DiameterListeningPoint> listeningPoints = new CopyOnWriteArrayList<DiameterListeningPoint>();
    private final Set<String> peerFQDNs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final List<fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule> routingRules =
        new CopyOnWriteArrayList<fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule>();
    private final AtomicLong transactionAttempts = new AtomicLong();
    private final AtomicLong transactions = new AtomicLong();
    private volatile boolean stopped = false;

    public DiameterStackImpl(String localFQDN, String localRealm, Properties properties) throws DiameterException {
        this(localFQDN, localRealm, properties, null);
    }

    public DiameterStackImpl(String localFQDN, String localRealm, Properties properties, Handler logHandler) throws DiameterException {
        if (localFQDN == null || localRealm == null) {
            throw new NullPointerException();
        }
        this.localFQDN = localFQDN;
        this.localRealm = localRealm;
        this.properties = properties != null ? properties : new Properties();

        listenAddress = text("listen.address", null);
        listenPort = number("listen.port", TransportEndpoint.DEFAULT_PORT);
        configuredPeers = parsePeers(text("peers", null));
        watchdogInterval = number("watchdog.interval", 30);
        reconnectInterval = number("reconnect.interval", 30);
        reconnectMax = number("reconnect.max", -1);
        pendingTimeout = number("pending.timeout", 30000);
        Object ha = this.properties.get(DiameterHA.ENABLE_HA);
        DiameterHA haStore = ha instanceof DiameterHA ? (DiameterHA) ha : null;
        haEnabled = flag("ha.enable", false) || haStore != null;
        haBulk = flag("ha.bulk", true);
        managementAgent = flag("management.agent", false);
        managementPort = number("management.port", 0);
        cryptAvps = flag("crypt.avps", false);
        sessionPooling = flag("session.pooling", false);
        requestTimeout = Math.max(1, number("request.timeout", 30));
        peerCleanupDelay = Math.max(0, number("peer.cleanup.delay", 30));
        peerPaused = flag("peer.paused", false);
        peerPassiveStart = flag("peer.passive.start", false);
        peerDiscardApplications = flag("peer.discard.applications", false);
        peerRejectUnsupported = flag("peer.reject.unsupported", false);
        capabilityEvents = flag("capability.events", true);
        tlsWriteRetries = number("tls.write.retries", -1);
        timeAvpCorrection = flag("time.avp.correction", false);
        relayAgent = flag("relay.agent", false);
        relayRewrite = flag("relay.rewrite", false);
        relayRealmRewrite = flag("relay.realm.rewrite", false);
        relayAnswersListener = flag("relay.answers.listener", false);
        relayNoRouteResult = text("relay.noroute.result", "DIAMETER_UNABLE_TO_DELIVER");
        routingSequential = flag("routing.sequential", false);
        namedRoutes = flag("routes.named", false);
        acctAutoAnswer = flag("acct.auto.answer", false);

        // log manager
        try {
            logManager = DiameterLogManager.getInstance(logHandler);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "log manager not set up: {0}", e.toString());
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "stack {0} of {1}: starting", new Object[] { localFQDN, localRealm });
        }

        // HA registry: the caller's store (in the properties under DiameterHA.ENABLE_HA), the peers' cache;
        // a stack without HA leaves the registry of a running HA stack as it is
        ConnectionRegistry registry = ConnectionRegistry.getInstance();
        if (haEnabled || !registry.isEnabled() || registry.getHandler().stopped) {
            registry.setHandler(this);
            registry.setEnabled(haEnabled);
            registry.setMode(haMode(text("ha.mode", null)));
            registry.setStore(haStore);
            registry.getOrCreate(MARBENkf.HA_CACHE_NAME, haEnabled);
        }

        // dictionary and message factory
        dictionary = new DiameterDictionaryImpl();
        dictionary.setStack(this);
        messageFactory = new DiameterMessageFactoryImpl();
        messageFactory.setDictionary(dictionary);

        // engines and sessions
        applications = new ApplicationRegistry();
        sessionTable = new SessionTable(number("session.idle.timeout", 0) * 1000L);
        sessionEnd = new SessionEndHandler(this);

        // threads
        timer = new Timer("stack-timer-" + localFQDN, true);
        threadPool = pool("stack-" + localFQDN, Math.max(2, number("threads", 2)));
        appThreadPool = pool("app-" + localFQDN, Math.max(1, number("app.threads", 1)));
        transportOutThreadPool = pool("transport-out-" + localFQDN, Math.max(1, number("transport.threads", 2)));
        downStreamThreadPool = pool("downstream-" + localFQDN, Math.max(1, number("downstream.threads", 2)));

        // router, peers, routes
        router = new MessageRouter(this, sessionTable, applications);
        routeTable = new RoutingTable();
        try {
            peerManager = new PeerManager(this);
            routeTable.configure(peerManager);
            routeTable.setEngine(peerManager);
            router.setPeerManagerAndRouteTable(peerManager, routeTable);
            addConfiguredRoutes(text("routes", null));

            if (cryptAvps) {
                getMessageCrypter();
            }

            // the base application: every stack has its engine (id 0)
            Properties base = new Properties();
            base.setProperty("application.id", "0");
            createProvider(dictionary.findApplicationName(0), base);

            // management
            mBean = new DiameterStackMBeanImpl(this);
            registerStackMBean();

            long cleanup = Math.max(1, number("cleanup.period", 60)) * 1000L;
            timer.schedule(new StackCleanupTask(this), cleanup, cleanup);
            timer.schedule(new TimerTask() {
                public void run() {
                    router.purgeRequests();
                }
            }, cleanup, cleanup);

            if (haEnabled) {
                ConnectionRegistry.getInstance().runA(MARBENkf.HA_CACHE_NAME);
            }

            // start: router, then the peers
            router.start();
            peerManager.start();
            if (listenAddress != null) {
                listeningPoints.add(new ListeningPointImpl("aaa://" + listenAddress + ":" + peerManager.getLocalPort()));
            }
        } catch (DiameterException e) {
            stop();
            throw e;
        } catch (RuntimeException e) {
            stop();
            throw new DiameterException("stack " + localFQDN + " not started: " + e, e);
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "stack {0} of {1} started", new Object[] { localFQDN, localRealm });
        }
    }

    // ---------------------------------------------------------------- configuration helpers

    private String text(String key, String byDefault) {
        String value = properties.getProperty(key);
        if (value == null || value.trim().length() == 0) {
            return byDefault;
        }
        return value.trim();
    }

    private int number(String key, int byDefault) {
        String value = text(key, null);
        if (value == null) {
            return byDefault;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "{0}: not a number ({1}), {2} used", new Object[] { key, value, byDefault });
            return byDefault;
        }
    }

    private boolean flag(String key, boolean byDefault) {
        String value = text(key, null);
        return value == null ? byDefault : Boolean.parseBoolean(value);
    }

    private static HAMode haMode(String name) {
        for (HAMode mode : HAMode.values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        if (name != null) {
            logger.log(Level.WARNING, "ha.mode: unknown mode {0}, {1} used", new Object[] { name, HAMode.Auto });
        }
        return HAMode.Auto;
    }

    private static Map<String, String> parsePeers(String list) {
        Map<String, String> peers = new LinkedHashMap<String, String>();
        if (list == null) {
            return Collections.unmodifiableMap(peers);
        }
        for (String item : list.split(",")) {
            item = item.trim();
            int eq = item.indexOf('=');
            if (eq <= 0 || eq == item.length() - 1) {
                if (item.length() > 0) {
                    logger.log(Level.WARNING, "peers: bad entry {0}", item);
                }
                continue;
            }
            peers.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
        }
        return Collections.unmodifiableMap(peers);
    }

    private void addConfiguredRoutes(String list) {
        if (list == null) {
            return;
        }
        for (String item : list.split(";")) {
            item = item.trim();
            if (item.length() == 0) {
                continue;
            }
            String[] f = item.split(",");
            try {
                if (f.length < 3) {
                    throw new IllegalArgumentException("realm,applicationId,peerFQDN[,metric]");
                }
                String peer = f[2].trim();
                long applicationId = Long.decode(f[1].trim()).longValue();
                int metric = f.length > 3 ? Integer.parseInt(f[3].trim()) : 0;
                MARBENl route = new MARBENl(f[0].trim(), (int) applicationId, dictionary.findApplicationName((int) applicationId),
                    peer, configuredPeers.get(peer), metric, false);
                routeTable.addRoute(route);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "routes: bad entry {0}: {1}", new Object[] { item, e.getMessage() });
            }
        }
    }

    private static ThreadPoolExecutor pool(String name, int size) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), threads(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * @return a factory of daemon threads named {@code <name>-<n>} (stack pools, engine threads)
     */
    static ThreadFactory threads(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    // ---------------------------------------------------------------- DiameterStack

    public String getLocalRealm() {
        return localRealm;
    }

    public String getLocalFQDN() {
        return localFQDN;
    }

    public DiameterLocalIdentity getLocalIdentity() {
        String address = listenAddress;
        if (address == null) {
            try {
                address = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                address = InetAddress.getLoopbackAddress().getHostAddress();
            }
        }
        return new LocalIdentity(localFQDN, localRealm, address);
    }

    public DiameterMessageFactory getDiameterMessageFactory() {
        return messageFactory;
    }

    /**
     * Creates the provider of an application, or gives back the one it has. The kind of provider
     * comes from the property {@code agent} (a {@link DiameterRoute.LocalAction} name: {@code RELAY},
     * {@code REDIRECT}, {@code PROXY}, {@code TRACKING}) or from the application: the relay application of the dictionary gives the
     * relay provider, the base accounting application (3) the base accounting provider, any other
     * application the plain provider. The engine of the provider is started.
     */
    public DiameterProvider createDiameterProvider(String applicationName, Properties properties) throws DiameterException {
        if (stopped) {
            throw new DiameterException("stack " + localFQDN + " is stopped");
        }
        return createProvider(applicationName, properties);
    }

    private synchronized DiameterProviderImpl createProvider(String applicationName, Properties options) throws DiameterException {
        Properties p = new Properties();
        if (options != null) {
            p.putAll(options);
        }
        String type = p.getProperty("agent");
        type = type == null ? "" : type.trim().toUpperCase();
        long applicationId;
        if ("RELAY".equals(type) || "REDIRECT".equals(type)) {
            applicationId = DiameterMessageDispatcher.RELAY_ID;
        } else if ("PROXY".equals(type)) {
            applicationId = DiameterMessageDispatcher.PROXY_ID;
        } else if ("TRACKING".equals(type)) {
            applicationId = DiameterMessageDispatcher.TRACKING_ID;
        } else if (p.getProperty("application.id") != null) {
            try {
                applicationId = (int) Long.decode(p.getProperty("application.id").trim()).longValue();
            } catch (NumberFormatException e) {
                throw new DiameterException("bad application.id: " + p.getProperty("application.id"));
            }
        } else {
            applicationId = dictionary.findApplicationId(applicationName);
            String relayName = dictionary.findApplicationName(-1);
            if (applicationId == -1 && (relayName == null || !relayName.equalsIgnoreCase(applicationName))) {
                throw new DiameterException("unknown application: " + applicationName);
            }
        }
        p.setProperty("application.id", String.valueOf(applicationId));

        DiameterMessageDispatcher existing = applications.sessions.get(Long.valueOf(applicationId));
        if (existing != null && existing.getProvider() != null) {
            return (DiameterProviderImpl) existing.getProvider();
        }
        String name = applicationName;
        if (name == null || name.length() == 0) {
            name = dictionary.findApplicationName((int) applicationId);
        }
        if (name == null) {
            name = type.length() > 0 ? type.toLowerCase() : String.valueOf(applicationId);
        }

        DiameterProviderImpl provider;
        if (applicationId == DiameterMessageDispatcher.RELAY_ID || applicationId == DiameterMessageDispatcher.PROXY_ID) {
            fr.lanrenix.diameterimpl.core.MARBENb.MARBENb agent = new fr.lanrenix.diameterimpl.core.MARBENb.MARBENb(this, p, name, dictionary, localRealm);
            if (applicationId == DiameterMessageDispatcher.PROXY_ID) {
                agent.setAgentMode(DiameterRoute.LocalAction.PROXY);
            } else if ("REDIRECT".equals(type)) {
                agent.setAgentMode(DiameterRoute.LocalAction.REDIRECT);
            } else {
                agent.setAgentMode(DiameterRoute.LocalAction.RELAY);
            }
            provider = agent;
        } else if (applicationId == DiameterMessageDispatcher.TRACKING_ID) {
            provider = new fr.lanrenix.diameterimpl.core.MARBENc.MARBENa(this, p, name, dictionary, localRealm);
        } else if (applicationId == 3) {
            provider = new DiameterBaseAcctProviderImpl(this, p, name, dictionary, localRealm);
        } else {
            provider = new DiameterProviderImpl(this, p, name, dictionary, localRealm);
        }
        DiameterMessageDispatcher engine = provider.getEngine();
        if (engine == null || engine.start() != 0) {
            if (engine != null) {
                engine.die();
            }
            throw new DiameterException("engine of " + name + " not started");
        }
        providers.put(name.toLowerCase(), provider);
        registerProviderMBean(provider, name);
        if (haEnabled) {
            // what the HA store holds for the engine: routes, then sessions, then waiting work items
            for (ProviderHandle cache : new ProviderHandle[] { engine.getRouteStore(), engine.getSessionStore(), engine.getRequestStore() }) {
                ConnectionRegistry.getInstance().runA(cache.getName());
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "provider of {0} ({1}) created", new Object[] { name, applicationId });
        }
        return provider;
    }

    public DiameterProvider getDiameterProvider(String applicationName) {
        if (applicationName == null) {
            return null;
        }
        DiameterProviderImpl provider = providers.get(applicationName.toLowerCase());
        if (provider != null) {
            return provider;
        }
        for (DiameterMessageDispatcher engine : applications.sessions.values()) {
            if (engine.getApplicationName().equalsIgnoreCase(applicationName)) {
                return engine.getProvider();
            }
        }
        return null;
    }

    /**
     * A provider whose engine died leaves the stack.
     */
    void providerDied(DiameterProviderImpl provider) {
        if (provider == null) {
            return;
        }
        providers.values().remove(provider);
        ObjectName name = providerMBeans.remove(provider);
        unregister(name);
    }

    public DiameterListeningPoint createDiameterListeningPoint(String uri) throws DiameterException {
        URI u;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            throw new DiameterException("bad listening point " + uri, e);
        }
        if (u.getHost() == null) {
            throw new DiameterException("bad listening point " + uri);
        }
        int port = u.getPort() < 0 ? TransportEndpoint.DEFAULT_PORT : u.getPort();
        int bound = peerManager.openListeningPoint(u.getHost(), port);
        DiameterListeningPoint point = new ListeningPointImpl(u.getScheme() + "://" + u.getHost() + ":" + bound);
        listeningPoints.add(point);
        return point;
    }

    public List<DiameterListeningPoint> getDiameterListeningPoints() {
        return new ArrayList<DiameterListeningPoint>(listeningPoints);
    }

    public DiameterRoute createDiameterRoute(String realm, long applicationId, String applicationName, String peerFQDN,
            String peerAddress, int metric, boolean local) throws DiameterException {
        if (realm == null || peerFQDN == null) {
            throw new DiameterException("a route needs a realm and a peer");
        }
        if (peerManager.getPeerTable().findByName(peerFQDN) == null) {
            String address = peerAddress != null ? peerAddress : configuredPeers.get(peerFQDN);
            if (address == null) {
                throw new DiameterException("peer " + peerFQDN + " unknown and without address");
            }
            peerManager.connectPeer(peerFQDN, address);
        }
        return new MARBENl(realm, applicationId, applicationName, peerFQDN, peerAddress, metric, local);
    }

    public DiameterStatus addDiameterRoute(DiameterRoute route) {
        if (route == null) {
            return DiameterStatus.internalError;
        }
        return routeTable.addRoute(toRecord(route));
    }

    public DiameterStatus removeDiameterRoute(DiameterRoute route) throws DiameterException {
        if (route == null) {
            return DiameterStatus.rtNoRouteFound;
        }
        routeTable.removeRoute(toRecord(route));
        return DiameterStatus.ok;
    }

    private static MARBENl toRecord(DiameterRoute route) {
        if (route instanceof MARBENl) {
            return (MARBENl) route;
        }
        return new MARBENl(route.getRealm(), route.getApplicationId(), route.getApplicationName(),
            route.getRemotePeerFQDN(), route.getIpAddress(), route.getMetric(), false);
    }

    public List<DiameterRoute> getDiameterRoutes() {
        return new ArrayList<DiameterRoute>(routeTable.getAllRoutes());
    }

    /**
     * Takes a route out of use for an application during delayMs; it comes back by itself
     * (route state change events both times).
     */
    public void quarantineDiameterRoute(DiameterRoute route, long applicationId, String reason, long delayMs) {
        routeTable.quarantine(route, Long.valueOf(applicationId), reason, delayMs);
    }

    /**
     * Creates and adds a route to a peer (aaa://fqdn:port) in the background; the listener of the
     * provider of the application gets a DiameterAsyncRouteCreationEvent.
     */
    public void createDiameterRouteAsync(String applicationName, String realm, String peerURI, int metric) {
        threadPool.execute(new RouteCreationTask(this, applicationName, realm, peerURI, metric));
    }

    public DiameterPeer getDiameterPeer(String fqdn) {
        return peerManager == null ? null : peerManager.getPeerTable().findByName(fqdn);
    }

    // ---------------------------------------------------------------- shutdown

    /**
     * Stops the stack: the peers disconnect, the engines die, the timer and pools stop, the MBeans
     * leave the MBean server, the port is freed.
     */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        if (peerManager != null) {
            try {
                peerManager.stop();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "peer manager stop: {0}", e.toString());
            }
        }
        for (DiameterMessageDispatcher engine : new ArrayList<DiameterMessageDispatcher>(applications.sessions.values())) {
            try {
                engine.die();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "engine stop: {0}", e.toString());
            }
        }
        for (DiameterProviderImpl provider : new ArrayList<DiameterProviderImpl>(providers.values())) {
            providerDied(provider);
        }
        router.stop();
        routeTable.cancelQuarantines();
        timer.cancel();
        threadPool.shutdownNow();
        appThreadPool.shutdownNow();
        transportOutThreadPool.shutdownNow();
        downStreamThreadPool.shutdownNow();
        unregister(mBeanName);
        mBeanName = null;
        listeningPoints.clear();
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "stack {0} of {1} stopped", new Object[] { localFQDN, localRealm });
        }
    }

    // ---------------------------------------------------------------- MBeans

    private static String quote(String s) {
        return ObjectName.quote(s == null ? "" : s);
    }

    private void registerStackMBean() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("fr.lanrenix.diameter:type=DiameterStack,name=" + quote(localFQDN));
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(mBean, name);
            mBeanName = name;
        } catch (Exception e) {
            logger.log(Level.WARNING, "stack MBean not registered: {0}", e.toString());
        }
    }

    private void registerProviderMBean(DiameterProviderImpl provider, String applicationName) {
        if (provider.getMBean() == null) {
            return;
        }
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("fr.lanrenix.diameter:type=DiameterProvider,stack=" + quote(localFQDN)
                + ",name=" + quote(applicationName));
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(provider.getMBean(), name);
            providerMBeans.put(provider, name);
        } catch (Exception e) {
            logger.log(Level.WARNING, "provider MBean not registered: {0}", e.toString());
        }
    }

    private static void unregister(ObjectName name) {
        if (name == null) {
            return;
        }
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "MBean {0} not unregistered: {1}", new Object[] { name, e.toString() });
        }
    }

    // ---------------------------------------------------------------- parts

    /** @return the router */
    public MessageRouter getRouter() {
        return router;
    }

    /** @return the router: it passes the received messages up to the engines */
    public MessageRouter getUpStreamHandler() {
        return router;
    }

    /** @return the peer manager */
    public PeerManager LANRENIXCb() {
        return peerManager;
    }

    /** @return the peer manager */
    public PeerManager getPeerManager() {
        return peerManager;
    }

    /** @return the route table */
    public RoutingTable getRouteTable() {
        return routeTable;
    }

    /** @return the engines by application id */
    public ApplicationRegistry getApplications() {
        return applications;
    }

    /** @return the dictionary of the stack */
    public DiameterDictionaryImpl getDictionary() {
        return dictionary;
    }

    /** @return the log manager */
    public DiameterLogManager getLogManager() {
        return logManager;
    }

    /** @return the licence gate */
    public LicenceCheck MARBENzb() {
        return licence;
    }

    /** @return the AVP crypter of relayed messages */
    public synchronized MessageCrypter getMessageCrypter() {
        if (crypter == null) {
            crypter = new MessageCrypter();
            String password = text("crypt.password", null);
            if (password != null) {
                crypter.setPassword(password);
            }
            String key = text("crypt.hmac.key", null);
            if (key != null) {
                crypter.setHmacKey(key);
            }
        }
        return crypter;
    }

    /** @return what is told when a session ends */
    public SessionEndHandler getSessionEndHandler() {
        return sessionEnd;
    }

    /** @return the pool on which the peers write */
    public Executor LANRENIXDb() {
        return transportOutThreadPool;
    }

    public Executor getThreadPool() {
        return threadPool;
    }

    public Executor getAppThreadPool() {
        return appThreadPool;
    }

    public Executor getTransportOutThreadPool() {
        return transportOutThreadPool;
    }

    public Executor getDownStreamThreadPool() {
        return downStreamThreadPool;
    }

    // ---------------------------------------------------------------- peers

    /**
     * @return the peer of this address (host:port), null if none
     */
    public MARBENkf findPeerByAddress(String hostPort) {
        return peerManager == null ? null : peerManager.findByAddress(hostPort);
    }

    /**
     * A peer of the stack is known by its FQDN.
     */
    public void addPeerFQDN(String fqdn) {
        if (fqdn != null) {
            peerFQDNs.add(fqdn);
        }
    }

    /**
     * A peer restored from the HA store joins the peer table.
     */
    public void addPeer(MARBENkf peer) {
        if (peer != null && peerManager != null) {
            peerManager.addPeer(peer);
            addPeerFQDN(peer.getFQDN());
        }
    }

    /**
     * A peer leaves the stack: peer table and routes.
     */
    public void removePeer(MARBENkf peer) {
        if (peer == null) {
            return;
        }
        try {
            routeTable.removePeerRoutes(peer);
        } catch (NoSuchRouteException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "routes of {0}: {1}", new Object[] { peer.getFQDN(), e.getMessage() });
            }
        }
        if (peerManager != null) {
            peerManager.removePeer(peer);
        }
        peerFQDNs.remove(peer.getFQDN());
    }

    // ---------------------------------------------------------------- redirect and routing rules

    /**
     * Adds a rule of the relay agent (redirect hosts of a host or of a realm, route choice).
     */
    public void addRoutingRule(fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule rule) {
        if (rule != null) {
            routingRules.add(rule);
        }
    }

    /**
     * @return the enabled rule of this destination host (its origin), null if none
     */
    public fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule findHostRule(String destinationHost) {
        if (destinationHost == null) {
            return null;
        }
        for (fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule rule : sortedRules()) {
            if (rule.isEnabled() && destinationHost.equalsIgnoreCase(rule.getOrigin())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * @return the enabled rule of this application (or of every application, key -1) and realm (its name), null if none
     */
    public fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule findRealmRule(int applicationId, String realm) {
        if (realm == null) {
            return null;
        }
        for (fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule rule : sortedRules()) {
            if (rule.isEnabled() && realm.equalsIgnoreCase(rule.getName())
                    && (rule.getKey() == applicationId || rule.getKey() == -1L)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * @return the order of the first enabled rule matching the realm, command and application, -1 if none
     */
    public int findRouteChoice(String destinationRealm, long applicationId, int commandCode) {
        String applicationName = dictionary.findApplicationName((int) applicationId);
        if (applicationName == null) {
            applicationName = String.valueOf(applicationId);
        }
        for (fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule rule : sortedRules()) {
            if (rule.isEnabled() && rule.matches(destinationRealm, commandCode, applicationName)) {
                return (int) rule.getOrder();
            }
        }
        return -1;
    }

    private List<fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule> sortedRules() {
        List<fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule> rules =
            new ArrayList<fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule>(routingRules);
        Collections.sort(rules);
        return rules;
    }

    // ---------------------------------------------------------------- flags and parameters

    public String getListenAddress() {
        return listenAddress;
    }

    public int getListenPort() {
        return listenPort;
    }

    /** @return the configured peers: FQDN to host:port, in the configured order */
    public Map<String, String> getConfiguredPeers() {
        return configuredPeers;
    }

    public int getWatchdogInterval() {
        return watchdogInterval;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public int getReconnectMax() {
        return reconnectMax;
    }

    /** @return the product name of the capability exchange */
    public String getProductName() {
        String version = StackVersion.version;
        return version != null && version.length() > 0 ? version : localFQDN;
    }

    /** @return the vendor id of the capability exchange */
    public long getVendorId() {
        return 0L;
    }

    public int getManagementPort() {
        return managementPort;
    }

    /** @return true when the management agent is to run */
    public boolean isManagementAgentEnabled() {
        return managementAgent;
    }

    /** @return true when the sessions are not pooled */
    public boolean isSessionPoolingDisabled() {
        return !sessionPooling;
    }

    /** @return true when AVPs of relayed messages are encrypted */
    public boolean isCryptAvps() {
        return cryptAvps;
    }

    /** @return true when the relay rewrites the forwarded requests and their answers */
    public boolean isRelayRewrite() {
        return relayRewrite;
    }

    /** @return true when the relay rewrites the realm of the forwarded messages */
    public boolean isRelayRealmRewrite() {
        return relayRealmRewrite;
    }

    /** @return true when the stack is a relay agent */
    public boolean isRelayAgent() {
        return relayAgent;
    }

    /** @return true when the named route table is kept */
    public boolean isNamedRoutes() {
        return namedRoutes;
    }

    /** @return true when the relay listener gets the answers */
    public boolean isRelayAnswersListener() {
        return relayAnswersListener;
    }

    /** @return true when the routes are tried one after the other */
    public boolean isRoutingSequential() {
        return routingSequential;
    }

    /** @return the name of the result code of the answer the relay gives without route */
    public String getRelayNoRouteResult() {
        return relayNoRouteResult;
    }

    /** @return true when HA is on */
    public boolean isHaEnabled() {
        return haEnabled;
    }

    /** @return true when the HA stores keep the bytes of their objects at once */
    public boolean isHaBulk() {
        return haBulk;
    }

    /** @return true when the accounting requests are answered by the stack */
    public boolean isAcctAutoAnswer() {
        return acctAutoAnswer;
    }

    /** @return the time (ms) after which a parked message is dropped */
    public long getPendingTimeout() {
        return pendingTimeout;
    }

    /** @return the time-out (s) of the requests sent to a peer */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    /** @return the delay (s) before a closed peer leaves the stack */
    public int getPeerCleanupDelay() {
        return peerCleanupDelay;
    }

    /** @return true when the peers start with their traffic paused */
    public boolean isPeerPaused() {
        return peerPaused;
    }

    /** @return true when the time AVPs are corrected */
    public boolean isTimeAvpCorrection() {
        return timeAvpCorrection;
    }

    /** @return what gets the capability events (the router), null when they are off */
    public Object getCapabilityEventTarget() {
        return capabilityEvents ? router : null;
    }

    /** @return how many times a zero TLS write is tried again, -1 without limit */
    public int getTlsWriteRetries() {
        return tlsWriteRetries;
    }

    /** @return true when the peers do not pass the application messages up */
    public boolean isPeerDiscardApplications() {
        return peerDiscardApplications;
    }

    /** @return true when a peer answers itself the commands it does not support */
    public boolean isPeerRejectUnsupported() {
        return peerRejectUnsupported;
    }

    /** @return true when the peers wait to be started */
    public boolean isPeerPassiveStart() {
        return peerPassiveStart;
    }

    /** One more request (transaction attempt). */
    public long incrementTransactionAttempts() {
        return transactionAttempts.incrementAndGet();
    }

    /** One more answer (transaction). */
    public long incrementTransactions() {
        return transactions.incrementAndGet();
    }

    // ---------------------------------------------------------------- statistics (MBean)

    public long getNbProviders() {
        return providers.size();
    }

    public long getNbListeningPoints() {
        return listeningPoints.size();
    }

    public long getNbConnectionsCreated() {
        return peerManager == null ? 0 : peerManager.getNbConnectionsCreated();
    }

    public long getNbConnectionsAccepted() {
        return peerManager == null ? 0 : peerManager.getNbConnectionsAccepted();
    }

    public long getNbCurrentConnections() {
        return peerManager == null ? 0 : peerManager.getNbCurrentConnections();
    }

    public long getNbActivePeers() {
        return peerManager == null ? 0 : peerManager.getNbActivePeers();
    }

    public long getNbMsgInQueue(TransportType type) {
        return peerManager == null ? 0 : peerManager.getNbMsgInQueue(type);
    }

    public long getNbRoutes() {
        return routeTable.getRouteCount();
    }

    public String[] getRoutes() {
        List<DiameterRoute> routes = getDiameterRoutes();
        String[] result = new String[routes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(routes.get(i));
        }
        return result;
    }

    public long getNbRejectedRequestsDiscardedDueToLicense() {
        return licence.getRefusals();
    }

    public long getNbTransactions() {
        return transactions.get();
    }

    public long getNbTransactionAttempts() {
        return transactionAttempts.get();
    }

    public long getNbActiveSessions() {
        return sessionTable.size();
    }

    public String getStackVersion() {
        return StackVersion.version;
    }

    @Override
    public String toString() {
        return "stack " + localFQDN + " (" + localRealm + ")";
    }
}
