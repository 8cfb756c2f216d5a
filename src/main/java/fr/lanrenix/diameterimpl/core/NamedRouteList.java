/*
 * Pairs a name with a list of routes; the list is created on the first addRoute while
 * MARBENa.EVENTDIE is zero, so getRoutes returns null before any route is added.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.ArrayList;
import java.util.List;

public class NamedRouteList {
  private String name = null;
  private List<DiameterRoute> routes = null;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
  
  public void addRoute(final DiameterRoute route) {
    if(MARBENa.EVENTDIE == 0 && routes == null) {
      routes = new ArrayList<DiameterRoute>();
    }
    
    routes.add(route);
  }
  
  public List<DiameterRoute> getRoutes() {
    return routes;
  }
  
}
