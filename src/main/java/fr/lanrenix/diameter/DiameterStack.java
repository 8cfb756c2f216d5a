package fr.lanrenix.diameter;

import java.util.List;
import java.util.Properties;

/**
 * A Diameter node: its identity, its providers, its listening points and its routes.
 * Stacks are created by {@link DiameterFactory#createDiameterStack(String, String, Properties)}.
 */
public interface DiameterStack {

	public String getLocalRealm();

	public String getLocalFQDN();

	public DiameterLocalIdentity getLocalIdentity();

	/**
	 * the message factory bound to the dictionary of the stack.
	 */
	public DiameterMessageFactory getDiameterMessageFactory();

	/**
	 * creates the provider of an application; the same application gives back the same provider.
	 */
	public DiameterProvider createDiameterProvider(String applicationName, Properties properties) throws DiameterException;

	public DiameterProvider getDiameterProvider(String applicationName);

	/**
	 * opens a listening point on the URI (aaa://host:port).
	 */
	public DiameterListeningPoint createDiameterListeningPoint(String uri) throws DiameterException;

	public List<DiameterListeningPoint> getDiameterListeningPoints();

	/**
	 * creates a route to a peer; the peer is connected when it is not known yet.
	 */
	public DiameterRoute createDiameterRoute(String realm, long applicationId, String applicationName, String peerFQDN, String peerAddress, int metric, boolean local) throws DiameterException;

	public DiameterStatus addDiameterRoute(DiameterRoute route);

	public DiameterStatus removeDiameterRoute(DiameterRoute route) throws DiameterException;

	public List<DiameterRoute> getDiameterRoutes();

	/**
	 * takes a route out of use for an application during delayMs; it comes back by itself (route state change events).
	 */
	public void quarantineDiameterRoute(DiameterRoute route, long applicationId, String reason, long delayMs);

	/**
	 * creates and adds a route to a peer (aaa://fqdn:port) in the background; the listener of the provider of the
	 * application gets a DiameterAsyncRouteCreationEvent.
	 */
	public void createDiameterRouteAsync(String applicationName, String realm, String peerURI, int metric);

	public DiameterPeer getDiameterPeer(String fqdn);
}
