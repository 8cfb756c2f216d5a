/*
 * Holds Diameter routes in a ConcurrentHashMap keyed by a string built from the realm and the
 * application id, each key owning a copy-on-write list of MARBENl routes. The synchronized add and
 * remove methods keep that map, a route counter, the application route store and, with named
 * routes on, the MARBENe.RouteTable singleton in step, and they dispatch route events while the
 * engine runs. Lookups either read a single key or scan every list by remote peer FQDN, compared
 * without case. Route selection weighs peer state and metric. Quarantines schedule
 * RouteRestoreTask objects on a lazily created daemon Timer and record them in the router's
 * restoreTasks map, so that removing a route cancels them.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterRouteAddedEvent;
import fr.lanrenix.diameter.DiameterRouteDeletedEvent;
import fr.lanrenix.diameter.DiameterRouteStateChangeEvent;
import fr.lanrenix.diameter.DiameterStatus;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Routing table with the operations to add, remove and look up routes.
 */
public class RoutingTable {

	private static Logger logger;

	private static Logger traceLogger;

	/**
	 * Stack taken in configure; its isNamedRoutes() decides whether changes are mirrored into
	 * MARBENe.RouteTable. Null until configure runs.
	 */
	private DiameterStackImpl configuration;

	/**
	 * Set only through setEngine. It supplies the router, the peer table and the stack for events,
	 * peer lookups and quarantines.
	 */
	private PeerManager engine;

	/**
	 * The lists are CopyOnWriteArrayList, so the unsynchronized lookups can index into them while
	 * the synchronized writers add and remove.
	 */
	private ConcurrentHashMap<String, List<MARBENl>> routesByKey;

	private MARBENl lastRoute = null;

	/**
	 * Routes added minus routes removed, changed only under the instance lock.
	 */
	private long counter = 0L;

	/**
	 * Daemon timer for quarantine ends. It is created on the first quarantine and cleared by
	 * cancelQuarantines.
	 */
	private Timer restoreTimer = null;

	/**
	 * Logger texts addressed by fixed index throughout the class. Each is built through
	 * toText(toChars(...)) when the class loads, so the helpers below must stay static.
	 */
	private static final String[] strings_17 = new String[] {
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
	    toText(toChars("")) };

	static {
		logger = Logger.getLogger(toText(toChars("")));
		traceLogger = GatedLogger.getLogger(toText(toChars("")));
	}

	/**
	 * A new table has neither stack nor engine: configure supplies the stack and setEngine the
	 * PeerManager.
	 */
	public RoutingTable() {
		routesByKey = new ConcurrentHashMap<String, List<MARBENl>>();
	}

