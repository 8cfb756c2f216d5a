package fr.lanrenix.diameter;

/**
 * This event notices that a route has been deleted in the route table of the stack.
 */
public class DiameterRouteDeletedEvent extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The relevant route */
	private transient DiameterRoute route;

	public DiameterRouteDeletedEvent(Object source, DiameterRoute route) {
		super(source);
		this.route = route;
	}

	public DiameterRoute getRoute() {
		return this.route;
	}
}
