/*
 * Unsigned64 AVP whose value is held as a BigInteger and never null, with visitor dispatch and
 * text output through MARBENbg.describe.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterUnsigned64AVP;

import java.math.BigInteger;

/**
 * This class represents Unsigned64 AVPs.
 */
public class Unsigned64Avp extends MARBENtf implements DiameterUnsigned64AVP {

	private static final long serialVersionUID = 1L;

	/**
	 * The value of this AVP, 0 to 2^64-1.
	 */
	private BigInteger value = BigInteger.ZERO;

	public Unsigned64Avp() {
		super();
	}

	/**
	 * Creates an AVP with the given name, vendor name and value.
	 */
	public Unsigned64Avp(String name, String vendorName, BigInteger value) {
		super();
		this.setName(name);
		this.setVendorName(vendorName);
		this.setValue(value);
	}

	public BigInteger getValue() {
		return value;
	}

	public void setValue(BigInteger value) {
		// Null becomes zero, so getValue never returns null.
		this.value = (value == null) ? BigInteger.ZERO : value;
	}

	/**
	 * Returns a new AVP whose value is zero; this instance is left unchanged.
	 */
	public DiameterUnsigned64AVP resetUnInt64() {
		return new Unsigned64Avp();
	}

	public String getInstanceType() {
		return DiameterDictionaryImpl.TYPE_UNSIGNED64;
	}

	public void accept(DiameterAVPVisitor visitor, Object param)
			throws DiameterInvalidMessageException {
		// The visitor receives this AVP and the caller's parameter, and any
		// DiameterInvalidMessageException it throws passes through.
		visitor.visit(this, param);
	}

	public String toString() {
		// Text is built from the AVP, its dictionary type name and the decimal form of the value.
		return MARBENbg.describe(this, getInstanceType(), value.toString());
	}
}