	/**
	 * Only the stack is kept from the argument; the engine field stays whatever setEngine last
	 * stored.
	 */
	public void configure(PeerManager engine) {
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[3], strings_17[41] + engine + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[40]);
		}

		configuration = engine.getStack();
		traceLogger.log(Level.FINE, strings_17[1], strings_17[40]);

	}

	/**
	 * Returns ok, or rtAlreadyExists when the key already holds a route to the same remote FQDN
	 * (case ignored), so each peer has at most one route per realm and application. Being
	 * synchronized, the duplicate check and the insert do not interleave with the other
	 * synchronized methods.
	 */
	public synchronized DiameterStatus addRoute(MARBENl newRoute) {

		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[3], strings_17[0] + newRoute + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[6]);
		}
		DiameterStatus status = DiameterStatus.ok;

		if (status == DiameterStatus.ok) {

			String key = newRoute.getRealm() + "" + newRoute.getApplicationId();
			List entry = routesByKey.get(key);
			// A new key gets a fresh list holding the route. The added event is sent only while
			// the engine runs, but the list is stored in the map either way.
			if (null == entry) {
				entry = new CopyOnWriteArrayList(); // read by the senders while routes come and go
				entry.add(newRoute);

				if (engine != null) {
					if (engine.isRunning()) {
						engine.getRouter().dispatchEvent(new DiameterRouteAddedEvent(engine.getStack(),
						    newRoute));
					}
					routesByKey.put(key, entry);
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, strings_17[5], newRoute.getRemotePeerFQDN());
					}
				} else {
					routesByKey.put(key, entry);
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, strings_17[5], newRoute.getRemotePeerFQDN());
					}
				}

			} else {

				boolean isFqdnExist = false;
				// Scans the existing list and stops at the first route whose remote FQDN matches,
				// ignoring case.
				for (Iterator en = entry.iterator(); en.hasNext();) {
					MARBENl route = (MARBENl) en.next();
					if (route.getRemotePeerFQDN()
					    .equalsIgnoreCase(newRoute.getRemotePeerFQDN())) {
						isFqdnExist = true;
						break;
					}
				}
				if (isFqdnExist) {

					status = DiameterStatus.rtAlreadyExists;
				} else {

					entry.add(newRoute);

					boolean engineIsRunning = false;
					if (engine != null) {
						engineIsRunning = engine.isRunning();
						if (engineIsRunning) {
							engine.getRouter().dispatchEvent(new DiameterRouteAddedEvent(
							    engine.getStack(), newRoute));
						}
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, strings_17[5], newRoute.getRemotePeerFQDN());
						}
					} else {
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, strings_17[5], newRoute.getRemotePeerFQDN());
						}
					}

				}
			}

			// Only a stored route changes the counter, the application route store and the
			// named-route table; a rejected duplicate leaves them as they were.
			if (DiameterStatus.ok == status) {

				this.incrementRouteCount();
				if (!newRoute.isLocal()) {
					try {
						// Any exception on this chain, for example when findByName finds no
						// application, is logged as a warning; the route stays added and counted.
						ProviderHandle appCounters = engine.getRouter().getApplications()
						    .findByName(newRoute.getApplicationName()).getRouteStore();
						if (null != appCounters) {
							appCounters.update(newRoute);
						}
					} catch (Exception e) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.log(Level.WARNING, strings_17[2], new Object[] {
							    strings_17[6], e, e.getMessage() });
						}
					}
				}

				if (null != configuration && configuration.isNamedRoutes()) {
					fr.lanrenix.diameterimpl.core.MARBENe.RouteTable.getInstance().addRoute(
					    (int) newRoute.getApplicationId(), newRoute.getRealm(), newRoute);
				}

			}
		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[4], new Object[] { strings_17[6], status });
		}
		traceLogger.log(Level.FINE, strings_17[1], strings_17[6]);
		return status;
	}

	/**
	 * Matches by key and remote FQDN, so the argument need not be the stored instance. Only the
	 * first match is removed. A null argument or no match throws NoSuchRouteException after the
	 * exit trace.
	 */
	public synchronized void removeRoute(MARBENl routeToRemove) throws NoSuchRouteException {

		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[48] + routeToRemove + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[18]);
		}

		boolean removed = false;

		List entry = null;
		String key = null;
		if (routeToRemove != null) {

			key = routeToRemove.getRealm() + "" + routeToRemove.getApplicationId();
			entry = routesByKey.get(key);
		}
		if (null != entry) {
			// Removing by index and breaking at once avoids the index shift that continuing after
			// entry.remove(i) would cause.
			for (int i = 0; i < entry.size(); i++) {

				MARBENl route = (MARBENl) entry.get(i);
				if (route.getRemotePeerFQDN().equalsIgnoreCase(
				    routeToRemove.getRemotePeerFQDN())) {
					removed = true;

					entry.remove(i);
					// Takes any RouteRestoreTask registered for this route out of the router's
					// restoreTasks map and cancels it.
					cancelRestore(route);
					if (null != configuration) {
						if (configuration.isNamedRoutes()) {
							fr.lanrenix.diameterimpl.core.MARBENe.RouteTable.getInstance().removeRoute(
							    (int) route.getApplicationId(), route.getRealm(), route);
						}
					}

					if (engine != null) {
						boolean engineIsRunning = engine.isRunning();
						if (engineIsRunning)
							engine.getRouter().dispatchEvent(
							    new DiameterRouteDeletedEvent(engine.getStack(), route));

						this.decrementRouteCount();

						if (!route.isLocal()) {
							try {
								ProviderHandle appCounters = engine.getRouter().getApplications()
								    .findByName(route.getApplicationName()).getRouteStore();

								if (null != appCounters) {
									appCounters.remove(route);
								}
							} catch (Exception e) {

								if (logger.isLoggable(Level.WARNING))
									logger.log(Level.WARNING, strings_17[2], new Object[] {
									    strings_17[18], e, e.getMessage() });
							}
						}
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, strings_17[47], routeToRemove.getRemotePeerFQDN());
						}

					} else {
						this.decrementRouteCount();

						if (!route.isLocal()) {
							try {
								ProviderHandle appCounters = engine.getRouter().getApplications()
								    .findByName(route.getApplicationName()).getRouteStore();

								if (null != appCounters) {
									appCounters.remove(route);
								}
							} catch (Exception e) {
								if (logger.isLoggable(Level.WARNING))
									logger.log(Level.WARNING, strings_17[2], new Object[] {
									    strings_17[18], e, e.getMessage() });
							}
						}
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, strings_17[47], routeToRemove.getRemotePeerFQDN());
						}

					}

					// Dropping an emptied list keeps hasRoutes, which only tests key presence, in
					// line with the real content.
					if (entry.isEmpty()) {
						routesByKey.remove(key);

					}
					break;
				}
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[18]);

		if (removed) {
			return;
		}

		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[50], new Object[] { strings_17[18],
			    strings_17[51] });

		}
		throw new NoSuchRouteException(strings_17[49]);

	}

	/**
	 * Applies the removeRoute steps to every key that holds a route to the peer's FQDN, at most
	 * one per key, in line with addRoute's one-route-per-FQDN rule. Throws only when no key held
	 * such a route.
	 */
	public synchronized void removePeerRoutes(MARBENkf peerToremove) throws NoSuchRouteException {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[48] + peerToremove + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[18]);
		}

		boolean removed = false;

		// The key enumeration of ConcurrentHashMap is weakly consistent, so removing the current
		// key inside the loop does not break it.
		for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
			String key = (String) enu.nextElement();
			List entry = routesByKey.get(key);

			if (null != entry) {
				for (int i = 0; i < entry.size(); i++) {

					MARBENl route = (MARBENl) entry.get(i);
					if (route.getRemotePeerFQDN().equalsIgnoreCase(
					    peerToremove.getFQDN())) {
						removed = true;

						entry.remove(i);
						cancelRestore(route);
						if (null != configuration) {
							if (configuration.isNamedRoutes()) {
								fr.lanrenix.diameterimpl.core.MARBENe.RouteTable.getInstance().removeRoute(
								    (int) route.getApplicationId(), route.getRealm(), route);
							}
						}

						if (engine != null) {
							boolean engineIsRunning = engine.isRunning();
							if (engineIsRunning)
								engine.getRouter().dispatchEvent(
								    new DiameterRouteDeletedEvent(engine.getStack(), route));

							this.decrementRouteCount();

							if (!route.isLocal()) {
								try {
									ProviderHandle appCounters = engine.getRouter().getApplications()
									    .findByName(route.getApplicationName()).getRouteStore();

									if (null != appCounters) {
										appCounters.remove(route);
									}
								} catch (Exception e) {

									if (logger.isLoggable(Level.WARNING))
										logger.log(Level.WARNING, strings_17[2], new Object[] {
										    strings_17[18], e, e.getMessage() });
								}
							}
							if (logger.isLoggable(Level.INFO)) {
								logger.log(Level.INFO, strings_17[47], route.getRemotePeerFQDN());
							}

						} else {
							this.decrementRouteCount();

							if (!route.isLocal()) {
								try {
									ProviderHandle appCounters = engine.getRouter().getApplications()
									    .findByName(route.getApplicationName()).getRouteStore();

									if (null != appCounters) {
										appCounters.remove(route);
									}
								} catch (Exception e) {
									if (logger.isLoggable(Level.WARNING))
										logger.log(Level.WARNING, strings_17[2], new Object[] {
										    strings_17[18], e, e.getMessage() });
								}
							}
							if (logger.isLoggable(Level.INFO)) {
								logger.log(Level.INFO, strings_17[47], route.getRemotePeerFQDN());
							}
						}

						if (entry.isEmpty()) {
							routesByKey.remove(key);

						}
						break;
					}
				}
			}

		}
		traceLogger.log(Level.FINE, strings_17[1], strings_17[18]);

		if (removed) {
			return;
		}

		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[50], new Object[] { strings_17[18],
			    strings_17[51] });

		}
		throw new NoSuchRouteException(strings_17[49]);

	}

	/**
	 * Returns the first route to the peer's FQDN in map iteration order. An exception during the
	 * scan, such as a null FQDN, is logged and gives null, the same as no match.
	 */
	public DiameterRoute getRouteOfPeer(MARBENkf peer) throws NoSuchRouteException {

		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[52] + peer + "");
		}
		traceLogger.log(Level.FINE, strings_17[3], strings_17[37]);
		List entry = null;
		try {

			for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				entry = routesByKey.get(key);

				if (null != entry) {
					for (int i = 0; i < entry.size(); i++) {

						MARBENl route = (MARBENl) entry.get(i);
						if (route.getRemotePeerFQDN().equalsIgnoreCase(peer.getFQDN())) {
							return (DiameterRoute) entry.get(i);

						}
					}
				}
			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[37],
				    e.getMessage() });
			}
		}
		traceLogger.log(Level.FINE, strings_17[1], strings_17[37]);
		return null;
	}

	/**
	 * Reads only this one key and ignores the route's state and locality. A request for another
	 * application id does not fall back to the -1 routes here.
	 */
	public MARBENl findRoute(String realm, long applicationId, String peerFQDN) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[13] + realm + ""
			    + applicationId + "" + peerFQDN + "");
		}
		traceLogger.log(Level.FINE, strings_17[3], strings_17[12]);

		MARBENl route = null;
		String key = realm + "" + applicationId;
		List entry = routesByKey.get(key);

		if (null != entry) {
			for (int i = 0; i < entry.size(); i++) {
				MARBENl candidate = (MARBENl) entry.get(i);
				if (candidate.getRemotePeerFQDN().equalsIgnoreCase(peerFQDN)) {
					route = candidate;
					break;
				}
			}
		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[4], new Object[] { strings_17[12],
			    route });
		}
		traceLogger.log(Level.FINE, strings_17[1], strings_17[12]);
		return route;
	}

	/**
	 * Returns a new ArrayList, empty when the key is absent, so callers can change it without
	 * touching the table.
	 */
	public List getRoutes(String realm, long applicationId) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[13] + realm + ""
			    + applicationId + "");
		}
		traceLogger.log(Level.FINE, strings_17[3], strings_17[12]);

		List matchingRoutes = new ArrayList();
		String key = realm + "" + applicationId;
		List entry = routesByKey.get(key);

		if (null != entry) {
			if (!entry.isEmpty()) {
				matchingRoutes.addAll(entry);
			}

		}

		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[4], new Object[] { strings_17[12],
			    matchingRoutes });
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[12]);
		return matchingRoutes;

	}

	/**
	 * Returns a list with at most one route: the best of the local PROXY routes that are
	 * available, point to SERVER, and have a peer in the peer table. The list is empty when none
	 * qualify.
	 */
	public List getProxyRoutes(String realm, long applicationId) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[13] + realm + ""
			    + applicationId + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[12]);
		}

		MARBENl route = null;
		List matchingRoutes = new ArrayList();
		String key = realm + "" + applicationId;
		List routes = routesByKey.get(key);
		List peerStatesRoutes = null;

		if (null != routes && !routes.isEmpty()) {
			for (int i = 0; i < routes.size(); i++) {
				route = (MARBENl) routes.get(i);

				// Non-local routes are never candidates here.
				if (route.isLocal()) {
					if ((route.getLocalAction() != DiameterRoute.LocalAction.PROXY)
					    || (route.getRouteState() != DiameterRoute.RouteState.available)
					    || engine.getPeerTable().findByName(route.getRemotePeerFQDN()) == null) {
						continue;
					}
					if ((route.getRouteTo() == DiameterRoute.RouteTo.SERVER)) {
						matchingRoutes.add(route);
					}
				}
			}
			if (matchingRoutes.size() > 0) {

				route = (MARBENl) matchingRoutes.get(0);
				int quality = route.getMetric();
				MARBENkf peerPart = engine.getPeerTable().findByName(route.getRemotePeerFQDN());
				String peerState = peerPart.getPeerState();

				// A route whose peer is in one of the two states wins over one that is not,
				// otherwise the lowest metric wins
				for (int i = 1; i < matchingRoutes.size(); i++) {
					MARBENl nextRoute = (MARBENl) matchingRoutes.get(i);
					int nextQuality = nextRoute.getMetric();
					MARBENkf nextPeerPart = engine.getPeerTable().findByName(
					    nextRoute.getRemotePeerFQDN());
					String nextPeerState = nextPeerPart.getPeerState();
					boolean serverUp = peerState.equals(strings_17[14])
					    || peerState.equals(strings_17[15]);

					// Say the first route has metric 5 and its peer is outside both states, and
					// the second has metric 9 with its peer inside: the second wins despite its
					// higher metric. A third route at metric 3 with its peer outside both states
					// is then refused, because serverUp is now true.
					if (serverUp) {
						if (nextQuality < quality
						    && (nextPeerState.equals(strings_17[14]) || nextPeerState.equals(strings_17[15]))) {
							quality = nextQuality;
							peerState = nextPeerState;
							route = nextRoute;
						}
					} else if (nextPeerState.equals(strings_17[14]) || nextPeerState.equals(strings_17[15])
					    || nextQuality < quality) {
						quality = nextQuality;
						peerState = nextPeerState;
						route = nextRoute;
					}

				}
				peerStatesRoutes = new ArrayList<MARBENl>();
				peerStatesRoutes.add(route);
				matchingRoutes = peerStatesRoutes;
			}
		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[4], new Object[] { strings_17[12], route });
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[1], strings_17[12]);
		}
		return matchingRoutes;
	}

	public List getRelayRoutes(String realm, long applicationId) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[13] + realm + ""
			    + applicationId + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[12]);
		}

		MARBENl route = null;
		List matchingRoutes = new ArrayList();
		String key = realm + "" + applicationId;
		List routes = routesByKey.get(key);
		List peerStatesRoutes = null;

		if (null != routes && !routes.isEmpty()) {
			for (int i = 0; i < routes.size(); i++) {
				route = (MARBENl) routes.get(i);

				// Same filter and selection as getProxyRoutes, but for local routes whose action
				// is RELAY.
				if (route.isLocal()) {
					if ((route.getLocalAction() != DiameterRoute.LocalAction.RELAY)
					    || (route.getRouteState() != DiameterRoute.RouteState.available)
					    || engine.getPeerTable().findByName(route.getRemotePeerFQDN()) == null) {
						continue;
					}
					if ((route.getRouteTo() == DiameterRoute.RouteTo.SERVER)) {
						matchingRoutes.add(route);
					}
				}
			}
			if (matchingRoutes.size() > 0) {

				route = (MARBENl) matchingRoutes.get(0);
				int quality = route.getMetric();
				MARBENkf peerPart = engine.getPeerTable().findByName(route.getRemotePeerFQDN());
				String peerState = peerPart.getPeerState();

				// A route whose peer is in one of the two states wins over one that is not,
				// otherwise the lowest metric wins
				for (int i = 1; i < matchingRoutes.size(); i++) {
					MARBENl nextRoute = (MARBENl) matchingRoutes.get(i);
					int nextQuality = nextRoute.getMetric();
					MARBENkf nextPeerPart = engine.getPeerTable().findByName(
					    nextRoute.getRemotePeerFQDN());
					String nextPeerState = nextPeerPart.getPeerState();
					boolean serverUp = peerState.equals(strings_17[14])
					    || peerState.equals(strings_17[15]);

					if (serverUp) {
						if (nextQuality < quality
						    && (nextPeerState.equals(strings_17[14]) || nextPeerState.equals(strings_17[15]))) {
							quality = nextQuality;
							peerState = nextPeerState;
							route = nextRoute;
						}
					} else if (nextPeerState.equals(strings_17[14]) || nextPeerState.equals(strings_17[15])
					    || nextQuality < quality) {
						quality = nextQuality;
						peerState = nextPeerState;
						route = nextRoute;
					}

				}
				peerStatesRoutes = new ArrayList<MARBENl>();
				peerStatesRoutes.add(route);
				matchingRoutes = peerStatesRoutes;
			}
		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[4], new Object[] { strings_17[12], route });
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[1], strings_17[12]);
		}
		return matchingRoutes;
	}

	/**
	 * Flattens every list into a new ArrayList; the order across keys follows map iteration and is
	 * not defined.
	 */
	public ArrayList getAllRoutes() {

		traceLogger.log(Level.FINE, strings_17[3], strings_17[37]);
		ArrayList routesList = new ArrayList();

		for (List routes : routesByKey.values()) {
			routesList.addAll(routes);

		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[37]);
		return routesList;
	}

	/**
	 * Scans all keys instead of building one, comparing the realm without case. A realm that
	 * differs only in case from the stored key is therefore found here but not by getRoutes.
	 */
	public ArrayList findRoutes(int applicationId, String hostRealm) {
		traceLogger.log(Level.FINE, strings_17[3], strings_17[37]);
		ArrayList routesList = new ArrayList();

		for (List routes : routesByKey.values()) {
			ArrayList filteredRoutes = new ArrayList();
			for (int i = 0; i < routes.size(); i++) {
				MARBENl route = (MARBENl) routes.get(i);
				if (route.getApplicationId() == applicationId) {
					if (route.getRealm().equalsIgnoreCase(hostRealm)) {
						filteredRoutes.add(route);

					}

				}
			}
			routesList.addAll(filteredRoutes);
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[37]);
		return routesList;
	}

	/**
	 * The third filter compares getHostFQDN, not the remote peer FQDN used by the other lookups.
	 */
	public ArrayList findRoutes(int applicationId, String hostRealm, String hostFQDN) {
		traceLogger.log(Level.FINE, strings_17[3], strings_17[37]);
		ArrayList routesList = new ArrayList();

		for (List routes : routesByKey.values()) {
			ArrayList filteredRoutes = new ArrayList();
			for (int i = 0; i < routes.size(); i++) {
				MARBENl route = (MARBENl) routes.get(i);
				if (route.getApplicationId() == applicationId) {
					if (route.getRealm().equalsIgnoreCase(hostRealm)) {
						if (route.getHostFQDN().equalsIgnoreCase(hostFQDN)) {
							filteredRoutes.add(route);

						}
					}
				}
			}
			routesList.addAll(filteredRoutes);
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[37]);
		return routesList;
	}

	/**
	 * Routes with a null realm are skipped. A null argument matches nothing, because
	 * equalsIgnoreCase(null) is false.
	 */
	public List getRoutesByRealm(String realm) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[42] + realm + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[44]);
		ArrayList routes = new ArrayList();

		for (List<MARBENl> routesOfRealm : routesByKey.values()) {

			for (MARBENl route : routesOfRealm) {

				if (route.getRealm() != null) {
					if (route.getRealm().equalsIgnoreCase(realm)) {
						routes.add(route);
					}
				}
			}

		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[43], Integer.valueOf(routes.size()));
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[44]);
		return routes;
	}

	/**
	 * Exact id match with no wildcard handling: routes stored under -1 come back only when -1 is
	 * asked for.
	 */
	public ArrayList getRoutesByApplication(long applicationId) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[13] + applicationId + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[12]);
		ArrayList routes = new ArrayList();

		for (List<MARBENl> routesList : routesByKey.values()) {

			for (MARBENl route : routesList) {
				if (route.getApplicationId() == applicationId) {
					routes.add(route);
				}
			}

		}
		traceLogger.log(Level.FINE, strings_17[1], strings_17[12]);
		return routes;
	}

	public List findRealmRoutes(String realm) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[38] + realm + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[39]);
		}

		List ress = this.getRoutesByRealm(realm);

		traceLogger.log(Level.FINE, strings_17[3], strings_17[39]);

		return ress;
	}

	/**
	 * True when some route to the peer's FQDN is local and has an action other than LOCAL. Scan
	 * failures are logged and give false.
	 */
	public boolean hasAgentRoute(MARBENkf peer) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[9] + peer + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[8]);
		List entry = null;
		try {

			for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				entry = routesByKey.get(key);
				if (null != entry) {
					for (int i = 0; i < entry.size(); i++) {

						MARBENl route = (MARBENl) entry.get(i);
						if (route.getRemotePeerFQDN().equalsIgnoreCase(peer.getFQDN())) {

							if (!(route.getLocalAction() == DiameterRoute.LocalAction.LOCAL)) {
								if (route.isLocal()) {
									return true;
								}
							}
						}
					}
				}

			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[8],
				    e.getMessage() });
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[8]);
		return false;
	}

	/**
	 * True when some route to the peer's FQDN has action PROXY and is not local, which is the
	 * opposite locality test to hasAgentRoute.
	 */
	public boolean MARBENc(MARBENkf peer) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[45] + peer + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[46]);
		List entry = null;
		try {

			for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				entry = routesByKey.get(key);

				if (null != entry) {
					for (int i = 0; i < entry.size(); i++) {

						MARBENl route = (MARBENl) entry.get(i);
						if (route.getRemotePeerFQDN().equalsIgnoreCase(peer.getFQDN())) {

							if ((route.getLocalAction() == DiameterRoute.LocalAction.PROXY)) {
								if (!route.isLocal()) {
									return true;
								}

							}
						}
					}
				}

			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[46],
				    e.getMessage() });
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[46]);
		return false;
	}

	/**
	 * True when some local route to the peer has action RELAY or REDIRECT.
	 */
	public boolean hasRelayOrRedirectRoute(MARBENkf peer) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[9] + peer + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[8]);
		List entry = null;
		try {

			for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				entry = routesByKey.get(key);

				if (null != entry) {
					for (int i = 0; i < entry.size(); i++) {

						MARBENl route = (MARBENl) entry.get(i);
						if (route.getRemotePeerFQDN().equalsIgnoreCase(peer.getFQDN())) {

							if (route.getLocalAction() == DiameterRoute.LocalAction.RELAY
							    || route.getLocalAction() == DiameterRoute.LocalAction.REDIRECT) {
								if (route.isLocal()) {
									return true;
								}
							}
						}
					}
				}

			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[8],
				    e.getMessage() });
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[8]);
		return false;
	}

	/**
	 * Locality is not tested here: any route to the peer whose action is PROXY or TRANSLATION
	 * gives true.
	 */
	public boolean hasProxyOrTranslationRoute(MARBENkf peer) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[9] + peer + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[8]);
		List entry = null;
		try {

			for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				entry = routesByKey.get(key);

				if (null != entry) {
					for (int i = 0; i < entry.size(); i++) {

						MARBENl route = (MARBENl) entry.get(i);
						if (route.getRemotePeerFQDN().equalsIgnoreCase(peer.getFQDN())) {

							if (route.getLocalAction() == DiameterRoute.LocalAction.PROXY) {
								return true;
							} else if (route.getLocalAction() == DiameterRoute.LocalAction.TRANSLATION) {
								return true;
							}
						}
					}
				}

			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[8],
				    e.getMessage() });
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[8]);
		return false;
	}

	/**
	 * Returns the first route to the peer that is local, has an action other than LOCAL, and has
	 * application id -1, -2 or -3. A TRACKING route is returned whatever its locality and id. Scan
	 * order decides between several matches; null when none.
	 */
	public DiameterRoute getAgentRoute(MARBENkf peer) throws NoSuchRouteException {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[19] + peer + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[18]);
		List entry = null;
		try {

			for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				entry = routesByKey.get(key);

				if (null != entry) {
					for (int i = 0; i < entry.size(); i++) {

						MARBENl route = (MARBENl) entry.get(i);
						if (route.getRemotePeerFQDN().equalsIgnoreCase(peer.getFQDN())) {

							if (route.getLocalAction() != DiameterRoute.LocalAction.LOCAL) {
								if (route.isLocal()) {
									if (route.getApplicationId() == -1) {
										return route;
									} else if (route.getApplicationId() == -2) {
										return route;
									} else if (route.getApplicationId() == -3) {
										return route;
									}
								}
							}
							if (route.getLocalAction() == DiameterRoute.LocalAction.TRACKING) {
								return route;
							}
						}

					}
				}

			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[17],
				    e.getMessage() });
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[17]);
		return null;
	}

	/**
	 * Like getAgentRoute but without the locality test. It returns the action of the first
	 * non-LOCAL route to hostFQDN under id -1, -2 or -3, and LOCAL when none matches or the scan
	 * fails.
	 */
	public DiameterRoute.LocalAction getAgentAction(String hostFQDN) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[21] + hostFQDN + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[20]);
		}

		List entry = null;
		try {

			for (Enumeration enu = routesByKey.keys(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				entry = routesByKey.get(key);

				if (null != entry) {
					for (int i = 0; i < entry.size(); i++) {

						MARBENl route = (MARBENl) entry.get(i);
						if (route.getRemotePeerFQDN().equalsIgnoreCase(hostFQDN)) {

							if (!(route.getLocalAction() == DiameterRoute.LocalAction.LOCAL)) {
								if (route.getApplicationId() == -1) {
									return route.getLocalAction();
								} else if (route.getApplicationId() == -2) {
									return route.getLocalAction();
								} else if (route.getApplicationId() == -3) {
									return route.getLocalAction();
								}
							}
						}
					}
				}

			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[20],
				    e.getMessage() });
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[20]);
		return DiameterRoute.LocalAction.LOCAL;
	}

	public PeerManager getEngine() {
		return engine;
	}

	/**
	 * getProxyRoutes, getRelayRoutes, chooseRoute and findPeerByAddress call methods on this
	 * engine without a null check, so it must be set before they are used.
	 */
	public void setEngine(PeerManager engine) {
		this.engine = engine;
	}

	/**
	 * Only tests whether the key exists; the removals drop emptied lists, so an existing key holds
	 * at least one route.
	 */
	public boolean hasRoutes(String realm, long application) {

		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[23] + realm + ""
			    + application + "");
		}

		traceLogger.log(Level.FINE, strings_17[3], strings_17[22]);
		boolean result = routesByKey.containsKey(realm + "" + application);
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[4], new Object[] { strings_17[22],
			    Boolean.valueOf(result) });
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[22]);
		return result;
	}

	/**
	 * All three count methods lock the instance, so concurrent adds and removals do not lose
	 * updates.
	 */
	public synchronized long getRouteCount() {
		return Math.abs(counter);
	}

	public synchronized void incrementRouteCount() {
		counter++;
		Math.abs(counter);
	}

	public synchronized void decrementRouteCount() {
		counter--;
		Math.abs(counter);
	}

	/**
	 * Returns the live map, not a copy; changes made through it bypass the counter, the events and
	 * the named-route mirroring.
	 */
	public ConcurrentHashMap<String, List<MARBENl>> getRoutesByKey() {
		return routesByKey;
	}

	/**
	 * Collects every route to the peer across all keys. If the scan throws partway, the routes
	 * gathered so far are still returned.
	 */
	public List<DiameterRoute> getRoutesOfPeer(MARBENkf peer) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[13] + peer + "");
		}
		Enumeration enu = routesByKey.keys();
		MARBENl route = null;
		List entry = null;
		String key = null;
		List<DiameterRoute> peerRoutes = new ArrayList<DiameterRoute>();
		try {
			while (enu.hasMoreElements()) {
				key = (String) enu.nextElement();
				entry = routesByKey.get(key);
				if (entry == null) {
					continue;
				}
				for (int i = 0; i < entry.size(); i++) {
					route = (MARBENl) entry.get(i);
					if (route.getRemotePeerFQDN().equalsIgnoreCase(peer.getFQDN())) {
						peerRoutes.add(route);
					}
				}
			}

		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, strings_17[2], new Object[] { strings_17[11],
				    strings_17[7], e.getMessage() });
			}
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, strings_17[10], new Object[] { strings_17[12],
				    e.getMessage() });
			}
		}

		traceLogger.log(Level.FINE, strings_17[1], strings_17[12]);
		return peerRoutes;
	}

	/**
	 * Within one key, returns the first route that is local, has the given action, is available,
	 * and whose remote FQDN is peerFQDN. route is reset to null for every rejected candidate, so a
	 * loop that ends without a break returns null.
	 */
	public DiameterRoute findLocalRoute(String realm, long applicationId, String peerFQDN,
	    DiameterRoute.LocalAction action) {
		if (traceLogger.isLoggable(Level.FINER)) {

			traceLogger.log(Level.FINER, strings_17[3], strings_17[25] + realm
			    + strings_17[26] + applicationId + strings_17[26] + peerFQDN
			    + strings_17[26] + action + "");
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[3], strings_17[24]);
		}

		MARBENl route = null;
		String key = realm + "" + applicationId;
		List entry = routesByKey.get(key);

		if (null != entry) {
			for (int i = 0; i < entry.size(); i++) {
				route = (MARBENl) entry.get(i);
				if (!route.isLocal()) {
					route = null;
					continue;
				}
				if (route.getLocalAction() != action) {
					route = null;
				} else if (route.getRouteState() == DiameterRoute.RouteState.available) {
					if (route.getRemotePeerFQDN().equalsIgnoreCase(peerFQDN)) {
						break;
					} else {
						route = null;
					}
				} else {
					route = null;
				}

			}
		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, strings_17[4], new Object[] { strings_17[24],
			    route });
		} else if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, strings_17[1], strings_17[24]);
		}
		return route;
	}

	/**
	 * Picks one route in two passes. In both, the peer must be in the peer table in one of the two
	 * states named by strings_17[14] and [15], and the route must point to SERVER. The first pass
	 * takes peers whose MARBEND() is false and keeps the lowest metric. Only if it finds nothing
	 * does the second pass look at peers whose MARBEND() is true and choose by routing rule.
	 */
	public DiameterRoute chooseRoute(List<DiameterRoute> ros, Vector alternatePeers,
	    int applicationId, String sessionId) {
		MARBENl selectedRoute = null;
		for (int i = 0; i < ros.size(); i++) {
			MARBENl route = (MARBENl) ros.get(i);
			MARBENkf peer = engine.getPeerTable().findByName(route.getRemotePeerFQDN());

			if (peer != null) {
				if (peer.getPeerState().equals(strings_17[14]) || (peer.getPeerState().equals(strings_17[15]))) {
					if (!peer.MARBEND()) {
						if (route.getRouteTo() == DiameterRoute.RouteTo.SERVER) {
							// Routes under -1 skip the state and exclusion checks and are refused
							// only for an application in their quarantine list. Other routes must
							// be available and have a peer FQDN not in alternatePeers.
							if (route.getApplicationId() == -1) {
								if (route.getQuarantineApp() != null) {
									if (route.getQuarantineApp()
									    .contains(Long.valueOf(applicationId))) {
										continue;
									}
								}
							} else {
								if (route.getRouteState() != DiameterRoute.RouteState.available) {
									continue;
								}
								if (alternatePeers != null && alternatePeers.contains(route.getRemotePeerFQDN())) {
									continue;
								}
							}
							if (selectedRoute == null) {
								selectedRoute = route;
							} else {
								// Strict less-than keeps the earlier route on equal metrics: with
								// metrics 4, 2, 2 the second route is chosen.
								if (route.getMetric() < selectedRoute.getMetric()) {
									selectedRoute = route;
								}
							}

						}
					}
				}
			}
		}
		// Nothing selected: second pass, comparing the routing rules kept per peer FQDN
		if (selectedRoute == null) {
			HashMap outgoingRequests = engine.getRouter().getOutgoingRequests();
			for (int i = 0; i < ros.size(); i++) {
				MARBENl route = (MARBENl) ros.get(i);
				MARBENkf peer = engine.getPeerTable().findByName(route.getRemotePeerFQDN());

				if (peer != null) {
					if (peer.getPeerState().equals(strings_17[14]) || peer.getPeerState().equals(strings_17[15])) {
						// For a relay agent, peers whose traffic state has none of the bits of
						// ENABLE_SEND_DISABLE_RECEIVE set are skipped.
						if (engine.getStack().isRelayAgent()
						    && (peer.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE
						        .getValue()) == 0) {
							continue;
						}
						if (peer.MARBEND()) {
							if (route.getRouteTo() == DiameterRoute.RouteTo.SERVER) {
								if (route.getApplicationId() == -1) {
									if (route.getQuarantineApp() != null) {
										if (route.getQuarantineApp().contains(Long.valueOf(applicationId))) {
											continue;
										}
									}
								} else {
									if (route.getRouteState() != DiameterRoute.RouteState.available) {
										continue;
									}
									if (alternatePeers != null && alternatePeers.contains(route.getRemotePeerFQDN())) {
										continue;
									}
								}
								// Routes with no rule under their peer FQDN are skipped. The first
								// route whose rule matches the session, application and realm
								// becomes the pick. A later matching route replaces it only when
								// its rule's getTypeOrder() is lower: orders 3 then 1 end on the
								// second route.
								fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule rule =
								    (fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule) outgoingRequests.get(route.getRemotePeerFQDN());
								fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule bestRule = selectedRoute != null
								    ? (fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule) outgoingRequests.get(selectedRoute.getRemotePeerFQDN())
								    : null;
								if (rule == null) {
									continue;
								}
								if (selectedRoute == null) {
									boolean matches = rule.matches(
									    sessionId, applicationId, route.getRealm());
									if (matches) {
										selectedRoute = route;
										bestRule = (fr.lanrenix.diameterimpl.core.MARBENb.RoutingRule) outgoingRequests
										    .get(selectedRoute.getRemotePeerFQDN());
									}
								}
								boolean matches = rule.matches(
								    sessionId, applicationId, route.getRealm());
								if (!matches) {

									continue;
								}
								if (bestRule != null && rule.getTypeOrder() < bestRule.getTypeOrder()) {
									selectedRoute = route;
								}

							}

						}
					}
				}
			}
		}
		return selectedRoute;
	}

	/**
	 * Chooses the route of a request by realm and application: the routes of the realm and the
	 * application first, then the routes of the realm for every application (id -1).
	 *
	 * @param realm the destination realm
	 * @param applicationId the application of the request
	 * @param sessionId the Session-Id of the request (compared with the redirect-cache entries)
	 * @param excludedPeers FQDNs of the peers not to choose, or null
	 * @return the best route, or null when none can be used
	 */
	public DiameterRoute selectRoute(String realm, long applicationId, String sessionId,
	    Vector excludedPeers) {
		DiameterRoute route = null;
		List candidates = getRoutes(realm, applicationId);
		if (!candidates.isEmpty()) {
			route = chooseRoute(candidates, excludedPeers, (int) applicationId, sessionId);
		}
		// The fallback runs only when the exact key yields nothing usable. It still passes the
		// request's own id, so the quarantine lists of the -1 routes are checked against that
		// application. A request already for -1 gets no second lookup.
		if (route == null && applicationId != -1L) {
			candidates = getRoutes(realm, -1L);
			if (!candidates.isEmpty()) {
				route = chooseRoute(candidates, excludedPeers, (int) applicationId, sessionId);
			}
		}
		if (traceLogger.isLoggable(Level.FINER)) {
			traceLogger.log(Level.FINER, "selectRoute {0} {1} -> {2}", new Object[] { realm,
			    Long.valueOf(applicationId), route });
		}
		return route;
	}

	/**
	 * Puts a route in quarantine: the route is not chosen for the given application (or, without
	 * an application, at all) until a {@link RouteRestoreTask} of the router ends the quarantine
	 * after the delay. A route state change event is sent to the applications.
	 *
	 * @param route the route
	 * @param applicationId the application the route must not carry, or null
	 * @param reason the reason given in the route state change events
	 * @param delay the length of the quarantine, in milliseconds
	 */
	public void quarantine(DiameterRoute route, Long applicationId, String reason, long delay) {
		String appId = applicationId == null ? null : applicationId.toString();
		// The state is set first, so even without an engine the route fails chooseRoute's
		// available check unless it is stored under -1.
		route.setRouteState(DiameterRoute.RouteState.quarantine);
		// chooseRoute filters -1 routes by their quarantine list rather than by state, so the
		// application is also added to the -1 route of the same realm and peer, if one exists.
		if (applicationId != null) {
			addQuarantineApp(route, applicationId);
			DiameterRoute anyApplicationRoute = findRoute(route.getRealm(), -1L, route.getRemotePeerFQDN());
			if (anyApplicationRoute != null && anyApplicationRoute != route) {
				addQuarantineApp(anyApplicationRoute, applicationId);
			}
		}
		// Only the named-route table loses the route; it stays in routesByKey with its quarantine
		// state.
		if (null != configuration && configuration.isNamedRoutes()) {
			fr.lanrenix.diameterimpl.core.MARBENe.RouteTable.getInstance().removeRoute(
			    (int) route.getApplicationId(), route.getRealm(), route);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "route {0} in quarantine for {1} ms", new Object[] { route,
			    Long.valueOf(delay) });
		}
		MessageRouter router = engine == null ? null : engine.getRouter();
		if (router == null) {
			// Without a router, the state change stays in place with no event sent and no end
			// scheduled.
			return;
		}
		router.broadcastEvent(new DiameterRouteStateChangeEvent(engine.getStack(), route, reason, appId));
		RouteRestoreTask restore = new RouteRestoreTask(router, route, reason, appId);
		restore.setQuarantineDelay(delay);
		// Each route keeps one restore task: a new quarantine cancels the pending task, so the
		// latest delay wins. For example, a 30000 ms quarantine followed by a 5000 ms one ends
		// when the 5000 ms task runs.
		TimerTask previous = router.restoreTasks.put(route, restore);
		if (previous != null) {
			previous.cancel();
		}
		// Negative delays are clamped to 0, because Timer.schedule rejects a negative delay.
		restoreTimer().schedule(restore, Math.max(0L, delay));
	}

	/**
	 * Cancels the end of quarantine planned for a route (the route is removed).
	 */
	void cancelRestore(DiameterRoute route) {
		MessageRouter router = engine == null ? null : engine.getRouter();
		if (router != null && route != null) {
			TimerTask restore = router.restoreTasks.remove(route);
			if (restore != null) {
				restore.cancel();
			}
		}
	}

	/**
	 * Stops the timer of the quarantines (the stack stops): the routes stay as they are.
	 */
	public synchronized void cancelQuarantines() {
		// A cancelled Timer accepts no new tasks, so the field is cleared and restoreTimer()
		// builds a new one on the next quarantine. Restore tasks still scheduled on the old timer
		// will not run.
		if (restoreTimer != null) {
			restoreTimer.cancel();
			restoreTimer = null;
		}
	}

	private synchronized Timer restoreTimer() {
		if (restoreTimer == null) {
			// Runs on a daemon thread, so pending quarantine ends do not keep the JVM alive.
			restoreTimer = new Timer(true);
		}
		return restoreTimer;
	}

	private static void addQuarantineApp(DiameterRoute route, Long applicationId) {
		// MARBENl routes record the id through their own addQuarantineApp. Other route types get
		// it appended to the getQuarantineApp() list only if that list exists and lacks it, so no
		// duplicate is added.
		if (route instanceof MARBENl) {
			((MARBENl) route).addQuarantineApp(applicationId);
		} else if (route.getQuarantineApp() != null && !route.getQuarantineApp().contains(applicationId)) {
			route.getQuarantineApp().add(applicationId);
		}
	}

	// Looks for a route whose IP address equals one of the AVPs of the message
	public String findPeerByAddress(DiameterMessage message) {
		// Walks each AVP returned by find/findNext under the two strings_17 names and compares its
		// display value with every route's IP address. A route counts only when its peer is in the
		// peer table and the peer's state equals strings_17[28]. The first such route ends both
		// loops and its remote FQDN is returned; null when no AVP or no route qualifies.
		boolean found = false;
		String peerId = null;
		MARBENl route = null;
		MARBENag ap = (MARBENag) message.find(strings_17[31], strings_17[34]);
		if (ap == null) {
			return null;
		}

		do {
			peerId = ap.getDisplayValue();
			Iterator keys = routesByKey.keySet().iterator();

			while (!found && keys.hasNext()) {
				String key = (String) keys.next();
				List routes = routesByKey.get(key);
				Iterator en = routes.iterator();
				if (traceLogger.isLoggable(Level.FINEST)) {
					traceLogger.log(Level.FINEST, strings_17[29] + key);
					traceLogger.log(Level.FINEST, strings_17[32] + routes);
				}
				while (!found && en.hasNext()) {
					route = (MARBENl) en.next();
					if (traceLogger.isLoggable(Level.FINEST)) {
						traceLogger.log(Level.FINEST, strings_17[30] + route);
						traceLogger.log(Level.FINEST, strings_17[36] + route.getIpAddress());
					}
					// Skips null entries and routes with no IP address.
					if (route == null || route.getIpAddress() == null
					    || !route.getIpAddress().equals(peerId)) {
						continue;
					}
					if (traceLogger.isLoggable(Level.FINEST)) {
						traceLogger.log(Level.FINEST, strings_17[33]
						    + route.getRemotePeerFQDN());
					}
					MARBENkf remoteHost = engine.getPeerTable().findByName(
					    route.getRemotePeerFQDN());
					if (remoteHost == null) {
						continue;
					}
					if (traceLogger.isLoggable(Level.FINEST)) {
						traceLogger.log(Level.FINEST, strings_17[35]
						    + remoteHost.getFQDN());
					}
					// found stays false for a peer in any other state, so the search moves on to
					// the next route, then to the next AVP with a fresh key iterator.
					found = strings_17[28].equals(remoteHost.getPeerState());
				}
			}
		} while (!found && (ap = (MARBENag) message.findNext(strings_17[31], strings_17[34], ap)) != null);

		if (!found) {
			return null;
		}
		if (traceLogger.isLoggable(Level.FINEST)) {
			traceLogger.log(Level.FINEST, strings_17[27] + route.getRemotePeerFQDN());
		}

		return route.getRemotePeerFQDN();
	}

	/**
	 * Only a one-character code is changed here, by XOR with 44; longer codes pass through
	 * unchanged to toText.
	 */
	private static char[] toChars(String code) {
		char[] chars = code.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 44;
		return chars;
	}

	/**
	 * Changes the given array in place, XOR-ing each character with a key picked by index modulo
	 * 5, and returns the interned text.
	 */
	private static String toText(char[] chars) {
		char[] data = chars;
		int len = data.length;
		for (int i = 0; i < len; i++) {
			int magic = 0;
			switch (i%5) {
				case 0 :
					magic = 99;
					break;
				case 1 :
					magic = 54;
					break;
				case 2 :
					magic = 90;
					break;
				case 3 :
					magic = 65;
					break;
				default :
					magic = 44;
					break;
			}
			data[i] = (char) (data[i] ^ magic);
		}
		return new String(data).intern();
	}
}
