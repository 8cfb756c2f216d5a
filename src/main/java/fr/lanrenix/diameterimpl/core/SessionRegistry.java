package fr.lanrenix.diameterimpl.core;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>SessionRegistry</code> class stores the peers (MARBENkf) indexed by their FQDN.
 */
public class SessionRegistry {

    /**
     * The handler associated with this registry; never assigned here.
     */
    private MARBENkf handler = null;

    /**
     * Stores all the sessions, indexed by their FQDN.
     */
    private Hashtable sessions = new Hashtable();

    /** Used to log debug/trace messages, eg method calling, parameters. */
    private static Logger logger = GatedLogger.getLogger(decode(toChars("")));
    private static Logger infoLogger = Logger.getLogger(decode(toChars("")));

    /**
     * Registers a new session in the table.
     *
     * @param sessionKey the key of the session, only used for tracing
     * @param session the session to be registered
     * @return the table of registered sessions
     * @throws DuplicateKeyException
     *             if a session with the same FQDN is already registered and
     *             cannot be replaced.
     */
    public synchronized Hashtable register(String sessionKey, final MARBENkf session)
            throws DuplicateKeyException {

        if (logger.isLoggable(Level.FINER)) {
            final String msg = STRINGS[8] + sessionKey + "" +
                    session + "";
            logger.log(Level.FINER, STRINGS[1], msg);
        }

        logger.log(Level.FINE, STRINGS[1], STRINGS[4]);

        if (sessions.containsKey(session.getFQDN())) {
            final MARBENkf existingSession = (MARBENkf) sessions.get(session.getFQDN());
            // the entry may have been removed in the meantime
            if (existingSession != null) {
                synchronized (existingSession) {
                    final MARBENkf currentSession = (MARBENkf) sessions.get(session.getFQDN());
                    if (currentSession != null) {

                        if (currentSession.isPaused()) {
                            sessions.put(session.getFQDN(), session);
                        } else {
                            if (logger.isLoggable(Level.FINER)) {
                                logger.log(Level.FINER, STRINGS[5]);
                            }
                            throw new DuplicateKeyException(STRINGS[7]);
                        }
                    } else {
                        sessions.put(session.getFQDN(), session);
                        if (infoLogger.isLoggable(Level.INFO)) {
                            infoLogger.log(Level.INFO, STRINGS[3], session.getFQDN());
                        }
                    }
                }
            } else {
                sessions.put(session.getFQDN(), session);
                if (infoLogger.isLoggable(Level.INFO)) {
                    infoLogger.log(Level.INFO, STRINGS[3], session.getFQDN());
                }
            }
            return sessions;
        } else {
            //only register the new session if no old one exists, don't overwite the old one
            sessions.put(session.getFQDN(), session);

            if (infoLogger.isLoggable(Level.INFO)) {
                infoLogger.log(Level.INFO, STRINGS[3], session.getFQDN());
            }
        }
        logger.log(Level.FINE, STRINGS[6]);
        return sessions;
    }


    private Hashtable getSessions() {
        return sessions;
    }

