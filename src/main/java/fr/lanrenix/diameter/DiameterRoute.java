package fr.lanrenix.diameter;

import java.util.Collection;

/**
 * A route of the stack: the peer that serves a realm and an application.
 */
public interface DiameterRoute {

	public enum LocalAction {
		LOCAL, RELAY, PROXY, REDIRECT, TRANSLATION, TRACKING
	}

	public enum RouteTo {
		SERVER, AGENT
	}

	public enum RouteState {
		available, quarantine
	}

	public long getApplicationId();

	public String getApplicationName();

	public String getRealm();

	public String getRemotePeerFQDN();

	public String getIpAddress();

	public LocalAction getLocalAction();

	public int getMetric();

	public RouteState getRouteState();

	public void setRouteState(RouteState state);

	public Collection<Long> getQuarantineApp();

	public void removeQuarantineApp(Long applicationId);
}
