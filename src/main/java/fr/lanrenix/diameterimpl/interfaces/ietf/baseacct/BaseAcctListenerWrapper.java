/*
 * Adapts a Base Accounting listener to the generic listener interface. Each message event is
 * scanned for its session-id, result-code, record-type and record-number AVPs, and the values
 * found go to the listener's request or answer callback; other events go to the listener
 * unchanged. The provider serves only to reach the dictionary that turns result codes and record
 * types into names. Unknown-peer, send-hook and route questions are forwarded to the listener,
 * with fixed replies when it is null. Every log and exception text comes from a table built at
 * class load by two XOR helpers.
 */
package fr.lanrenix.diameterimpl.interfaces.ietf.baseacct;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageEvent;
import fr.lanrenix.diameter.DiameterOctetStringAVP;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;
import fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctListener;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.DiameterDecoderImpl;
import fr.lanrenix.diameterimpl.core.MARBENwe;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base Accounting listener implementation which wraps the user listener.
 */
public class BaseAcctListenerWrapper implements DiameterListener {

    /** RFC 6733 codes of the AVPs handed to the listener (their names are blank here). */
    private static final long ACCT_SESSION_ID = 44;
    private static final long ACCOUNTING_RECORD_TYPE = 480;
    private static final long ACCOUNTING_RECORD_NUMBER = 485;

    /**
     * Used only to reach the engine's dictionary for result-code and record-type names.
     */
    private DiameterBaseAcctProviderImpl provider;
    /**
     * May be null; the three delegate methods then reply false, false or null.
     */
    private DiameterBaseAcctListener listener = null;

