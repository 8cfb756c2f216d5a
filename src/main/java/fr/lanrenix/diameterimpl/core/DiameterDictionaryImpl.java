package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterDictionaries;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Diameter dictionary: vendors, applications, commands, AVPs with their types,
 * result codes and enumerated values.
 * <p>
 * The definitions are kept in tables shared by every instance: the first instance
 * loads the base protocol dictionary (RFC 6733, base protocol and base accounting)
 * shipped beside this class ({@link #BASE_DICTIONARY}), and every grammar loaded
 * later ({@link #loadGrammar(String)}) is seen by all the instances, so by every
 * encoder, decoder and peer.
 * <p>
 * The empty (or null) vendor name is the base protocol vendor (IETF, vendor id 0);
 * the empty (or null) application name is the base application (id 0). Look-ups of
 * unknown names or values return -1 (codes) or null (names).
 * <p>
 * Grammar file format, one definition per line, fields separated by blanks,
 * <code>#</code> starts a comment, numbers are decimal or 0x-hexadecimal:
 * <pre>
 * vendor      &lt;id&gt; &lt;name&gt;
 * application &lt;id&gt; &lt;name, may contain blanks&gt;
 * command     &lt;code&gt; &lt;application-id&gt; &lt;P|-&gt; &lt;request-name&gt; &lt;answer-name&gt; [&lt;request-alias&gt; &lt;answer-alias&gt;]...
 * avp         &lt;code&gt; &lt;name&gt; &lt;type&gt; &lt;flags: letters of M,P,V or -&gt; [&lt;vendor-id&gt;]
 * enum        &lt;avp-name&gt; &lt;value&gt; &lt;name&gt; [&lt;vendor-id&gt;]
 * result      &lt;code&gt; &lt;name&gt; [&lt;vendor-id&gt;]
 * </pre>
 * AVP types: OctetString, UTF8String, DiameterIdentity, DiameterURI, Address,
 * IPFilterRule, QoSFilterRule, Time, Enumerated, Integer32, Integer64, Unsigned32,
 * Unsigned64, Float32, Float64, Grouped.
 */
public class DiameterDictionaryImpl implements DiameterDictionaries, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Resource (beside this class) holding the base protocol dictionary.
	 */
	public static final String BASE_DICTIONARY = "base_dictionary.txt";

	public static final String TYPE_OCTETSTRING = "OctetString";
	public static final String TYPE_UTF8STRING = "UTF8String";
	public static final String TYPE_DIAMETERIDENTITY = "DiameterIdentity";
	public static final String TYPE_DIAMETERURI = "DiameterURI";
	public static final String TYPE_ADDRESS = "Address";
	public static final String TYPE_IPFILTERRULE = "IPFilterRule";
	public static final String TYPE_QOSFILTERRULE = "QoSFilterRule";
	public static final String TYPE_TIME = "Time";
	public static final String TYPE_ENUMERATED = "Enumerated";
	public static final String TYPE_INTEGER32 = "Integer32";
	public static final String TYPE_INTEGER64 = "Integer64";
	public static final String TYPE_UNSIGNED32 = "Unsigned32";
	public static final String TYPE_UNSIGNED64 = "Unsigned64";
	public static final String TYPE_FLOAT32 = "Float32";
	public static final String TYPE_FLOAT64 = "Float64";
	public static final String TYPE_GROUPED = "Grouped";

	private static final String[] TYPES = { TYPE_OCTETSTRING, TYPE_UTF8STRING,
			TYPE_DIAMETERIDENTITY, TYPE_DIAMETERURI, TYPE_ADDRESS, TYPE_IPFILTERRULE,
			TYPE_QOSFILTERRULE, TYPE_TIME, TYPE_ENUMERATED, TYPE_INTEGER32,
			TYPE_INTEGER64, TYPE_UNSIGNED32, TYPE_UNSIGNED64, TYPE_FLOAT32,
			TYPE_FLOAT64, TYPE_GROUPED };

	/**
	 * Java representation of the AVP types (see {@link #representation(String)}).
	 */
	static final int REP_UNKNOWN = -1;
	static final int REP_OCTETSTRING = 0;
	static final int REP_INTEGER32 = 1;
	static final int REP_INTEGER64 = 2;
	static final int REP_UNSIGNED32 = 3;
	static final int REP_UNSIGNED64 = 4;
	static final int REP_FLOAT32 = 5;
	static final int REP_FLOAT64 = 6;
	static final int REP_GROUPED = 7;

	private static final Logger LOG = Logger.getLogger(DiameterDictionaryImpl.class.getName());

	/**
	 * All the definitions, shared by every instance, keyed by DictionaryKey.
	 */
	private static final Map<DictionaryKey, Object> ENTRIES = new ConcurrentHashMap<DictionaryKey, Object>();

	private static final Object LOAD_LOCK = new Object();

	private static volatile boolean baseLoaded = false;

	/**
	 * A command sent with a zero application id whatever its application
	 * (see {@link #setZeroApplicationIdCommand(int, long)}).
	 */
	private static volatile boolean zeroApplicationIdCommand = false;
	private static volatile int zeroApplicationIdApplication = 0;
	private static volatile long zeroApplicationIdCommandCode = 0L;

	private transient DiameterStack stack;

	/**
	 * An AVP as the dictionary defines it.
	 */
	public static final class AvpDefinition implements Serializable {

		private static final long serialVersionUID = 1L;

		final int code;
		final int vendorId;
		final String name;
		final String type;
		final boolean mBit;
		final boolean pBit;
		final boolean vBit;

		AvpDefinition(int code, int vendorId, String name, String type, boolean mBit,
				boolean pBit, boolean vBit) {
			this.code = code;
			this.vendorId = vendorId;
			this.name = name;
			this.type = type;
			this.mBit = mBit;
			this.pBit = pBit;
			this.vBit = vBit;
		}

		public String getName() {
			return name;
		}

		public boolean getVBit() {
			return vBit || vendorId != 0;
		}

		public String toString() {
			return name + "(" + code + (vendorId != 0 ? "/" + vendorId : "") + ") " + type;
		}
	}

	/**
	 * A command as the dictionary defines it.
	 */
	public static final class CommandDefinition implements Serializable {

		private static final long serialVersionUID = 1L;

		final int code;
		final String requestName;
		final String answerName;
		final boolean proxiable;

		CommandDefinition(int code, String requestName, String answerName, boolean proxiable) {
			this.code = code;
			this.requestName = requestName;
			this.answerName = answerName;
			this.proxiable = proxiable;
		}

		public int getCode() {
			return code;
		}

		public String getRequestName() {
			return requestName;
		}

		public String getAnswerName() {
			return answerName;
		}

		public boolean isProxiable() {
			return proxiable;
		}
	}

	/**
	 * Creates a dictionary; the base protocol dictionary is loaded by the first one.
	 */
	public DiameterDictionaryImpl() {
		loadBaseDictionary();
	}

	private static void loadBaseDictionary() {
		if (baseLoaded) {
			return;
		}
		synchronized (LOAD_LOCK) {
			if (baseLoaded) {
				return;
			}
			InputStream in = DiameterDictionaryImpl.class.getResourceAsStream(BASE_DICTIONARY);
			if (in == null) {
				LOG.log(Level.SEVERE, "base dictionary resource {0} not found", BASE_DICTIONARY);
			} else {
				try {
					ENTRIES.putAll(parse(in, BASE_DICTIONARY));
					if (LOG.isLoggable(Level.FINE)) {
						LOG.log(Level.FINE, "base dictionary loaded: {0} entries", Integer.valueOf(ENTRIES.size()));
					}
				} catch (DiameterException e) {
					LOG.log(Level.SEVERE, "base dictionary not loaded: " + e.getMessage(), e);
				}
			}
			baseLoaded = true;
		}
	}

	/**
	 * Loads more definitions from a grammar file of the same form as the base
	 * dictionary. They are added to the tables shared by every dictionary.
	 * The file is loaded in full or not at all.
	 *
	 * @param location a file path, a URL, or a class path resource
	 * @throws DiameterException if the file cannot be found or read, or a line is wrong
	 */
	public void loadGrammar(String location) throws DiameterException {
		if (location == null || location.trim().length() == 0) {
			throw new DiameterInvalidArgumentException("no grammar location given");
		}
		String where = location.trim();
		InputStream in = null;
		try {
			File file = new File(where);
			if (file.isFile()) {
				in = new FileInputStream(file);
			} else if (where.indexOf(":/") > 0) {
				in = new URL(where).openStream();
			} else {
				in = DiameterDictionaryImpl.class.getResourceAsStream(where.startsWith("/") ? where : "/" + where);
				if (in == null) {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					if (cl != null) {
						in = cl.getResourceAsStream(where.startsWith("/") ? where.substring(1) : where);
					}
				}
			}
		} catch (IOException e) {
			throw new DiameterException("cannot open grammar " + where + ": " + e.getMessage(), e);
		}
		if (in == null) {
			throw new DiameterException("grammar not found: " + where);
		}
		synchronized (LOAD_LOCK) {
			loadBaseDictionary();
			Map<DictionaryKey, Object> read = parse(in, where);
			ENTRIES.putAll(read);
			if (LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "grammar {0} loaded: {1} entries", new Object[] { where, Integer.valueOf(read.size()) });
			}
		}
	}

	/**
	 * Reads a whole grammar; nothing is added to the shared tables here.
	 */
	private static Map<DictionaryKey, Object> parse(InputStream in, String where) throws DiameterException {
		Map<DictionaryKey, Object> read = new LinkedHashMap<DictionaryKey, Object>();
		int lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				int comment = line.indexOf('#');
				if (comment >= 0) {
					line = line.substring(0, comment);
				}
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				String[] f = line.split("\\s+");
				try {
					parseLine(f, line, read);
				} catch (RuntimeException e) {
					throw new DiameterException(where + " line " + lineNumber + ": " + e.getMessage() + ": " + line, e);
				}
			}
		} catch (IOException e) {
			throw new DiameterException("cannot read grammar " + where + ": " + e.getMessage(), e);
		}
		return read;
	}

	private static void parseLine(String[] f, String line, Map<DictionaryKey, Object> read) {
		String what = f[0].toLowerCase();
		if (what.equals("vendor")) {
			need(f, 3);
			int id = number(f[1]);
			read.put(new DictionaryKey(DictionaryKey.VENDOR_NAME, f[2]), Integer.valueOf(id));
			if (id != 0) {
				read.put(new DictionaryKey(DictionaryKey.VENDOR_ID, id), f[2]);
			}
		} else if (what.equals("application")) {
			need(f, 3);
			int id = number(f[1]);
			String name = line.substring(line.indexOf(f[1], f[0].length()) + f[1].length()).trim();
			read.put(new DictionaryKey(DictionaryKey.APP_NAME, name), Integer.valueOf(id));
			read.put(new DictionaryKey(DictionaryKey.APP_ID, id), name);
		} else if (what.equals("command")) {
			need(f, 6);
			if ((f.length - 4) % 2 != 0) {
				throw new IllegalArgumentException("request and answer names go by pairs");
			}
			int code = number(f[1]);
			int applicationId = number(f[2]);
			boolean proxiable = flags(f[3], "P")[0];
			CommandDefinition c = new CommandDefinition(code, f[4], f[5], proxiable);
			read.put(new DictionaryKey(DictionaryKey.COMMAND_CODE, code, applicationId), c);
			for (int i = 4; i < f.length; i++) {
				read.put(new DictionaryKey(DictionaryKey.COMMAND_NAME, applicationId, f[i]), c);
			}
		} else if (what.equals("avp")) {
			need(f, 5);
			int code = number(f[1]);
			String type = canonicalType(f[3]);
			if (type == null) {
				throw new IllegalArgumentException("unknown AVP type " + f[3]);
			}
			boolean[] b = flags(f[4], "MPV");
			int vendorId = f.length > 5 ? number(f[5]) : 0;
			AvpDefinition d = new AvpDefinition(code, vendorId, f[2], type, b[0], b[1], b[2]);
			read.put(new DictionaryKey(DictionaryKey.AVP_NAME, (long) vendorId, f[2]), d);
			read.put(new DictionaryKey(DictionaryKey.AVP_CODE, code, vendorId), d);
		} else if (what.equals("enum")) {
			need(f, 4);
			int vendorId = f.length > 4 ? number(f[4]) : 0;
			DictionaryKey avpKey = new DictionaryKey(DictionaryKey.AVP_NAME, (long) vendorId, f[1]);
			Object d = read.get(avpKey);
			if (d == null) {
				d = ENTRIES.get(avpKey);
			}
			if (!(d instanceof AvpDefinition)) {
				throw new IllegalArgumentException("enumerated value of an unknown AVP " + f[1]);
			}
			int avpCode = ((AvpDefinition) d).code;
			int value = number(f[2]);
			read.put(new DictionaryKey(DictionaryKey.ENUM_NAME, avpCode, vendorId, f[3]), Integer.valueOf(value));
			read.put(new DictionaryKey(DictionaryKey.ENUM_CODE, avpCode, vendorId, value), f[3]);
		} else if (what.equals("result")) {
			need(f, 3);
			int code = number(f[1]);
			int vendorId = f.length > 3 ? number(f[3]) : 0;
			read.put(new DictionaryKey(DictionaryKey.RETURN_NAME, 0, vendorId, f[2]), Integer.valueOf(code));
			read.put(new DictionaryKey(DictionaryKey.RETURN_CODE, code, vendorId), f[2]);
		} else {
			throw new IllegalArgumentException("unknown definition " + f[0]);
		}
	}

	private static void need(String[] f, int count) {
		if (f.length < count) {
			throw new IllegalArgumentException("missing fields");
		}
	}

	/**
	 * A 32-bit number, decimal or 0x-hexadecimal, signed or unsigned (4294967295 is -1).
	 */
	private static int number(String s) {
		long v;
		if (s.startsWith("0x") || s.startsWith("0X")) {
			v = Long.parseLong(s.substring(2), 16);
		} else {
			v = Long.parseLong(s);
		}
		if (v < Integer.MIN_VALUE || v > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("number out of range " + s);
		}
		return (int) v;
	}

	private static boolean[] flags(String s, String allowed) {
		boolean[] b = new boolean[allowed.length()];
		if (s.equals("-")) {
			return b;
		}
		for (int i = 0; i < s.length(); i++) {
			int k = allowed.indexOf(Character.toUpperCase(s.charAt(i)));
			if (k < 0) {
				throw new IllegalArgumentException("unknown flag " + s.charAt(i));
			}
			b[k] = true;
		}
		return b;
	}

	/**
	 * @return the type name as this dictionary writes it, or null if the name is no AVP type
	 */
	public static String canonicalType(String typeName) {
		if (typeName == null) {
			return null;
		}
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equalsIgnoreCase(typeName)) {
				return TYPES[i];
			}
		}
		return null;
	}

	/**
	 * @return the Java representation of an AVP type (REP_*), REP_UNKNOWN for no type
	 */
	static int representation(String typeName) {
		String t = canonicalType(typeName);
		if (t == null) {
			return REP_UNKNOWN;
		}
		if (t == TYPE_INTEGER32 || t == TYPE_ENUMERATED) {
			return REP_INTEGER32;
		}
		if (t == TYPE_UNSIGNED32 || t == TYPE_TIME) {
			return REP_UNSIGNED32;
		}
		if (t == TYPE_INTEGER64) {
			return REP_INTEGER64;
		}
		if (t == TYPE_UNSIGNED64) {
			return REP_UNSIGNED64;
		}
		if (t == TYPE_FLOAT32) {
			return REP_FLOAT32;
		}
		if (t == TYPE_FLOAT64) {
			return REP_FLOAT64;
		}
		if (t == TYPE_GROUPED) {
			return REP_GROUPED;
		}
		return REP_OCTETSTRING;
	}

	public void setStack(DiameterStack stack) {
		this.stack = stack;
	}

	private static boolean isBase(String name) {
		return name == null || name.length() == 0;
	}

	public int findVendorId(String vendorName) {
		if (isBase(vendorName)) {
			return 0;
		}
		Object id = ENTRIES.get(new DictionaryKey(DictionaryKey.VENDOR_NAME, vendorName));
		return (id == null) ? -1 : ((Integer) id).intValue();
	}

	/**
	 * @return the name of a vendor: the empty name for the base vendor 0, null if unknown
	 */
	public String findVendorName(int vendorId) {
		if (vendorId == 0) {
			return "";
		}
		return (String) ENTRIES.get(new DictionaryKey(DictionaryKey.VENDOR_ID, vendorId));
	}

	public int findApplicationId(String applicationName) {
		if (isBase(applicationName)) {
			return 0;
		}
		Object id = ENTRIES.get(new DictionaryKey(DictionaryKey.APP_NAME, applicationName));
		return (id == null) ? -1 : ((Integer) id).intValue();
	}

	/**
	 * @return the name of an application, null if unknown
	 */
	public String findApplicationName(int applicationId) {
		return (String) ENTRIES.get(new DictionaryKey(DictionaryKey.APP_ID, applicationId));
	}

	/**
	 * @return true if the dictionary knows the application name (the relay application's
	 *         id is -1, the same as the id of an unknown name)
	 */
	public boolean isKnownApplication(String applicationName) {
		return findApplicationId(applicationName) != -1
				|| (applicationName != null && applicationName.equalsIgnoreCase(findApplicationName(-1)));
	}

	/**
	 * Base protocol commands (application 0) are found from every application.
	 */
	public int findCommandCode(int applicationId, String commandName) {
		CommandDefinition c = getCommandDefinition(applicationId, commandName);
		return (c == null) ? -1 : c.code;
	}

	/**
	 * @return the definition of a command by name, base protocol commands found from every application
	 */
	public CommandDefinition getCommandDefinition(int applicationId, String commandName) {
		if (commandName == null) {
			return null;
		}
		Object c = ENTRIES.get(new DictionaryKey(DictionaryKey.COMMAND_NAME, applicationId, commandName));
		if (c == null && applicationId != 0) {
			c = ENTRIES.get(new DictionaryKey(DictionaryKey.COMMAND_NAME, 0, commandName));
		}
		return (CommandDefinition) c;
	}

	/**
	 * @return the definition of a command by code, base protocol commands found from every application
	 */
	public CommandDefinition getCommandDefinition(int applicationId, int commandCode) {
		Object c = ENTRIES.get(new DictionaryKey(DictionaryKey.COMMAND_CODE, commandCode, applicationId));
		if (c == null && applicationId != 0) {
			c = ENTRIES.get(new DictionaryKey(DictionaryKey.COMMAND_CODE, commandCode, 0));
		}
		return (CommandDefinition) c;
	}

	/**
	 * @return the name of the request or answer of a command, null if unknown
	 */
	public String findCommandName(int applicationId, int commandCode, boolean request) {
		CommandDefinition c = getCommandDefinition(applicationId, commandCode);
		if (c == null) {
			return null;
		}
		return request ? c.requestName : c.answerName;
	}

	/**
	 * The first argument is a vendor id (or an application id: AVPs of the base
	 * protocol are found from every vendor or application id).
	 */
	public int findAVPCode(long vendorId, String avpName) {
		AvpDefinition d = getAVPDefinition(vendorId, avpName);
		return (d == null) ? -1 : d.code;
	}

	/**
	 * @return the definition of an AVP by name, AVPs of the base protocol found from every id
	 */
	public AvpDefinition getAVPDefinition(long vendorId, String avpName) {
		if (avpName == null) {
			return null;
		}
		Object d = ENTRIES.get(new DictionaryKey(DictionaryKey.AVP_NAME, vendorId, avpName));
		if (d == null && vendorId != 0) {
			d = ENTRIES.get(new DictionaryKey(DictionaryKey.AVP_NAME, 0L, avpName));
		}
		return (AvpDefinition) d;
	}

	/**
	 * @return the definition of an AVP by code and vendor id, null if unknown
	 */
	public AvpDefinition getAVPDefinition(int avpCode, int vendorId) {
		return (AvpDefinition) ENTRIES.get(new DictionaryKey(DictionaryKey.AVP_CODE, avpCode, vendorId));
	}

	/**
	 * Result codes of the base protocol are found from every vendor id.
	 */
	public int findReturnCode(int vendorId, String name) {
		if (name == null) {
			return -1;
		}
		Object code = ENTRIES.get(new DictionaryKey(DictionaryKey.RETURN_NAME, 0, vendorId, name));
		if (code == null && vendorId != 0) {
			code = ENTRIES.get(new DictionaryKey(DictionaryKey.RETURN_NAME, 0, 0, name));
		}
		return (code == null) ? -1 : ((Integer) code).intValue();
	}

	public int findReturnCode(String vendorName, String name) {
		int vendorId = findVendorId(vendorName);
		return (vendorId == -1 && !isBase(vendorName)) ? -1 : findReturnCode(vendorId, name);
	}

	public String findReturnCodeName(int vendorId, int value) {
		Object name = ENTRIES.get(new DictionaryKey(DictionaryKey.RETURN_CODE, value, vendorId));
		if (name == null && vendorId != 0) {
			name = ENTRIES.get(new DictionaryKey(DictionaryKey.RETURN_CODE, value, 0));
		}
		return (String) name;
	}

	public String findReturnCodeName(String vendorName, int value) {
		int vendorId = findVendorId(vendorName);
		return (vendorId == -1 && !isBase(vendorName)) ? null : findReturnCodeName(vendorId, value);
	}

	/**
	 * Enumerated values of base protocol AVPs are found from every vendor id.
	 */
	public int findEnumCode(int vendorId, int avpCode, String enumName) {
		if (enumName == null) {
			return -1;
		}
		Object value = ENTRIES.get(new DictionaryKey(DictionaryKey.ENUM_NAME, avpCode, vendorId, enumName));
		if (value == null && vendorId != 0) {
			value = ENTRIES.get(new DictionaryKey(DictionaryKey.ENUM_NAME, avpCode, 0, enumName));
		}
		return (value == null) ? -1 : ((Integer) value).intValue();
	}

	public int findEnumCode(String vendorName, String avpName, String enumName) {
		int vendorId = findVendorId(vendorName);
		AvpDefinition d = (vendorId == -1 && !isBase(vendorName)) ? null : getAVPDefinition(vendorId, avpName);
		return (d == null) ? -1 : findEnumCode(d.vendorId, d.code, enumName);
	}

	public String findEnumName(int vendorId, int avpCode, int value) {
		Object name = ENTRIES.get(new DictionaryKey(DictionaryKey.ENUM_CODE, avpCode, vendorId, value));
		if (name == null && vendorId != 0) {
			name = ENTRIES.get(new DictionaryKey(DictionaryKey.ENUM_CODE, avpCode, 0, value));
		}
		return (String) name;
	}

	public String findEnumName(String vendorName, String avpName, int value) {
		int vendorId = findVendorId(vendorName);
		AvpDefinition d = (vendorId == -1 && !isBase(vendorName)) ? null : getAVPDefinition(vendorId, avpName);
		return (d == null) ? null : findEnumName(d.vendorId, d.code, value);
	}

	/**
	 * Creates the AVP instance of the dictionary type of an AVP (MARBENag for the
	 * OctetString types, Integer32Avp for Integer32 and Enumerated, MARBENbg for
	 * Unsigned32 and Time, MARBENxf for Grouped...), with its code, vendor id and
	 * flags set from the dictionary.
	 *
	 * @param avpName the AVP name
	 * @param vendorName the vendor name, empty or null for the base protocol
	 * @param typeName the type the caller expects, checked when it names an AVP type
	 *        (an empty or unknown name is not checked)
	 * @return the new AVP, with no value
	 * @throws DiameterInvalidArgumentException if the vendor or the AVP is unknown, or
	 *         the AVP is not of the expected type
	 */
	public DiameterAVP createAVP(String avpName, String vendorName, String typeName)
			throws DiameterInvalidArgumentException {
		int vendorId = findVendorId(vendorName);
		if (vendorId == -1 && !isBase(vendorName)) {
			throw new DiameterInvalidArgumentException("unknown vendor " + vendorName);
		}
		AvpDefinition d = getAVPDefinition(vendorId, avpName);
		if (d == null) {
			throw new DiameterInvalidArgumentException("unknown AVP " + avpName + " of vendor " + vendorName);
		}
		if (canonicalType(typeName) != null && representation(typeName) != representation(d.type)) {
			throw new DiameterInvalidArgumentException("AVP " + avpName + " is of type " + d.type + ", not " + typeName);
		}
		return createAVP(d, vendorName);
	}

	/**
	 * Creates an AVP instance of the type of a definition, with its name, code,
	 * vendor and flags, and an empty value.
	 */
	MARBENtf createAVP(AvpDefinition d, String vendorName) {
		MARBENtf avp;
		switch (representation(d.type)) {
		case REP_INTEGER32:
			avp = new Integer32Avp();
			break;
		case REP_INTEGER64:
			avp = new Integer64Avp();
			break;
		case REP_UNSIGNED32:
			avp = new MARBENbg();
			break;
		case REP_UNSIGNED64:
			avp = new Unsigned64Avp();
			break;
		case REP_FLOAT32:
			avp = new Float32Avp();
			break;
		case REP_FLOAT64:
			avp = new Float64Avp();
			break;
		case REP_GROUPED:
			avp = new MARBENxf();
			break;
		default:
			MARBENag octets = new MARBENag();
			octets.setValue(new byte[0]);
			avp = octets;
			break;
		}
		define(avp, d, vendorName);
		return avp;
	}

	/**
	 * Sets the name, vendor, code and flags of an AVP from its definition.
	 */
	void define(MARBENtf avp, AvpDefinition d, String vendorName) {
		String vName = vendorName;
		if (vName == null) {
			vName = findVendorName(d.vendorId);
		}
		avp.setName(d.name);
		avp.setVendorName(vName == null ? "" : vName);
		avp.MARBENc = d.code;
		avp.MARBENd = d.vendorId;
		avp.MARBENg = d.mBit;
		avp.MARBENe = d.pBit;
		avp.MARBENf = d.getVBit();
	}

	/**
	 * Makes every command whose application id and command code are the given ones
	 * be sent with a zero application id (see DiameterEncoderImpl.encode). Shared by all dictionaries.
	 */
	public static void setZeroApplicationIdCommand(int applicationId, long commandCode) {
		zeroApplicationIdApplication = applicationId;
		zeroApplicationIdCommandCode = commandCode;
		zeroApplicationIdCommand = true;
	}

	/**
	 * @return true if a command is to be sent with a zero application id
	 */
	public boolean hasZeroApplicationIdCommand() {
		return zeroApplicationIdCommand;
	}

	/**
	 * @return the application id of the command sent with a zero application id
	 */
	public int getZeroApplicationIdApplication() {
		return zeroApplicationIdApplication;
	}

	/**
	 * @return the code of the command sent with a zero application id
	 */
	public long getZeroApplicationIdCommandCode() {
		return zeroApplicationIdCommandCode;
	}
}
