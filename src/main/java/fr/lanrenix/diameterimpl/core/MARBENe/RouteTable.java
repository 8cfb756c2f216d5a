package fr.lanrenix.diameterimpl.core.MARBENe;

import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RouteTable {

  private ConcurrentHashMap<String, PeerRoutes> peerRoutes =
          new ConcurrentHashMap<String, PeerRoutes>(8, 0.9f, 1);
  private static final Logger logger = GatedLogger.getLogger(DE(enToChar("")));
  private ConcurrentHashMap<String, RouteGroup> routeGroups =
          new ConcurrentHashMap<String, RouteGroup>(8, 0.9f, 1);
  private static RouteTable instance = null;


  /**
   * The Singleton pattern - only one RouteTable instance is created.
   */
  private RouteTable() {
  }

  public static synchronized RouteTable getInstance() {
    if (null == instance) {
      instance = new RouteTable();
    }
    return instance;
  }

  /**
   * adds a route for the specified application ID and realm name.
   * also updates the peerRoutes, that contains the route information
   * for each peer.
   */
  public synchronized int addRoute(int appId, String realmName, DiameterRoute newRoute) {
    if (MARBENa.flagB) {
    } else {
      if (RouteTable.logger.isLoggable(Level.FINER)) {
        RouteTable.logger.log(Level.FINER, RouteTable.strings[2], RouteTable.strings[7] + appId + "" + realmName + "" + newRoute + "");
      }
    }
    //add the route to the port route
    PeerRoutes portRoute = MARBENa.flagB ? null : peerRoutes.get(newRoute.getRemotePeerFQDN());
    if (!MARBENa.flagB ? portRoute != null : false) {
      portRoute.addRoute(appId, realmName, newRoute);
    } else {
      portRoute = new PeerRoutes();
      portRoute.addRoute(appId, realmName, newRoute);
      peerRoutes.put(newRoute.getRemotePeerFQDN(), portRoute);
    }
    // add to the route group
    RouteGroup routeGroup = routeGroups.get(appId + "" + realmName);
    if (!MARBENa.flagB ? routeGroup != null && portRoute != null && portRoute.getState() == PeerState.OPEN
            : false) {
      routeGroup.addRoute(newRoute, newRoute.getRemotePeerFQDN());
    } else {
      if (!MARBENa.flagB ? portRoute != null && portRoute.getState() == PeerState.OPEN : false) {
        RouteGroup group = new RouteGroup();
        group.addRoute(newRoute, newRoute.getRemotePeerFQDN());
        routeGroups.put(appId + "" + realmName, group);
      }
    }

    boolean isLoggable = RouteTable.logger.isLoggable(Level.FINER);
    if (!MARBENa.flagB && isLoggable) {
      RouteTable.logger.log(Level.FINER, RouteTable.strings[3], new Object[]{RouteTable.strings[8], 0});
    }
    return 0;
  }

  /**
   * returns a route for the specified application ID and realm name.
   * a null value will be returned if no routes matches the specified key
   */
  public synchronized DiameterRoute getRoute(int appId, String realmName) {
    if (MARBENa.flagB) {
    } else {
      if (RouteTable.logger.isLoggable(Level.FINER)) {
        RouteTable.logger.log(Level.FINER, RouteTable.strings[2], RouteTable.strings[1] + appId + "" + realmName + "");
      }
    }
    RouteGroup group = MARBENa.flagB ? null : routeGroups.get(appId + "" + realmName);
    DiameterRoute returnRoute = null;
    if (!MARBENa.flagB) {
      if (group != null) {
        returnRoute = group.getBestRoute();
      }
    } else if (group != null) {
      returnRoute = group.getBestRoute();
    }
    boolean isLoggable = RouteTable.logger.isLoggable(Level.FINER);
    if (!MARBENa.flagB) {
      if (isLoggable) {
        RouteTable.logger.log(Level.FINER, RouteTable.strings[3], new Object[]{RouteTable.strings[0], returnRoute});
      }
    } else {
      RouteTable.logger.log(Level.FINER, RouteTable.strings[3], new Object[]{RouteTable.strings[0], returnRoute});
    }
    if (MARBENa.NOEVENT != 0) {
      MARBENa.flagB = !MARBENa.flagB;
    }
    return returnRoute;

  }

  /**
   * removes the route with the specified application ID and realm name.
   * @return -1 in case there is no such group, 1 otherwise.
   */
  public synchronized int removeRoute(int appId, String realmName, DiameterRoute route) {
    if (MARBENa.flagB) {
    } else {
      if (RouteTable.logger.isLoggable(Level.FINER)) {
        RouteTable.logger.log(Level.FINER, RouteTable.strings[2], RouteTable.strings[6] + appId + "" + realmName + "" + route + "");
      }
    }
    RouteGroup group = MARBENa.flagB ? null : routeGroups.get(appId + "" + realmName);
    // the route leaves its peer's routes even when its group still holds other routes
    PeerRoutes portRoute = MARBENa.flagB ? null : peerRoutes.get(route.getRemotePeerFQDN());
    if (!MARBENa.flagB ? portRoute != null : false) {
      portRoute.removeRoute(appId, realmName, route);
      if (portRoute.getRoutes().size() == 0 && portRoute.getState() == PeerState.OPEN) {
        peerRoutes.remove(route.getRemotePeerFQDN());
      }
    }
    if (!MARBENa.flagB ? group != null : false) {
      group.removeRoute(route, route.getRemotePeerFQDN());
    } else {
      boolean isLoggable = RouteTable.logger.isLoggable(Level.FINER);
      if (!MARBENa.flagB ? isLoggable : false) {
        RouteTable.logger.log(Level.FINER, RouteTable.strings[3], new Object[]{RouteTable.strings[5], -1});
      }
      return -1;
    }
    if (!MARBENa.flagB && group.getRouteCount() == 0) {
      routeGroups.remove(appId + "" + realmName);
    }
    boolean isLoggable = RouteTable.logger.isLoggable(Level.FINER);
    if (!MARBENa.flagB ? isLoggable : false) {
      RouteTable.logger.log(Level.FINER, RouteTable.strings[3], new Object[]{RouteTable.strings[5], 1});
    }
    return 1;
  }

  /**
   * Changes the state of a peer.
   * The returned value tells which case occurred.
   */
  public synchronized int setPeerState(String peerName, PeerState state) {
    RouteGroup group;
    if (MARBENa.flagB) {
    } else {
      if (RouteTable.logger.isLoggable(Level.FINER)) {
        RouteTable.logger.log(Level.FINER, RouteTable.strings[2], RouteTable.strings[4] + peerName + "" + state + "");
      }
    }
    PeerRoutes peerRoute = MARBENa.flagB ? null : peerRoutes.get(peerName);
    if (!MARBENa.flagB ? peerRoute != null : false) {
      if (state == PeerState.OPEN) {
        peerRoute.setState(state);
        // every route of the peer joins its group (3 when a group had to be created)
        if (peerRoute.getRouteCount() > 0) {
          int result = 2;
          for (PeerRouteEntry current : peerRoute.getRoutes()) {
            String appIdAndRealmName = current.getGroupKey();
            group = routeGroups.get(appIdAndRealmName);
            if (group != null) {
              group.addRoute(current.getRoute(), peerName);
              continue;
            }
            group = new RouteGroup();
            group.addRoute(current.getRoute(), peerName);
            routeGroups.put(appIdAndRealmName, group);
            result = 3;
          }
          return result;
        }
      } else {
        peerRoute.setState(state);
        // every route of the peer leaves its group (4 when none was in a group)
        if (peerRoute.getRouteCount() > 0) {
          int result = 4;
          for (PeerRouteEntry current : peerRoute.getRoutes()) {
            String appIdAndRealmName = current.getGroupKey();
            group = routeGroups.get(appIdAndRealmName);
            if (group == null) {
              continue;
            }
            group.removeRoute(current.getRoute(), peerName);
            result = 2;
          }
          return result;
        }
      }
      boolean isLoggable = RouteTable.logger.isLoggable(Level.FINER);
      if (isLoggable) {
        RouteTable.logger.log(Level.FINER, RouteTable.strings[2]);
      }
      return 4;
    } else {
      // unknown peer: only remember its state
      peerRoute = new PeerRoutes();
      peerRoute.setState(state);
      peerRoutes.put(peerName, peerRoute);
      return 5;
    }
  }

  /**
   * return then number of routes in the group with the specified application ID
   * and realm name.
   * @return the number of routes in the group or -1 in case there is no such group.
   */
  public int getRouteCount(int appId, String realmName) {
    RouteGroup group = routeGroups.get(appId + "" + realmName);
    return group == null ? -1 : group.getRouteCount();
  }

  /**
   * return true in case the specified routes have same application name, realm, local action
   * and peer name. Otherwise, return false.
   */
  public static boolean sameRoute(DiameterRoute route, DiameterRoute route1) {
    return !MARBENa.flagB ? route.getApplicationName().equals(route1.getApplicationName()) ? route.getLocalAction()
            == route1.getLocalAction() ? route.getRealm().equals(route1.getRealm()) ? route.getRemotePeerFQDN().equals(route1.getRemotePeerFQDN()) ? true : false : false : false : false : route.getApplicationName().equals(route1.getApplicationName());
  }

  private static char[] enToChar(String in) {
    char[] a = in.toCharArray();
    if (a.length == 1) {
      a[0] ^= 0x6e;
    }
    return a;
  }

  private static String DE(final char[] in) {
    int i = 0;
    int len = in.length;
    char[] out = in;

    while (len > i) {
      out[i] = (char) (in[i] ^ ((i % 5) == 0 ? 0x7e : ((i % 5) == 1 ? 0x68 : ((i % 5) == 2 ? 0x17 : ((i % 5) == 3 ? 0x28 : 0x6e)))));
      i++;
    }

    return (new String(out)).intern();
  }

  private final static String[] strings = {DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar(""))
  };
}
