/*
 * Implements the Diameter provider that applications use to open client and server sessions, send
 * messages, translate dictionary names and codes, and drive the engine lifecycle. The full
 * constructor reads a Properties set and normalizes its options into a copy. It then attaches one
 * of two engines and picks the session-id prefix: a SessionManager when the option at strings[51]
 * equals strings[114], otherwise an AuthSessionManager. Session creation looks the id up in the
 * router's session table, takes a pooled session object or builds one, and registers it; it
 * returns null when the engine is not running or registration fails. sendMessage checks the stack
 * stop code and engine state, ensures a session exists for requests on stateful engines,
 * dispatches a DiameterEvent through the engine and updates counters. The management figures come
 * from the session table, the engine and this provider's EventCounters.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterCallScreeningListener;
import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInitializationFailedException;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterProviderManager;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionDeletedEvent;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameterimpl.core.MARBENa.SessionManager;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENs;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class implementing of the interface {@link fr.lanrenix.diameter.DiameterProvider}
 */
public class DiameterProviderImpl implements DiameterProvider {

    /**
     * Option keys that switch full authentication on, filled by the static block. It holds the
     * entries at strings[59], 76, 110, 118, 65, 82, 116, 85, 91 and 70, which are exactly the ten
     * keys that set fullAuth to true in the constructor's non-pooling branch, plus one entry built
     * directly with decode.
     */
    private static final String[] names;

    /**
     * True only after the full constructor took the pooling branch. The create methods use it to
     * choose MARBENs objects and to cast engine to SessionManager, so it must stay paired with the
     * engine type. Replacing the engine through setEngine with the other manager type makes those
     * casts throw ClassCastException.
     */
    private boolean usesPooling = false;
    /**
     * Chosen once in the non-pooling constructor branch and handed to AuthSessionManager. The
     * create methods turn it into AUTH_CL_FULL or AUTH_SV_FULL when true and into the matching
     * _LESS mode otherwise. It stays false for pooling providers and after the short constructor.
     */
    private boolean fullAuth = false;
    /**
     * Many methods cast this to DiameterStackImpl. The full constructor does that cast up front,
     * while the short constructor stores any DiameterStack, so there a different implementation
     * only fails later, in session creation or sendMessage.
     */
    protected DiameterStack stack = null;

    /**
     * Limit passed to every MARBENs session. It is set only from the option at strings[99] in the
     * pooling branch, where an empty value gives 0; otherwise it stays 0.
     */
    private int maxSessions = 0;
    /**
     * Receives INFO reports of failed session registration, SEVERE reports of refused sends and
     * FINER notes on rejected requests. The logger below carries the FINE and FINER entry and exit
     * traces, each guarded by isLoggable so message text is only concatenated when that level is
     * on.
     */
    private static Logger warnLogger;
    private static Logger logger;

    /**
     * Dispatcher that does the real work, set by the full constructor through setEngine and left
     * null by the short one. Most methods dereference it directly and throw NullPointerException
     * while it is null; only the event lifecycle methods check it and return 2.
     */
    protected DiameterMessageDispatcher engine = null;
    protected DiameterListener listener = null;
    protected DiameterCallScreeningListener callScreeningListener = null;
    protected DiameterProviderManager providerManager = null;

    /**
     * mBean used to represent the statistics for this provider as a management component.
     */
    private DiameterProviderMBeanImpl mBean = null;

    /**
     * Counter0 counts requests and counter1 counts answers that sendMessage handed to
     * engine.dispatchEvent; sends rejected before dispatch are not counted. getNbRequestSent and
     * getNbResponsesSent read these two counters.
     */
    private EventCounters statistics = null;

    /**
     * Guards a one-time lookup. The non-pooling constructor resolves applicationId and
     * sessionAvpCode when it has a dictionary. Otherwise the first sendMessage call resolves them
     * from the engine's dictionary and sets this flag, so later sends skip the lookup.
     */
    private boolean applicationIdSet = false;
    private int applicationId = 0;
    /**
     * AVP code stamped on a request whose session sendMessage creates, just before the new session
     * id is written into that message.
     */
    private long sessionAvpCode = 0L;

    /**
     * Role of the provider
     */
    protected int providerMode = -1;

    /**
     * Session id prefix chosen from the session mode
     */
    private String sessionIdPrefix = null;

    /**
     * To remember "sessionMode" value from configuration
     */
    private String sessionModeValue = null;

    /**
     * Flag to store provider enabled status
     */
    private boolean enabledFlag = false;

