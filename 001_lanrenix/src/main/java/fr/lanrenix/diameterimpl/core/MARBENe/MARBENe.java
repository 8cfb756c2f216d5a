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
public class MARBENe {

  /** The routes of the peer. */
  final List<MARBENd> MARBENb_2 = Collections.synchronizedList(new ArrayList<MARBENd>());
  private volatile MARBENb state = MARBENb.OPEN;

  public MARBENe() {
  }

  /**
   * Adds a route of the peer; a route already known for the same application ID and realm is
   * replaced.
   */
  public void MARBENa(int appId, String realmName, DiameterRoute route) {
    synchronized (MARBENb_2) {
      MARBENb(appId, realmName, route);
      MARBENb_2.add(new MARBENd(appId, realmName, route));
    }
  }

  /**
   * Removes a route of the peer.
   */
  public void MARBENb(int appId, String realmName, DiameterRoute route) {
    synchronized (MARBENb_2) {
      for (int i = MARBENb_2.size() - 1; i >= 0; i--) {
        if (MARBENb_2.get(i).matches(appId, realmName, route)) {
          MARBENb_2.remove(i);
        }
      }
    }
  }

  /**
   * @return the state of the peer.
   */
  public MARBENb MARBENa() {
    return state;
  }

  /**
   * Sets the state of the peer.
   */
  public void MARBENa(MARBENb newState) {
    this.state = newState;
  }

  /**
   * @return a copy of the routes of the peer.
   */
  public Collection<MARBENd> MARBENb() {
    synchronized (MARBENb_2) {
      return new ArrayList<MARBENd>(MARBENb_2);
    }
  }

  /**
   * @return the number of routes of the peer.
   */
  public int MARBENc() {
    return MARBENb_2.size();
  }

  public String toString() {
    return state + " " + MARBENb();
  }
}
