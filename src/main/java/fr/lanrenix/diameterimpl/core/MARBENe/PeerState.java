package fr.lanrenix.diameterimpl.core.MARBENe;

/**
 * State of a peer in the {@link RouteTable}: only the routes of OPEN peers are in the route groups.
 */
public enum PeerState {
  OPEN,
  CLOSE
}
