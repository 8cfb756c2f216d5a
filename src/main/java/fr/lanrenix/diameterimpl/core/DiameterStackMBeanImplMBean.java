/*
 * Defines the read-only stack attributes for JMX, matched to DiameterStackMBeanImpl by the
 * Standard MBean naming rule. Besides counters for providers, listening points, connections,
 * routes, transactions, peers and sessions, it exposes the route list, the version string, queue
 * sizes and active counts for four thread pools, and inbound queue sizes per transport and
 * upstream.
 */
package fr.lanrenix.diameterimpl.core;

/**
 * MBean interface for the diameter stack
 *
 */
public interface DiameterStackMBeanImplMBean {
	
	public long getNbProviders();

	public long getNbListeningPoints();

	public long getNbConnectionsCreated();

	public long getNbConnectionsAccepted();

	public long getNbCurrentConnections();

	public long getNbRoutes();

	public long getNbRejectedRequestsDiscardedDueToLicense();

	public long getNbTransactions();

	public long getNbTransactionAttempts();

	public long getNbActivePeers();

	public long getNbActiveSessions();

	public String getStackVersion();

	public String[] getRoutes();

	public long getThreadPoolQueueSize();
	public long getThreadPoolActiveCount();

	public long getTransportOutThreadPoolQueueSize();

	public long getAppThreadPoolQueueSize();
	
	public long getTransportOutThreadPoolActiveCount();
	public long getAppThreadPoolActiveCount();

	public long getDownStreamThreadPoolQueueSize();
	public long getDownStreamThreadPoolActiveCount();
	
	public long getNbMsgInTCPInQueue();
	public long getNbMsgInSCTPInQueue();
	public long getNbMsgInTLSInQueue();
	public long getNbMsgInUpStreamQueue();
	
}
