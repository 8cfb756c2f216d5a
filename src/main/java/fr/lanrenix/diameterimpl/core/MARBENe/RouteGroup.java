package fr.lanrenix.diameterimpl.core.MARBENe;

import fr.lanrenix.diameter.DiameterRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The routes of one application ID and realm in the {@link RouteTable}, kept sorted by metric:
 * the best route is the one with the lowest metric.
 */
public class RouteGroup {

  private final List<NamedRoute> routes = new ArrayList<NamedRoute>();

  public RouteGroup() {
  }

  /**
   * Adds the route of a peer; nothing changes when the group already holds it.
   */
  public synchronized void addRoute(DiameterRoute route, String peerName) {
    if (indexOf(route, peerName) != -1) {
      return;
    }
    routes.add(new NamedRoute(peerName, route));
    // stable sort: among equal metrics, the route added first stays first
    Collections.sort(routes);
  }

  /**
   * Removes the route of a peer.
   */
  public synchronized void removeRoute(DiameterRoute route, String peerName) {
    int index = indexOf(route, peerName);
    while (index != -1) {
      routes.remove(index);
      index = indexOf(route, peerName);
    }
  }

  /**
   * @return the number of routes in the group.
   */
  public synchronized int getRouteCount() {
    return routes.size();
  }

  /**
   * @return the route with the lowest metric, or null when the group is empty.
   */
  public synchronized DiameterRoute getBestRoute() {
    if (routes.isEmpty()) {
      return null;
    }
    return routes.get(0).getRoute();
  }

  private int indexOf(DiameterRoute route, String peerName) {
    for (int i = 0; i < routes.size(); i++) {
      NamedRoute current = routes.get(i);
      boolean samePeer = current.getName() == null ? peerName == null : current.getName().equals(peerName);
      if (samePeer && PeerRouteEntry.same(current.getRoute(), route)) {
        return i;
      }
    }
    return -1;
  }

  public synchronized String toString() {
    return routes.toString();
  }
}
