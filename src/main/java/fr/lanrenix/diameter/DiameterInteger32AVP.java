package fr.lanrenix.diameter;

public interface DiameterInteger32AVP extends DiameterAVP {
	
	/**
	 * read 32 bit integer with int metaphor.
	 */
	public abstract int getValue() ;


	/**
	 * Sets value for the current AVP.
	 */

	public abstract void setValue(int aValue);
	
	/**
	 * resets AVP content to nothing.
	 */
	public abstract DiameterInteger32AVP resetInt32();

	public abstract String getInstanceType();
}
