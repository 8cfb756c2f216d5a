/*
 * Builds a route to a remote peer named by a URI and reports the result, as a
 * DiameterAsyncRouteCreationEvent, to the listener of the provider registered under the
 * application name. run calls createPeer, which parses the URI, resolves its host, has the owning
 * stack create and add the route, then fetches the peer; each checked failure maps to its own
 * cause code.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAsyncRouteCreationEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterRoute;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Creates a route asynchronously and reports the outcome to the listener of the application's provider
 * (codes: 0 success, 1 bad URI, 2 unknown host, 3 no such peer).
 */
class RouteCreationTask implements Runnable {
    final String applicationName;
    final String realm;
    final String remotePeerURI;
    final int metric;
    final DiameterStackImpl owner;

    RouteCreationTask(DiameterStackImpl owner, String applicationName, String realm, String remotePeerURI, int metric) {
        this.owner = owner;
        this.applicationName = applicationName;
        this.realm = realm;
        this.remotePeerURI = remotePeerURI;
        this.metric = metric;
    }

    @Override
    public void run() {
        DiameterPeer peer;

        // Only the three checked exceptions are caught; a runtime exception from the stack escapes
        // run without any event being sent.
        try {
            peer = createPeer();
            notifyListener(peer, true, 0);

        } catch (UnknownHostException e) {
            notifyListener(null, false, 2);

        } catch (URISyntaxException e) {
            notifyListener(null, false, 1);

        } catch (NoSuchPeerException nsc) {
            notifyListener(null, false, 3);
        }
    }

    /**
     * Creates and adds the route to the peer named by the URI (aaa://fqdn:port); the stack
     * connects the peer when it does not know it yet.
     */
    private DiameterPeer createPeer() throws UnknownHostException, URISyntaxException, NoSuchPeerException {
        URI uri = new URI(remotePeerURI);
        String fqdn = uri.getHost();
        // getHost returns null when the URI has no server part, for example "aaa:peer1"; that is
        // reported as cause 1 like any other malformed URI.
        if (fqdn == null) {
            throw new URISyntaxException(remotePeerURI, "no host");
        }
        InetAddress address = InetAddress.getByName(fqdn);
        // RFC 6733 4.3.1: aaa:// without a port means 3868
        String peerAddress = address.getHostAddress() + ":" + (uri.getPort() != -1 ? uri.getPort() : 3868);

        // Stays -1 when no provider is registered under the name, when it is not a
        // DiameterProviderImpl, or when it has no engine.
        long applicationId = -1L;
        DiameterProvider provider = owner.getDiameterProvider(applicationName);
        if (provider instanceof DiameterProviderImpl && ((DiameterProviderImpl) provider).getEngine() != null) {
            applicationId = ((DiameterProviderImpl) provider).getEngine().getApplicationId();
        }
        try {
            DiameterRoute route = owner.createDiameterRoute(realm, applicationId, applicationName, fqdn, peerAddress,
                    metric, false);
            owner.addDiameterRoute(route);
        } catch (DiameterException e) {
            throw new NoSuchPeerException(fqdn, e);
        }
        DiameterPeer peer = owner.getDiameterPeer(fqdn);
        if (peer == null) {
            throw new NoSuchPeerException(fqdn);
        }
        return peer;
    }

    private void notifyListener(DiameterPeer peer, boolean success, int cause) {
        DiameterProvider provider = owner.getDiameterProvider(applicationName);
        // Provider and listener are fetched at report time; if either is missing, the outcome is
        // dropped without any notice.
        DiameterListener listener = provider == null ? null : provider.getDiameterListener();
        if (listener != null) {
            listener.processEvent(new DiameterAsyncRouteCreationEvent(provider, peer, success, cause));
        }
    }
}
