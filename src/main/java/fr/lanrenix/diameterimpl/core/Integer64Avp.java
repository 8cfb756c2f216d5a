/*
 * Holds the signed 64-bit value of an Integer64 AVP, 0 until set, and offers itself to a
 * DiameterAVPVisitor through accept.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterInteger64AVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;

/**
 * This class represents Integer64 AVPs.
 */
public class Integer64Avp extends MARBENtf implements DiameterInteger64AVP {

	private static final long serialVersionUID = 1L;

	/**
	 * The value of this AVP.
	 */
	private long value = 0L;

	public Integer64Avp() {
		super();
	}

	/**
	 * Creates an AVP with the given name, vendor name and value.
	 */
	public Integer64Avp(String name, String vendorName, long value) {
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

	public DiameterInteger64AVP resetInt64() {
		// Returns a new AVP rather than zeroing this one, which keeps its value, name and vendor.
		return new Integer64Avp();
	}

	public String getInstanceType() {
		return DiameterDictionaryImpl.TYPE_INTEGER64;
	}

	public void accept(DiameterAVPVisitor visitor, Object param)
			throws DiameterInvalidMessageException {
		visitor.visit(this, param);
	}

	public String toString() {
		return MARBENbg.describe(this, getInstanceType(), String.valueOf(value));
	}
}
