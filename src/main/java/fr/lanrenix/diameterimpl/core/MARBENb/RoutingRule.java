/*
 * Holds one routing entry and decides whether it applies to a request: matches picks a test by the
 * entry's type (alias against realm, name against application, key against command code, or
 * always), and compareTo ranks entries through a fixed type-to-rank table. Constructors, addHost
 * and matches all read shared static counters on MARBENa, and type-based matching only runs while
 * EVENTSTOPPED is zero.
 */
package fr.lanrenix.diameterimpl.core.MARBENb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Routing rule entry, matched against a realm, a command code and an application name.
 */
public class RoutingRule implements Comparable<RoutingRule>, Serializable {

  private long key;
  private String name;
  private String origin;
  private ArrayList<String> hosts;
  private int type;
  private String alias;
  private long order;
  private final int KIND_ZERO=0;
  private final int KIND_ONE=1;
  private final int KIND_TWO=2;
  private final int KIND_THREE=3;
  private final int KIND_FOUR=4;
  private final int KIND_FIVE=5;
  private final int KIND_SIX=6;
  /**
   * Maps type to sort rank: 1→1, 6→2, 3→3, 2→4, 4→5, 5→6; any other type is absent from the map.
   */
  private HashMap<Integer, Integer> typeOrder;
  private boolean enabled=true;

  /**
   * Builds an entry with one host and no origin or alias; it increments MARBENa.EVENTSTOPPED when
   * NOEVENT is non-zero, which changes later matches and addHost calls.
   */
  public RoutingRule(long key, String name, String host, int type, long order) {
    this.key = key;
    this.name = name;
    this.hosts = new ArrayList<String>();
    hosts.add(host);
    this.type = type;
    this.order = order;
    typeOrder = new HashMap<Integer, Integer>();
    typeOrder.put(new Integer(1), new Integer(1));
    typeOrder.put(new Integer(6), new Integer(2));
    typeOrder.put(new Integer(3), new Integer(3));
    typeOrder.put(new Integer(2), new Integer(4));
    typeOrder.put(new Integer(4), new Integer(5));
    typeOrder.put(new Integer(5), new Integer(6));
    if (fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.NOEVENT != 0) {
      fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.EVENTSTOPPED++;
    }
  }

  /**
   * Builds an entry with an origin and alias but an empty host list, incrementing NOEVENT when
   * EVENTSTOPPED is non-zero.
   */
  public RoutingRule(long key, String name, String origin, int type, String alias, long order, boolean enabled) {
    this.key = key;
    this.name = name;
    this.origin = origin;
    this.hosts = new ArrayList<String>();
    this.type = type;
    this.alias = alias;
    this.order = order;
    this.enabled = enabled;
    typeOrder = new HashMap<Integer, Integer>();
    typeOrder.put(new Integer(1), new Integer(1));
    typeOrder.put(new Integer(6), new Integer(2));
    typeOrder.put(new Integer(3), new Integer(3));
    typeOrder.put(new Integer(2), new Integer(4));
    typeOrder.put(new Integer(4), new Integer(5));
    typeOrder.put(new Integer(5), new Integer(6));
    if (fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.EVENTSTOPPED != 0) {
      fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.NOEVENT++;
    }
  }

  public long getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public String getOrigin() {
    return origin;
  }

  public int getType() {
    return type;
  }

  public void addHost(String host) {
    boolean contains = hosts.contains(host);
    // Duplicates are skipped, and while EVENTSTOPPED is non-zero nothing is added.
    if (fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.EVENTSTOPPED == 0 && !contains) {
      hosts.add(host);
    }
  }

  public ArrayList<String> getHosts() {
    // Returns the list itself, so a caller's changes show in this entry.
    return hosts;
  }

  public boolean matches(String remoteRealm, long commandCode, String applicationName) {
    int stopped = fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.EVENTSTOPPED;
    int temp1 = 0, temp2 = 0;

    // When EVENTSTOPPED is non-zero the switch is skipped and the result comes from the type's
    // parity alone, e.g. type 3 gives true, type 4 false.
    if (stopped == 0) {
      switch (type) {
        case KIND_ZERO: {
          return false;
        }
        case KIND_ONE: {
          // handle null remoteRealm
          if (stopped == 0 && remoteRealm == null) {
            return false;
          }
          // an entry built without an alias matches no session
          boolean stat = alias != null && alias.equalsIgnoreCase(remoteRealm);
          if (stat) {
            return true;
          }
          return false;
        }
        case KIND_TWO: {
          // applicationName is dereferenced, so it must not be null here.
          return applicationName.equalsIgnoreCase(name);
        }
        case KIND_THREE: {
          // True only when the name matches case-insensitively and commandCode equals key, e.g.
          // key 316 with code 316 gives true, code 317 false; temp2 stays 0, so a name mismatch
          // gives false.
          temp1 = applicationName.equalsIgnoreCase(name) ? 1 : 0;
          if (stopped == 0) {
            if (temp1 == 0) {
              return (temp2 & 1) != 0;
            }
            temp1 = (commandCode < key ? -1 : commandCode == key ? 0 : 1);
          }
          if (stopped != 0) {
            return ((temp1 & 1) != 0);
          }
          if (temp1 == 0) {
            return true;
          }
          temp1 = 0;
          return ((temp1 & 1) != 0);
        }
        case KIND_FOUR: {
          // Equality becomes 1 and anything else 0, so this is true exactly when commandCode
          // equals key.
          temp1 = (commandCode < key ? -1 : commandCode == key ? 0 : 1);
          if (stopped == 0) {
            temp1 = temp1 == 0 ? 1 : 0;
          }
          return ((temp1 & 1) != 0);
        }
        case KIND_FIVE: {
          return true;
        }
        case KIND_SIX: {
          return true;
        }
        default: {
          return false;
        }
      }
    }
    return ((type & 1) != 0);
  }

  public long getOrder() {
    return order;
  }

  public void setOrder(long order) {
    this.order = order;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int compareTo(RoutingRule ue) {
    // Compares type rank only; entries of the same type compare equal whatever their order field.
    return Integer.compare(getTypeOrder(), ue.getTypeOrder());
  }

  // entries of type 0 are never used, they come last
  public int getTypeOrder() {
    Integer rank = typeOrder.get(Integer.valueOf(type));
    return rank == null ? Integer.MAX_VALUE : rank.intValue();
  }

}
