package fr.lanrenix.diameter;

public interface DiameterFloat32AVP extends DiameterAVP {

    /**
	 * read 32 bit float with float metaphor.
	 */
    public abstract float getValue();
    
    /**
	 * Sets value for the current AVP.
	 */

    public abstract void setValue(float aValue);
    
    /**
	 * resets AVP content to nothing.
	 */
    public abstract DiameterFloat32AVP resetFloat32();

}
