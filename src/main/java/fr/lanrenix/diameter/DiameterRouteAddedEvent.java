package fr.lanrenix.diameter;

/**
 * This event notices that a route has been added in the route table of the stack.
 */
public class DiameterRouteAddedEvent extends DiameterEvent {
	private static final long serialVersionUID = 1L;

	/** The relevant route */
	private transient DiameterRoute route;

	public DiameterRouteAddedEvent(Object source, DiameterRoute route) {
		super(source);
		this.route = route;
	}

	public DiameterRoute getRoute() {
		return this.route;
	}
}
