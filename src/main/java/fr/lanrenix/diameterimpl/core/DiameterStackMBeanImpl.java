/*
 * Reports stack-wide figures over JMX by delegating to the wrapped stack on each call. Plain
 * counters come from the stack's getters. Thread-pool figures cast each pool the stack returns to
 * ThreadPoolExecutor and read its work-queue size or active thread count. Per-transport inbound
 * queue sizes pass TCP, SCTP or TLS to one shared stack method, and the upstream figure reads the
 * upstream handler's queue.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.TransportType;

import java.util.concurrent.ThreadPoolExecutor;

public class DiameterStackMBeanImpl implements DiameterStackMBeanImplMBean {

	private DiameterStackImpl stack = null;

	public DiameterStackMBeanImpl(DiameterStackImpl stack) {
		this.stack = stack;
	}
	@Override
	public long getNbActivePeers() {
		return stack.getNbActivePeers();
	}
	@Override
	public long getNbActiveSessions() {
		return stack.getNbActiveSessions();
	}
	@Override
	public long getNbConnectionsAccepted() {
		return stack.getNbConnectionsAccepted();
	}
	@Override
	public long getNbConnectionsCreated() {
		return stack.getNbConnectionsCreated();
	}
	@Override
	public long getNbCurrentConnections() {
		return stack.getNbCurrentConnections();
	}

	@Override
	public long getNbListeningPoints() {
		return stack.getNbListeningPoints();
	}
	@Override
	public long getNbProviders() {
		return stack.getNbProviders();
	}
	@Override
	public long getNbRejectedRequestsDiscardedDueToLicense() {
		return stack.getNbRejectedRequestsDiscardedDueToLicense();
	}
	@Override
	public long getNbRoutes() {
		return stack.getNbRoutes();
	}
	@Override
	public long getNbTransactionAttempts() {
		return stack.getNbTransactionAttempts();
	}
	@Override
	public long getNbTransactions() {
		return stack.getNbTransactions();
	}
	@Override
	public String[] getRoutes(){
		return  stack.getRoutes();
	}
	@Override
	public String getStackVersion() {
		return stack.getStackVersion();
	}
	/**
	 * Requires getThreadPool to return a ThreadPoolExecutor, or the cast throws
	 * ClassCastException; the transport-out, app and downstream pools below carry the same
	 * requirement. Queue size counts tasks still waiting, not those running.
	 */
	@Override
	public long getThreadPoolQueueSize() {
		return ((ThreadPoolExecutor)stack.getThreadPool()).getQueue().size();
	}
	@Override
	public long getThreadPoolActiveCount() {
		// ThreadPoolExecutor.getActiveCount is only an approximate count of threads running tasks.
		return ((ThreadPoolExecutor)stack.getThreadPool()).getActiveCount();
	}
	
	@Override 
	public long getTransportOutThreadPoolQueueSize() {

		return ((ThreadPoolExecutor)stack.getTransportOutThreadPool()).getQueue().size();
	}
	
	@Override
	public long getTransportOutThreadPoolActiveCount() {
		return ((ThreadPoolExecutor)stack.getTransportOutThreadPool()).getActiveCount();
	}
	
	@Override 
	public long getAppThreadPoolQueueSize() {
	
		return ((ThreadPoolExecutor)stack.getAppThreadPool()).getQueue().size();
	}
	
	@Override
	public long getAppThreadPoolActiveCount() {
		return ((ThreadPoolExecutor)stack.getAppThreadPool()).getActiveCount();
	}
	
	@Override 
	public long getDownStreamThreadPoolQueueSize() {
	
		return ((ThreadPoolExecutor)stack.getDownStreamThreadPool()).getQueue().size();
	}
	
	@Override
	public long getDownStreamThreadPoolActiveCount() {
		return ((ThreadPoolExecutor)stack.getDownStreamThreadPool()).getActiveCount();
	}
	
	/**
	 * The three transport getters differ only in the TransportType they pass.
	 */
	@Override
	public long getNbMsgInTCPInQueue(){
		return stack.getNbMsgInQueue(TransportType.TCP);
	}
	
	@Override
	public long getNbMsgInSCTPInQueue(){
		return stack.getNbMsgInQueue(TransportType.SCTP);
	}
	
	@Override
	public long getNbMsgInTLSInQueue(){
		return stack.getNbMsgInQueue(TransportType.TLS);
	}
	
	/**
	 * Reads the handler's queue on each call; the count is a snapshot that may change before it is
	 * returned.
	 */
	@Override
	public long getNbMsgInUpStreamQueue(){
		return stack.getUpStreamHandler().getQueue().getCount();
	}

}
