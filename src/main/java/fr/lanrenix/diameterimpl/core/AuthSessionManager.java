/*
 * Builds and registers authorization sessions for one Diameter application on top of the message
 * dispatcher. The constructors first run the superclass constructor, then readOptions, which turns
 * string properties into boolean flags, folds five of them into the forced flag and prepares an
 * empty session pool. Each createSession call derives a session mode from the stateful argument
 * and forced, takes a session from the pool or builds one, and marks it stateless and/or server
 * side. It then registers the session with the stack's router. A registration failure makes the
 * call return null instead of throwing, so callers must test the result.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInitializationFailedException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSession;

import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthSessionManager extends DiameterMessageDispatcher {

    /**
     * Set only by readOptions: true when its property equals STRINGS[18]; also read directly by
     * code in this package.
     */
    boolean optionM;
    /**
     * Sticky OR of the constructor's initial flag and options M, V, T, S and R; options D and H
     * never set it. It selects the FULL modes and skips markStateless in createSession.
     */
    boolean forced = false;

    private boolean optionD;

    private boolean optionH;

    private boolean optionV;

    private boolean optionT;

    private boolean optionS;

    private boolean optionR;

    /**
     * Decoded once when the class loads; code refers to the entries only by index, so their order
     * must not change.
     */
    private static final String[] STRINGS = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))};

    private static Logger logger = Logger.getLogger(decode(toChars("")));

    /**
     * logger.
     */
    private static Logger LOG = GatedLogger.getLogger(decode(toChars("")));

    /**
     * readOptions.
     * 
     * @param prop
     *            reference to Properties
     */
    private void readOptions(final Properties prop) {
        // At FINER the whole Properties object goes into the trace; at FINE only a fixed entry
        // message is logged.
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[5], STRINGS[13] + prop + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[5], STRINGS[20]);
        }
        // A missing property falls back to STRINGS[21], so the option is true only when the value
        // present equals STRINGS[18] exactly, case included. A null prop throws
        // NullPointerException here.
        optionM = prop.getProperty(STRINGS[11], STRINGS[21]).equals(STRINGS[18]);
        optionH = prop.getProperty(STRINGS[15], STRINGS[21]).equals(STRINGS[18]);
        optionD = prop.getProperty(STRINGS[19], STRINGS[21]).equals(STRINGS[18]);
        optionV = prop.getProperty(STRINGS[16], STRINGS[21])
            .equals(STRINGS[18]);
        optionT = prop.getProperty(STRINGS[14], STRINGS[21])
            .equals(STRINGS[18]);
        optionS = prop.getProperty(STRINGS[12], STRINGS[21])
            .equals(STRINGS[18]);
        optionR = prop.getProperty(STRINGS[17], STRINGS[21])
            .equals(STRINGS[18]);

        // Uses OR so that a forced value already true (set by the six-argument constructor) is
        // never cleared. For example, forced1=false with only option V on gives true.
        forced = forced || optionM || optionV || optionT || optionS || optionR;
        // Replaced on every call, so after construction the pool always starts empty.
        sessionPool = new ConcurrentLinkedQueue<>();

        // The delay queue and its worker exist only when the stack allows pooling and
        // hasReuseDelay() is true.
        if (!diameterStack.isSessionPoolingDisabled() && hasReuseDelay()) {
            delayedSessions = new DelayQueue<>();
            startPoolWorker();
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[2], STRINGS[20]);
        }
    }

    /**
     * @param stack
     *            the stack
     * @param settings
     *            reference to Properties
     * @param applicationName
     *            the name of the application
     * @param dictionary
     *            the dictionary, the one of the stack when null
     * @param realm
     *            the realm of the provider
     * @throws DiameterInitializationFailedException
     *             in case of failing
     */
    public AuthSessionManager(final DiameterStackImpl stack,
                      final Properties settings,
                      final String applicationName,
                      final DiameterDictionaryImpl dictionary,
                      final String realm)
        throws DiameterInitializationFailedException {
        super(stack, settings, applicationName, dictionary, realm);
        // readOptions uses diameterStack, so it must run after the superclass constructor.
        readOptions(settings);
    }


    /**
     * @param stack the stack
     * @param settings reference to Properties
     * @param applicationName the name of the application
     * @param dictionary the dictionary, the one of the stack when null
     * @param realm the realm of the provider
     * @param forced1 initial value of the forced flag
     * @throws DiameterInitializationFailedException in case of failing
     * */
    public AuthSessionManager(final DiameterStackImpl stack,
                      final Properties settings, final String applicationName, final DiameterDictionaryImpl dictionary,
                      final String realm, boolean forced1)
            throws DiameterInitializationFailedException {
        super(stack, settings, applicationName, dictionary, realm);
        // Assigned before readOptions because readOptions ORs the options into forced. Assigning
        // it afterwards would discard the options' contribution.
        forced = forced1;
        readOptions(settings);
    }

    /**
     * Each of these accessors returns a flag exactly as readOptions left it.
     */
    public boolean MARBENi_2() {
        return optionM;
    }

    public boolean MARBENb_3() {
        return optionT;
    }

    public boolean MARBENg_3() {
        return optionV;
    }

    public boolean MARBENh_3() {
        return optionS;
    }

    public boolean MARBENa_3() {
        return optionR;
    }

    public boolean MARBENc_2() {
        return optionD;
    }

    public boolean MARBENf_2() {
        return optionH;
    }

    /**
     * Returns false whatever the settings hold.
     */
    public boolean MARBENd_2() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override public DiameterSession createSession(final String sessionId,
                                             final DiameterMessage initialRequest,
                                             final boolean stateful) {

        DiameterSession session = null;
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINE, STRINGS[5],
                    STRINGS[22]
            + sessionId + ""
            + initialRequest + ""
            + stateful + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[5], STRINGS[23]);
        }

        // A null sessionId gets a fresh id from the router's session table, built from the local
        // FQDN.
        String id = sessionId;
        if (id == null) {
            id = diameterStack.getRouter().getSessionTable().newSessionId(diameterStack.getLocalFQDN());
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10] + id);
        }

        MARBENzb mode = MARBENzb.AUTH_CL_LESS;
        // bit 1: stateful (server side), bit 0: forced (full)
        int by = (stateful ? 2 : 0) | (forced ? 1 : 0);
        // Bit 1 is stateful and bit 0 is forced, giving four modes. For example, stateful=true and
        // forced=false give by=2, which is AUTH_SV_LESS.
        switch (by) {
        case 1:
            mode = MARBENzb.AUTH_CL_FULL;
            break;
        case 2:
            mode = MARBENzb.AUTH_SV_LESS;
            break;
        case 3:
            mode = MARBENzb.AUTH_SV_FULL;
            break;
        case 0:
            mode = MARBENzb.AUTH_CL_LESS;
            break;
        default:
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, STRINGS[0], STRINGS[23]);
            }
        }

        // With pooling disabled, every call builds a new session object.
        if (diameterStack.isSessionPoolingDisabled()) {
            session = new MARBENsb(this, id, mode);
        } else {
            // reuse a pooled session when one is available
            session = sessionPool.poll();

            // An empty pool yields null, so a new session is built. Otherwise the pooled object is
            // reset with the new id and mode through reuse.
            if (session == null) {
                session = new MARBENsb(this, id, mode);
            } else {
                ((MARBENsb) session).reuse(this, id, mode);
            }
        }

        if (session != null) {
            // Forced sessions keep their full state; all others are marked stateless.
            if (!forced) {
                ((MARBENrb) session).markStateless();
            }
            // On the server side, initialRequest must be a non-null MARBENwe, because its
            // Origin-Host value becomes the session's FQDN.
            if (stateful) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, STRINGS[8]);
                }
                ((MARBENsb) session)
                    .setFQDN(((MARBENwe) initialRequest)
                        .getOriginHostAVPValue());
                ((MARBENrb) session).markServer();
            }
            try {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, STRINGS[9]);
                }
                // Registration makes the session visible to the router. DuplicateKeyException is
                // caught before the more general DiameterException, and both paths set the result
                // to null.
                diameterStack.getRouter().registerSession(session);
            } catch (DuplicateKeyException dce) {

                if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, STRINGS[6], new Object[] { dce,
                    dce.getMessage(), STRINGS[7],
                    STRINGS[23], });
                }
                session = null;
            } catch (DiameterException ce) {

                if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, STRINGS[6], new Object[] { ce,
                    ce.getMessage(), STRINGS[7],
                    STRINGS[23], });
                }
                session = null;
            }
        }
        // At FINER the outcome, possibly null, is logged with the session object.
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[3], new Object[] {
                STRINGS[23], session, });
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[2], STRINGS[23]);
        }
        return session;
    }

    /**
     * {@inheritDoc}
     */
    @Override public DiameterSession createSession(final String sessionId,
                                         final boolean stateful) {
        // Same flow as the three-argument createSession, except that no initial request is
        // available, so a server-side session gets no FQDN.
        DiameterSession session = null;
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINE, STRINGS[5],
                STRINGS[1] + sessionId + ""
                + stateful + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[5], STRINGS[4]);
        }
        // A null sessionId again gets a fresh id from the session table, built from the local
        // FQDN.
        String id = sessionId;
        if (id == null) {
            id = diameterStack.getRouter().getSessionTable().newSessionId(diameterStack.getLocalFQDN());
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10] + id);
        }

        MARBENzb mode = MARBENzb.AUTH_CL_LESS;
        // bit 1: stateful (server side), bit 0: forced (full)
        int by = (stateful ? 2 : 0) | (forced ? 1 : 0);
        // Same mapping as before: by=3 (stateful and forced) gives AUTH_SV_FULL, and by=0 gives
        // AUTH_CL_LESS.
        switch (by) {
        case 1:
            mode = MARBENzb.AUTH_CL_FULL;
            break;
        case 2:
            mode = MARBENzb.AUTH_SV_LESS;
            break;
        case 3:
            mode = MARBENzb.AUTH_SV_FULL;
            break;
        case 0:
            mode = MARBENzb.AUTH_CL_LESS;
            break;
        default:
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, STRINGS[0], STRINGS[4]);
            }
        }

        // Pool handling matches the other overload: a new object when pooling is off or the pool
        // is empty, otherwise reuse with the new id and mode.
        if (diameterStack.isSessionPoolingDisabled()) {
            session = new MARBENsb(this, id, mode);
        } else {
            // reuse a pooled session when one is available
            session = sessionPool.poll();

            if (session == null) {
                    session = new MARBENsb(this, id, mode);
            } else {
                ((MARBENsb) session).reuse(this, id, mode);
            }
        }

        if (session != null) {
            if (!forced) {
                ((MARBENrb) session).markStateless();
            }
            // Only markServer is applied here, because there is no request to read an Origin-Host
            // from.
            if (stateful) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, STRINGS[8]);
                }
                ((MARBENrb) session).markServer();
            }
            try {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, STRINGS[9]);
                }
                // Any DiameterException from registration makes this call return null.
                diameterStack.getRouter().registerSession(session);
            } catch (DuplicateKeyException dce) {

                if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, STRINGS[6], new Object[] { dce,
                    dce.getMessage(), STRINGS[7],
                    STRINGS[4], });
                }
                session = null;
            } catch (DiameterException ce) {

                if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, STRINGS[6], new Object[] { ce,
                    ce.getMessage(), STRINGS[7],
                    STRINGS[4], });
                }
                session = null;
            }
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[3], new Object[] {
                STRINGS[4], session, });
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[2],
                STRINGS[4]);
        }
        return session;
    }

    /**
     * For a one-character input, flips that character with '^' before decode runs; inputs of any
     * other length pass through unchanged.
     */
    private static char[] toChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) chars[0] ^= '^';
        return chars;
    }

    /**
     * Unmasks in place by XORing position i with one of five keys chosen by i % 5, so positions 0
     * and 5 share key 24. The result is interned, so equal constants share one String instance.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return (new java.lang.String(chars)).intern();
    }
}
