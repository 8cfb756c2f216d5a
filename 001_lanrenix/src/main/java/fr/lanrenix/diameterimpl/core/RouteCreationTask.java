package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAsyncRouteCreationEvent;

import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Creates a route asynchronously and reports the outcome to the session's listener
 * (codes: 0 success, 1 bad URI, 2 unknown host, 3 no such peer).
 */
class RouteCreationTask implements Runnable {
    final String applicationName;
    final String realm;
    final String remotePeerURI;
    final int metric;
    final PeerRegistry owner;

    RouteCreationTask(PeerRegistry owner, String applicationName, String realm, String remotePeerURI, int metric) {
        this.owner = owner;
        this.applicationName = applicationName;
        this.realm = realm;
        this.remotePeerURI = remotePeerURI;
        this.metric = metric;
    }

    @Override
    public void run() {
        Peer peer;

        try {
            peer = owner.engine.createPeer(applicationName, realm, remotePeerURI, metric);
            owner.engine.getContext().getRoutes().getRoute(applicationName).getSession().
                    getDiameterListener().processEvent(new DiameterAsyncRouteCreationEvent(owner.engine.getContext().
                    getRoutes().getRoute(applicationName).getSession(), peer, true, 0));

        } catch (UnknownHostException e) {
            owner.engine.getContext().getRoutes().getRoute(applicationName).getSession().
                    getDiameterListener().processEvent(new DiameterAsyncRouteCreationEvent(owner.engine.getContext().
                    getRoutes().getRoute(applicationName).getSession(), null, false, 2));

        } catch (URISyntaxException e) {
            owner.engine.getContext().getRoutes().getRoute(applicationName).getSession().
                    getDiameterListener().processEvent(new DiameterAsyncRouteCreationEvent(owner.engine.getContext().
                    getRoutes().getRoute(applicationName).getSession(), null, false, 1));

        } catch (NoSuchPeerException nsc) {
            owner.engine.getContext().getRoutes().getRoute(applicationName).getSession().
                    getDiameterListener().processEvent(new DiameterAsyncRouteCreationEvent(owner.engine.getContext().
                    getRoutes().getRoute(applicationName).getSession(), null, false, 3));
        }
    }
}