    /**
     * Table of messages, option keys and option values, looked up by index throughout the class;
     * each entry is produced by decode(toChars(...)) while the class loads. Code refers only to
     * positions, so inserting or removing an entry shifts the meaning of every later index. Static
     * initializers run in textual order, so this table is filled before the static block reads it.
     */
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        // Picks the full-authentication option keys out of the table by index. The resulting array
        // is the one shared object that getFullAuthOptionNames hands to every caller.
        names = new String[]{strings[59], strings[76], strings[110], strings[118], strings[65], strings[82],
                strings[116], strings[85], decode(toChars("")), strings[91], strings[70]};
        warnLogger = Logger.getLogger(decode(toChars("")));
        logger = GatedLogger.getLogger(decode(toChars("")));
    }

    /**
     * Builds a bare provider in which only the stack, counters and management bean are set. No
     * engine, session mode or prefix is configured, enabledFlag stays false and providerMode stays
     * -1. setEngine must therefore be called before sessions can be created or messages sent.
     */
    public DiameterProviderImpl(DiameterStack diameterStack) {
        stack = diameterStack;
        statistics = new EventCounters();
        mBean = new DiameterProviderMBeanImpl(this);
    }

    /**
     * Constructor to create a Diameter Provider Instance
     *
     * @param diameterStack the stack
     * @param configuration provider options; an empty set is used when null
     * @param applicationName the name of the application
     * @param diamDict
     * @param realm the realm of the provider
     * @throws DiameterInitializationFailedException
     */
    public DiameterProviderImpl(DiameterStack diameterStack, Properties configuration,
                                String applicationName, DiameterDictionaryImpl diamDict,
                                String realm) throws DiameterInitializationFailedException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[21], strings[75]);
        }
        // Fails with ClassCastException, before any option is read, when the stack is not a
        // DiameterStackImpl.
        stack = (DiameterStackImpl) diameterStack;

        statistics = new EventCounters();
        // The bean gets a reference to this provider before any option is parsed and before the
        // engine is attached.
        mBean = new DiameterProviderMBeanImpl(this);
        // A null configuration becomes an empty set, so every getProperty call below returns the
        // default value it is given.
        if (configuration == null) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, strings[104]);
            }
            configuration = new Properties();
        }

        // Kept raw and possibly null. It later decides whether server sessions may be created,
        // what MARBENj and MARBENs return, and which session-id prefix applies. It must be
        // assigned here, before the MARBENs() call a few steps below reads it.
        sessionModeValue = configuration.getProperty(strings[58]);
        // The provider is enabled only on an exact, case-sensitive match with strings[93]. A
        // missing key defaults to strings[113], and any other text leaves the provider disabled.
        String enabledValue = configuration.getProperty(strings[61], strings[113]);
        if (enabledValue.equals(strings[93])) {
            enabledFlag = true;    //enabled
        }

        // applicationName also serves as the dictionary type. Option strings[73] is forced to
        // strings[113] for two names matched case-insensitively, and for any other name when
        // MARBENs() reports a matching session mode. That write happens before cloning, so both
        // the configuration and the copy carry it; a null name leaves the option as given.
        String dictType = applicationName;
        Properties mbeanProperties;
        if (null != dictType) {
            if (dictType.equalsIgnoreCase(strings[53])) {
                configuration.setProperty(strings[73], strings[113]);
                mbeanProperties = (Properties) configuration.clone();
            } else if (dictType.equalsIgnoreCase(strings[109])) {
                configuration.setProperty(strings[73], strings[113]);
                mbeanProperties = (Properties) configuration.clone();
            } else {
                if (MARBENs()) {
                    configuration.setProperty(strings[73], strings[113]);
                }
                mbeanProperties = (Properties) configuration.clone();
            }
        } else {
            mbeanProperties = (Properties) configuration.clone();
        }

        // The option at strings[51] picks the engine. An exact match with strings[114] gives the
        // pooling SessionManager path; any other value gives the AuthSessionManager path.
        String configType = configuration.getProperty(strings[51], strings[95]);
        if (configType.equals(strings[114]))
        {
            usesPooling = true;
            String beanPropsString = "";
            // Key names, including any inherited from the Properties defaults, are gathered into a
            // list before the scan below.
            Enumeration keys = configuration.propertyNames();
            List<Object> list = new ArrayList<Object>();
            while (keys.hasMoreElements())
            {
                list.add(keys.nextElement());
            }

            // Scans every key: strings[99] sets maxSessions, strings[51] is skipped, and each
            // remaining key and its value are appended to beanPropsString.
            for (int i = 0; i < list.size(); i++) {
                String key = (String) list.get(i);
                boolean check = key.equals(strings[99]);
                if (check) {
                    // An empty value gives 0 and '500' gives 500. Text that Integer.parseInt
                    // rejects, such as ' 500' with a leading space, throws NumberFormatException
                    // out of the constructor.
                    maxSessions = configuration.getProperty(strings[99]).isEmpty() ? 0 : Integer.parseInt(configuration.getProperty(strings[99]));
                } else {
                    check = key.equals(strings[51]);
                    if (!check) {
                        String value = configuration.getProperty(key);
                        beanPropsString += "" + key + "" + value
                            + strings[98] + key + "";
                    }

                }
            }

            // Two-state options are normalized: only an exact strings[93] is kept. Anything else,
            // including a missing key or a different letter case, is stored as strings[113], so
            // the session manager sees one of two values. The same pattern repeats for the later
            // two-state keys.
            String tempStr = configuration.getProperty(strings[112], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[112], strings[93]);

            } else {
                mbeanProperties.put(strings[112], strings[113]);
            }

            tempStr = configuration.getProperty(strings[63], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[63], strings[93]);

            } else {
                mbeanProperties.put(strings[63], strings[113]);
            }

            // Numeric options with default '10'. An absent key or '10' puts '10' explicitly into
            // the copy; any other text is logged and rewritten with the value the clone already
            // holds, so it is kept as given. For example, absent gives '10', '30' stays '30' and
            // 'abc' also stays.
            tempStr = configuration.getProperty(strings[81], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[67] + mbeanProperties.getProperty(strings[81]) + strings[74]);
                }
                mbeanProperties.put(strings[81], mbeanProperties.getProperty(strings[81]));
            } else {

                mbeanProperties.put(strings[81], String.valueOf(10));
            }
            tempStr = configuration.getProperty(strings[83], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[102] + mbeanProperties.getProperty(strings[83]) + strings[74]);
                }
                mbeanProperties.put(strings[83], mbeanProperties.getProperty(strings[83]));
            } else {

                mbeanProperties.put(strings[83], String.valueOf(10));
            }
            tempStr = configuration.getProperty(strings[72], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[71] + mbeanProperties.getProperty(strings[72]) + strings[74]);
                }
                mbeanProperties.put(strings[72], mbeanProperties.getProperty(strings[72]));
            } else {

                mbeanProperties.put(strings[72], String.valueOf(10));
            }
            tempStr = configuration.getProperty(strings[84], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[78] + mbeanProperties.getProperty(strings[84]) + strings[74]);
                }
                mbeanProperties.put(strings[84], mbeanProperties.getProperty(strings[84]));
            } else {

                mbeanProperties.put(strings[84], String.valueOf(10));
            }
            tempStr = configuration.getProperty(strings[97], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[96] + mbeanProperties.getProperty(strings[97]) + strings[74]);
                }
                mbeanProperties.put(strings[97], mbeanProperties.getProperty(strings[97]));
            } else {

                mbeanProperties.put(strings[97], String.valueOf(10));
            }
            tempStr = configuration.getProperty(strings[54], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[103] + mbeanProperties.getProperty(strings[54]) + strings[74]);
                }
                mbeanProperties.put(strings[54], mbeanProperties.getProperty(strings[54]));
            } else {

                mbeanProperties.put(strings[54], String.valueOf(10));
            }
            tempStr = configuration.getProperty(strings[100], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[79] + mbeanProperties.getProperty(strings[100]) + strings[74]);
                }
                mbeanProperties.put(strings[100], mbeanProperties.getProperty(strings[100]));
            } else {

                mbeanProperties.put(strings[100], String.valueOf(10));
            }
            // Same pattern with default '20': an absent key becomes '20' and '45' stays '45'.
            tempStr = configuration.getProperty(strings[89], String.valueOf(20));
            if (!tempStr.equals(String.valueOf(20))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[87] + mbeanProperties.getProperty(strings[89]) + strings[74]);
                }
                mbeanProperties.put(strings[89], mbeanProperties.getProperty(strings[89]));
            } else {
                mbeanProperties.put(strings[89], String.valueOf(20));
            }
            tempStr = configuration.getProperty(strings[88], String.valueOf(20));
            if (!tempStr.equals(String.valueOf(20))) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[62] + mbeanProperties.getProperty(strings[88]) + strings[74]);
                }
                mbeanProperties.put(strings[88], mbeanProperties.getProperty(strings[88]));
            } else {
                mbeanProperties.put(strings[88], String.valueOf(20));
            }
            tempStr = configuration.getProperty(strings[80], String.valueOf(10));
            if (!tempStr.equals(String.valueOf(10))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[115] + mbeanProperties.getProperty(strings[80]));
                }
                mbeanProperties.put(strings[80], mbeanProperties.getProperty(strings[80]));
            } else {
                mbeanProperties.put(strings[80], String.valueOf(10));
            }
            // Same pattern with default '5': an absent key becomes '5', and any other text is kept
            // as given.
            tempStr = configuration.getProperty(strings[52], String.valueOf(5));
            if (!tempStr.equals(String.valueOf(5))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[111] + mbeanProperties.getProperty(strings[52]) + strings[74]);
                }
                mbeanProperties.put(strings[52], mbeanProperties.getProperty(strings[52]));
            } else {
                mbeanProperties.put(strings[52], String.valueOf(5));
            }
            // Unlike the neighbouring options, this one is collapsed to a flag. '0' or an absent
            // key stores '0', and any other text stores '1', so '7' and 'yes' both become '1'.
            tempStr = configuration.getProperty(strings[92], String.valueOf(0));
            if (!tempStr.equals(String.valueOf(0))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[90] + mbeanProperties.getProperty(strings[92]));
                }
                mbeanProperties.put(strings[92], String.valueOf(1));
            } else {
                mbeanProperties.put(strings[92], String.valueOf(0));
            }

            // Default '0'. Any other value is kept as given rather than collapsed to '1' as in the
            // option above.
            tempStr = configuration.getProperty(strings[64], String.valueOf(0));
            if (!tempStr.equals(String.valueOf(0))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[68] + mbeanProperties.getProperty(strings[64]));
                }
                mbeanProperties.put(strings[64], mbeanProperties.getProperty(strings[64]));
            } else {
                mbeanProperties.put(strings[64], String.valueOf(0));
            }

            tempStr = configuration.getProperty(strings[94], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[94], strings[93]);

            } else {
                mbeanProperties.put(strings[94], strings[113]);
            }
            tempStr = configuration.getProperty(strings[60], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[60], strings[93]);

            } else {
                mbeanProperties.put(strings[60], strings[113]);

            }
            tempStr = configuration.getProperty(strings[108], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[108], strings[93]);

            } else {
                mbeanProperties.put(strings[108], strings[113]);
            }
            // Free-text options: an absent key is stored as '' so the copy always contains the
            // key, and any other value is kept as given.
            tempStr = configuration.getProperty(strings[57], "");
            if (tempStr.equals("")) {
                mbeanProperties.put(strings[57], "");
            } else {
                mbeanProperties.put(strings[57], mbeanProperties.getProperty(strings[57]));
            }
            tempStr = configuration.getProperty(strings[106], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[106], strings[93]);

            } else {
                mbeanProperties.put(strings[106], strings[113]);

            }
            tempStr = configuration.getProperty(strings[55], "");
            if (tempStr.equals("")) {
                mbeanProperties.put(strings[55], "");
            } else {
                mbeanProperties.put(strings[55], mbeanProperties.getProperty(strings[55]));
            }
            tempStr = configuration.getProperty(strings[101], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[101], strings[93]);
            } else {
                mbeanProperties.put(strings[101], strings[113]);
            }

            // Builds the pooling manager from the normalized copy and links manager and provider
            // both ways. It must become the engine here, because the create methods cast engine to
            // SessionManager whenever usesPooling is true.
            SessionManager mbd = new SessionManager((DiameterStackImpl)diameterStack, mbeanProperties, applicationName, diamDict, realm);
            mbd.setProvider(this);
            setEngine(mbd);

            // The prefix comes from the same raw session-mode value that was stored in
            // sessionModeValue.
            chooseSessionIdPrefix(configuration.getProperty(strings[58]));


        } else
        {
            // Starts from a fresh copy of configuration, which still carries any strings[73]
            // change made above. It replaces the earlier clone, which has the same content.
            mbeanProperties = (Properties) configuration.clone();
            fullAuth = false;
            // This option defaults to strings[93], unlike the others, which default to
            // strings[113]. When on, fullAuth becomes true only for the six application names
            // matched case-insensitively, and a null or other name leaves it false. When off, the
            // option is stored as strings[113] and fullAuth is left alone.
            String tempStr = configuration.getProperty(strings[66], strings[93]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[66], strings[93]);
                if (dictType == null || !((dictType.equalsIgnoreCase(strings[86])) || (dictType.equalsIgnoreCase(strings[117]))
                    || (dictType.equalsIgnoreCase(strings[77])) || (dictType.equalsIgnoreCase(strings[107]))
                    || (dictType.equalsIgnoreCase(strings[105])) || (dictType.equalsIgnoreCase(strings[56])))
                                 ) {
                    fullAuth = false;
                } else {
                    fullAuth = true;
                }
            } else {
                mbeanProperties.put(strings[66], strings[113]);
            }
            // Each option from here through strings[85] sets fullAuth to true when it equals
            // strings[93] and never resets it. One enabled key therefore forces full
            // authentication even if the strings[66] test left it false. For example, strings[66]
            // on with an unmatched name gives false, and strings[59] on then turns it true.
            tempStr = configuration.getProperty(strings[59], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[59], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[59], strings[113]);

            }
            tempStr = configuration.getProperty(strings[70], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[70], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[70], strings[113]);

            }
            tempStr = configuration.getProperty(strings[91], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[91], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[91], strings[113]);
            }
            tempStr = configuration.getProperty(strings[110], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[110], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[110], strings[113]);

            }
            tempStr = configuration.getProperty(strings[76], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[76], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[76], strings[113]);

            }
            tempStr = configuration.getProperty(strings[118], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[118], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[118], strings[113]);

            }
            tempStr = configuration.getProperty(strings[65], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[65], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[65], strings[113]);

            }
            tempStr = configuration.getProperty(strings[82], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[82], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[82], strings[113]);

            }
            tempStr = configuration.getProperty(strings[116], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[116], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[116], strings[113]);

            }
            tempStr = configuration.getProperty(strings[85], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[85], strings[93]);
                fullAuth = true;

            } else {
                mbeanProperties.put(strings[85], strings[113]);

            }
            // Normalized like the options above, but it has no effect on fullAuth and is not among
            // the names returned by getFullAuthOptionNames.
            tempStr = configuration.getProperty(strings[69], strings[113]);
            if (tempStr.equals(strings[93])) {
                mbeanProperties.put(strings[69], strings[93]);

            } else {
                mbeanProperties.put(strings[69], strings[113]);

            }

            // fullAuth is settled at this point and passed to the manager. The create methods cast
            // engine to AuthSessionManager whenever usesPooling is false.
            AuthSessionManager mbd = new AuthSessionManager((DiameterStackImpl)diameterStack, mbeanProperties, applicationName, diamDict, realm, fullAuth);
            mbd.setProvider(this);
            setEngine(mbd);
            // With a dictionary, the application id for strings[11] and the session AVP code for
            // name strings[6] under that id are resolved now, so sendMessage skips its lazy
            // lookup. Without a dictionary, sendMessage resolves both on first use.
            if (null != diamDict) {
                applicationId = diamDict.findApplicationId(strings[11]);
                sessionAvpCode = diamDict.findAVPCode(applicationId, strings[6]);
                applicationIdSet = true;
            }
            chooseSessionIdPrefix(configuration.getProperty(strings[58]));


        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[3], strings[75]);
        }
    }

    /**
     * Creates a client diameter session. The session object created using this method can be used to send the outgoing client side requests.
     * Returns null if creation of the session fails.
     */
    public DiameterSession createClientDiameterSession(String sessionId) {

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, strings[21], strings[29] + sessionId + "");
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[21], strings[28]);
        }

        // An id already in the session table returns that session as it stands, with no check of
        // engine state or session type.
        DiameterSession session = getDiameterSession(sessionId);
        if (session == null) {
            // With a stopped engine the method only logs at FINER and returns null.
            if (!engine.isRunning()) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, strings[25]);
                }
            } else {
                // A null id gets a fresh one from the session table, built from the stack's local
                // FQDN.
                if (null == sessionId) {
                    sessionId = newSessionId(stack.getLocalFQDN());
                }
                // When the stack disables pooling, a new object is always built. Otherwise one is
                // polled from the engine's sessionPool and reinitialized with the new id, and an
                // empty pool, where poll returns null, falls back to a new object. The
                // SessionManager cast holds only because the constructor sets usesPooling and the
                // engine type together.
                if (usesPooling) {
                    if (((DiameterStackImpl) stack).isSessionPoolingDisabled()) {
                        session = new MARBENs(engine, sessionId, maxSessions);
                    } else {
                        session = ((SessionManager) engine).sessionPool.poll();
                        if (session == null) {
                            session = new MARBENs(engine, sessionId, maxSessions);
                        } else {
                            ((MARBENs) session).reset(engine, sessionId, maxSessions);
                        }
                    }
                } else {
                    // The client-side mode follows fullAuth: AUTH_CL_FULL when it is set,
                    // AUTH_CL_LESS otherwise.
                    MARBENzb authMode = fullAuth ? MARBENzb.AUTH_CL_FULL : MARBENzb.AUTH_CL_LESS;

                    if (((DiameterStackImpl) stack).isSessionPoolingDisabled()) {
                        session = new MARBENsb(engine,
                            sessionId,
                            authMode);
                    } else {
                        session = ((AuthSessionManager)engine).sessionPool.poll();
                        if (session == null) {
                            session = new MARBENsb(engine,
                                sessionId,
                                authMode);
                        } else {
                            ((MARBENsb) session).reuse(engine, sessionId,
                                authMode);
                        }
                    }
                }
                // A DiameterException from registration is logged at FINER and INFO and turns the
                // result into null instead of propagating to the caller.
                try {
                    addSession(session);
                } catch (DiameterException e) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, strings[26],
                            new Object[]{e, e.getMessage(), strings[27], strings[28]});
                    }
                    warnLogger.log(Level.INFO, strings[30],
                        new Object[]{strings[28], e, e.getMessage()});
                    session = null;
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, strings[9],
                new Object[]{strings[28], session});
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[3], strings[28]);
        }
        return session;
    }

    /**
     * Creates a server diameter session. The session object creating using this method can be used to send the outgoing server side answers.
     * Returns null if creation of the session fails.
     * Throws DiameterException when the session mode does not allow server sessions.
     */
    public DiameterSession createServerDiameterSession(DiameterMessage req)
            throws DiameterInvalidArgumentException, DiameterException {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[21], strings[35]);
        }

        DiameterSession session = null;
        // Server sessions need a configured session mode: a null mode, or a mode containing
        // strings[34], throws DiameterException. The isEmpty test matters because contains with an
        // empty argument is true for any text, which would reject every mode.
        if (sessionModeValue == null ||
            (!strings[34].isEmpty() && sessionModeValue.contains(strings[34]))) {
            throw new DiameterException(
                strings[40]);
        }
        String sessionId = null;
        // The id is read before the mode test. The request is accepted when the mode equals
        // strings[22] or the command code is 258; otherwise a DiameterException names the mode and
        // the code, so a mode other than strings[22] with code 272 is rejected. A null req leaves
        // the id null and ends in DiameterInvalidArgumentException below.
        if (req != null) {
            sessionId = req.getSessionIdAVPValue();
            if (sessionModeValue.equals(strings[22]) ||
                req.getCommandCode() == 258) {
            } else {
                throw new DiameterException(
                    strings[39] + sessionModeValue + strings[37]
                    + req.getCommandCode());
            }
        }
        if (sessionId != null) {
            session = getDiameterSession(sessionId);
            if (session == null) {
                // A new session is built only on a running engine; otherwise the result stays
                // null.
                if (!engine.isRunning()) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, strings[25]);
                    }
                } else {
                    if (usesPooling) {
                        if (((DiameterStackImpl) stack).isSessionPoolingDisabled()) {
                            session = new MARBENs(engine, sessionId, maxSessions);
                        } else {
                            session = ((SessionManager) engine).sessionPool.poll();
                            if (session == null) {
                                session = new MARBENs(engine, sessionId, maxSessions);
                            } else {
                                ((MARBENs) session).reset(engine, sessionId, maxSessions);
                            }
                        }
                    } else {

                        // The server-side mode follows fullAuth: AUTH_SV_FULL when it is set,
                        // AUTH_SV_LESS otherwise.
                        MARBENzb authMode = fullAuth ? MARBENzb.AUTH_SV_FULL : MARBENzb.AUTH_SV_LESS;

                        if (((DiameterStackImpl) stack).isSessionPoolingDisabled()) {
                            session = new MARBENsb(engine,
                                sessionId,
                                authMode);
                        } else {
                            session = ((AuthSessionManager) engine).sessionPool.poll();
                            if (session == null) {
                                session = new MARBENsb(engine,
                                    sessionId,
                                    authMode);
                            } else {
                                ((MARBENsb) session).reuse(engine, sessionId,
                                    authMode);
                            }
                        }
                    }
                    // As on the client side, a registration failure is logged and the method
                    // returns null.
                    try {
                        addSession(session);
                    } catch (DiameterException e) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, strings[26],
                                new Object[]{e, e.getMessage(), strings[27], strings[35]});
                        }
                        warnLogger.log(Level.INFO, strings[30],
                            new Object[]{strings[35], e, e.getMessage()});
                        session = null;
                    }
                }
            } else {
                // An existing session is still returned when the engine has stopped; the stopped
                // engine is only logged.
                if (!engine.isRunning()) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, strings[25]);
                    }
                }
            }
        } else {
            // With no usable id, because req was null or its getSessionIdAVPValue returned null,
            // the call is logged at FINER and rejected with DiameterInvalidArgumentException.
            warnLogger.log(Level.FINER, strings[36]);
            throw new DiameterInvalidArgumentException(
                strings[38]);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, strings[9],
                new Object[]{strings[35], session});
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[3], strings[35]);
        }
        return session;
    }

    /**
     * This method can be invoked on Diameter Client Node,
     * in order to establish a new Diameter Accounting session.
     *
     * @param sessionId a string which represents unique session identifier
     */
    public DiameterSession createClientDiameterAcctSession(String sessionId) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, strings[21], strings[50] + sessionId + "");
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[21], strings[49]);
        }

        // Uses the same lookup and id generation as createClientDiameterSession, but only pooling
        // providers build and register a MARBENs session here.
        DiameterSession session = getDiameterSession(sessionId);
        if (session == null) {
            if (!engine.isRunning()) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, strings[25]);
                }
            } else {
                if (null == sessionId) {
                    sessionId = newSessionId(stack.getLocalFQDN());
                }
                if (usesPooling) {
                    if (((DiameterStackImpl) stack).isSessionPoolingDisabled()) {
                        session = new MARBENs(engine, sessionId, maxSessions);
                    } else {
                        session = ((SessionManager) engine).sessionPool.poll();
                        if (session == null) {
                            session = new MARBENs(engine, sessionId, maxSessions);
                        } else {
                            ((MARBENs) session).reset(engine, sessionId, maxSessions);
                        }
                    }
                    try {
                        addSession(session);
                    } catch (DiameterException e) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, strings[26],
                                new Object[]{e, e.getMessage(), strings[27], strings[28]});
                        }
                        warnLogger.log(Level.INFO, strings[30],
                            new Object[]{strings[28], e, e.getMessage()});
                        session = null;
                    }
                } else {
                    // A running non-pooling provider logs at FINER and returns null for accounting
                    // sessions.
                    warnLogger.log(Level.FINER, strings[47],
                        strings[45]);
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, strings[9],
                new Object[]{strings[49], session});
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[3], strings[49]);
        }
        return session;
    }

    public String getNextSessionIdValue() {
        // Returns null while the engine is not running. Otherwise each call asks the session table
        // for a new id without registering any session.
        if (!engine.isRunning()) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, strings[25]);
            }
            return null;
        }
        return newSessionId(stack.getLocalFQDN());
    }

    /**
     * This method can be invoked on Diameter Server Node,
     * in order to establish a new Diameter Accounting session.
     *
     * @param req the received message carrying the session identifier
     */
    public DiameterSession createServerDiameterAcctSession(DiameterMessage req)
            throws DiameterInvalidArgumentException, DiameterException {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[21], strings[35]);
        }

        DiameterSession session = null;
        // Same session-mode gate as createServerDiameterSession.
        if (sessionModeValue == null ||
            (!strings[34].isEmpty() && sessionModeValue.contains(strings[34]))) {
            throw new DiameterException(strings[40]);
        }
        String sessionId = null;
        if (req != null) {
            // Unlike createServerDiameterSession, the id is read only after the mode test passes.
            // Code 258, or a mode equal to strings[22], is accepted; anything else throws
            // DiameterException.
            if (sessionModeValue.equals(strings[22])
                || req.getCommandCode() == 258) {
                sessionId = req.getSessionIdAVPValue();
            } else {
                throw new DiameterException(strings[46] + sessionModeValue + " " + strings[44]
                    + req.getCommandCode());
            }
        }
        if (sessionId != null) {
            session = getDiameterSession(sessionId);
            if (session == null) {
                if (!engine.isRunning()) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, strings[25]);
                    }
                } else if (usesPooling) {
                    // On a running engine only pooling providers build a MARBENs session.
                    // Non-pooling providers reach the FINER log below and return null.
                    if (((DiameterStackImpl) stack).isSessionPoolingDisabled()) {
                        session = new MARBENs(engine, sessionId, maxSessions);
                    } else {
                        session = ((SessionManager) engine).sessionPool.poll();
                        if (session == null) {
                            session = new MARBENs(engine, sessionId, maxSessions);
                        } else {
                            ((MARBENs) session).reset(engine, sessionId, maxSessions);
                        }
                    }
                    try {
                        addSession(session);
                    } catch (DiameterException e) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, strings[26],
                                new Object[]{e, e.getMessage(), strings[27], strings[48]});
                        }
                        warnLogger.log(Level.INFO, strings[30],
                            new Object[]{strings[48], e, e.getMessage()});
                        session = null;
                    }
                } else {
                    warnLogger.log(Level.FINER, strings[47],
                        strings[45]);
                }
            }
        } else {
            // A missing id is rejected here in the same way as in createServerDiameterSession.
            warnLogger.log(Level.FINER, strings[36]);
            throw new DiameterInvalidArgumentException(
                strings[38]);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, strings[9],
                new Object[]{strings[35], session});
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[3], strings[35]);
        }
        return session;
    }


    /**
     * Returns the application name of the engine.
     */
    public String getApplicationName() {
        return engine.getApplicationName();
    }

    /* (non-Javadoc)
     * @see fr.lanrenix.diameter.DiameterProvider#getDiameterListener()
     */
    public DiameterListener getDiameterListener() {
        return listener;
    }

    /**
     * Returns the DiameterSession object for a given session id and 'null' 
     * if there is no session present for a given session id 
     */
    public DiameterSession getDiameterSession(String sessionId) {
        // Reads the table through the engine's diameterStack field rather than this provider's
        // stack field, so it needs an attached engine; a null engine throws NullPointerException.
        return engine.diameterStack.getRouter().getSessionTable().getSession(sessionId);
    }

    private void addSession(DiameterSession session)
            throws DiameterException {
        // Every caller catches the declared DiameterException and then returns null instead of a
        // session.
        engine.diameterStack.getRouter().getSessionTable().addSession(session);
    }

    private String newSessionId(String serverFQDN) {
        // Ids come from the session table, which receives the FQDN passed in; every caller passes
        // stack.getLocalFQDN().
        return engine.diameterStack.getRouter().getSessionTable().newSessionId(serverFQDN);
    }


    /**
     * gets the DiameterStack instance for which this is a provider instance 
     */
    public DiameterStack getDiameterStack() {
        return stack;
    }

    /**
     * Accepts session level parameters; always returns 0.
     */
    public int setSessionParameter(String st, Properties p) {
        return 0;
    }

    /**
     * Returns the option names whose values enable full authentication.
     */
    public static String[] getFullAuthOptionNames() {
        // Returns the shared static array itself, so a caller that writes into it changes what
        // later callers see.
        return names;
    }

    /**
     * The method to send an outgoing message using this provider instance 
     * @param message
     * @throws DiameterInvalidMessageException
     */
    public String sendMessage(DiameterMessage message)
            throws DiameterInvalidMessageException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[21], strings[15]);
        }
        // Read before any check; it may be null and may be replaced below by a generated id.
        String sessionId = message.getSessionIdAVPValue();
        // The stack returns a stop code for this provider's mode. 0 lets the send continue; 1 and
        // 2 each log and throw their own DiameterInvalidMessageException, and any other value
        // throws a third one. While providerMode is unset, the stack receives -1.
        int stopCode = ((DiameterStackImpl) stack).MARBENzb().MARBENa(providerMode);
        if (stopCode != 0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, strings[18],
                    new Object[]{strings[15], strings[13]});
            }
            if (stopCode == 1) {
                if (warnLogger.isLoggable(Level.SEVERE)) {
                    warnLogger.log(Level.SEVERE,
                        strings[7]);
                }
                throw new DiameterInvalidMessageException(
                    strings[23]);
            } else if (stopCode == 2) {
                if (warnLogger.isLoggable(Level.SEVERE)) {
                    warnLogger.log(Level.SEVERE,
                        strings[17] + engine.getApplicationName()
                        + strings[10]);
                }
                throw new DiameterInvalidMessageException(
                    strings[24]);
            } else {
                if (warnLogger.isLoggable(Level.SEVERE)) {
                    warnLogger.log(Level.SEVERE,
                        strings[4]);
                }
                throw new DiameterInvalidMessageException(
                    strings[1]);
            }
        }
        // A stateless engine may only send when engine.diameterStack.MARBENzb().MARBENc() returns
        // true; otherwise the send is refused with a SEVERE log and an exception.
        if (engine.isStateless() && !engine.diameterStack.MARBENzb().MARBENc()) {
            if (warnLogger.isLoggable(Level.SEVERE)) {
                warnLogger.log(Level.SEVERE,
                    strings[16]);
            }
            throw new DiameterInvalidMessageException(
                strings[19]);
        }
        // Resolved at most once per provider. This covers the pooling constructor path and
        // providers built without a dictionary.
        if (!applicationIdSet) {
            applicationId = engine.getDictionary().findApplicationId(strings[11]);
            sessionAvpCode = engine.getDictionary().findAVPCode(
                applicationId, strings[6]);
            applicationIdSet = true;
        }
        if (message.getRequestBit()) {
            DiameterSession session = null;
            // A request under a known id marks its session with the route held on the message; the
            // route-taking sendMessage overload stores that route beforehand.
            if (null != sessionId) {
                session = ((DiameterStackImpl) stack).getRouter().getSessionTable().getSession(sessionId);
                if (null != session) {
                    ((MARBENrb) session).markRequestSent(((MARBENwe) message).getRoute());
                }
            }
            // When no session is found, stateless engines send without one. A stateful engine must
            // be running, and a request with command code 274 cannot open a session and is
            // rejected. Any other request makes the engine create a session, possibly from a null
            // id.
            if (null == session) {
                if (!engine.isStateless()) {
                    if (!engine.isRunning()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, strings[18],
                                new Object[]{strings[15], strings[13]});
                        }
                        throw new DiameterInvalidMessageException(
                            strings[14]);
                    } else {
                        if (message.getCommandCode() != 274) {

                            // The created session's id replaces sessionId, and the AVP code and
                            // then the id are written into the message, so the sent request and
                            // the returned value agree. For example, a request with no id and code
                            // 272 on a running stateful engine leaves this block carrying the
                            // generated id.
                            DiameterSession diamSession = engine.createSession(sessionId, message, false);
                            sessionId = diamSession.getSessionId();

                            /*
                             * Once sessionId is generated , shud be set in body and also in
                             * DiameterMessage
                             */
                            ((MARBENwe) message).setSessAVPCode(sessionAvpCode);
                            message.setSessionIdAVPValue(sessionId);

                            ((MARBENrb) diamSession).markRequestSent(((MARBENwe) message).getRoute());
                            session = diamSession;
                        } else {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, strings[18],
                                    new Object[]{strings[15], strings[13]});
                            }
                            throw new DiameterInvalidMessageException(
                                strings[20]);
                        }
                    }
                }
            }
        } else { // is answer
            // Answers need a session id only on stateful engines. A stateless answer may go out
            // without one, and the method then returns null.
            if (null == sessionId) {
                if (!engine.isStateless()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, strings[18],
                            new Object[]{strings[15], strings[13]});
                    }
                    throw new DiameterInvalidMessageException(
                        strings[8]);

                }
            }

        }
        // The event carries this provider as its source and the message as its application data.
        DiameterEvent event = new DiameterEvent(this);
        event.setApplicationData(message);
        if (!engine.isStateless()) {
            // The session must exist at this point. For requests it was found or created above,
            // while an answer naming an unknown id is rejected here.
            DiameterSession session = ((DiameterStackImpl) stack).getRouter().getSessionTable().getSession(sessionId);
            if (session == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[5], new Object[]{message.toString()});
                }
                throw new DiameterInvalidMessageException(
                    strings[20]);
            }
            ((MARBENrb) session).setIdle(false);
            ((MARBENrb) session).setSendQueued(true);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, strings[0]
                    + sessionId + strings[2] + message.getHopbyHopId()
                    + strings[12] + message.getEndtoEndId());
            }
            // Dispatch follows marking the session busy and send-queued, and counting follows
            // dispatch, so a dispatch that throws leaves the counters unchanged.
            engine.dispatchEvent(event);
            if (message.getRequestBit()) {
                statistics.increaseCounter0();
            } else {
                // Answer: record the response time and the request latency
                session.setRespRecvdTime(new Date().getTime());
                // Latency is the answer time minus the session's request-sent time. For example, a
                // request at 1000 ms and an answer at 1250 ms add 250 to the engine's total.
                engine.addRespRecvTime(session.getRespRecvdTime() - session.getReqSentTime());
                engine.incrementNbResponses();
                statistics.increaseCounter1();
            }
        } else {
            // In stateless mode, when the session mode equals strings[22] and a session exists for
            // the id, that session's exchange-done flag is cleared before dispatch.
            if (null != sessionModeValue &&
                sessionModeValue.equals(strings[22])) {
                if (null != sessionId) {
                    MARBENrb dSession = (MARBENrb) ((DiameterStackImpl) stack).getRouter().getSessionTable().getSession(sessionId);
                    if (dSession != null) {
                        dSession.setExchangeDone(false);
                    }
                }
            }
            engine.dispatchEvent(event);
            // Stateless sends count requests and answers but record no latency.
            if (message.getRequestBit())
            {
                statistics.increaseCounter0();
            } else {
                statistics.increaseCounter1();
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, strings[9],
                new Object[]{strings[15], sessionId});
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[3], strings[15]);
        }
        // Returns the id the message went out under: the caller's id, the generated one, or null
        // for a stateless send without an id.
        return sessionId;
    }

    public void fireSessionDeleted(DiameterSession session) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[31], strings[32]);
        }
        // The event names the provider of the session's own engine as its source, which need not
        // be this provider, yet it is dispatched through this provider's engine.
        DiameterSessionDeletedEvent event
            = new DiameterSessionDeletedEvent(((MARBENrb) session).getEngine().getProvider(), session);
        event.setDiameterProvider(((MARBENrb) session).getEngine().getProvider());
        engine.dispatchEvent(event);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[3], strings[32]);
        }
    }

    /* (non-Javadoc)
     * @see fr.lanrenix.diameter.DiameterProvider#setDiameterListener(fr.lanrenix.diameter.DiameterListener)
     */
    public void setDiameterListener(DiameterListener listener)
            throws DiameterException {
        this.listener = listener;

    }

    public DiameterMessageDispatcher getEngine() {
        return engine;
    }


    /**
     * There is no type check here. For a pooling provider the engine must be a SessionManager, and
     * otherwise an AuthSessionManager, or the casts in the create methods fail.
     */
    public void setEngine(DiameterMessageDispatcher engine) {
        this.engine = engine;
    }


    /**
     * Returns the enumeration value corresponding to the enumeration name of the AVP.
     * <br>
     * <i><b>vendorName: </b>Name of the vendor for which the particular AVP belongs</i>
     * <br>
     * <i><b>avpName: </b>Name of the AVP</i>
     * <br>
     * <i><b>enumName: </b>Name of the enumeration</i>
     */
    public int getEnumCode(String vendorName, String avpName, String enumName)
            throws DiameterException {

        // Runs three dependent dictionary lookups: vendor name to vendor id, AVP name under that
        // vendor to AVP code, then the enum name under both. A DiameterException from any step
        // propagates to the caller.
        DiameterDictionaryImpl diamDict = engine.getDictionary();
        int vendorId = diamDict.findVendorId(vendorName);
        int avpCode = diamDict.findAVPCode(vendorId, avpName);
        return diamDict.findEnumCode(vendorId, avpCode, enumName);
    }


    /**
     * Returns the enumeration name corresponding to the enumeration value of the AVP.
     * <br>
     * <i><b>vendorName: </b>Name of the vendor for which the particular AVP belongs</i>
     * <br>
     * <i><b>avpName: </b>Name of the AVP</i>
     * <br>
     * <i><b>enumValue: </b>Value of the enumeration</i>
     */
    public String getEnumName(String vendorName, String avpName, int enumValue)
            throws DiameterException {

        // Same lookup chain as getEnumCode, ending in a value-to-name lookup instead.
        DiameterDictionaryImpl diamDict = engine.getDictionary();
        int vendorId = diamDict.findVendorId(vendorName);
        int avpId = diamDict.findAVPCode(vendorId, avpName);
        return diamDict.findEnumName(vendorId, avpId, enumValue);
    }


    /**
     * API used to obtain return code value for the given return-code name
     */
    public int getReturnCode(String vendorName, String returnCodeName)
            throws DiameterException {
        // Return codes are looked up under the vendor id alone, with no AVP step.
        DiameterDictionaryImpl diamDict = engine.getDictionary();
        int vendorId = diamDict.findVendorId(vendorName);
        return diamDict.findReturnCode(vendorId,
            returnCodeName);
    }

    /**
     * API used to obtain return-code string for the given return-code value 
     */
    public String getReturnCodeName(String vendorName, int returnCodeValue)
            throws DiameterException {
        DiameterDictionaryImpl diamDict = engine.getDictionary();
        int vendorId = diamDict.findVendorId(vendorName);
        return diamDict.findReturnCodeName(vendorId, returnCodeValue);
    }

    /**
     * Variant of getReturnCodeName that takes a long. The int cast keeps only the low 32 bits, so
     * 4294967297L is looked up as 1 and 4294967295L as -1.
     */
    public String MARBENa(String vendorName, long returnCodeValue)
            throws DiameterException {
        DiameterDictionaryImpl diamDict = engine.getDictionary();
        int vendorId = diamDict.findVendorId(vendorName);
        return diamDict.findReturnCodeName(vendorId, (int) returnCodeValue);
    }

    public void extendGrammar(String grammarLocation)
            throws DiameterException {
        // Delegates to the engine; a DiameterException from the engine propagates to the caller.
        engine.extendGrammar(grammarLocation);
    }

    /**
     * Engine management interface; returns 2 when no engine is attached.
     */
    public int eventDie() {
        if (null != engine) {
            return engine.die();
        }
        return 2;
    }


    /**
     * Passes the application name and handle through to the engine, and returns 2 when no engine
     * is attached, as the other lifecycle events do.
     */
    public int eventGracefulStop(String appName, String appHandle) {
        if (null != engine) {
            return engine.stopGracefully(appName, appHandle);
        }
        return 2;
    }


    public int eventImmediateStop(String appName, String appHandle) {
        if (null != engine) {
            return engine.stopImmediately(appName, appHandle);
        }
        return 2;
    }


    /**
     * Engine management interface; returns 2 when no engine is attached.
     */
    public int eventInit() {
        if (null != engine) {
            return engine.initialize();
        }
        return 2;
    }


    /**
     * Returns the engine's start result, or the same fallback of 2 as eventInit when no engine is
     * attached.
     */
    public int eventStart() {
        if (null != engine) {
            return engine.start();
        }
        return 2;
    }


    public Properties getOptions() {
        // Delegates to the engine, which the constructor built from the normalized copy rather
        // than from the caller's configuration.
        return engine.getOptions();
    }


    public void setDiameterProviderManager(DiameterProviderManager providerManager) {
        this.providerManager = providerManager;

    }

    public DiameterProviderManager getDiameterProviderManager() {
        return providerManager;
    }

    public long getNbSessionsCreated() {
        // Counts come from the session table reached through the engine's stack, so an engine must
        // be attached.
        return engine.diameterStack.getRouter().getSessionTable().getCreatedCount();
    }

    public long getNbCurrentSessions() {
        // The current count is the size of the table's liveSessions collection at the moment of
        // the call.
        return engine.diameterStack.getRouter().getSessionTable().liveSessions.size();
    }

    public long getNbRequestSent() {
        // Only requests that sendMessage dispatched are counted here.
        return statistics.getCounter0();
    }


    public long getNbRequestRcvd() {
        // Received-side counts are kept by the engine, not by this provider.
        return engine.getNbRequestsReceived();
    }

    public long getNbResponsesRcvd() {
        return engine.getNbAnswersReceived();
    }

    public long getNbResponsesSent() {
        return statistics.getCounter1();
    }

    public long getNbDroppedMessages() {
        // The drop, failure, retransmission and timeout figures all come from the engine's
        // counters object.
        return engine.counters.getDropped();
    }

    public long getNbDroppedMessagesForwarded() {
        return engine.counters.getDroppedForwarded();
    }

    public long getNbDroppedMessagesSent() {
        return engine.counters.getDroppedSent();
    }

    public long getNbFailedMessagesSending() {
        return engine.counters.getFailedSending();
    }

    public long getNbRetransmission() {
        return engine.counters.getRetransmissions();
    }

    public long getNbTimeOuts() {
        return engine.counters.getTimeouts();
    }

    // Sets the provider mode; only the first call takes effect.
    public void setProviderMode(int mode) {
        // -1 is the unset marker. Passing -1 keeps the mode open so a later call can still set it,
        // while any other value locks it.
        if (providerMode == -1) {
            providerMode = mode;
        }
    }


    public int getProviderMode() {
        return providerMode;
    }

    public DiameterProviderMBeanImpl getMBean() {
        return mBean;
    }

    public void receiveMessage(byte[] data) {

    }

    /**
     * Stores the route on the message, then runs the single-argument sendMessage, whose request
     * path passes that route to markRequestSent.
     */
    public String sendMessage(DiameterRoute route, DiameterMessage message)
            throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException {
        ((MARBENwe) message).setRoute(route);
        return sendMessage(message);
    }


    public String sendMessage(DiameterRoute route, byte[] buffer) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException {
        return null;
    }


    /**
     * Stores the host text on the message through setHost, then sends it exactly like the
     * single-argument overload.
     */
    public String sendMessage(String route, DiameterMessage message) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException {
        ((MARBENwe) message).setHost(route);
        return sendMessage(message);
    }


    public String sendMessage(String route, byte[] buffer) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException {
        return null;
    }


    public String sendMessage(String communityName, byte[] buffer, String applicationName, boolean isRequest) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException {
        return null;
    }

    /**
     * Null until chooseSessionIdPrefix runs, which the short constructor never calls.
     */
    public String getSessionIdPrefix() {
        return sessionIdPrefix;
    }


    public void chooseSessionIdPrefix(String mode) {
        // A mode containing strings[43] selects strings[42], and a null or any other mode selects
        // strings[41]. Matching uses contains, so the marker may appear anywhere in the mode text.
        if (mode != null && mode.contains(strings[43])) {
            sessionIdPrefix = strings[42];
        } else {
            sessionIdPrefix = strings[41];
        }
    }


    public void removeStatelessData(String sessionId) {
        engine.removeStatelessData(sessionId);
    }


    public boolean MARBENj() {
        // True only when the session mode equals strings[22] exactly; a null mode gives false.
        if (sessionModeValue != null) {
            return sessionModeValue.equals(strings[22]);
        }
        return false;
    }

    public boolean MARBENs()
    {
        // Also true for strings[33]. The constructor calls this while parsing, after
        // sessionModeValue is set, to decide whether to force option strings[73].
        if (sessionModeValue != null) {
            return (sessionModeValue.equals(strings[22]) || sessionModeValue.equals(strings[33]));
        }
        return false;
    }

    public boolean isEnabled() {
        return enabledFlag;
    }

    public DiameterCallScreeningListener getDiameterCallScreeningListener() {
        return callScreeningListener;
    }


    public void setDiameterCallScreeningListener(DiameterCallScreeningListener listener) {
        this.callScreeningListener = listener;
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toChars(String text) {
        // Copies the text into a char array. Only a one-character input has its single character
        // XORed with 0x31; empty and longer inputs come back unchanged.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string literal: XOR with a five-value key cycle.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The constant repeats every five positions, so positions 0, 5 and 10 share one.
            // Because XOR undoes itself, running this loop twice over the same array gives back
            // the input.
            switch (index % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one String instance, so == holds between them.
        return new String(chars).intern();
    }
}
