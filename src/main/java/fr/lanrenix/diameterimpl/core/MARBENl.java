package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterRoute;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A route of the route table: the peer that serves a realm and an application, with the metric that
 * ranks it among the other routes of the same realm and application.
 * <p>
 * A local route is a route handled by a local agent application (relay, proxy, redirect, tracking):
 * the agents look up only local routes with their own local action. Routes that are not local are
 * also copied to the high availability cache of their application (see {@link RoutingTable}).
 * <p>
 * The agent application ids of the engines (proxy, redirect, tracking: {@link DiameterMessageDispatcher#PROXY_ID},
 * {@link DiameterMessageDispatcher#REDIRECT_ID}, {@link DiameterMessageDispatcher#TRACKING_ID}) give a local route the matching local
 * action; any other local route is a relay route and a route that is not local has the action
 * {@link DiameterRoute.LocalAction#LOCAL}.
 */
public class MARBENl implements DiameterRoute, MARBENx {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = GatedLogger.getLogger(MARBENl.class.getName());

	private final String realm;

	private final long applicationId;

	private final String applicationName;

	private final String remotePeerFQDN;

	private final String ipAddress;

	private final int metric;

	private final boolean local;

	private final LocalAction localAction;

	private final RouteTo routeTo = RouteTo.SERVER;

	private volatile RouteState routeState = RouteState.available;

	/** Ids of the applications this route must not carry while they are in quarantine. */
	private final CopyOnWriteArraySet<Long> quarantineApps = new CopyOnWriteArraySet<Long>();

	public MARBENl(String realm, long applicationId, String applicationName, String peerFQDN,
	    String peerAddress, int metric, boolean local) {
		this.realm = realm;
		this.applicationId = applicationId;
		this.applicationName = applicationName;
		this.remotePeerFQDN = peerFQDN;
		this.ipAddress = peerAddress;
		this.metric = metric;
		this.local = local;
		if (!local) {
			this.localAction = LocalAction.LOCAL;
		} else if (applicationId == DiameterMessageDispatcher.PROXY_ID) {
			this.localAction = LocalAction.PROXY;
		} else if (applicationId == DiameterMessageDispatcher.REDIRECT_ID) {
			this.localAction = LocalAction.REDIRECT;
		} else if (applicationId == DiameterMessageDispatcher.TRACKING_ID) {
			this.localAction = LocalAction.TRACKING;
		} else {
			this.localAction = LocalAction.RELAY;
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "new route {0}", this);
		}
	}

	public String getRealm() {
		return realm;
	}

	public long getApplicationId() {
		return applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getRemotePeerFQDN() {
		return remotePeerFQDN;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getMetric() {
		return metric;
	}

	public LocalAction getLocalAction() {
		return localAction;
	}

	/**
	 * @return true for a route handled by a local agent application.
	 */
	public boolean isLocal() {
		return local;
	}

	/**
	 * @return what the peer of the route is: a server (every route leads to a server).
	 */
	public RouteTo getRouteTo() {
		return routeTo;
	}

	/**
	 * @return the FQDN of the host the route leads to.
	 */
	public String getHostFQDN() {
		return remotePeerFQDN;
	}

	public RouteState getRouteState() {
		return routeState;
	}

	public void setRouteState(RouteState state) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "route {0} state {1}", new Object[] { this, state });
		}
		this.routeState = state;
	}

	public Collection<Long> getQuarantineApp() {
		return quarantineApps;
	}

	public void addQuarantineApp(Long applicationId) {
		if (applicationId != null) {
			quarantineApps.add(applicationId);
		}
	}

	public void removeQuarantineApp(Long applicationId) {
		if (applicationId != null) {
			quarantineApps.remove(applicationId);
		}
	}

	/**
	 * @return the key of the route in the high availability cache: realm, application and peer.
	 */
	public String getKey() {
		return realm + "/" + applicationId + "/" + remotePeerFQDN;
	}

	/**
	 * Called when the route is restored from the high availability cache: the route is put back in
	 * the route table of the stack that owns the cache.
	 */
	public void restore(ProviderHandle parent) {
		DiameterStackImpl stack = parent == null ? null : parent.getContext();
		if (stack == null || stack.getRouteTable() == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "route {0} restored without a stack", this);
			}
			return;
		}
		stack.getRouteTable().addRoute(this);
	}

	public String toString() {
		return "route[realm=" + realm + ", applicationId=" + applicationId + ", applicationName="
		    + applicationName + ", peer=" + remotePeerFQDN + ", address=" + ipAddress + ", metric="
		    + metric + ", local=" + local + ", action=" + localAction + ", to=" + routeTo
		    + ", state=" + routeState + ", quarantine=" + quarantineApps + "]";
	}
}