    /**
     * Removes every session with the same FQDN from the table.
     *
     * @param session the session to be removed
     */
    public void remove(final MARBENkf session) {

        if (logger.isLoggable(Level.FINER)) {
            final String msg = STRINGS[13] + session + "";
            logger.log(Level.FINER, STRINGS[1], msg);
        }

        logger.log(Level.FINE, STRINGS[1], STRINGS[15]);

        final Enumeration keys = sessions.keys();

        while (keys.hasMoreElements()) {
            final String currentKey = (String) keys.nextElement();
            final MARBENkf item = (MARBENkf) sessions.get(currentKey);
            if (item != null && item.getFQDN().equalsIgnoreCase(session.getFQDN())) {
                sessions.remove(currentKey);
                if (ConnectionRegistry.getInstance().get(STRINGS[16]) != null) ConnectionRegistry.getInstance().get(STRINGS[16]).remove(session);

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, STRINGS[17],
                            item.getFQDN());
                }

                if (infoLogger.isLoggable(Level.INFO)){
                    infoLogger.log(Level.INFO, STRINGS[14], item.getFQDN());
                }
            }
        }

        session.release();

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, STRINGS[0], STRINGS[15]);
        }
    }

    /**
     * Gets all the sessions registered.
     *
     * @return all the registered sessions.
     */
    public ArrayList getAll() {

        logger.log(Level.FINE, STRINGS[1], STRINGS[2]);

        Enumeration keys = sessions.keys();
        ArrayList list = new ArrayList();
        while (keys.hasMoreElements()) {
            final String currentKey = (String) keys.nextElement();
            final MARBENkf item = (MARBENkf) sessions.get(currentKey);
            if (item == null) {
                continue;
            }
            list.add(item);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, STRINGS[0], STRINGS[2]);
        }
        return list;
    }

    /**
     * Searches a session in the table.
     *
     * @param sessionKey the key of the session to be found.
     * @return the session we were looking for (or null if not found).
     */
    public MARBENkf findByName(String sessionKey) {

        if (logger.isLoggable(Level.FINER)) {
            final String msg = STRINGS[19] + sessionKey + "";
            logger.log(Level.FINER, STRINGS[1], msg);
        }

        logger.log(Level.FINE, STRINGS[1], STRINGS[18]);
        final Enumeration keys = sessions.keys();
        MARBENkf result = null;
        while (keys.hasMoreElements()) {
            final String currentKey = (String) keys.nextElement();
            if (currentKey.equalsIgnoreCase(sessionKey)) {
                return (MARBENkf) sessions.get(currentKey);
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, STRINGS[0], STRINGS[18]);
        }
        return result;
    }

    /**
     * Searches an active session in the table.
     *
     * @param sessionKey the key of the session to be found.
     * @return the active session, else the last matching one (or null if not found).
     */
    public MARBENkf findActive(String sessionKey) {

        if (logger.isLoggable(Level.FINER)) {
            final String msg = STRINGS[20] + sessionKey + "";
            logger.log(Level.FINER, STRINGS[1], msg);
        }

        logger.log(Level.FINE, STRINGS[1], STRINGS[21]);
        final Enumeration keys = sessions.keys();
        MARBENkf result = null;
        while (keys.hasMoreElements()) {
            final String currentKey = (String) keys.nextElement();
            if (currentKey.equalsIgnoreCase(sessionKey)) {
                result = (MARBENkf) sessions.get(currentKey);
                if (result != null && result.isRunning()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, STRINGS[12], new Object[]{sessionKey, result.toString()});
                        logger.log(Level.FINE, STRINGS[0], STRINGS[21]);
                    }
                    return result;
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, STRINGS[0], STRINGS[21]);
        }
        return result;
    }

    /**
     * Searches an available session in the table.
     *
     * @param sessionKey the key of the session to be found.
     * @return the available session, else the last matching one (or null if not found).
     */
    public MARBENkf findAvailable(String sessionKey) {

        if (logger.isLoggable(Level.FINER)) {
            final String msg = STRINGS[9] + sessionKey + "";
            logger.log(Level.FINER, STRINGS[1], msg);
        }

        logger.log(Level.FINE, STRINGS[1], STRINGS[10]);

        final Enumeration keys = sessions.keys();
        MARBENkf result = null;
        while (keys.hasMoreElements()) {
            final String currentKey = (String) keys.nextElement();
            if (currentKey.equalsIgnoreCase(sessionKey)) {
                result = (MARBENkf) sessions.get(currentKey);
                if (result != null && result.isRunning()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, STRINGS[12], new Object[]{sessionKey, result.toString()});
                        logger.log(Level.FINE, STRINGS[0], STRINGS[10]);
                    }
                    return result;
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, STRINGS[11], sessionKey);
            logger.log(Level.FINE, STRINGS[0], STRINGS[10]);
        }
        return result;
    }

    /**
     * Counts the registered sessions that are active.
     *
     * @return the number of active sessions.
     */
    public synchronized long countActive() {

        long activeSessions = 0;
        final Enumeration keys = sessions.keys();

        while (keys.hasMoreElements()) {
            final String currentKey = (String) keys.nextElement();
            final MARBENkf item = (MARBENkf) sessions.get(currentKey);
            if (item != null && item.isRunning()) {
                activeSessions++;
            }
        }
        return activeSessions;
    }


    private static final String[] STRINGS = {
            // 0
            decode(toChars("")),
            // 1
            decode(toChars("")),
            // 2
            decode(toChars("")),
            // 3
            decode(toChars("")),
            // 4
            decode(toChars("")),
            // 5
            decode(toChars("")),
            // 6
            decode(toChars("")),
            // 7
            decode(toChars("")),
            // 8
            decode(toChars("")),
            // 9
            decode(toChars("")),
            // 10
            decode(toChars("")),
            // 11
            decode(toChars("")),
            // 12
            decode(toChars("")),
            // 13
            decode(toChars("")),
            // 14
            decode(toChars("")),
            // 15
            decode(toChars("")),
            // 16
            decode(toChars("")),
            // 17
            decode(toChars("")),
            // 18
            decode(toChars("")),
            // 19
            decode(toChars("")),
            // 20
            decode(toChars("")),
            // 21
            decode(toChars(""))
    };

    private static char[] toChars(String str) {
        char chars[] = str.toCharArray();
        if (chars.length == 1) chars[0] ^= 24;
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 56;
                    break;
                case 1:
                    c ^= 71;
                    break;
                case 2:
                    c ^= 5;
                    break;
                case 3:
                    c ^= 7;
                    break;
                default:
                    c ^= 24;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

}
