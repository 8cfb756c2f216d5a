/*
 * Holds one float value for an AVP, while name, vendor, code and flags live in the inherited base
 * class. The value is set through a constructor or setValue and read with getValue. toString
 * builds a description from the inherited flags, a shared static flag and a string table filled at
 * class load, always ending with the value.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterFloat32AVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

/**
 * This class represents float32 AVPs.
 */
public class Float32Avp extends MARBENtf implements DiameterFloat32AVP {

	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The value of this AVP.
	 */
	private float value = 0.0f;

	/**
	 * Filled once at class load by running each entry through decode; toString and getInstanceType
	 * pick entries by fixed index, so reordering the table changes their output.
	 */
	private static final String[] strings = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	/**
	 * Reverses the XOR encoding of the string table.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// position 7 uses the case 2 key; the same XOR applied again restores the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 124;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 126;
				break;
			default:
				key = 88;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public Float32Avp() {
		super();
	}

	/**
	 * Creates an AVP with the given name, vendor name and value.
	 */
	public Float32Avp(String name, String qualifier, float value) {
		super();
		this.setName(name);
		this.setVendorName(qualifier);
		this.setValue(value);
	}

	/**
	 * A constructor for AVP that are vendor specific.
	 */
	public Float32Avp(String name, String vendorName, long vendorId,
			float value, boolean mFlag, boolean vFlag, boolean encrypted,
			long code) {
		// The superclass takes the flags as mFlag, encrypted, vFlag, so the last two booleans are
		// swapped relative to this constructor's own parameter order.
		super(name, vendorName, vendorId, mFlag, encrypted, vFlag, code);
		this.value = value;
	}
	

	/**
	 * @return Returns the value.
	 */
	public final float getValue() {
		return value;
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public final void setValue(float value) {
		this.value = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		// The layout depends on the shared MARBENa.EVENTDIE flag: when it is zero, the long form
		// with name or code, vendor and flag markers is built; otherwise the short form shows only
		// the code.
		if (MARBENa.EVENTDIE == 0) {
			sb.append(MARBENg ? strings[3] : strings[8]);
			String name = getName();		
			if (name != null) {
				sb.append(getName());
			} else {
				// A null name falls back to the numeric AVP code.
				sb.append(strings[0]).append(getCode());
			}
			if((MARBENf == true)) {
				String vendorName = getVendorName();
				sb.append(strings[2]);
				if (vendorName != null) {
					sb.append(vendorName);
				} else {								
					sb.append(strings[7]).append(getVendorId()).append("");
				}
			}			
			if(MARBENe == true) {
				sb.append(strings[1]);
			}
			if(MARBENg == true){
				sb.append(strings[6]);			
			} else {
				sb.append(strings[4]);
			}
		} else {
			sb.append(strings[8]);
			sb.append(getCode());
			if (MARBENf == true) {
				sb.append(strings[6]);
			}
			sb.append(strings[4]);
		}
		// Both forms end the same way, with the float in its Java text form, so 2.5f prints as
		// 2.5.
		sb.append(strings[5]).append(value);
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.lanrenix.diameter.DiameterAVP#accept(fr.lanrenix.diameter.DiameterAVPVisitor
	 * , java.lang.Object)
	 */
	public void accept(DiameterAVPVisitor visitor, Object param)
			throws DiameterInvalidMessageException {
		// Passing this lets the visitor pick the overload for this AVP type; param is handed on
		// unchanged.
		visitor.visit(this, param);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fr.lanrenix.diameter.DiameterFloat32AVP#resetFloat32()
	 */
	public DiameterFloat32AVP resetFloat32() {
		// Returns a new default instance with value 0.0f and leaves this AVP untouched.
		return new Float32Avp();
	}


	public String getInstanceType() {
		return strings[9];
	}
}
