package fr.lanrenix.diameter;

/** Interface to identify a diameter message  */
public interface DiameterMessageContext {
	public String getEndToEndId();
	public String getSessionId(); 
	public String getOriginPeerFQDN();
	public String getDestinationPeerFQDN();
	public void setDestinationPeerFQDN(String p_destinationPeerFQDN);
}
