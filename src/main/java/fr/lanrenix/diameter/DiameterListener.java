package fr.lanrenix.diameter;

/**
 * this interface defined the set of methods needed to treat listener events.
 *
 *
 */
public interface DiameterListener {

    /**
 * callback invocation of a DiameterEvent.
 */
    void processEvent (DiameterEvent es);


    /**
     * tells if a message coming from an unknown peer is authorized.
     */
    boolean isUnknownPeerAuthorized(DiameterMessage message);

    /**
	 * hook invoked with a session and a message to be sent.
	 */
    boolean sendHook(DiameterSession ds, DiameterMessage message);

    /**
     * provides an alternate route for the given realm, host and application.
     */

    String getAlternateRoute(String realm, String fqdn, String appName);

}
