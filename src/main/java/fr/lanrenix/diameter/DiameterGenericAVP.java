package fr.lanrenix.diameter;

public interface DiameterGenericAVP extends DiameterAVP {

    /**
	 * raw data access.
	 */
    public abstract byte[] getValue();
    
    /**
	 * resets AVP content to nothing.
	 */
    public abstract DiameterGenericAVP resetGeneric();

	/**
	 * Sets value for the current AVP.
	 */

    public void setValue(byte [] aValue);

    public long getAVPCode();

    public void setAVPCode(long avpc);

    public long getVendorId();

    public void setVendorId(long avpc);

}
