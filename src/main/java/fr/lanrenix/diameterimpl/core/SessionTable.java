package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stack-wide table of the live sessions, by Session-Id ({@link MessageRouter#getSessionTable()}).
 * It also makes the new Session-Id values (RFC 6733 8.8).
 */
public class SessionTable {

    private static final Logger logger = Logger.getLogger(SessionTable.class.getName());

    private final ConcurrentHashMap<String, DiameterSession> sessions = new ConcurrentHashMap<String, DiameterSession>();

    /**
     * The live sessions.
     */
    public final Collection<DiameterSession> liveSessions = sessions.values();

    private final AtomicLong created = new AtomicLong();

    /**
     * High 32 bits of the Session-Id: the start time of the table in seconds.
     */
    private final long high = (System.currentTimeMillis() / 1000L) & 0xFFFFFFFFL;

    /**
     * Low 32 bits of the Session-Id: a counter.
     */
    private final AtomicLong low = new AtomicLong();

    /**
     * Idle time (ms) after which {@link #purge()} deletes a session with no open exchange; 0 never.
     */
    private final long idleTimeout;

    public SessionTable(long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * @return the session of this Session-Id, null if none
     */
    public DiameterSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return sessions.get(sessionId);
    }

    /**
     * Adds a session.
     *
     * @throws DiameterException when another session already has this Session-Id
     */
    public void addSession(DiameterSession session) throws DiameterException {
        String sessionId = session.getSessionId();
        if (sessionId == null) {
            throw new DiameterException("session without Session-Id");
        }
        DiameterSession other = sessions.putIfAbsent(sessionId, session);
        if (other != null && other != session) {
            throw new DiameterException("Session-Id already in use: " + sessionId);
        }
        if (other == null) {
            created.incrementAndGet();
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "session {0} added, {1} live", new Object[] { sessionId, sessions.size() });
        }
    }

    /**
     * Removes a session.
     */
    public void removeSession(DiameterSession session) {
        if (session == null || session.getSessionId() == null) {
            return;
        }
        sessions.remove(session.getSessionId(), session);
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "session {0} removed, {1} live", new Object[] { session.getSessionId(), sessions.size() });
        }
    }

    /**
     * @return a new Session-Id: {@code <fqdn>;<high 32 bits>;<low 32 bits>}
     */
    public String newSessionId(String fqdn) {
        long n = low.incrementAndGet();
        long h = (high + (n >>> 32)) & 0xFFFFFFFFL;
        return fqdn + ";" + h + ";" + (n & 0xFFFFFFFFL);
    }

    /**
     * @return the number of sessions added since the table was made
     */
    public long getCreatedCount() {
        return created.get();
    }

    /**
     * Purges the table: terminated sessions leave it, and so do the sessions idle for longer than the
     * idle time-out (they are deleted).
     */
    public void purge() {
        long now = System.currentTimeMillis();
        for (DiameterSession session : new ArrayList<DiameterSession>(sessions.values())) {
            if (!(session instanceof MARBENrb)) {
                continue;
            }
            MARBENrb s = (MARBENrb) session;
            if (s.isTerminated()) {
                sessions.remove(s.getSessionId(), s);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "terminated session {0} purged", s.getSessionId());
                }
            } else if (idleTimeout > 0 && s.getOpenTransactions() == 0 && s.getLastActivityTime() > 0
                    && now - s.getLastActivityTime() > idleTimeout) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "idle session {0} deleted", s.getSessionId());
                }
                try {
                    s.delete();
                } finally {
                    sessions.remove(s.getSessionId(), s);
                }
            }
        }
    }

    /**
     * @return the number of live sessions
     */
    public int size() {
        return sessions.size();
    }
}
