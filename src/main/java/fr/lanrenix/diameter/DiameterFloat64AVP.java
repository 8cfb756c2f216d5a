package fr.lanrenix.diameter;

public interface DiameterFloat64AVP extends DiameterAVP {

	/**
	 * read 64 bit float with double metaphor.
	 */

	public abstract double getValue();

	/**
	 * Sets value for the current AVP.
	 */

	public abstract void setValue(double aValue);

	/**
	 * resets AVP content to nothing.
	 */
	public abstract DiameterFloat64AVP resetFloat64();

}
