package fr.lanrenix.diameter.relay;

import fr.lanrenix.diameter.DiameterListener;

public interface DiameterRelayAgentListener extends DiameterListener {

	public void receiveRelayMessage(byte[] rawRelayMessage);

    /**
     * Tells whether the received message may be handled by the relay.
	 * @param protocolVersion protocol version
	 * @param destinationHost destination host
	 * @param destinationRealm destination realm
	 * @param rawRelayMessage raw message
	 * @return true to enable traffic, false otherwise
	 */
    public boolean isTrafficEnabled(String protocolVersion, String destinationHost, String destinationRealm, byte[] rawRelayMessage);
}
