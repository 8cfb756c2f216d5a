package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Told by the sessions when they end ({@link MARBENqc#MARBENpb()}): the ended session leaves the HA
 * store of its engine (while HA is on) and what the engines still park for it is dropped.
 */
public class MARBENyg {

    private static final Logger logger = Logger.getLogger(MARBENyg.class.getName());

    private final MARBENqc stack;

    public MARBENyg(MARBENqc stack) {
        this.stack = stack;
    }

    /**
     * A session ended.
     *
     * @param sessionId its Session-Id
     */
    public void MARBENa(String sessionId) {
        if (sessionId == null) {
            return;
        }
        DiameterSession session = stack.MARBENyb().MARBENb().MARBENa(sessionId);
        if (session instanceof MARBENrb && stack.MARBENz()) {
            MARBENjg engine = ((MARBENrb) session).MARBENu();
            if (engine != null) {
                engine.MARBENa().remove((MARBENrb) session);
            }
        }
        for (MARBENjg engine : new ArrayList<MARBENjg>(stack.getApplications().sessions.values())) {
            engine.MARBENa(sessionId);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "session {0} ended", sessionId);
        }
    }
}
