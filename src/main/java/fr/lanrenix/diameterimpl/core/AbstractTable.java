package fr.lanrenix.diameterimpl.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Define a generic two-dimensional table of entries using int keys.
 * 
 * 
 */
public abstract class AbstractTable {

    public static final int STATUS_0 = 0;

    public static final int STATUS_1 = 1;

    public static final int STATUS_2 = 2;

    public static final int STATUS_3 = 3;

    public static final int STATUS_4 = 4;

    // invalid key
    public static final int STATUS_5 = 5;

    // Empty
    public static final int STATUS_6 = 6;

    public static final int STATUS_7 = 7;

    public static final int KIND_0 = 0;

    public static final int KIND_1 = 1;

    public static final int KIND_2 = 2;

    public static final int KIND_3 = 3;

    public static final int KIND_4 = 4;

    protected int dimension;

    protected int state = 0;

    protected int status;

    protected TableEntry[][] table;

    private static Logger logger;

    static {
        logger = GatedLogger.getLogger(unmask(toMaskedChars("")));
    }
    /**
     * Creates the table and initialises it.
     * 
     */
    public AbstractTable(int dimension) {
        this.dimension = dimension;
        this.init();
        state = 1;
        this.status = 0;
    }


    /**
     * @return the dimension
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    public boolean hasEntry(int i, int j) {
if(null == table || i <= -1 || i >= table.length) {
            status = STATUS_4;
            return false;
        }
        if(j > -1 && j < table[i].length) {
            if(null == table[i][j]) {
                status = STATUS_6;
                return false;
            } else {
                status = STATUS_0;
                return true;
            }
        }
        status = STATUS_5;
        return false;
    }

    /**
     * Visit the table.
     * 
     * @param j
     *            the second key
     * @param we
     *            the visitor, which supplies the first key
     */
    public final synchronized boolean visit(int j, MARBENaf<?> we) {
boolean result = false;
        if(logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[4], strings[3]);
        }
        int i = we.getIndex();
        if(logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[5], new Object[] {
                    Integer.valueOf(i), Integer.valueOf(j) });
        }
        if(this.hasEntry(i, j)) {
            if(logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, strings[1]);
            }
            result = we.accepts(table[i][j].getKind());
            if(result) {
                we.setIndex(table[i][j].getData());
                if(logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, strings[0], Integer.valueOf(
                            table[i][j].getData()));
                }
            } else {
                status = STATUS_3;
            }
        }
        if(logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, strings[2], strings[3]);
        }
        return result;
    }

    /**
     * Set an entry
     * 
     * @param i
     *            the first index
     * @param j
     *            the second index
     * @param data
     *            the data
     * @param kind
     *            the type of data
     */
    public final void set(int i, int j, int data, int kind) {
        table[i][j] = new TableEntry(kind, data);
    }

    /**
     * Initialisation method
     * 
     */
    protected abstract void init();
    private static char[] toMaskedChars(String plain) {
    	char[] a = plain.toCharArray();
    if (a.length == 1) {
    	a[0] ^= '#';
    }
    	return a;
    }
    
    private static String unmask(char[] a) {
    	for (int i = 0; i < a.length; i++) {
    		char value = a[i];
    		switch (i % 5) {
    			case 0: value ^= 'd'; break;
    			case 1: value ^= '\u0016'; break;
    			case 2: value ^= '\\'; break;
    			case 3: value ^= '\u000f'; break;
    			default: value ^= '#'; break;
    		}
    		a[i] = value;
    	}
    	return new String(a).intern();
    }
    private static final String[] strings = new String[] {
    	unmask(toMaskedChars("")),
    	unmask(toMaskedChars("")),
    	unmask(toMaskedChars("")),
    	unmask(toMaskedChars("")),
    	unmask(toMaskedChars("")),
    	unmask(toMaskedChars(""))
    };
}
