package fr.lanrenix.diameter;

/**
 * Decodes a message of the Diameter wire format, and reads fields of undecoded messages.
 */
public interface DiameterDecode {

	public DiameterMessage decodeMessage(byte[] message) throws DiameterInvalidMessageException;

	public int getCmdCode(byte[] message);

	public int getAppId(byte[] message);

	public boolean isRequestBit(byte[] message);

	public boolean isErrorBit(byte[] message);

	public boolean isProxiableBit(byte[] message);

	public int getHopByHopId(byte[] message);

	public int getEndToEndId(byte[] message);

	public String getSessionId(byte[] message);

	public String getOriginHost(byte[] message);

	public String getOriginRealm(byte[] message);

	public void setTimeAVPCorrection(boolean mode);
}
