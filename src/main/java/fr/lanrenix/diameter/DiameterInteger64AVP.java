package fr.lanrenix.diameter;

public interface DiameterInteger64AVP extends DiameterAVP {
	
	/**
	 * read 64 bit integer with long metaphor.
	 */
	public abstract long getValue() ;
	
	/**
	 * Sets value for the current AVP.
	 */

	public abstract void setValue(long aValue);
	
	/**
	 * resets AVP content to nothing.
	 */
	public abstract DiameterInteger64AVP resetInt64();
}
