/*
 * Lists the read-only provider attributes for JMX, matched to DiameterProviderMBeanImpl by the
 * Standard MBean naming rule: counters for drops, failures, retransmissions, timeouts, requests,
 * responses and sessions, plus two queue sizes and two average times.
 */
package fr.lanrenix.diameterimpl.core;

/**
 * MBean interface for a diameter Provider
 */
public interface DiameterProviderMBeanImplMBean {
	public long getNbDroppedMessages();
	
	public long getNbDroppedMessagesForwarded();
	
	public long getNbDroppedMessagesSent();
	
	public long getNbFailedMessagesSending();
	
	public long getNbRetransmission();
	
	public long getNbTimeOuts();
	
	public long getNbRequestRcvd();
	
	public long getNbRequestSent();
	
	public long getNbResponsesRcvd();
	
	public long getNbResponsesSent();
	
	public long getNbSessionsCreated();
	
	public long getNbCurrentSessions();
	
	public long getNbMsgInAppInQueue();
	
	public long getNbMsgInAppOutQueue();
	
	public long getAvgRespRecvTime();
	
	public long getAvgRespProcessTime();
	
}
