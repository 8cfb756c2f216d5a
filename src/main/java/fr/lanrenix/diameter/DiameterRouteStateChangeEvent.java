package fr.lanrenix.diameter;

/**
 * This event notices the change of state of a route.
 */
public class DiameterRouteStateChangeEvent extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The relevant route */
	private transient DiameterRoute route;

	/** The reason of the change */
	private String reason;

	/** The application concerned by the change */
	private String applicationId;

	public DiameterRouteStateChangeEvent(Object source, DiameterRoute route, String reason, String applicationId) {
		super(source);
		this.route = route;
		this.reason = reason;
		this.applicationId = applicationId;
	}

	public DiameterRoute getRoute() {
		return this.route;
	}

	public String getReason() {
		return this.reason;
	}

	public String getApplicationId() {
		return this.applicationId;
	}
}
