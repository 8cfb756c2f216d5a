/*
 * Holds a Diameter Float64 AVP value as a double, starting at 0.0, and ties it into the dictionary
 * and visitor code: the instance type comes from DiameterDictionaryImpl, visitors receive it
 * through accept, and toString builds its text with MARBENbg.describe.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterFloat64AVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;

/**
 * This class represents Float64 AVPs.
 */
public class Float64Avp extends MARBENtf implements DiameterFloat64AVP {

	private static final long serialVersionUID = 1L;

	/**
	 * The value of this AVP.
	 */
	private double value = 0.0d;

	public Float64Avp() {
		super();
	}

	/**
	 * Creates an AVP with the given name, vendor name and value.
	 */
	public Float64Avp(String name, String vendorName, double value) {
		super();
		this.setName(name);
		this.setVendorName(vendorName);
		this.setValue(value);
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * Returns a new AVP whose value is 0.0 and leaves this instance unchanged.
	 */
	public DiameterFloat64AVP resetFloat64() {
		return new Float64Avp();
	}

	public String getInstanceType() {
		return DiameterDictionaryImpl.TYPE_FLOAT64;
	}

	public void accept(DiameterAVPVisitor visitor, Object param)
			throws DiameterInvalidMessageException {
		// Passing this selects the visitor's overload for this type, and any
		// DiameterInvalidMessageException the visitor throws goes to the caller.
		visitor.visit(this, param);
	}

	public String toString() {
		// String.valueOf gives "1.5" for 1.5 and "NaN" for NaN.
		return MARBENbg.describe(this, getInstanceType(), String.valueOf(value));
	}
}
