/*
 * Configures java.util.logging for the library through a singleton LogManager subclass.
 * readConfiguration reads a properties file whose directory comes from a system property or,
 * failing that, an environment variable. From that file it sets the level of each static logger,
 * stores the date, source and handler options in static fields, and fills the tagThresholds table.
 * getInstance builds the one instance, and each constructor calls readConfiguration first because
 * it assigns the root logger, the package logger and the handler type that the rest of
 * construction reads. If the file cannot be opened or read, the catch branch installs fixed
 * defaults instead.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterLogTraceFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Handles the configuration of LANRENIX's inner logging system. The properties
 * file is located from a Java System property or, when that property is not
 * set, from an environment variable. If the file cannot be read, a default
 * configuration is used.
 */
public class DiameterLogManager extends LogManager {
	/**
	 * Shared formatter; initRootLogger and initPackageLogger set it on whichever handler is
	 * current, including a handler passed in from outside, replacing that handler's own formatter.
	 */
	private Formatter formatter = new DiameterLogTraceFormatter();
	/**
	 * Field initializers run in declaration order, so out and formatter must be declared above
	 * handler, which is built from both.
	 */
	private OutputStream out = System.out;
	/**
	 * Default handler. It stays in place when handlerType matches STRINGS[0]; otherwise a handler
	 * given to the constructor or to setHandler replaces it. The casts to FilteringStreamHandler
	 * rely on this field still holding this initial object in the matching case.
	 */
	private Handler handler = new FilteringStreamHandler(out, formatter);
	/**
	 * Static and so shared across calls; stays null until readConfiguration assigns it, and
	 * setHandler reassigns it.
	 */
	private static Logger rootLogger = null;
	private static Logger packageLogger = null;
	/**
	 * Built once at class initialization by passing each entry through toChars and decode. Static
	 * initializers run in textual order, so this array is filled before the later static fields
	 * that index into it. Every use in the class refers to a fixed position, so reordering entries
	 * changes which key, name or message each lookup uses.
	 */
	private static final String[] STRINGS = {decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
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
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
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
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars(""))};
	/**
	 * Set by readConfiguration; bundleName turns a null or empty value into null before it reaches
	 * Logger.getLogger.
	 */
	public static String resourceBundleName = null;
	/**
	 * These five fields hold the same table entries that readConfiguration uses as keys in
	 * propertyValues, and its loop compares each key against them, ignoring case, to choose a
	 * tagThresholds key.
	 */
	public static String MARBENeb = STRINGS[81];
	public static String MARBENT = STRINGS[77];
	public static String MARBENL = STRINGS[8];
	public static String MARBENb = STRINGS[23];
	public static String MARBENC = STRINGS[49];

	/**
	 * Loggers created at class load under decoded names. Logger.getLogger returns the same logger
	 * for an equal name, so fields with equal names share one logger. readConfiguration sets the
	 * level of each field from its own property.
	 */
	static Logger MARBENs = Logger.getLogger(decode(toChars("")));
	static Logger MARBENk = Logger.getLogger(decode(toChars("")));
	static Logger MARBENY = Logger.getLogger(decode(toChars("")));
	static Logger MARBENfb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENjb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENu = Logger.getLogger(decode(toChars("")));
	static Logger MARBENp = Logger.getLogger(decode(toChars("")));
	static Logger MARBENG = Logger.getLogger(decode(toChars("")));
	static Logger MARBENy = Logger.getLogger(decode(toChars("")));
	static Logger MARBENt = Logger.getLogger(decode(toChars("")));
	static Logger MARBENe = Logger.getLogger(decode(toChars("")));
	static Logger MARBENQ = Logger.getLogger(decode(toChars("")));
	static Logger MARBENZ = Logger.getLogger(decode(toChars("")));
	static Logger MARBENhb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENz = Logger.getLogger(decode(toChars("")));
	static Logger MARBENx = Logger.getLogger(decode(toChars("")));
	static Logger MARBENE = Logger.getLogger(decode(toChars("")));
	static Logger MARBENd = Logger.getLogger(decode(toChars("")));
	static Logger MARBENN = Logger.getLogger(decode(toChars("")));
	static Logger MARBENo = Logger.getLogger(decode(toChars("")));
	static Logger MARBENJ = Logger.getLogger(decode(toChars("")));
	static Logger MARBENm = Logger.getLogger(decode(toChars("")));
	static Logger MARBENB = Logger.getLogger(decode(toChars("")));
	static Logger MARBENq = Logger.getLogger(decode(toChars("")));
	static Logger MARBENM = Logger.getLogger(decode(toChars("")));
	static Logger MARBENr = Logger.getLogger(decode(toChars("")));
	static Logger MARBENI = Logger.getLogger(decode(toChars("")));
	static Logger MARBENgb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENH = Logger.getLogger(decode(toChars("")));
	static Logger MARBENdb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENlb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENmb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENcb_2 = Logger.getLogger(decode(toChars("")));
	static Logger MARBENa_2 = Logger.getLogger(decode(toChars("")));
	static Logger MARBENV = Logger.getLogger(decode(toChars("")));
	static Logger MARBENi = Logger.getLogger(decode(toChars("")));
	static Logger MARBENU = Logger.getLogger(decode(toChars("")));
	/**
	 * Obtained through GatedLogger.getLogger instead of Logger.getLogger, yet readConfiguration
	 * sets its level in the same way as the others.
	 */
	static Logger MARBENK = GatedLogger.getLogger(decode(toChars("")));
	static Logger MARBENbb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENO = Logger.getLogger(decode(toChars("")));
	static Logger MARBENX = Logger.getLogger(decode(toChars("")));
	static Logger MARBENj = Logger.getLogger(decode(toChars("")));
	static Logger MARBEND = Logger.getLogger(decode(toChars("")));
	static Logger MARBENc = Logger.getLogger(decode(toChars("")));
	static Logger MARBENkb = Logger.getLogger(decode(toChars("")));
	static Logger MARBENR = Logger.getLogger(decode(toChars("")));
	static Logger MARBENP = Logger.getLogger(decode(toChars("")));
	static Logger MARBENF = Logger.getLogger(decode(toChars("")));
	/**
	 * Per-instance map from the five level keys to normalized level names; readConfiguration fills
	 * it and then walks it to build tagThresholds.
	 */
	private HashMap<String, String> propertyValues = new HashMap<String, String>();
	/**
	 * setTagThreshold and getTagThreshold accept only keys already present here, so the table must
	 * be filled by readConfiguration, through either its normal path or its catch branch, before
	 * they are called.
	 */
	public static HashMap<String, Level> tagThresholds = new HashMap<String, Level>();
	/**
	 * Rewritten on each readConfiguration, from the file when the property is present and from a
	 * fixed table entry otherwise.
	 */
	public static String dateOption = null;
	public static String sourceOption = null;
	/**
	 * Decides whether an outside handler becomes the fallback of the default handler or replaces
	 * it. The handler-taking constructor and setHandler call equalsIgnoreCase on it, so
	 * readConfiguration must have set it first.
	 */
	private static String handlerType = null;
	/**
	 * Read and written only inside the synchronized getInstance.
	 */
	private static DiameterLogManager instance = null;

	/**
	 * Returns the single instance, creating it on first call. A null handler
	 * keeps the default console handler.
	 */
	public synchronized static DiameterLogManager getInstance(Handler handler) {
		// The first call picks the constructor. A later call with a null handler returns the
		// existing instance unchanged.
		if (instance == null) {
			if (handler == null)
				instance = new DiameterLogManager();
			else
				instance = new DiameterLogManager(handler);
		} else if (handler != null) {
			// one log manager for every stack: the handler of a later stack is used too
			instance.setHandler(handler);
		}
		return instance;
	}

	/**
	 * Keeps the default handler built by the field initializers.
	 */
	private DiameterLogManager() {

		try {
			// Must run before the two init calls: it assigns rootLogger and packageLogger, which
			// are then passed in as arguments.
			this.readConfiguration();
			this.initRootLogger(rootLogger);
			this.initPackageLogger(packageLogger);
		} catch (IOException e) {

			rootLogger.log(Level.WARNING, STRINGS[84], new Object[] {STRINGS[1], e, e.getMessage()});
			
		}
	}

	private DiameterLogManager(Handler handler) {
		try {
			
			// Runs first because the next line reads handlerType, which is assigned only by
			// readConfiguration.
			this.readConfiguration();

			// In the matching case the given handler sits behind the default one as its fallback.
			// Otherwise it replaces the default before the loggers are initialized, so only the
			// chosen handler is ever attached.
			if (handlerType.equalsIgnoreCase(STRINGS[0])) {

				((FilteringStreamHandler)this.handler).setFallbackHandler(handler);
			} else {

				this.handler = handler;
			}

			this.initRootLogger(rootLogger);
			this.initPackageLogger(packageLogger);

		} catch (IOException e) {

			packageLogger.log(Level.FINEST, STRINGS[2], new Object[] {STRINGS[1], e, e.getMessage()});
		}
	}

	/**
	 * Turning off parent handlers stops each record from also going to the handlers of parent
	 * loggers. The contains check makes repeated calls attach the handler once.
	 */
	public void initRootLogger(Logger logger) {
		handler.setFormatter(formatter);
		logger.setUseParentHandlers(false);
		// the root and package loggers may be the same logger: one handler only
		if (!java.util.Arrays.asList(logger.getHandlers()).contains(this.handler))
			logger.addHandler(this.handler);
	}

	/**
	 * Same steps as initRootLogger, applied to the logger passed in. The constructors pass
	 * packageLogger here.
	 */
	public void initPackageLogger(Logger logger) {
		handler.setFormatter(formatter);
		logger.setUseParentHandlers(false);
		// the root and package loggers may be the same logger: one handler only
		if (!java.util.Arrays.asList(logger.getHandlers()).contains(this.handler))
			logger.addHandler(this.handler);
	}

	@Override
	public void readConfiguration() throws IOException {

		// Only IOException is caught below. An IOException can only come from opening or loading
		// the file, so any failure there skips every later step and installs the defaults.
		Properties propertyFile = new Properties();
		// a blank property name cannot be looked up (getProperty throws): the environment variable is used
		String configPath = STRINGS[53].isEmpty() ? null : System.getProperty(STRINGS[53]);

		//If property is not defined check for environment variable
		if (configPath == null) {

			// System.getenv returns null for an unset variable, and string concatenation renders
			// that as the text null at the start of the path.
			configPath = System.getenv(STRINGS[58]) + File.separator + STRINGS[47] + File.separator + STRINGS[17];
		} else {

			// Both branches append the same two path segments with the platform separator. On a
			// Unix system a base of /opt/conf gives /opt/conf/, then STRINGS[47], a slash, and
			// STRINGS[17].
			configPath = configPath + File.separator + STRINGS[47] + File.separator + STRINGS[17];
		}

		String configProperty = STRINGS[72];
		try {

			// Try-with-resources closes the stream whether or not load succeeds. A missing file
			// raises FileNotFoundException, an IOException, which goes to the defaults branch.
			try (FileInputStream in = new FileInputStream(configPath)) {
				propertyFile.load(in);
			}

			String bundlePath = propertyFile.getProperty(configProperty);
			if (bundlePath != null) {
				
				// The bundle name is a fixed prefix plus the configured value. The resource check
				// uses the same name with a suffix added.
				String bundleName = STRINGS[44] + bundlePath;
				String resourceName = bundleName.concat(STRINGS[10]);
	      	    // Class.getResource resolves the name relative to this class. If no such resource
	      	    // exists, the default bundle name is used instead of the configured one.
	      	    URL bundle = this.getClass().getResource(resourceName);
	      	    if(bundle == null)
	      	    	bundleName = STRINGS[11];
	
				resourceBundleName = bundleName;
			} else {
				
				resourceBundleName = STRINGS[11];
			}
			// Logger.getLogger with a bundle name throws IllegalArgumentException when the logger
			// already carries a different bundle, so the bundle must stay the same across repeated
			// configuration.
			rootLogger = Logger.getLogger(STRINGS[45], bundleName());
			packageLogger = Logger.getLogger(STRINGS[3], bundleName());

			String optionKey1 = STRINGS[59];
			String optionKey2 = STRINGS[43];
			String handlerKey = STRINGS[71];

			// dateOption takes the file value when present and STRINGS[42] otherwise.
			String optionValue1 = propertyFile.getProperty(optionKey1);

			//Only read this property in case it is defined
			if (optionValue1 != null) {

				dateOption = propertyFile.getProperty(optionKey1);
			} else {

				dateOption = STRINGS[42];
			}
			
			String optionValue2 = propertyFile.getProperty(optionKey2);

			if (optionValue2 != null) {

				sourceOption = propertyFile.getProperty(optionKey2);
			} else {

				// sourceOption defaults to STRINGS[0], the same entry that handlerType is compared
				// against when handlers are attached.
				sourceOption = STRINGS[0];
			}
			
			String handlerValue = propertyFile.getProperty(handlerKey);

			if(handlerValue != null){
				
				handlerType = propertyFile.getProperty(handlerKey);
			}else {
				
				// With no handler property, handlerType becomes STRINGS[57], and the constructors
				// compare it against STRINGS[0] to pick the handler mode.
				handlerType = STRINGS[57];
			}
			
			//Read log levels

			String levelKey1 = STRINGS[73];
			// Each of the five values is normalized by parseLevelName before it is stored, so a
			// missing property arrives as STRINGS[42] rather than null.
			String levelKey2 = STRINGS[29];
			String levelKey3 = STRINGS[41];
			String levelKey4 = STRINGS[33];
			String levelKey5 = STRINGS[27];

			String levelValue1 = propertyFile.getProperty(levelKey1);
			String levelValue2 = propertyFile.getProperty(levelKey2);
			String levelValue3 = propertyFile.getProperty(levelKey3);
			String levelValue4 = propertyFile.getProperty(levelKey4);
			String levelValue5 = propertyFile.getProperty(levelKey5);

			this.propertyValues.put(STRINGS[81], parseLevelName(levelValue1));
			this.propertyValues.put(STRINGS[77], parseLevelName(levelValue2));
			this.propertyValues.put(STRINGS[8], parseLevelName(levelValue3));
			this.propertyValues.put(STRINGS[23], parseLevelName(levelValue4));
			this.propertyValues.put(STRINGS[49], parseLevelName(levelValue5));
			
			// Each entry feeds at most one tag. The first field whose value matches the key,
			// ignoring case, picks the tagThresholds key. The level comes from a fresh getLevelMap
			// lookup of the normalized name, which yields null for a name the map lacks.
			for (Map.Entry<String, String> entry : this.propertyValues.entrySet()) {

				String key = entry.getKey();
				String value = entry.getValue();

				if (key.equalsIgnoreCase(DiameterLogManager.MARBENeb))
					tagThresholds.put(STRINGS[18], this.getLevelMap().get(value));
				else if (key.equalsIgnoreCase(DiameterLogManager.MARBENb))
					tagThresholds.put(STRINGS[50], this.getLevelMap().get(value));
				else if (key.equalsIgnoreCase(DiameterLogManager.MARBENT))
					tagThresholds.put(STRINGS[62], this.getLevelMap().get(value));
				else if (key.equalsIgnoreCase(DiameterLogManager.MARBENL))
					tagThresholds.put(STRINGS[13], this.getLevelMap().get(value));
				else if (key.equalsIgnoreCase(DiameterLogManager.MARBENC))
					tagThresholds.put(STRINGS[55], this.getLevelMap().get(value));
			}

			//The root logger defaults to INFO when no property is declared on that key
			String rootLevel = propertyFile.getProperty(STRINGS[22]);

			// The root level uses the raw property value, not a normalized one. A missing value
			// gives INFO and a value equal to STRINGS[42], ignoring case, gives OFF. Any other
			// value goes through setLoggerLevel, which leaves the level unchanged when no map key
			// matches.
			if (rootLevel == null) {

				rootLogger = Logger.getLogger(STRINGS[45]);
				rootLogger.setLevel(Level.INFO);
			} else if (rootLevel.equalsIgnoreCase(STRINGS[42])) {

				rootLogger = Logger.getLogger(STRINGS[45]);
				rootLogger.setLevel(Level.OFF);
			} else {

				this.setLoggerLevel(rootLevel, rootLogger);
			}
			// From here each value passes through parseLevelName. A missing or unknown name
			// becomes STRINGS[42], the key that getLevelMap puts with Level.OFF. A known name
			// becomes the Level's own name: a key mapped to Level.FINE returns "FINE", and the
			// loop then sets a level only where a map key equals "FINE", ignoring case.
			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[38]));

			//Get a reference to the LANRENIX package logger and set it the threshold value read in the config file
			Logger coreLogger = Logger.getLogger(STRINGS[3]);

			if (rootLevel == null) {

				coreLogger.setLevel(Level.OFF);
			} else {
				// The loop compares the name against every map key, so when several keys match,
				// ignoring case, the last one visited decides the level.
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						coreLogger.setLevel(entry.getValue());
					}
				}
			}

			/*
			 * Initialize the Diameter core categories with the values read
			 * from the .properties file
			 */
			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[46]));

			if (rootLevel == null) {

				// Each block below pairs one property index with one static logger. Adding a
				// logger takes a new field plus a new block that reads its own index.
				MARBENs.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENs.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[67]));

			if (rootLevel == null) {

				MARBENk.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENk.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[64]));

			if (rootLevel == null) {

				MARBENY.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENY.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[82]));

			if (rootLevel == null) {

				MARBENfb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENfb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[14]));

			if (rootLevel == null) {

				MARBENjb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENjb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[9]));

			if (rootLevel == null) {

				MARBENu.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENu.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[56]));

			if (rootLevel == null) {

				MARBENp.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENp.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[32]));

			if (rootLevel == null) {

				MARBENy.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENy.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[26]));

			if (rootLevel == null) {

				MARBENG.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENG.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[80]));
			
			if (rootLevel == null) {

				MARBENt.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENt.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[25]));
			
			if (rootLevel == null) {

				MARBENe.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENe.setLevel(entry.getValue());
					}
				}
			}
			
			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[37]));

			if (rootLevel == null) {

				MARBENQ.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENQ.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[76]));

			if (rootLevel == null) {

				MARBENZ.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENZ.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[28]));

			if (rootLevel == null) {

				MARBENhb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENhb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[66]));

			if (rootLevel == null) {

				MARBENz.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENz.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[35]));

			if (rootLevel == null) {

				MARBENx.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENx.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[74]));

			if (rootLevel == null) {

				MARBENE.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENE.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[39]));

			if (rootLevel == null) {

				MARBENd.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENd.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[61]));

			if (rootLevel == null) {

				MARBENN.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENN.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[21]));

			if (rootLevel == null) {

				MARBENo.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENo.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[68]));

			if (rootLevel == null) {

				MARBENJ.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENJ.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[15]));

			if (rootLevel == null) {

				MARBENm.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENm.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[60]));

			if (rootLevel == null) {

				MARBENB.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENB.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[34]));

			if (rootLevel == null) {

				MARBENq.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENq.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[5]));

			if (rootLevel == null) {

				MARBENM.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENM.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[12]));

			if (rootLevel == null) {

				MARBENr.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENr.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[24]));

			if (rootLevel == null) {

				MARBENI.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENI.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[78]));

			if (rootLevel == null) {

				MARBENgb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENgb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[63]));

			if (rootLevel == null) {

				MARBENH.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENH.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[70]));

			if (rootLevel == null) {

				MARBENdb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENdb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[75]));
			
			if (rootLevel == null) {

				MARBENlb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENlb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[48]));

			if (rootLevel == null) {

				MARBENmb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENmb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[7]));

			if (rootLevel == null) {

				MARBENcb_2.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENcb_2.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[40]));

			if (rootLevel == null) {

				MARBENa_2.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENa_2.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[54]));

			if (rootLevel == null) {

				MARBENV.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENV.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[69]));

			if (rootLevel == null) {

				MARBENi.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENi.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[19]));

			if (rootLevel == null) {

				MARBENU.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENU.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[20]));

			if (rootLevel == null) {

				MARBENK.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						// This logger comes from GatedLogger.getLogger but has its level set by
						// the same matching loop as the Logger fields.
						MARBENK.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[52]));

			if (rootLevel == null) {

				MARBENbb.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENbb.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[83]));

			if (rootLevel == null) {

				MARBENO.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENO.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[6]));
			
			if (rootLevel == null) {

				MARBENX.setLevel(Level.OFF);
			} else {
				
				// From this block on, most loggers go through setLoggerLevel, which runs the same
				// case-insensitive loop as the inline blocks.
				this.setLoggerLevel(rootLevel, MARBENX);
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[65]));
			
			if (rootLevel == null) {

				MARBENj.setLevel(Level.OFF);
			} else {
				for (Map.Entry<String, Level> entry : this.getLevelMap().entrySet()) {

					if (rootLevel.equalsIgnoreCase(entry.getKey())) {

						MARBENj.setLevel(entry.getValue());
					}
				}
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[51]));
			
			if (rootLevel == null) {

				MARBEND.setLevel(Level.OFF);
			} else {
				
				this.setLoggerLevel(rootLevel, MARBEND);
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[16]));
			
			if (rootLevel == null) {

				MARBENc.setLevel(Level.OFF);
			} else {
				
				this.setLoggerLevel(rootLevel, MARBENc);
			}
			
			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[30]));

			if (rootLevel == null) {

				MARBENkb.setLevel(Level.OFF);
			} else {
				
				this.setLoggerLevel(rootLevel, MARBENkb);
			}

			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[31]));
			
			if (rootLevel == null) {

				MARBENR.setLevel(Level.OFF);
			} else {
				
				this.setLoggerLevel(rootLevel, MARBENR);
			}
			
			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[79]));
			
			if (rootLevel == null) {

				MARBENP.setLevel(Level.OFF);
			} else {
				
				this.setLoggerLevel(rootLevel, MARBENP);
			}
			
			rootLevel = parseLevelName(propertyFile.getProperty(STRINGS[36]));
			
			if (rootLevel == null) {

				MARBENF.setLevel(Level.OFF);
			} else {
				
				// This is the last logger set in the normal path. Nothing after it runs unless
				// loading the file failed.
				this.setLoggerLevel(rootLevel, MARBENF);
			}
			
		} catch (IOException e) {
			
			//the configuration file could not be read,
			//use default configuration
			resourceBundleName = STRINGS[11];
			// The defaults branch uses the same fallback bundle name as a file that names no
			// usable bundle.
			rootLogger = Logger.getLogger(STRINGS[45], bundleName());
			packageLogger = Logger.getLogger(STRINGS[3], bundleName());
			// Only the root level is set here. The static category loggers keep whatever level
			// they already had.
			rootLogger.setLevel(Level.INFO);
			dateOption = STRINGS[42];
			sourceOption = STRINGS[0];
			handlerType = STRINGS[57];
			
			// Seeding the five tag keys with OFF lets getTagThreshold and setTagThreshold accept
			// them even without a configuration file.
			tagThresholds.put(STRINGS[18], Level.OFF);
			tagThresholds.put(STRINGS[50], Level.OFF);
			tagThresholds.put(STRINGS[62], Level.OFF);
			tagThresholds.put(STRINGS[13], Level.OFF);
			tagThresholds.put(STRINGS[55], Level.OFF);
		}
	}

	// a blank bundle name names no bundle (Logger.getLogger would throw): the loggers get none
	private static String bundleName() {
		return resourceBundleName == null || resourceBundleName.isEmpty() ? null : resourceBundleName;
	}

	// Unknown or missing level names fall back to the default level name
	private String parseLevelName(String levelName) {

		// HashMap.containsKey(null) is false when no null key was put, so a property missing from
		// the file takes the default return.
		HashMap<String, Level> levelMap = this.getLevelMap();

		if (!levelMap.containsKey(levelName))
			return STRINGS[42];

		levelMap = this.getLevelMap();

		// Returns Level.toString, the level's name, rather than the map key. A key mapped to
		// Level.FINER returns "FINER".
		return levelMap.get(levelName).toString();
	}

	/**
	 * Builds a new map on every call, so a caller that changes the returned map affects no other
	 * caller. Only OFF, FINE, FINER and FINEST are entered; INFO and the higher levels are absent.
	 */
	public HashMap<String, Level> getLevelMap() {

		HashMap<String, Level> levelMap = new HashMap<String, Level>();

		try {

			levelMap.put(STRINGS[42], Level.OFF);
			levelMap.put(STRINGS[85], Level.FINE);
			levelMap.put(STRINGS[88], Level.FINER);
			levelMap.put(STRINGS[87], Level.FINEST);
		} catch (Exception e) {
			
			rootLogger.log(Level.WARNING, STRINGS[84], new Object[] {STRINGS[86], e, e.getMessage()});
		}

		return levelMap;
	}

	/**
	 * In the fallback mode the current handler stays attached and only receives the new one as its
	 * fallback. Otherwise the new handler is swapped in on both loggers. Unlike the init methods,
	 * this path neither sets the shared formatter on the new handler nor changes
	 * useParentHandlers.
	 */
	public void setHandler(Handler handler) {

		if (handlerType.equalsIgnoreCase(STRINGS[0])) {

			((FilteringStreamHandler)this.handler).setFallbackHandler(handler);
		} else {

			rootLogger = Logger.getLogger(STRINGS[45], bundleName());
			packageLogger = Logger.getLogger(STRINGS[3], bundleName());

			// Removal must use this.handler before the field is overwritten, or the old handler
			// would stay attached.
			rootLogger.removeHandler(this.handler);
			rootLogger.addHandler(handler);

			packageLogger.removeHandler(this.handler);
			packageLogger.addHandler(handler);

			this.handler = handler;
		}
	}

	/**
	 * Updates only keys already in the table; any other key raises InvalidParameterException with
	 * STRINGS[4]. A null level is stored as given.
	 */
	synchronized public void setTagThreshold(String key, Level level) throws InvalidParameterException {
		if (tagThresholds.containsKey(key)) {
			tagThresholds.put(key, level);
		} else {
			throw new InvalidParameterException(STRINGS[4]);
		}
	}

	synchronized public void setPackageLevel(Level level) {
		packageLogger = Logger.getLogger(STRINGS[3]);
		// Only the four levels in getLevelMap are accepted. Passing Level.INFO, for example, fails
		// containsValue and sets the package logger to OFF.
		if (this.getLevelMap().containsValue(level)) {
			packageLogger.setLevel(level);
		} else {
			packageLogger.setLevel(Level.OFF);
		}

	}

	/**
	 * An unknown key raises the same exception as setTagThreshold.
	 */
	synchronized public Level getTagThreshold(String key) throws InvalidParameterException {
		if (tagThresholds.containsKey(key)) {
			return tagThresholds.get(key);
		} else {
			throw new InvalidParameterException(STRINGS[4]);
		}
	}

	/**
	 * Detaches the current handler from both loggers. Once the init methods have turned off parent
	 * handlers, those loggers have no output until a handler is added again.
	 */
	public void detachHandler() {

		packageLogger.removeHandler(this.handler);
		rootLogger.removeHandler(this.handler);
	}

	/**
	 * Matches the name against the map keys, ignoring case. A name that matches no key leaves the
	 * logger's level unchanged, and a null name throws NullPointerException at equalsIgnoreCase.
	 */
	public void setLoggerLevel(String level, Logger logger) {
		for (Map.Entry<String, Level> entry : getLevelMap().entrySet()) {

			if (level.equalsIgnoreCase(entry.getKey())) {

				logger.setLevel(entry.getValue());
			}
		}
	}

	/**
	 * A one-character string is XORed with 0x4c before decode runs, so its single character is
	 * XORed twice: once here and once with decode's position-0 key of 52. Strings of any other
	 * length pass through unchanged, and an empty string gives an empty array.
	 */
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x4c;
		}
		return cs;
	}

	// XOR each character with a five-value repeating key
	private static String decode(char[] cs) {
		// Rewrites the array in place. The key is chosen by position modulo 5: position 7 gives 7
		// % 5 = 2, so key 23, and position 10 gives 0, so key 52.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 76;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		// intern returns the canonical instance, so equal decoded strings across the table and
		// logger names are the same object.
		return new String(cs).intern();
	}
}
