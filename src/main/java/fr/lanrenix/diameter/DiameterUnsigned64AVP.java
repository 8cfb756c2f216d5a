package fr.lanrenix.diameter;

import java.math.BigInteger;

public interface DiameterUnsigned64AVP extends DiameterAVP {

	/**
	 * read 64 bit unsigned integer with BigInteger metaphor.
	 */
	public abstract BigInteger getValue();

	/**
	 * Sets value for the current AVP.
	 */
	public abstract void setValue(BigInteger aValue);

	/**
	 * resets AVP content to nothing.
	 */
	public abstract DiameterUnsigned64AVP resetUnInt64();
}
