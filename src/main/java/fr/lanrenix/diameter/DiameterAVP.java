package fr.lanrenix.diameter;

/**
 * An attribute-value pair of a Diameter message.
 */
public interface DiameterAVP {

	public long getCode();

	public void setCode(long code);

	public String getName();

	public void setName(String name);

	public String getVendorName();

	public void setVendorName(String vendorName);

	public long getVendorId();

	public void setVendorId(long vendorId);

	public boolean getMBit();

	public void setMBit(boolean mBit);

	public boolean getPBit();

	public void setPBit(boolean pBit);

	public boolean getVBit();

	public void setVBit(boolean vBit);

	public void setValue(String value);

	/**
	 * the name of the AVP type (Integer32, Grouped...).
	 */
	public String getInstanceType();

	/**
	 * resets AVP content to nothing.
	 */
	public void reset();

	/**
	 * hands the AVP to the visitor (the encoder).
	 */
	public void accept(DiameterAVPVisitor visitor, Object argument) throws DiameterInvalidMessageException;
}
