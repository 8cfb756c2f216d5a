package fr.lanrenix.diameter;

public interface DiameterOctetStringAVP extends DiameterAVP{
	/**
	 * get the octet string value
	 */
	public byte[] getValue();

	/**
	 * set the octet string value
	 */
	public void setValue(byte[] p_String);

	public void setStringValue(String p_value);

	/**
	 * get the octet string value
	 */
	public String getStringValue();
	
	public DiameterOctetStringAVP resetOctetStr();
}
