package fr.lanrenix.diameter.tracking;

import fr.lanrenix.diameter.DiameterListener;

public interface DiameterTrackingAgentListener extends DiameterListener {

	/**
	 * Receives a message of a tracked application.
	 * @param rawDiameterMessage raw message
	 * @param commandCode command code of the message
	 * @param applicationId application id of the message
	 * @param isError true when the E (error) bit is set
	 * @param isProxiable true when the P (proxiable) bit is set
	 * @param isRequest true when the R (request) bit is set
	 */
	public void receiveTrackingMessage(byte[] rawDiameterMessage, int commandCode, int applicationId, boolean isError, boolean isProxiable, boolean isRequest);

}
