/*
 * Immutable composite lookup key made of a kind constant plus some mix of an int code, a vendor
 * id, a number, a long id and up to three strings. Each constructor fills only the parts its
 * arguments cover, sets the rest to zero or null, and then computes the hash once. hashCode
 * returns that cached value, while equals compares the numeric parts exactly and the strings
 * ignoring case. Both hashing and equality branch on MARBENa.EVENTDIE, so equal keys keep equal
 * hashes only because both methods take their matching branches.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.io.Serializable;

class DictionaryKey implements Serializable { 	
	/**
	 * Kind constants are passed as the first constructor argument and feed both the hash and, when
	 * MARBENa.EVENTDIE is 0, the equality check, so keys of different kinds with the same code
	 * stay distinct.
	 */
	public static final int APP_NAME = 0;
	public static final int APP_ID = 1;
	public static final int APP_VEN_ID = 2;
	public static final int SERVICE_TYPE = 3;
	public static final int AVP_CODE = 4;
	public static final int AVP_TYPE = 5;
	public static final int AVP_NAME = 6;
	public static final int COMMAND_CODE = 7;
	public static final int COMMAND_NAME = 8;
	public static final int ENUM_CODE = 9;
	public static final int ENUM_NAME = 10;
	public static final int RETURN_CODE = 11;
	public static final int RETURN_NAME = 12;
	public static final int VENDOR_ID = 13;
	public static final int VENDOR_NAME = 14;
	public static final int DIAMETER_AVP = 15;
	
	private final String name;
	private final String vendorName;
	private final String extra;
	private final int code;
	private final int vendorId;
	private final int number;
	private final long longId;
	private final int kind;
	/**
	 * Cached once at construction, which is sound because every field it depends on is final.
	 */
	private final int hash;
	
	/**
	 * Folds the fields into a long using multiplier 37; for kind AVP_CODE (4) and code 1 with the
	 * other numbers at zero, the first line gives 37*(37*(37*(37*11+1)))=20666424.
	 */
	private int computeHash() {
		long rez = 37L*(37L*(37L*(37L*(7L + kind) + code) + vendorId) + number);
		int nameHash;
		if(MARBENa.EVENTDIE==0){
			// The long id is reduced to an int by XOR of its high and low halves before mixing,
			// the same folding Long.hashCode uses.
			rez = 37L*(rez + (int)(longId ^ (longId >>> 32)));
			nameHash = (null == name ? 0 : fold(name).hashCode());
		}
		else{
			nameHash = fold(name).hashCode();
		}
		rez = 37L*(37L*(rez + nameHash) + (null == vendorName ? 0 : fold(vendorName).hashCode()))
				+ (null == extra ? 0 : fold(extra).hashCode());
		// Long arithmetic wraps silently on overflow, and XOR of the upper and lower 32 bits keeps
		// both halves in the int result.
		return ((int)(rez ^ (rez >>> 32)));
	}

	// equals compares the strings ignoring case: the hash is taken on one case too
	private static String fold(String s) {
		// Mapping to upper and then lower case in Locale.ROOT gives one form per equalsIgnoreCase
		// class, with no dependence on the default locale's case rules.
		return s.toUpperCase(java.util.Locale.ROOT).toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Every constructor assigns all fields before calling computeHash, because computeHash reads
	 * each of them.
	 */
	public DictionaryKey(int kind, int code) {
		this.kind = kind;
		this.code = code;
		this.vendorId = 0;
		this.number = 0;
		this.longId = 0;
		this.name = null;
		this.vendorName = null;
		this.extra = null;
		this.hash = computeHash();
	}

	public DictionaryKey(int kind, String name) {
		this.kind = kind;
		this.code = 0;
		this.number = 0;
		this.vendorId = 0;
		this.longId = 0;
		this.name = name;
		this.vendorName = null;
		this.extra = null;
		this.hash = computeHash();
	}

	/**
	 * The long id only changes the hash when MARBENa.EVENTDIE is 0; only that branch of equals
	 * compares it.
	 */
	public DictionaryKey(int kind, long id, String name) {
		this.kind = kind;
		this.code = 0;
		this.number = 0;
		this.vendorId = 0;
		this.longId = id;
		this.name = name;
		this.vendorName = null;
		this.extra = null;
		this.hash = computeHash();
	}
	
	public DictionaryKey(int kind, int code, int vendorId) {
		this.kind = kind;
		this.code = code;
		this.vendorId = vendorId;
		this.number = 0;
		this.longId = 0;
		this.name = null;
		this.vendorName = null;
		this.extra = null;
		this.hash = computeHash();
	}

	public DictionaryKey(int kind, int code, String name) {
		this.kind = kind;
		this.code = code;
		this.vendorId = 0;
		this.number = 0;
		this.longId = 0;
		this.name = name;
		this.vendorName = null;
		this.extra = null;
		this.hash = computeHash();
	}

	public DictionaryKey(int kind, int code, int vendorId, int number) {
		this.kind = kind;
		this.code = code;
		this.vendorId = vendorId;
		this.number = number;
		this.longId = 0;
		this.name = null;
		this.vendorName = null;
		this.extra = null;
		this.hash = computeHash();
	}

	public DictionaryKey(int kind, int code, int vendorId, String name) {
		this.kind = kind;
		this.code = code;
		this.vendorId = vendorId;
		this.number = 0;
		this.longId = 0;
		this.name = name;
		this.vendorName = null;
		this.extra = null;
		this.hash = computeHash();
	}

	public DictionaryKey(int kind, int code, String name, String vendorName) {
		this.kind = kind;
		this.code = code;
		this.vendorId = 0;
		this.number = 0;
		this.longId = 0;
		this.name = name;
		this.vendorName = vendorName;
		this.extra = null;
		this.hash = computeHash();
	}

	public DictionaryKey(int kind, String name, String vendorName, String extra) {
		this.kind = kind;
		this.code = 0;
		this.vendorId = 0;
		this.number = 0;
		this.longId = 0;
		this.name = name;
		this.vendorName = vendorName;
		this.extra = extra;
		this.hash = computeHash();	
	}

	/**
	 * Returns the value cached at construction, so hashing a key in a map costs no string work.
	 */
	public int hashCode() {
		return hash;
	}
	
	public boolean equals(Object k) {
		if(MARBENa.EVENTDIE==0){
			// An identity match short-circuits the field comparisons.
			if (this == k)
				return true;
			if (!(k instanceof DictionaryKey))
				return false;
		}
		else{
			return name.equalsIgnoreCase(extra);
		}
		DictionaryKey key = (DictionaryKey)k;
		if(MARBENa.EVENTDIE==0){
			// Numeric parts must match exactly; any single difference rejects the key before the
			// strings are looked at.
			if ( kind != key.kind || code != key.code || vendorId != key.vendorId|| number != key.number ||
					longId != key.longId ){
				return false;
			}
		}
		// string parts are compared case-insensitively
		if (name == null ? key.name != null : key.name == null || !name.equalsIgnoreCase(key.name)){
			return false;
		}
		// A null part matches only another null part, and non-null parts must be equal ignoring
		// case.
		if (vendorName == null ? key.vendorName != null : key.vendorName == null || !vendorName.equalsIgnoreCase(key.vendorName)){
			return false;
		}
		return extra == null ? key.extra == null : key.extra != null && extra.equalsIgnoreCase(key.extra);
	}
}
