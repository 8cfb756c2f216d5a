package fr.lanrenix.diameter.tracking;

import fr.lanrenix.diameter.DiameterListener;

public interface DiameterTrackingAgentListener extends DiameterListener {

	public void receiveTrackingMessage(byte[] rawDiameterMessage, int protocolVersion, int commandCode, boolean isRequest, boolean isProxy, boolean isRead);

}
