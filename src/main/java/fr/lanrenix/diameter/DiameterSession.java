package fr.lanrenix.diameter;

/**
 * A Diameter session of a provider.
 */
public interface DiameterSession {

	public String getSessionId();

	public long getApplicationId();

	public String getPeerFQDN();

	public void setFQDN(String fqdn);

	public long getReqSentTime();

	public long getRespRecvdTime();

	public void setRespRecvdTime(long time);

	public long getRespProcessedTime();

	public void setRespProcessedTime(long time);

	/**
	 * ends the session.
	 */
	public void delete();
}
