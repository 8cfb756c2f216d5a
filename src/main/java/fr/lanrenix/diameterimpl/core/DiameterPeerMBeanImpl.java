/*
 * Exposes one peer's counters and states as read-only management attributes, reading the wrapped
 * peer on every call so values are live and nothing is cached. Most getters call the peer's
 * accessors, but the four queue getters read its inQueue, messageInQueue, outQueue and
 * pendingRequests fields directly, so this class depends on those fields staying reachable from
 * this package.
 */
package fr.lanrenix.diameterimpl.core;

public class DiameterPeerMBeanImpl implements DiameterPeerMBeanImplMBean {

	/**
	 * Set once by the constructor; a null peer makes every getter throw NullPointerException.
	 */
	private MARBENkf peer = null;
	
	public DiameterPeerMBeanImpl(MARBENkf peer) {
		this.peer = peer;
	}
	@Override
	public String getPeerMessagesCounter() {
		return peer.getMessagesCounter();
	}
	@Override
	public long getPeerNbRequestsRcvd() {
		return peer.getNbRequestsRcvd();
	}
	@Override
	public long getPeerNbRequestsSent() {
		return peer.getNbRequestsSent();
	}
	@Override
	public long getPeerNbResponsesRcvd() {
		return peer.getNbResponsesRcvd();
	}
	@Override
	public long getPeerNbResponsesSent() {
		return peer.getNbResponsesSent();
	}
	@Override
	public String getPeerProtocolState() {
		return peer.getProtocolState();
	}
	@Override
	public String getPeerRealm() {
		return peer.getPeerRealm();
	}
	@Override
	public String getPeerState() {
		return peer.getPeerState();
	}
	@Override
	public String getPeerWatchdogFSMState() {
		return peer.getWatchdogFSMState();
	}
	@Override
	public long getPeerBusyCounter() {
		return peer.getBusyCounter();
	}
	@Override
	public long getPeerInfiniteLoopCounter() {
		return peer.getInfiniteLoopCounter();
	}
	/**
	 * This and the three queue getters below return a snapshot count that may already differ when
	 * the caller reads it.
	 */
	@Override
	public long getNbMsgInPeerInQueue() {
		return peer.inQueue.getCount();
	}
	@Override
	public long getNbMsgInPeerMessageInQueue() {
		return peer.messageInQueue.getCount();
	}
	@Override
	public long getNbMsgInPeerOutQueue() {
		return peer.outQueue.getCount();
	}
	@Override
	public long getNbTransportSendSuccess() {
		return peer.getTransportSendSuccess();
	}
	@Override
	public long getNbTransportSendFailure() {
		return peer.getTransportSendFailure();
	}
	@Override
	public long getNbMsgPeerPendingReqQueue() {
		return peer.pendingRequests.size();
	}

}
