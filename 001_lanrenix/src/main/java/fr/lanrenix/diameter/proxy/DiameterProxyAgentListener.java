package fr.lanrenix.diameter.proxy;

import fr.lanrenix.diameter.DiameterListener;

public interface DiameterProxyAgentListener extends DiameterListener {

	public void receiveProxyMessage(byte[] rawProxyMessage);

    /**
	 * Tells whether the received message may be handled by the proxy.
	 * @param protocolVersion protocol version
	 * @param destinationHost destination host
	 * @param destinationRealm destination realm
	 * @param rawProxyMessage raw diameter message for analyze
	 * @return true to enable traffic, false otherwise 
	 */
    public boolean isTrafficEnabled(String protocolVersion, String destinationHost, String destinationRealm, byte[] rawProxyMessage);
}
