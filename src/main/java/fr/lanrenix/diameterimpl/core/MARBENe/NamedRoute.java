/*
 * Holds a Diameter route together with a name, and orders such pairs by the route's metric so that
 * a sort puts lower metrics first.
 */
package fr.lanrenix.diameterimpl.core.MARBENe;

import fr.lanrenix.diameter.DiameterRoute;

/**
 * A route paired with a name.
 */
public class NamedRoute implements Comparable<NamedRoute> {

  DiameterRoute route;
  String name;

  public NamedRoute(String name, DiameterRoute route) {
    this.name = name;
    this.route = route;
  }

  public DiameterRoute getRoute() {
    return route;
  }

  public void setRoute(DiameterRoute route) {
    this.route = route;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRouteAndName(DiameterRoute route, String name) {
    this.name = name;
    this.route = route;
  }

  // sort increasing order according to metric
  public int compareTo(NamedRoute namedRoute) {
    // Both objects need a non-null route; metrics 3 and 7 give -4, so the metric-3 route sorts
    // first.
    return getRoute().getMetric() - namedRoute.getRoute().getMetric();
  }
}
