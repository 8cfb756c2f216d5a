package fr.lanrenix.diameter;

import java.util.ArrayList;
import java.util.List;

public interface DiameterMessage extends DiameterAVPSet,Cloneable{
	/**
	 * @return  the RequestBit.
	 */
	public boolean getRequestBit();

	/**
	 * @param p_requestBit  the RequestBit to set.
	 */
	public void setRequestBit(boolean p_requestBit);

	/**
	 * @return  the ProxiableBit.
	 */
	public boolean getProxiableBit();

	/**
	 * @param p_proxiableBit  the ProxiableBit to set.
	 */
	public void setProxiableBit(boolean p_proxiableBit);

	/**
	 * @return  the ErrorBit.
	 */
	public boolean getErrorBit();

	/**
	 * @param p_errorBit  the ErrorBit to set.
	 */
	public void setErrorBit(boolean p_errorBit);
	
	/** Sets the transmit bit of the message **/
	public void setTransmitBit(boolean p_transmitBit);
	
	public boolean isTransmitBitSet();

	public ArrayList getAVP(long p_AVPCode);

	/**
	 * @return  the Command.
	 */
	public String getCommandName();

	/*
	 * Return the value of the 'origin realm' AVP of this message
	 */
	public String getOriginRealmAVPValue();

	/**
	 * @param p_command  the command name to set.
	 */
	public void setCommandName(String p_command);

	public long getCommandCode();
	/**
	 * @param p_messageCode  the messageCode to set.
	 */
	public void setCommandCode(long p_messageCode);

	/**
	 * @return Returns the Application.
	 */
	public String getApplicationName();

	public long getInbandSecurityIdAVPValue();

	/**
	 * @param p_application  the application to set.
	 */
	public void setApplicationName(String p_application);

	/* (non-Javadoc)
	* @see java.lang.Object#toString()
	 */
	public String toString();

	/**
	 * @return the destinationRealm
	 */
	public String getDestinationRealmAVPValue();

	/**
	 * @param p_destinationRealm the destinationRealm to set
	 */
	public void setDestinationRealmAVPValue(String p_destinationRealm);

	/**
	 * @return the destinationHost
	 */
	public String getDestinationHostAVPValue();

	/**
	 * @param p_destinationHost the destinationHost to set
	 */
	public void setDestinationHostAVPValue(String p_destinationHost);

	/**
	 * @return the originHost
	 */
	public String getOriginHostAVPValue();

	/**
	 * @param p_originHost the originHost to set
	 */
	public void setOriginHostAVPValue(String p_originHost);

	public void setOriginRealmAVPValue(String p_originRealm);
	/**
	 * @return the sessionId
	 */
	public String getSessionIdAVPValue();

	/**
	 * @param p_code the AVP code of the session id AVP
	 */
	public void setSessAVPCode(long p_code);

	/**
	 * @param p_sessionId the sessionId to set
	 */
	public void setSessionIdAVPValue(String p_sessionId);
	
	/**
	 * Loads the header of this message from another diameter message
	 * @param p_sourceMessage
	 */
	public void loadHeader(DiameterMessage p_sourceMessage);
	
	public String getResponseCodeAVPValue();

	public void setResponseCodeAVPValue(String p_responseCode);
	
	public String getResultCodeAVPValue();
	
	public void setResultCodeAVPValue(String p_result);
	
	public int getResultCodeAVP() throws DiameterInvalidMessageException;

	public void setResultCodeAVP(int p_result);

	public void setEndtoEndId(long p_endtoEndId);
	
	public long getHopbyHopId();
	
	public void setHopbyHopId(long p_hopbyhopId);
	
	public long getEndtoEndId();
	
	public void setApplicationId(int p_applicationId);
	
	public long getApplicationId();

	public Object clone();
	
	public void addAVPSet(DiameterAVPSet p_avpset);
	
	public List<DiameterAVP> getValue();

	public void setValue(List<DiameterAVP> p_value);
	
	public String getLastRouteRecordAVPValue();
	
	public ArrayList<DiameterAVP> getProxyInfoAVPs();

	public void addAVPs(ArrayList<DiameterAVP> p_avps);

	public ArrayList<DiameterAVP> getRouteRecordAVPs();
	
	public void useHopByHopIdFromMessage(boolean p_copy);
	
	public void useEndToEndIdFromMessage(boolean p_copy);

}
