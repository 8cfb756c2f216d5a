/*
 * A session event carrying an integer type code from 0 to 6 alongside its source and session. The
 * type is set only in the constructor and read back through getType. toString renders it by
 * joining a shared leading entry from a static string table with a second entry chosen by the
 * type. The table is filled once during class initialisation, so it is complete before any
 * toString call reads it.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionEvent;

public class MARBENke extends DiameterSessionEvent {
	/**
	 * Fixes the version id of the serialized form, so instances written and read by classes with
	 * this same value stay compatible.
	 */
	private static final long serialVersionUID = -2465086118131693210L;

	/**
	 * The type codes are plain ints. The constructor accepts any int, and a value outside 0 to 6
	 * is stored as given.
	 */
	public static final int TYPE_0 = 0;

	public static final int TYPE_1 = 1;

	public static final int TYPE_2 = 2;

	public static final int TYPE_3 = 3;

	public static final int TYPE_4 = 4;

	public static final int TYPE_5 = 5;

	public static final int TYPE_6 = 6;

	/**
	 * one of the predefined TYPE_XXX constants.
	 */
	private int type;

	/**
	 * constructor
	 *
	 * @param source the source of the event
	 * @param s the session of event
	 * @param type one of the predefined TYPE_XXX constants.
	 */
	public MARBENke(Object source, DiameterSession s, int type) {
		// The superclass keeps the source and session. Only the type is held here.
		super(source, s);
		this.type = type;
	}

	/**
	 * @return one of the predefined TYPE_XXX constants.
	 */
	public int getType() {
		return this.type;
	}

	@Override
	public String toString() {
		// Every result starts with strings[0] followed by one entry picked by the type. For
		// example, TYPE_3 gives strings[0] then strings[1], and TYPE_0 gives strings[0] then
		// strings[8].
		if(getType() == TYPE_0)
			return strings[0] + strings[8] + "";
		if(getType() == TYPE_1)
			return strings[0] + strings[3] + "";
		if(getType() == TYPE_2)
			return strings[0] + strings[6] + "";
		if(getType() == TYPE_3)
			return strings[0] + strings[1] + "";
		if(getType() == TYPE_4)
			return strings[0] + strings[4] + "";
		if(getType() == TYPE_5)
			return strings[0] + strings[2] + "";
		if(getType() == TYPE_6)
			return strings[0] + strings[7] + "";
		// Any type outside 0 to 6, such as -1 or 7, reaches this line and gets strings[5], so
		// toString still returns text for an unknown code.
		return strings[0] + strings[5] + "";
	}

	// string table, decoded once with a repeating XOR key
	private static final String[] strings;
	static {
		// Nine slots. Index 0 is the shared prefix, and indexes 1 to 8 are the texts toString
		// appends after it.
		String[] strings_ = new String[9];
		char[] chars_ = "".toCharArray();
		// Each character is XORed with the key value chosen by its position mod 5, so positions 0,
		// 5 and 10 use the same value. The key restarts at position 0 for every entry.
		int counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[0] = new String(chars_).intern();
		// chars_ and counter_ are reused for each entry. counter_ must be reloaded from the new
		// array, or the loop would run over the previous entry's length.
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[1] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[2] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[3] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[4] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[5] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[6] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[7] = new String(chars_).intern();
		chars_ = "".toCharArray();
		counter_ = chars_.length;for(int j_ = 0;counter_ > j_; j_++) {
			switch (j_ % 5) {
			case 0: chars_[j_] ^= 71  ; break;
			case 1: chars_[j_] ^= 124 ; break;
			case 2: chars_[j_] ^= 112 ; break;
			case 3: chars_[j_] ^= 61  ; break;
			default: chars_[j_] ^= 1  ; break;
			}
		}strings_[8] = new String(chars_).intern();
		// The final field is assigned once, after all nine entries are built.
		strings = strings_;
	}
}
