package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInitializationFailedException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageDroppedEvent;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSupportedApplication;
import fr.lanrenix.diameter.DiameterTimeoutEvent;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine of a provider: it runs the messages and events of one application.
 * <p>
 * Threads: the work items received from the peers ({@link MARBENq}, queued by the router
 * {@link MessageRouter}) run one after the other on the in thread of the engine (queue
 * {@link #appInQueue}, {@link DispatchTask}); the outgoing messages of the application run on the
 * out thread (queue {@link #appOutQueue}, {@link OutgoingMessageTask} or {@link SessionCleanupTask}); what goes
 * to the listener of the provider runs on the application pool of the stack. Requests and
 * events that reach a busy session are parked in a {@link PendingTimeoutTask} of the engine timer
 * until the session is free, or dropped after {@link DiameterStackImpl#getPendingTimeout()} ms (3000 ms for the relay,
 * proxy and tracking engines).
 * <p>
 * Options (provider properties, all optional): {@code application.id} (the id of the application,
 * else the dictionary gives it from the name), {@code application.vendor} (vendor id, 0),
 * {@code application.type} ({@code auth} | {@code acct}), {@code stateless} (false),
 * {@code stateless.keep} (true), {@code trace} (false), {@code session.deleted.events} (true),
 * {@code session.reuse.delay} (ms before a deleted session may be reused from the pool, 0),
 * {@code engine.threads} (threads of the in queue, 1), {@code pending.period} (ms, 500).
 */
public abstract class DiameterMessageDispatcher {

    /** Traces of the engines. */
    public static Logger tracer = GatedLogger.getLogger(DiameterMessageDispatcher.class.getName());

    /** Errors of the engines. */
    public static Logger errorLogger = Logger.getLogger(DiameterMessageDispatcher.class.getName());

    /** Application id of the relay (and redirect) agent engine. */
    public static final long RELAY_ID = -1L;
    /** Application id of the proxy agent engine. */
    public static final long PROXY_ID = -2L;
    /** Application id of the tracking engine. */
    public static final long TRACKING_ID = -3L;
    /** Application id of the local redirect routes (the redirect agent runs on the relay engine, -1). */
    public static final long REDIRECT_ID = -4L;

    private static final int CREATED = 0;
    private static final int INITIALIZED = 1;
    private static final int STARTED = 2;
    private static final int STOPPED = 3;
    private static final int DEAD = 4;

    /** The stack. */
    public DiameterStackImpl diameterStack;

    /** The provider of the engine. */
    public DiameterProviderImpl provider;

    /** Decoder bound to the dictionary of the engine. */
    public DiameterDecoderImpl decoder;

    /** Encoder bound to the dictionary of the engine. */
    public DiameterEncoderImpl encoder;

    /** Traces of the threads of this engine are on. */
    public boolean traceEnabled;

    /** Stateless engine: received messages go to the listener without a session machine. */
    public boolean stateless;

    /** Drop, failure, retransmission and time-out counters. */
    public final Counters counters = new Counters();

    /** Sessions ready for reuse. */
    public ConcurrentLinkedQueue<DiameterSession> sessionPool = new ConcurrentLinkedQueue<DiameterSession>();

    /** Deleted sessions waiting for their reuse delay (null when the sessions are not pooled with a delay). */
    public DelayQueue<MARBENrb> delayedSessions;

    /** Monitor of the stop of the parking task; {@link #stopWaiting} is true while the stop waits. */
    public final Object stopLock = new Object();

    /** Monitor of the parking task; {@link #pendingTaskScheduled} is true while it is scheduled. */
    public final Object pendingLock = new Object();

    public volatile boolean stopWaiting;

    public volatile boolean pendingTaskScheduled;

    /** Work items waiting for the in thread. */
    public final LinkedBlockingQueue<Runnable> appInQueue = new LinkedBlockingQueue<Runnable>();

    /** Outgoing messages waiting for the out thread. */
    public final LinkedBlockingQueue<Runnable> appOutQueue = new LinkedBlockingQueue<Runnable>();

    private final Properties options;
    private final String applicationName;
    private final String realm;
    private final DiameterDictionaryImpl dictionary;
    private final int applicationId;
    private final int vendorId;
    private final boolean keepStatelessData;
    private final boolean sessionDeletedEvents;
    private final long reuseDelay;
    private final int inThreads;
    private final long pendingPeriod;
    private final DiameterSupportedApplication.ApplicationType applicationType;

    private Timer timer;
    private ThreadPoolExecutor inExecutor;
    private ThreadPoolExecutor outExecutor;
    private Thread poolWorker;
    private PendingTimeoutTask pendingTask;
    private volatile int state = CREATED;

    private final ConcurrentHashMap<String, Object> statelessData = new ConcurrentHashMap<String, Object>();

    private final AtomicLong requestsReceived = new AtomicLong();
    private final AtomicLong answersReceived = new AtomicLong();
    private final AtomicLong nbResponses = new AtomicLong();
    private final AtomicLong totalRespRecvTime = new AtomicLong();
    private final AtomicLong nbRespProcessed = new AtomicLong();
    private final AtomicLong totalRespProcessTime = new AtomicLong();

    /**
     * @param stack the stack
     * @param properties the options of the provider
     * @param applicationName the name of the application
     * @param dictionary the dictionary, the one of the stack when null
     * @param realm the realm of the provider
     * @throws DiameterInitializationFailedException when the application is unknown
     */
    public DiameterMessageDispatcher(DiameterStackImpl stack, Properties properties, String applicationName, DiameterDictionaryImpl dictionary, String realm)
            throws DiameterInitializationFailedException {
        if (stack == null) {
            throw new DiameterInitializationFailedException("no stack");
        }
        diameterStack = stack;
        this.options = properties != null ? properties : new Properties();
        this.dictionary = dictionary != null ? dictionary : stack.getDictionary();
        this.realm = realm != null ? realm : stack.getLocalRealm();
        String id = options.getProperty("application.id");
        if (id != null) {
            try {
                this.applicationId = (int) Long.decode(id.trim()).longValue();
            } catch (NumberFormatException e) {
                throw new DiameterInitializationFailedException("bad application.id: " + id, e);
            }
        } else {
            this.applicationId = this.dictionary.findApplicationId(applicationName);
            if (applicationId == -1 && this.dictionary.findApplicationName(-1) != null
                    && !this.dictionary.findApplicationName(-1).equalsIgnoreCase(applicationName)) {
                throw new DiameterInitializationFailedException("unknown application: " + applicationName);
            }
        }
        String name = applicationName;
        if (name == null) {
            name = this.dictionary.findApplicationName(applicationId);
        }
        this.applicationName = name != null ? name : String.valueOf(applicationId);
        this.vendorId = Integer.parseInt(options.getProperty("application.vendor", "0").trim());
        this.stateless = Boolean.parseBoolean(options.getProperty("stateless", "false").trim());
        this.keepStatelessData = Boolean.parseBoolean(options.getProperty("stateless.keep", "true").trim());
        this.traceEnabled = Boolean.parseBoolean(options.getProperty("trace", "false").trim());
        this.sessionDeletedEvents = Boolean.parseBoolean(options.getProperty("session.deleted.events", "true").trim());
        this.reuseDelay = Long.parseLong(options.getProperty("session.reuse.delay", "0").trim());
        this.inThreads = Math.max(1, Integer.parseInt(options.getProperty("engine.threads", "1").trim()));
        this.pendingPeriod = Math.max(10L, Long.parseLong(options.getProperty("pending.period", "500").trim()));
        String type = options.getProperty("application.type");
        if (type != null) {
            this.applicationType = "acct".equalsIgnoreCase(type.trim())
                ? DiameterSupportedApplication.ApplicationType.ACCT : DiameterSupportedApplication.ApplicationType.AUTH;
        } else {
            this.applicationType = defaultApplicationType();
        }
        decoder = new DiameterDecoderImpl(this.dictionary);
        decoder.setTimeAVPCorrection(stack.isTimeAvpCorrection());
        encoder = new DiameterEncoderImpl(this.dictionary);
        if (tracer.isLoggable(Level.FINE)) {
            tracer.log(Level.FINE, "engine of {0} (application {1}) created",
                new Object[] { this.applicationName, applicationId });
        }
    }

    /**
     * @return the kind of application when no option tells it
     */
    protected DiameterSupportedApplication.ApplicationType defaultApplicationType() {
        return applicationId == 3 ? DiameterSupportedApplication.ApplicationType.ACCT
            : DiameterSupportedApplication.ApplicationType.AUTH;
    }

    // ---------------------------------------------------------------- sessions (subclasses)

    /**
     * Creates a session for a message.
     *
     * @param sessionId the Session-Id, a new one when null
     * @param message the first message of the session
     * @param server true for a server session (the message was received)
     * @return the session, null if it cannot be made
     */
    public abstract DiameterSession createSession(String sessionId, DiameterMessage message, boolean server);

    /**
     * Creates a session without a message.
     */
    public abstract DiameterSession createSession(String sessionId, boolean server);

    // ---------------------------------------------------------------- accessors

    public String getApplicationName() {
        return applicationName;
    }

    public DiameterDictionaryImpl getDictionary() {
        return dictionary;
    }

    public int getApplicationId() {
        return applicationId;
    }

    /**
     * @return the vendor id of the application
     */
    public int getVendorId() {
        return vendorId;
    }

    public String getRealm() {
        return realm;
    }

    /**
     * @return the decoder of the engine
     */
    public DiameterDecoderImpl getDecoder() {
        return decoder;
    }

    /**
     * @return the encoder of the engine
     */
    public DiameterEncoderImpl getEncoder() {
        return encoder;
    }

    public DiameterProvider getProvider() {
        return provider;
    }

    public void setProvider(DiameterProviderImpl provider) {
        this.provider = provider;
    }

    public Properties getOptions() {
        return options;
    }

    /**
     * @return the timer of the engine (session timers, parking task), made at the first call
     */
    public synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("engine-timer-" + applicationName, true);
            timer.schedule(new PurgeTask(this, timer), 60000L, 60000L);
        }
        return timer;
    }

    /**
     * @return the application advertised in the capability exchange
     */
    public DiameterSupportedApplication getSupportedApplication() {
        return new SupportedApplication(applicationName, applicationId & 0xFFFFFFFFL, vendorId, applicationType);
    }

    /**
     * @return true while the engine takes new sessions and messages
     */
    public boolean isRunning() {
        return state == STARTED || state == INITIALIZED;
    }

    /**
     * @return true for a stateless engine
     */
    public boolean isStateless() {
        return stateless;
    }

    /**
     * @return true when a stateless engine keeps the data of its exchanges
     */
    public boolean isKeepStatelessData() {
        return keepStatelessData;
    }

    /**
     * @return the data kept for a Session-Id by a stateless engine, null if none
     */
    public Object getStatelessData(String sessionId) {
        return sessionId == null ? null : statelessData.get(sessionId);
    }

    /**
     * @return true for the relay agent engine
     */
    public boolean isRelay() {
        return applicationId == RELAY_ID;
    }

    /**
     * @return true for the proxy agent engine
     */
    public boolean isProxy() {
        return applicationId == PROXY_ID;
    }

    /**
     * @return true for the tracking engine
     */
    public boolean isTracking() {
        return applicationId == TRACKING_ID;
    }

    /**
     * @return true when the listener gets the session deleted events
     */
    public boolean isSessionDeletedEvents() {
        return sessionDeletedEvents;
    }

    /**
     * @return true when the deleted sessions wait {@link #getReuseDelay()} ms before reuse
     */
    public boolean hasReuseDelay() {
        return reuseDelay > 0;
    }

    /**
     * @return the reuse delay of the deleted sessions (ms)
     */
    public long getReuseDelay() {
        return reuseDelay;
    }

    /**
     * @return the HA store of the sessions of the engine
     */
    public ProviderHandle getSessionStore() {
        return ConnectionRegistry.getInstance().getOrCreate("sessions-" + applicationId, diameterStack.isHaEnabled());
    }

    /**
     * @return the HA store of the work items waiting in the engine
     */
    public ProviderHandle getRequestStore() {
        return ConnectionRegistry.getInstance().getOrCreate("requests-" + applicationId, diameterStack.isHaEnabled());
    }

    /**
     * @return the HA store of the routes of the application
     */
    public ProviderHandle getRouteStore() {
        return ConnectionRegistry.getInstance().getOrCreate("routes-" + applicationId, diameterStack.isHaEnabled());
    }

    /**
     * Starts the thread that moves the sessions whose reuse delay is over into the pool.
     */
    public synchronized void startPoolWorker() {
        if (poolWorker != null || delayedSessions == null) {
            return;
        }
        final SessionQueueWorker worker = new SessionQueueWorker(this);
        poolWorker = new Thread(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted() && state != DEAD) {
                    worker.run();
                }
            }
        }, "engine-pool-" + applicationName);
        poolWorker.setDaemon(true);
        poolWorker.start();
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Initializes the engine: threads and registration in the application registry of the stack.
     *
     * @return 0 done, 1 the engine is dead or its application is taken by another engine
     */
    public synchronized int initialize() {
        if (state == DEAD) {
            return 1;
        }
        if (state == INITIALIZED || state == STARTED) {
            return 0;
        }
        ApplicationRegistry registry = diameterStack.getApplications();
        if (registry.sessions.get(Long.valueOf(applicationId)) != this) {
            try {
                registry.add(this);
            } catch (DuplicateKeyException e) {
                errorLogger.log(Level.WARNING, "application {0} has already an engine", applicationId);
                return 1;
            }
        }
        if (inExecutor == null || inExecutor.isShutdown()) {
            inExecutor = new ThreadPoolExecutor(inThreads, inThreads, 0L, TimeUnit.MILLISECONDS, appInQueue,
                DiameterStackImpl.threads("engine-in-" + applicationName));
        }
        if (outExecutor == null || outExecutor.isShutdown()) {
            outExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, appOutQueue,
                DiameterStackImpl.threads("engine-out-" + applicationName));
        }
        state = INITIALIZED;
        if (tracer.isLoggable(Level.FINE)) {
            tracer.log(Level.FINE, "engine of {0} initialized", applicationName);
        }
        return 0;
    }

    /**
     * Starts the engine (initializes it first when needed).
     *
     * @return 0 done, 1 not possible
     */
    public synchronized int start() {
        if (state != INITIALIZED && state != STARTED) {
            int rc = initialize();
            if (rc != 0) {
                return rc;
            }
        }
        state = STARTED;
        if (tracer.isLoggable(Level.FINE)) {
            tracer.log(Level.FINE, "engine of {0} started", applicationName);
        }
        return 0;
    }

    /**
     * Graceful stop: new work is refused, the parked and queued work ends first (10 s at most).
     *
     * @return 0 done, 1 not this application or the engine is dead
     */
    public int stopGracefully(String appName, String appHandle) {
        if (!stopping(appName)) {
            return 1;
        }
        long deadline = System.currentTimeMillis() + 10000L;
        synchronized (pendingLock) {
            if (pendingTaskScheduled && pendingTask != null) {
                stopWaiting = true;
                pendingTask.setStopRequested(true);
            }
        }
        synchronized (stopLock) {
            long left;
            while (stopWaiting && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    stopLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        synchronized (pendingLock) {
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            pendingTaskScheduled = false;
            stopWaiting = false;
        }
        shutdown(inExecutor, deadline);
        shutdown(outExecutor, deadline);
        if (tracer.isLoggable(Level.FINE)) {
            tracer.log(Level.FINE, "engine of {0} stopped", applicationName);
        }
        return 0;
    }

    /**
     * Immediate stop: the parked and queued work is dropped.
     *
     * @return 0 done, 1 not this application or the engine is dead
     */
    public int stopImmediately(String appName, String appHandle) {
        if (!stopping(appName)) {
            return 1;
        }
        stopNow();
        return 0;
    }

    /**
     * The engine dies: stopped at once, out of the application registry, its provider out of the stack.
     *
     * @return 0 done, 1 already dead
     */
    public int die() {
        synchronized (this) {
            if (state == DEAD) {
                return 1;
            }
            state = DEAD;
        }
        stopNow();
        try {
            if (diameterStack.getApplications().sessions.get(Long.valueOf(applicationId)) == this) {
                diameterStack.getApplications().remove(this);
            }
        } catch (NullPointerException e) {
            // not registered
        }
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
            }
        }
        if (poolWorker != null) {
            poolWorker.interrupt();
        }
        diameterStack.providerDied(provider);
        if (tracer.isLoggable(Level.FINE)) {
            tracer.log(Level.FINE, "engine of {0} dead", applicationName);
        }
        return 0;
    }

    /**
     * Marks the engine stopped before a stop.
     *
     * @return false when the stop is for another application or the engine is dead
     */
    private synchronized boolean stopping(String appName) {
        if ((appName != null && !appName.equalsIgnoreCase(applicationName)) || state == DEAD) {
            return false;
        }
        state = STOPPED;
        return true;
    }

    private void stopNow() {
        synchronized (pendingLock) {
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            pendingTaskScheduled = false;
        }
        synchronized (stopLock) {
            stopWaiting = false;
            stopLock.notifyAll();
        }
        if (inExecutor != null) {
            inExecutor.shutdownNow();
        }
        if (outExecutor != null) {
            outExecutor.shutdownNow();
        }
        appInQueue.clear();
        appOutQueue.clear();
    }

    private static void shutdown(ThreadPoolExecutor executor, long deadline) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || !executor.awaitTermination(left, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- incoming work

    /**
     * Queues a work item (a message from a peer, or an event) for the in thread.
     */
    public void queueWorkItem(MARBENq item) {
        item.setApplicationId(applicationId);
        if (!isRunning()) {
            dropIncoming(item);
            return;
        }
        if (diameterStack.isHaEnabled()) {
            getRequestStore().add(item);
        }
        try {
            inExecutor.execute(new DispatchTask(this, item));
        } catch (RejectedExecutionException e) {
            dropIncoming(item);
        }
    }

    /**
     * Queues a message restored from the HA store: raw bytes and events as work items, a decoded
     * message as an outgoing message.
     */
    public void queueRestored(QueuedMessage queued) {
        if (queued.getRawBytes() != null) {
            queueWorkItem(new MARBENq(queued.getRawBytes(), null));
        } else if (queued.getEvent() != null) {
            queueWorkItem(new MARBENq(queued.getEvent()));
        } else if (queued.getMessage() != null) {
            DiameterEvent event = new DiameterEvent(provider != null ? provider : this);
            event.setDiameterProvider(provider);
            event.setApplicationData(queued.getMessage());
            dispatchEvent(event);
        }
    }

    /**
     * Parks a received request until its session is free.
     */
    public void parkRequest(String sessionId, MARBENq item) {
        synchronized (pendingLock) {
            pendingTask().addRequest(sessionId, item);
        }
        if (tracer.isLoggable(Level.FINER)) {
            tracer.log(Level.FINER, "request of session {0} parked", sessionId);
        }
    }

    /**
     * Parks an outgoing event until its session is free.
     */
    public void parkEvent(String sessionId, DiameterEvent event) {
        synchronized (pendingLock) {
            pendingTask().addEvent(sessionId, event);
        }
        if (tracer.isLoggable(Level.FINER)) {
            tracer.log(Level.FINER, "outgoing message of session {0} parked", sessionId);
        }
    }

    private PendingTimeoutTask pendingTask() {
        if (!pendingTaskScheduled || pendingTask == null) {
            pendingTask = new PendingTimeoutTask(this);
            getTimer().schedule(pendingTask, pendingPeriod, pendingPeriod);
            pendingTaskScheduled = true;
        }
        return pendingTask;
    }

    private void dropIncoming(MARBENq item) {
        if (item.getMessage() != null) {
            deliverEvent((DiameterSession) null, new DiameterMessageDroppedEvent(diameterStack, item.getMessage(),
                DiameterMessageDroppedEvent.IN_MESSAGE_DROPPED_NO_SESSION));
        }
    }

    private void dropOutgoing(DiameterMessage message) {
        deliverEvent((DiameterSession) null, new DiameterMessageDroppedEvent(diameterStack, message,
            DiameterMessageDroppedEvent.OUT_MESSAGE_DROPPED_NO_SESSION));
    }

    /**
     * Removes an answer rewritten on the way out (relay with {@link DiameterStackImpl#isRelayRewrite()}) of the
     * private AVP of the stack before it goes up.
     */
    public static byte[] removePrivateAVP(DiameterMessageDispatcher engine, byte[] message) {
        return engine.decoder.removePrivateAVP(message);
    }

    // ---------------------------------------------------------------- outgoing work

    /**
     * An outgoing message of the application (event data), or an event for the listener.
     */
    public void dispatchEvent(DiameterEvent event) {
        Object data = event.getApplicationData();
        if (!(data instanceof DiameterMessage)) {
            deliverEvent((DiameterSession) null, event);
            return;
        }
        DiameterMessage message = (DiameterMessage) data;
        String sessionId = message.getSessionIdAVPValue();
        if (!isRunning()) {
            dropOutgoing(message);
            return;
        }
        try {
            if (stateless) {
                if (keepStatelessData && sessionId != null && message.getRequestBit()) {
                    statelessData.put(sessionId, message);
                }
                outExecutor.execute(new SessionCleanupTask(this, event));
                return;
            }
            DiameterSession session = diameterStack.getRouter().getSessionTable().getSession(sessionId);
            if (session instanceof MARBENrb && ((MARBENrb) session).isOutgoingBlocked()) {
                parkEvent(sessionId, event);
                return;
            }
            outExecutor.execute(new OutgoingMessageTask(this, event));
        } catch (RejectedExecutionException e) {
            dropOutgoing(message);
        }
    }

    // ---------------------------------------------------------------- delivery to the listener

    /**
     * An event for the listener of the provider.
     */
    public void deliverEvent(DiameterSession session, DiameterEvent event) {
        if (event instanceof DiameterMessageDroppedEvent) {
            int cause = ((DiameterMessageDroppedEvent) event).getCause();
            if (isRelay() || isProxy() || isTracking()) {
                counters.droppedForwarded();
            } else if (cause == DiameterMessageDroppedEvent.OUT_MESSAGE_DROPPED_NO_SESSION
                    || cause == DiameterMessageDroppedEvent.OUT_MESSAGE_DROPPED_TIMEDOUT) {
                counters.droppedSent();
            } else {
                counters.dropped();
            }
        } else if (event instanceof DiameterTimeoutEvent) {
            counters.timeout();
        }
        if (event.getDiameterProvider() == null) {
            event.setDiameterProvider(provider);
        }
        deliver(new EventDispatchTask(this, event), event);
    }

    /**
     * A message for the listener of the provider, after the machine of its session.
     */
    public void deliverMessage(DiameterSession session, DiameterMessage message) {
        count(message);
        DiameterMessageEvent event = new DiameterMessageEvent(provider, session, message);
        if (session != null) {
            event.setSenderOriginHost(session.getPeerFQDN());
        }
        deliver(new MessageEventTask(this, event), event);
    }

    /**
     * A message received by a stateless engine: straight to the listener.
     */
    public void deliverStatelessMessage(MARBENrb session, DiameterMessage message, String from) {
        count(message);
        if (keepStatelessData && message.getSessionIdAVPValue() != null && message.getRequestBit()) {
            statelessData.put(message.getSessionIdAVPValue(), message);
        }
        deliver(new MessageDeliveryTask(this, message, session, from), message);
    }

    private void count(DiameterMessage message) {
        if (message.getRequestBit()) {
            requestsReceived.incrementAndGet();
        } else {
            answersReceived.incrementAndGet();
        }
    }

    private void deliver(Runnable task, Object what) {
        if (provider == null || provider.getDiameterListener() == null) {
            if (tracer.isLoggable(Level.FINE)) {
                tracer.log(Level.FINE, "no listener on {0}: {1} not delivered", new Object[] { applicationName, what });
            }
            return;
        }
        Executor pool = diameterStack.getAppThreadPool();
        try {
            pool.execute(task);
        } catch (RejectedExecutionException e) {
            task.run();
        }
    }

    // ---------------------------------------------------------------- sessions ending

    /**
     * A session of the engine was deleted: what is parked for it is dropped, its stateless data removed.
     */
    public void sessionDeleted(String sessionId) {
        if (sessionId == null) {
            return;
        }
        statelessData.remove(sessionId);
        PendingTimeoutTask task;
        synchronized (pendingLock) {
            task = pendingTaskScheduled ? pendingTask : null;
        }
        if (task != null) {
            task.dropRequests(sessionId);
            task.dropEvents(sessionId);
        }
    }

    /**
     * Removes the data kept for a Session-Id by a stateless engine.
     */
    public void removeStatelessData(String sessionId) {
        if (sessionId != null) {
            statelessData.remove(sessionId);
        }
    }

    /**
     * Adds the definitions of a grammar file to the dictionary.
     */
    public void extendGrammar(String grammarLocation) throws DiameterException {
        dictionary.loadGrammar(grammarLocation);
    }

    // ---------------------------------------------------------------- statistics

    /**
     * Time from a received request to the answer sent (server side).
     */
    public void addRespRecvTime(long time) {
        totalRespRecvTime.addAndGet(time);
    }

    public void incrementNbResponses() {
        nbResponses.incrementAndGet();
    }

    /**
     * Time from a sent request to the processing of its answer (client side).
     */
    public void addRespProcessTime(long time) {
        totalRespProcessTime.addAndGet(time);
    }

    public void incrementNbRespProcessed() {
        nbRespProcessed.incrementAndGet();
    }

    /**
     * @return the requests received
     */
    public long getNbRequestsReceived() {
        return requestsReceived.get();
    }

    /**
     * @return the answers received
     */
    public long getNbAnswersReceived() {
        return answersReceived.get();
    }

    public long getNbResponses() {
        return nbResponses.get();
    }

    public long getTotalRespRecvTime() {
        return totalRespRecvTime.get();
    }

    public long getNbRespProcessed() {
        return nbRespProcessed.get();
    }

    public long getTotalRespProcessTime() {
        return totalRespProcessTime.get();
    }

    @Override
    public String toString() {
        return "engine " + applicationName + " (" + applicationId + ")";
    }

    /**
     * Drop, failure, retransmission and time-out counters of an engine.
     */
    public static class Counters {
        private final AtomicLong dropped = new AtomicLong();
        private final AtomicLong droppedForwarded = new AtomicLong();
        private final AtomicLong droppedSent = new AtomicLong();
        private final AtomicLong failedSending = new AtomicLong();
        private final AtomicLong retransmissions = new AtomicLong();
        private final AtomicLong timeouts = new AtomicLong();

        public void dropped() {
            dropped.incrementAndGet();
        }

        public void droppedForwarded() {
            droppedForwarded.incrementAndGet();
        }

        public void droppedSent() {
            droppedSent.incrementAndGet();
        }

        public void failedSending() {
            failedSending.incrementAndGet();
        }

        public void retransmission() {
            retransmissions.incrementAndGet();
        }

        public void timeout() {
            timeouts.incrementAndGet();
        }

        /** @return received messages dropped */
        public long getDropped() {
            return dropped.get();
        }

        /** @return messages of an agent dropped */
        public long getDroppedForwarded() {
            return droppedForwarded.get();
        }

        /** @return outgoing messages dropped */
        public long getDroppedSent() {
            return droppedSent.get();
        }

        /** @return messages the router could not send */
        public long getFailedSending() {
            return failedSending.get();
        }

        /** @return retransmitted requests sent */
        public long getRetransmissions() {
            return retransmissions.get();
        }

        /** @return time-outs */
        public long getTimeouts() {
            return timeouts.get();
        }
    }
}
