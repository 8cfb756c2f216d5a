package fr.lanrenix.diameter;

public interface DiameterUnsigned32AVP extends DiameterAVP {

	/**
	 * read 32 bit unsigned integer with long metaphor.
	 */
	public abstract long getValue();

	/**
	 * Sets value for the current AVP.
	 */
	public abstract void setValue(long aValue);

	/**
	 * resets AVP content to nothing.
	 */
	public abstract DiameterUnsigned32AVP resetUnInt32();
}
