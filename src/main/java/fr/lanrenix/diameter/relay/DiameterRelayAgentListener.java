package fr.lanrenix.diameter.relay;

import fr.lanrenix.diameter.DiameterListener;

public interface DiameterRelayAgentListener extends DiameterListener {

	public void receiveRelayMessage(byte[] rawRelayMessage);

    /**
     * Tells whether the received message may be handled by the relay.
	 * @param sessionId Session-Id of the message
	 * @param originHost Origin-Host of the message
	 * @param originRealm Origin-Realm of the message
	 * @param rawRelayMessage raw message
	 * @return true to enable traffic, false otherwise
	 */
    public boolean isTrafficEnabled(String sessionId, String originHost, String originRealm, byte[] rawRelayMessage);
}