    /**
     * 25 texts, indices 0 to 24, each decoded once at class load. Code refers to them by index, so
     * inserting or reordering entries changes which log line or exception text each site uses.
     */
    private static final String[] STRINGS = { decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")) };

    /**
     * eventLogger reports message progress at INFO and failures at SEVERE; the logger built
     * through GatedLogger carries the FINE traces.
     */
    private static Logger eventLogger = Logger.getLogger(decode(toKeyedChars("")));

    private static Logger logger = GatedLogger
            .getLogger(decode(toKeyedChars("")));

    /**
     * Creates the wrapper listener.
     * 
     * @param provider
     * @param listener
     * @throws DiameterException
     */
    public BaseAcctListenerWrapper(final DiameterBaseAcctProviderImpl provider, final DiameterBaseAcctListener listener) throws DiameterException {
        logger.log(Level.FINE, STRINGS[0]);
        this.provider = provider;
        this.listener = listener;
        logger.log(Level.FINE, STRINGS[1]);
    }

    /*
     * (non-Javadoc)
     * @see fr.lanrenix.diameter.DiameterListener#processEvent(fr.lanrenix.diameter.DiameterEvent)
     */
    @Override
    public void processEvent(final DiameterEvent event) {
        logger.log(Level.FINE, STRINGS[18]);
        // if this event is a DIAMETER message
        if (event instanceof DiameterMessageEvent) {
            final DiameterMessageEvent e = (DiameterMessageEvent) event;
            final DiameterMessage diameterMessage = e.getDiameterMessage();
            eventLogger.log(Level.INFO, STRINGS[5]);
            // Defaults for the callback arguments: each stays null or 0 unless its AVP is read
            // before any failure, because the catch below lets the dispatch run with whatever was
            // gathered.
            String requestValue = null;
            String returnCodeName = null;
            String enumName = null;
            int numberValue = 0;
            String extraValue = null;

            // handles exceptions
            try {
                // requests must carry an octet-string AVP, answers may carry a return code
                if (diameterMessage.getRequestBit()) {
                    eventLogger.log(Level.INFO, STRINGS[20]);
                    // The AVP is found by code and cast to the octet-string type; only
                    // DiameterException is caught below, so a ClassCastException from an AVP of
                    // another type leaves processEvent.
                    final DiameterOctetStringAVP requestAVP = (DiameterOctetStringAVP) ((MARBENwe) diameterMessage)
                            .findCode(ACCT_SESSION_ID);
                    // A request without this AVP throws at once, so the record type and number are
                    // not read and numberValue stays 0.
                    if (requestAVP == null) {
                        if (diameterMessage.getRequestBit()) {
                            eventLogger.log(Level.SEVERE, STRINGS[11]);
                            throw new DiameterException(STRINGS[3]);
                        }
                    } else {
                        requestValue = requestAVP.getStringValue();
                        logger.log(Level.FINE, STRINGS[12], new Object[] { requestValue });
                    }
                } else {
                    // retrieve return code (Result-Code, Unsigned32)
                    final DiameterUnsigned32AVP returnCodeAVP = (DiameterUnsigned32AVP) ((MARBENwe) diameterMessage)
                            .findCode(DiameterDecoderImpl.RESULT_CODE);
                    // An answer without a Result-Code is not treated as an error; returnCodeName
                    // then stays null.
                    if (returnCodeAVP != null) {
                        // The Unsigned32 value is narrowed to int before the lookup under
                        // dictionary key STRINGS[10]; a code such as 2001 passes through
                        // unchanged.
                        returnCodeName = provider.getEngine().getDictionary()
                                .findReturnCodeName(STRINGS[10], (int) returnCodeAVP.getValue());
                        logger.log(Level.FINE, STRINGS[8], new Object[] { returnCodeName });
                    }
                }

                // retrieve the record type (Accounting-Record-Type, Enumerated read as Integer32)
                final DiameterInteger32AVP enumAVP = (DiameterInteger32AVP) ((MARBENwe) diameterMessage)
                        .findCode(ACCOUNTING_RECORD_TYPE);
                if (enumAVP != null) {
                    // The record type's value, not the record number, is what reaches the listener
                    // as the number argument.
                    numberValue = enumAVP.getValue();
                    // Named through the same dictionary key as the result code, with STRINGS[24]
                    // as the second lookup key.
                    enumName = provider.getEngine().getDictionary()
                            .findEnumName(STRINGS[10],
                                    STRINGS[24], enumAVP.getValue());
                    logger.log(Level.FINE, STRINGS[2], new Object[] { enumName });
                } else {
                    // A message without a record type stops here, and the record-number check
                    // below is skipped.
                    eventLogger.log(Level.SEVERE, STRINGS[4]);
                    throw new DiameterException(STRINGS[19]);
                }

                // check the record number (Accounting-Record-Number, Unsigned32)
                final DiameterUnsigned32AVP numberAVP = (DiameterUnsigned32AVP) ((MARBENwe) diameterMessage)
                        .findCode(ACCOUNTING_RECORD_NUMBER);
                if (numberAVP != null) {
                    // The record number is only traced and checked for presence; its value never
                    // reaches the listener.
                    logger.log(Level.FINE, STRINGS[22], new Object[] { Long.valueOf(numberAVP.getValue()) });
                } else {
                    eventLogger.log(Level.SEVERE, STRINGS[6]);
                    throw new DiameterException(STRINGS[13]);
                }
            } catch (final DiameterException e1) {
                // The failure is logged and its message printed to standard error, then execution
                // falls through, so the listener is still called with the values gathered so far.
                eventLogger.log(Level.SEVERE, STRINGS[21]);
                System.err.println(e1.getMessage());
            }

            // Destination host and realm are read outside the try, so they reach the listener even
            // when an AVP check failed.
            final String destHost = diameterMessage.getDestinationHostAVPValue();
            extraValue = diameterMessage.getDestinationRealmAVPValue();

            // The request bit picks the callback: requests pass the session-id value, answers the
            // result-code name, both followed by host, record-type value, realm and the event.
            if (diameterMessage.getRequestBit()) {
                logger.log(Level.FINE, STRINGS[9]);
                listener.accountingRequestReceived(requestValue, destHost, numberValue, extraValue, e);
            } else {
                logger.log(Level.FINE, STRINGS[23]);
                listener.accountingAnswerReceived(returnCodeName, destHost, numberValue, extraValue, e);
            }
        } else {
            // Non-message events are handed to the listener without inspection.
            listener.processEvent(event);
        }
    }

    /*
     * (non-Javadoc)
     * @see fr.lanrenix.diameter.DiameterListener#isUnknownPeerAuthorized()
     */
    @Override
    public boolean isUnknownPeerAuthorized(final DiameterMessage message) {
        // Without a listener, no unknown peer is authorized.
        if (listener == null) {
            return false;
        } else {
            return listener.isUnknownPeerAuthorized(message);
        }
    }

    /*
     * (non-Javadoc)
     * @see fr.lanrenix.diameter.DiameterListener#sendHook(fr.lanrenix.diameter.DiameterSession,
     * fr.lanrenix.diameter.DiameterMessage)
     */
    @Override
    public boolean sendHook(final DiameterSession session, final DiameterMessage diameterMessage) {
        if (listener == null) {
            return false;
        } else {
            return listener.sendHook(session, diameterMessage);
        }
    }

    /*
     * (non-Javadoc)
     * @see fr.lanrenix.diameter.DiameterListener#getAlternateRoute(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String getAlternateRoute(final String realm, final String host, final String application) {
        if (listener == null) {
            return null;
        } else {
            return listener.getAlternateRoute(realm, host, application);
        }
    }

    // Prepares an obfuscated literal; single-character literals get an extra XOR.
    private static char[] toKeyedChars(final String value) {
        // Arrays of exactly one char get an XOR with 0x29 before decode; longer or empty arrays
        // pass unchanged.
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x29;
        }
        return chars;
    }

    // Reverses the rotating XOR applied to the string table.
    private static String decode(final char[] chars) {
        // Each char is XORed with a key picked by its index mod 5, cycling 80, 18, 33, 16, 41;
        // e.g. index 7 takes key 33. The array is changed in place.
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

}
