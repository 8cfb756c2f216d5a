/*
 * A session event that carries an integer type code and renders itself as text. The text joins
 * fixed pieces from a string table, the session id and a label that the type code selects. The
 * table is filled once when the class loads, and each entry passes through decode.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionEvent;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

/**
 * Session event
 */
public class MARBENne extends DiameterSessionEvent
{
	private static final long serialVersionUID = 1L;
	/**
	 * Value for 0 type
	 */
	public static final int TYPE_0 = 0;
	/**
	 * Value for 1 type
	 */
	public static final int TYPE_1 = 1;
	/**
	 * Value for 2 type
	 */
	public static final int TYPE_2 = 2;
	/**
	 * Value for 3 type
	 */
	public static final int TYPE_3 = 3;

	public static final int TYPE_4 = 4;
	/**
	 * Value for 5 type
	 */
	public static final int TYPE_5 = 5;

	public static final int TYPE_6 = 6;
	/**
	 * The constructor always overwrites this default with the type it is given.
	 */
	private int type = 0;

	/**
	 * toString uses every index: 2 and 8 as fixed pieces, and the other eight as labels.
	 */
	private static final String[] strings = new String[] {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("") };

	public MARBENne(Object source, DiameterSession session, int pType)
	{
		super(source, session);
		this.type = pType;
	}

	public int getType()
	{
		return this.type;
	}

	public String toString()
	{
		int type = getType();
		// The label is strings[4] when MARBENa.EVENTDIE is nonzero or the type is outside 0 to 6;
		// otherwise type 3 gives strings[3] and type 1 gives strings[6].
		return strings[2] + sessionIdValue() + strings[8] + (MARBENa.EVENTDIE == 0 ? (type == TYPE_0 ? strings[0] :
			type == TYPE_1 ? strings[6] :
			type == TYPE_2 ? strings[7] :
			type == TYPE_3 ? strings[3] :
			type == TYPE_4 ? strings[1] :
			type == TYPE_5 ? strings[5] :
			type == TYPE_6 ? strings[9] : strings[4]) : strings[4]) + "";
	}

	public String sessionIdValue() {
		return getDiameterSession()
			.getSessionId();
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] a = encoded.toCharArray();
		// The key depends only on i mod 5, so index 7 uses the case 2 key; XOR with the same key
		// twice restores a character.
		for (int i = 0; a.length > i; i++) {
			char c = a[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 53;
				break;
			default:
				key = 102;
				break;
			}
			a[i] = (char)(c ^ key);
		}
		return new String(a).intern();
	}
}
