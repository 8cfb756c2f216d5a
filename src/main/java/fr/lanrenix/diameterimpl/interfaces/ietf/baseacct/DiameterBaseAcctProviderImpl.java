/*
 * Provides the base-accounting Diameter provider. Its constructors register it with the stack and
 * throw when registration is refused. Its two listener setters refuse to replace an installed
 * listener, and eventRaised turns out-of-space events into an on/off switch on the session engine.
 * A plain listener goes straight to the superclass, while a base-accounting listener is first
 * wrapped in a BaseAcctListenerWrapper that also receives this provider. All message texts and
 * names sit in static arrays built at class load by passing literals through toChars and then
 * decode.
 */
package fr.lanrenix.diameterimpl.interfaces.ietf.baseacct;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInitializationFailedException;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctListener;
import fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctOutOfSpaceEvent;
import fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctProvider;
import fr.lanrenix.diameterimpl.core.MARBENa.SessionManager;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENyb;
import fr.lanrenix.diameterimpl.core.DiameterDictionaryImpl;
import fr.lanrenix.diameterimpl.core.DiameterStackImpl;
import fr.lanrenix.diameterimpl.core.MARBENuc;
import fr.lanrenix.diameterimpl.core.DiameterProviderImpl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiameterBaseAcctProviderImpl extends DiameterProviderImpl implements DiameterBaseAcctProvider {

    private static Logger logger = Logger.getLogger(decode(toChars(""))); //$NON-NLS-1$

    /**
     * Message texts by index: 0 is logged when the stack refuses the provider, 1 is the
     * constructor's exception message, 2 is for an event of the wrong class, and 3 and 4 are for
     * the two listener setters when they refuse a replacement.
     */
    private static final String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            decode(toChars("")) }; //$NON-NLS-1$

    /**
     * Nine names, reachable only through getNames.
     */
    private static final String[] names = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            decode(toChars("")), decode(toChars("")) }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * @throws DiameterException Thrown if the context rejects this provider
     */
    public DiameterBaseAcctProviderImpl(DiameterStackImpl diameterContext, Properties properties, String name, String realm) throws DiameterException {
        super(diameterContext, properties, name, null, realm);
        // Mode 0 must be set before the check below, because the stack is asked about
        // getProviderMode() and not about a fixed value.
        setProviderMode(0);
        // Registration succeeds only when MARBENyb.MARBENb is 0 and the stack's MARBENa call
        // returns 0. A nonzero stack result logs strings[0] and then throws. A nonzero flag throws
        // without logging.
        if (MARBENyb.MARBENb == 0) {
            if (diameterContext.MARBENzb().MARBENa(getProviderMode()) == 0) {
                return;
            }
            logger.log(Level.SEVERE, strings[0]);
        }
        throw new MARBENuc(strings[1]);
    }

    /**
     * @throws DiameterException Thrown if the context rejects this provider
     */
    public DiameterBaseAcctProviderImpl(DiameterStackImpl diameterContext, Properties properties, String name, DiameterDictionaryImpl exchangeHandlingMode, String realm) throws DiameterException {
        // Same steps as the other constructor, except that the dictionary is passed to the
        // superclass in place of null.
        super(diameterContext, properties, name, exchangeHandlingMode, realm);
        setProviderMode(0);
        if (MARBENyb.MARBENb == 0) {
            if (diameterContext.MARBENzb().MARBENa(getProviderMode()) == 0) {
                return;
            }
            logger.log(Level.SEVERE, strings[0]);
        }
        throw new MARBENuc(strings[1]);
    }

    /**
     * @return The list of names of this provider
     */
    public static String[] getNames() {
        // Returns the static array itself, so every caller shares one array with this class.
        return names;
    }

    @Override
    public void setDiameterListener(DiameterListener listener) throws DiameterException {
        // When MARBENyb.MARBENb is 0, a non-null listener is refused if one is already set, so
        // switching listeners needs a null call first. A null argument always reaches the
        // superclass and clears the current listener.
        if (MARBENyb.MARBENb == 0) {
            if (this.getDiameterListener() != null && listener != null) {
                throw new DiameterException(strings[3]);
            }
        }
        super.setDiameterListener(listener);
    }

    public void setDiameterBaseAcctListener(DiameterBaseAcctListener listener) throws DiameterException {
        // After a successful call, getDiameterListener() holds the wrapper and not the listener
        // passed in. So a listener installed by either setter blocks a new non-null one here.
        if (this.getDiameterListener() != null) {
            if (MARBENyb.MARBENb == 0 && listener != null) {
                throw new DiameterException(strings[4]);
            }
        }

        if (listener != null) {
            super.setDiameterListener(new BaseAcctListenerWrapper(this, listener));
            // With the flag at 0, the early return keeps the new wrapper in place; a null listener
            // instead falls through to the clearing call.
            if (MARBENyb.MARBENb == 0) {
                return;
            }
        }
        super.setDiameterListener(null);
    }

    /**
     * Passes an out-of-space event to the component: type 1 sets the out-of-space state,
     * type 2 clears it
     * 
     * @param event The Diameter event to process
     * @throws DiameterException Generated if the event is not an out-of-space event
     */
    public void eventRaised(DiameterEvent event) throws DiameterException {
        // Event types other than 1 and 2 are accepted and ignored, with no change of state; only
        // events of another class are rejected. The cast of engine to SessionManager throws
        // ClassCastException if the engine held by the superclass is of another kind.
        if (event instanceof DiameterBaseAcctOutOfSpaceEvent) {
            if (((DiameterBaseAcctOutOfSpaceEvent) event).getType() == 1) {
                ((SessionManager) engine).setActive(true);
            }
            else if (((DiameterBaseAcctOutOfSpaceEvent) event).getType() == 2) {
                ((SessionManager) engine).setActive(false);
            }
        }
        else {
            throw new DiameterException(strings[2]);
        }
    }

    public DiameterBaseAcctProvider MARBENa(Properties properties, int id) throws DiameterException, DiameterInvalidArgumentException, DiameterInitializationFailedException {
        return null;
    }

    /**
     * XORs the only char of a length-1 input with 0x2c and returns longer or empty inputs
     * unchanged. decode then XORs position 0 with 0x77, so a single char ends up XORed with 0x2c ^
     * 0x77 = 0x5B overall.
     */
    private static char[] toChars(String in) {
        char[] chars = in.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (0x2c ^ chars[0]);
        }
        return chars;
    }

    private static String decode(char[] in) {
        // The key cycles every five positions by counter % 5: position 7 gives 2 and uses 0x3D,
        // while position 9 gives 4 and takes the default 0x2C. The array is changed in place, and
        // since XOR undoes itself, running the same pass twice restores the input.
        for (int counter = 0; counter < in.length; counter++) {
            switch (counter % 5) {
            case 0: {
                in[counter] = (char) (0x77 ^ in[counter]);
                break;
            }
            case 1: {
                in[counter] = (char) (0x3C ^ in[counter]);
                break;
            }
            case 2: {
                in[counter] = (char) (0x3D ^ in[counter]);
                break;
            }
            case 3: {
                in[counter] = (char) (0x42 ^ in[counter]);
                break;
            }
            default: {
                in[counter] = (char) (0x2C ^ in[counter]);
                break;
            }
            }
        }
        // intern() returns the pooled instance, so equal results of this method are the same
        // object.
        return new String(in).intern();
    }
}
