package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.node.Node;

/**
 * Routing record: the next {@link Node} to send messages to, together with its {@link Route}, table, metric, handler
 * and listener.
 */
public class RouteEntry {
    private Node node;
    private Route route;
	private Table table;
    private int metric;
    private Handler handler;
    private Listener listener;

    /**
     * Constructs a new {@link RouteEntry}.
     *
     * @param node         the next {@link Node} to send messages to
     * @param route        the {@link Route} the {@code RouteEntry} belongs to
     * @param table        the {@link Table} instance
     * @param metric       the {@code int} representing the metric value of the next node to reach
     * @param handler      the {@link Handler} instance
     * @param listener     the {@link Listener} instance
     */
    public RouteEntry(Node node,
                      Route route,
					  Table table,
                      int metric,
                      Handler handler,
                      Listener listener
    ) {
        this.node = node;
        this.route = route;
		this.table = table;
        this.metric = metric;
        this.handler = handler;
        this.listener = listener;

    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public int getMetric() {
        return metric;
    }

    public void setMetric(int metric) {
        this.metric = metric;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }

    public Listener getListener() {
        return this.listener;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public synchronized Node getNode() {
        return node;
    }

    public synchronized void setNode(Node node) {
        this.node = node;
    }

    public Route getRoute() {
        return route;
    }

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}
}
