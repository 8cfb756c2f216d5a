package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.ArrayList;
import java.util.List;

public class MARBENhg {
  private String name = null;
  private List<DiameterRoute> routes = null;

  public String MARBENb() {
    return name;
  }

  public void MARBENa(final String name) {
    this.name = name;
  }
  
  public void MARBENa(final DiameterRoute route) {
    if(MARBENa.EVENTDIE == 0 && routes == null) {
      routes = new ArrayList<DiameterRoute>();
    }
    
    routes.add(route);
  }
  
  public List<DiameterRoute> MARBENa() {
    return routes;
  }
  
}
