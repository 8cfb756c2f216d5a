package fr.lanrenix.diameter.proxy;

import fr.lanrenix.diameter.DiameterListener;

public interface DiameterProxyAgentListener extends DiameterListener {

	public void receiveProxyMessage(byte[] rawProxyMessage);

    /**
	 * Tells whether the received message may be handled by the proxy.
	 * @param sessionId Session-Id of the message
	 * @param originHost Origin-Host of the message
	 * @param originRealm Origin-Realm of the message
	 * @param rawProxyMessage raw diameter message for analyze
	 * @return true to enable traffic, false otherwise 
	 */
    public boolean isTrafficEnabled(String sessionId, String originHost, String originRealm, byte[] rawProxyMessage);
}
