/*
 * Runs on a timer to lift a route's quarantine once its delay has passed. It marks the route
 * available and, when an application id was given, clears that application's quarantine both on
 * the route and on the route with application id -1 for the same realm and peer. With named routes
 * enabled it puts the route back into the RouteTable singleton. It then broadcasts a route state
 * change event and drops its own entry from the owner's restoreTasks map.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterRouteStateChangeEvent;

import java.util.TimerTask;
import java.util.logging.Level;

class RouteRestoreTask extends TimerTask {

    final MessageRouter owner;
    private DiameterRoute route;
    private String reason;
    private String appId;
    /**
     * Stored for callers through its getter and setter; run does not read it.
     */
    private long quarantineDelay;

    public DiameterRoute getRoute() {
        return route;
    }

    public String getReason() {
        return reason;
    }

    public String getAppId() {
        return appId;
    }
    public long getQuarantineDelay() {
        return quarantineDelay;
    }
    public void setQuarantineDelay(long quarantineDelay) {
        this.quarantineDelay = quarantineDelay;
    }

    RouteRestoreTask(MessageRouter manager, DiameterRoute route, String reason, String appId) {
        super();
        owner = manager;
        this.route = route;
        this.reason = reason;
        this.appId = appId;

    }

    @Override
    public void run() {
        // The FINE check keeps the string concatenation from running when that level is off.
        if (MessageRouter.logger.isLoggable(Level.FINE)) {
            MessageRouter.logger.log(Level.FINE, STRINGS[1], STRINGS[0] + route);
        }
        route.setRouteState(DiameterRoute.RouteState.available);
        if (appId != null) {
            // appId must parse as a long, because Long.valueOf throws NumberFormatException
            // otherwise.
            route.removeQuarantineApp(Long.valueOf(appId));
            // A route with application id -1 is matched by realm and peer and has the same
            // quarantine entry cleared, so both routes become usable for the application again.
            DiameterRoute nullAppIdRoute = owner.routeTable.findRoute(route.getRealm(), -1L, route.getRemotePeerFQDN());
            if (nullAppIdRoute != null) {
                nullAppIdRoute.removeQuarantineApp(Long.valueOf(appId));
            }

        }
        if (((DiameterStackImpl) owner.peerManager.getStack()).isNamedRoutes()) {
            // The cast keeps only the low 32 bits of the long application id.
            fr.lanrenix.diameterimpl.core.MARBENe.RouteTable.getInstance().addRoute((int) route.getApplicationId(), route.getRealm(), route);
        }
        owner.broadcastEvent(new DiameterRouteStateChangeEvent(owner.peerManager.getStack(), route, reason, appId));

        // Removing the entry lets a later quarantine of the same route schedule a new task.
        Object timer = owner.restoreTasks.get(route);
        if (timer != null) {
            owner.restoreTasks.remove(route);
        }

    }

    private static final String[] STRINGS;

    static {
        String[] s = new String[2];
        String s0 = "";
        for (int i = 0, length; (length = s0.length()) > i; i++) s0 = s0.substring(0, i) + (char) (s0.charAt(i) ^ "bjWW\u0017".charAt(i % 5)) + s0.substring(i + 1);
        s[0] = s0.intern();
        String s1 = "";
        for (int i = 0, length; (length = s1.length()) > i; i++) s1 = s1.substring(0, i) + (char) (s1.charAt(i) ^ "bjWW\u0017".charAt(i % 5)) + s1.substring(i + 1);
        String result = s1.intern();
        s[1] = result;
        STRINGS = s;
    }
}
