package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Told by the sessions when they end ({@link DiameterStackImpl#getSessionEndHandler()}): the ended session leaves the HA
 * store of its engine (while HA is on) and what the engines still park for it is dropped.
 */
public class SessionEndHandler {

    private static final Logger logger = Logger.getLogger(SessionEndHandler.class.getName());

    private final DiameterStackImpl stack;

    public SessionEndHandler(DiameterStackImpl stack) {
        this.stack = stack;
    }

    /**
     * A session ended.
     *
     * @param sessionId its Session-Id
     */
    public void sessionEnded(String sessionId) {
        if (sessionId == null) {
            return;
        }
        DiameterSession session = stack.getRouter().getSessionTable().getSession(sessionId);
        if (session instanceof MARBENrb && stack.isHaEnabled()) {
            DiameterMessageDispatcher engine = ((MARBENrb) session).getEngine();
            if (engine != null) {
                engine.getSessionStore().remove((MARBENrb) session);
            }
        }
        for (DiameterMessageDispatcher engine : new ArrayList<DiameterMessageDispatcher>(stack.getApplications().sessions.values())) {
            engine.sessionDeleted(sessionId);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "session {0} ended", sessionId);
        }
    }
}
