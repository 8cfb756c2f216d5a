package fr.lanrenix.diameterimpl.core.MARBENe;

import fr.lanrenix.diameter.DiameterRoute;

import java.util.Objects;

/**
 * A route of a peer in the {@link RouteTable}, with the key (application ID and realm name) of the
 * route group it belongs to.
 */
public class PeerRouteEntry {

  private final int appId;
  private final String realmName;
  private final DiameterRoute route;

  public PeerRouteEntry(int appId, String realmName, DiameterRoute route) {
    this.appId = appId;
    this.realmName = realmName;
    this.route = route;
  }

  /**
   * @return the route.
   */
  public DiameterRoute getRoute() {
    return route;
  }

  /**
   * @return the key of the route group: application ID followed by the realm name.
   */
  public String getGroupKey() {
    return appId + "" + realmName;
  }

  /**
   * @return true when this entry holds the given route for the given application ID and realm.
   */
  public boolean matches(int otherAppId, String otherRealmName, DiameterRoute otherRoute) {
    if (appId != otherAppId) {
      return false;
    }
    if (realmName == null ? otherRealmName != null : !realmName.equals(otherRealmName)) {
      return false;
    }
    return same(route, otherRoute);
  }

  /**
   * @return true when both routes are the same object or have the same application name,
   * local action, realm and peer name (null-safe form of {@link RouteTable#sameRoute}).
   */
  static boolean same(DiameterRoute route, DiameterRoute other) {
    if (route == other) {
      return true;
    }
    if (route == null || other == null) {
      return false;
    }
    return Objects.equals(route.getApplicationName(), other.getApplicationName())
        && route.getLocalAction() == other.getLocalAction()
        && Objects.equals(route.getRealm(), other.getRealm())
        && Objects.equals(route.getRemotePeerFQDN(), other.getRemotePeerFQDN());
  }

  public String toString() {
    return getGroupKey() + "=" + route;
  }
}
