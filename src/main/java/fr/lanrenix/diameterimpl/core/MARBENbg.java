package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;

/**
 * This class represents Unsigned32 AVPs (also used for the Time AVPs).
 */
public class MARBENbg extends MARBENtf implements DiameterUnsigned32AVP {

	private static final long serialVersionUID = 1L;

	/**
	 * The value of this AVP (0 to 2^32-1; a Time AVP read with the time
	 * correction may go beyond, see DiameterDecoderImpl.setTimeAVPCorrection).
	 */
	private long value = 0L;

	public MARBENbg() {
		super();
	}

	/**
	 * Creates an AVP with the given name, vendor name and value.
	 */
	public MARBENbg(String name, String vendorName, long value) {
		super();
		this.setName(name);
		this.setVendorName(vendorName);
		this.setValue(value);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public DiameterUnsigned32AVP resetUnInt32() {
		return new MARBENbg();
	}

	public String getInstanceType() {
		return DiameterDictionaryImpl.TYPE_UNSIGNED32;
	}

	public void accept(DiameterAVPVisitor visitor, Object param)
			throws DiameterInvalidMessageException {
		visitor.visit(this, param);
	}

	public String toString() {
		return describe(this, getInstanceType(), String.valueOf(value));
	}

	/**
	 * Common printable form of the AVPs written with the dictionary:
	 * name (or code), vendor when the V bit is set, flags, type and value.
	 */
	static String describe(MARBENtf avp, String type, String value) {
		StringBuffer sb = new StringBuffer();
		if (avp.getName() != null && avp.getName().length() > 0) {
			sb.append(avp.getName());
		} else {
			sb.append("AVP ").append(avp.getCode());
		}
		if (avp.MARBENf) {
			sb.append(" vendor=");
			String vendorName = avp.getVendorName();
			if (vendorName != null && vendorName.length() > 0) {
				sb.append(vendorName);
			} else {
				sb.append(avp.getVendorId());
			}
		}
		sb.append(' ');
		if (avp.MARBENg) {
			sb.append('M');
		}
		if (avp.MARBENe) {
			sb.append('P');
		}
		sb.append(' ').append(type).append(" = ").append(value);
		return sb.toString();
	}
}
