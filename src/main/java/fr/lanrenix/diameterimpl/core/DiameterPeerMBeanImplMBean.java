/*
 * The interface name follows the JMX Standard MBean rule, which is the implementation class name
 * plus MBean, so once registered each getX here becomes a read-only attribute X of
 * DiameterPeerMBeanImpl.
 */
package fr.lanrenix.diameterimpl.core;

/**
 *
 * MBean interface for a diameter Peer
 */
public interface DiameterPeerMBeanImplMBean {

	public String getPeerRealm();
	public String getPeerState();
	public String getPeerMessagesCounter();
	public long getPeerNbRequestsRcvd();
	public long getPeerNbRequestsSent();
	public long getPeerNbResponsesRcvd();
	public long getPeerNbResponsesSent();
	public String getPeerProtocolState();
	public String getPeerWatchdogFSMState();
	public long getPeerBusyCounter();
	public long getPeerInfiniteLoopCounter();
	public long getNbMsgInPeerInQueue();
	public long getNbMsgInPeerMessageInQueue();
	public long getNbMsgInPeerOutQueue();
	public long getNbTransportSendSuccess();
	public long getNbTransportSendFailure();
	public long getNbMsgPeerPendingReqQueue();
}
