/*
 * Sends java.util.logging records either to its own stream or to a delegate handler. Each record
 * must first pass this handler's own level and filter. Records whose logger name starts with a
 * prefix from a static string table then go through a second check: a tag is read from the
 * message, and the record level is compared with that tag's threshold in
 * DiameterLogManager.tagThresholds. The table is built once in the static initializer, before any
 * record is checked, and setFallbackHandler decides which path later publish calls take.
 */
package fr.lanrenix.diameterimpl.core;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class FilteringStreamHandler extends StreamHandler {

	private Handler fallbackHandler = null;

	// every level is handed on unless a level is set: the loggers' levels and the tags' thresholds filter
	public FilteringStreamHandler() {
		super();
		super.setLevel(Level.ALL);
	}

	/**
	 * StreamHandler's no-argument constructor runs implicitly first, so no earlier stream exists
	 * when setOutputStream installs out.
	 */
	public FilteringStreamHandler(OutputStream out, Formatter formatter) {
		super.setOutputStream(out);
		super.setFormatter(formatter);
		super.setLevel(Level.ALL);
	}

	/**
	 * Passing null restores direct writing to this handler's stream. The field is plain, so
	 * threads that are publishing at the same moment may not see the change at once.
	 */
	public void setFallbackHandler(Handler fallbackHandler) {
		this.fallbackHandler = fallbackHandler;
	}

	public void publish(LogRecord record) {
		if(record == null)
			return;

		// when a delegate is set, filtered records go only to it
		if(fallbackHandler != null) {

			if(!this.isLoggable(record))
				return;

			// The delegate gets the record, and this handler's own stream is neither written nor
			// flushed.
			fallbackHandler.publish(record);
			return;
		}
		// StreamHandler.publish calls isLoggable again before formatting. Flushing after every
		// record puts each entry on the stream at once instead of waiting for a buffer to fill or
		// for close.
		super.publish(record);
		flush();
	}

	public boolean isLoggable(LogRecord record) {

		boolean prefixed = false;

		// the handler's own level and filter first
		if(record.getLevel().intValue() < getLevel().intValue() || (getFilter() != null && !getFilter().isLoggable(record)))
			return false;

		// If the logger name or the message is missing, no tag is read and the record passes.
		String s1 = record.getLoggerName();
		String s2 = record.getMessage();

		if(s1 != null && s2 != null && s1.startsWith(strings[6])) prefixed = true;
		else
			prefixed = false;

		if(prefixed) {
			if(s2.startsWith("")) prefixed = true;
			else
				prefixed = false;

			if(prefixed) {
				int start = 0;
				int index = s2.indexOf("");
				if(index > start) {
					String sub = null;
					try {
						// The tag runs from the character after position 0 up to the delimiter. A
						// failure is printed and leaves sub null, which matches no entry, so the
						// record passes.
						sub = s2.substring(start + 1, index);
					} catch (IndexOutOfBoundsException ioob) {
						System.out.println(strings[2] + ioob);
					}

					boolean matches1 = false;
					boolean matches5 = false;
					boolean matches0 = false;
					boolean matches4 = false;
					boolean matches3 = false;

					// Matching ignores case, and if several entries match, the chain below checks
					// them in the order 1, 5, 0, 4, 3 and uses the first.
					if(((sub != null) && sub.equalsIgnoreCase(strings[1]))) matches1 = true;
					if(((sub != null) && sub.equalsIgnoreCase(strings[5]))) matches5 = true;
					if(((sub != null) && sub.equalsIgnoreCase(strings[0]))) matches0 = true;
					if(((sub != null) && sub.equalsIgnoreCase(strings[4]))) matches4 = true;
					if(((sub != null) && sub.equalsIgnoreCase(strings[3]))) matches3 = true;

					// the tag inside the message selects the threshold level to apply
					if(matches1) {
						Level recordLevel = record.getLevel();
						// A tag with no threshold in the map lets every level through. Otherwise
						// levels compare by intValue, so with a WARNING (900) threshold an INFO
						// (800) record is dropped and a SEVERE (1000) record is kept.
						Level thresholdLevel = DiameterLogManager.tagThresholds.get(strings[1]);
						if(thresholdLevel == null || recordLevel.intValue() >= thresholdLevel.intValue()) return true;
						else
							return false;
					} else if(matches5) {
						Level recordLevel = record.getLevel();
						Level thresholdLevel = DiameterLogManager.tagThresholds.get(strings[5]);
						if(thresholdLevel == null || recordLevel.intValue() >= thresholdLevel.intValue()) return true;
						else
							return false;
					} else if(matches0) {
						Level recordLevel = record.getLevel();
						Level thresholdLevel = DiameterLogManager.tagThresholds.get(strings[0]);
						if(thresholdLevel == null || recordLevel.intValue() >= thresholdLevel.intValue()) return true;
						else
							return false;
					} else if(matches4) {
						Level recordLevel = record.getLevel();
						Level thresholdLevel = DiameterLogManager.tagThresholds.get(strings[4]);
						if(thresholdLevel == null || recordLevel.intValue() >= thresholdLevel.intValue()) return true;
						else
							return false;
					} else if(matches3) {
						Level recordLevel = record.getLevel();
						Level thresholdLevel = DiameterLogManager.tagThresholds.get(strings[3]);
						if(thresholdLevel == null || recordLevel.intValue() >= thresholdLevel.intValue()) return true;
						else
							return false;
					} else
						return true;
				} else
					return true;
			} else
				return true;
		} else
			return true;
	}

	// string table, decoded once with a repeating XOR key
	private static final String[] strings;
	static {
		// The key value is chosen by position modulo 5, so the sixth character uses the same value
		// as the first, and each finished entry is interned.
		String[] strings_ = new String[7];
		char[] chars_ = "".toCharArray();
		int counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 12  ; break;
			case 1: chars_[j_] ^= 38  ; break;
			case 2: chars_[j_] ^= 7   ; break;
			case 3: chars_[j_] ^= 116 ; break;
			default: chars_[j_] ^= 80 ; break;
			}
		}strings_[0] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) { 
			case 0: chars_[j_] ^= 12  ; break;
			case 1: chars_[j_] ^= 38  ; break;
			case 2: chars_[j_] ^= 7   ; break; 
			case 3: chars_[j_] ^= 116 ; break; 
			default: chars_[j_] ^= 80 ; break; 
			}
		}strings_[1] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) { 
			case 0: chars_[j_] ^= 12  ; break; 
			case 1: chars_[j_] ^= 38  ; break;
			case 2: chars_[j_] ^= 7   ; break; 
			case 3: chars_[j_] ^= 116 ; break; 
			default: chars_[j_] ^= 80 ; break; 
			}
		}strings_[2] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) { 
			case 0: chars_[j_] ^= 12  ; break; 
			case 1: chars_[j_] ^= 38  ; break; 
			case 2: chars_[j_] ^= 7   ; break; 
			case 3: chars_[j_] ^= 116 ; break;
			default: chars_[j_] ^= 80 ; break; 
			}
		}strings_[3] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 12  ; break; 
			case 1: chars_[j_] ^= 38  ; break; 
			case 2: chars_[j_] ^= 7   ; break;
			case 3: chars_[j_] ^= 116 ; break; 
			default: chars_[j_] ^= 80 ; break; 
			}
		}strings_[4] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 12  ; break; 
			case 1: chars_[j_] ^= 38  ; break; 
			case 2: chars_[j_] ^= 7   ; break; 
			case 3: chars_[j_] ^= 116 ; break;
			default: chars_[j_] ^= 80 ; break; 
			}
		}strings_[5] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 12  ; break; 
			case 1: chars_[j_] ^= 38  ; break; 
			case 2: chars_[j_] ^= 7   ; break; 
			case 3: chars_[j_] ^= 116 ; break; 
			default: chars_[j_] ^= 80 ; break; 
			}
		}strings_[6] = new String(chars_).intern();
		// The field is assigned only after all seven entries are built, and static initialization
		// finishes before any instance can call isLoggable.
		strings = strings_;
	}
}
