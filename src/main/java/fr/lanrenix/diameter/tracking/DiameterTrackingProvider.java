package fr.lanrenix.diameter.tracking;

import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSupportedApplication;

import java.util.List;

/**
 * Provider of a tracking application.<br/>
 * Raw diameter messages are reported through {@link fr.lanrenix.diameter.tracking.DiameterTrackingAgentListener#receiveTrackingMessage(byte[], int, int, boolean, boolean, boolean)}.<br/>
 * {@link fr.lanrenix.diameter.tracking.DiameterTrackingProvider#setAppId(List)} sets the applications to track.
 * 
 */
public interface DiameterTrackingProvider extends DiameterProvider {

	public void setAppId(List<DiameterSupportedApplication> appIds);
	
	public List<DiameterSupportedApplication> getAppId();

}
