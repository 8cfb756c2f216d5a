package fr.lanrenix.diameterimpl.core.MARBENe;

import fr.lanrenix.diameter.DiameterRoute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The routes of one peer in the {@link RouteTable}, with the state of the peer.
 * A peer is OPEN until told otherwise.
 */
public class PeerRoutes {

  /** The routes of the peer. */
  final List<PeerRouteEntry> routes = Collections.synchronizedList(new ArrayList<PeerRouteEntry>());
  private volatile PeerState state = PeerState.OPEN;

  public PeerRoutes() {
  }

  /**
   * Adds a route of the peer; a route already known for the same application ID and realm is
   * replaced.
   */
  public void addRoute(int appId, String realmName, DiameterRoute route) {
    synchronized (routes) {
      removeRoute(appId, realmName, route);
      routes.add(new PeerRouteEntry(appId, realmName, route));
    }
  }

  /**
   * Removes a route of the peer.
   */
  public void removeRoute(int appId, String realmName, DiameterRoute route) {
    synchronized (routes) {
      for (int i = routes.size() - 1; i >= 0; i--) {
        if (routes.get(i).matches(appId, realmName, route)) {
          routes.remove(i);
        }
      }
    }
  }

  /**
   * @return the state of the peer.
   */
  public PeerState getState() {
    return state;
  }

  /**
   * Sets the state of the peer.
   */
  public void setState(PeerState newState) {
    this.state = newState;
  }

  /**
   * @return a copy of the routes of the peer.
   */
  public Collection<PeerRouteEntry> getRoutes() {
    synchronized (routes) {
      return new ArrayList<PeerRouteEntry>(routes);
    }
  }

  /**
   * @return the number of routes of the peer.
   */
  public int getRouteCount() {
    return routes.size();
  }

  public String toString() {
    return state + " " + getRoutes();
  }
}
