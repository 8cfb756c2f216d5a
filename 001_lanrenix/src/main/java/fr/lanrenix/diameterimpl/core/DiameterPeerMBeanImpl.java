package fr.lanrenix.diameterimpl.core;

public class DiameterPeerMBeanImpl implements DiameterPeerMBeanImplMBean {

	private MARBENkf peer = null;
	
	public DiameterPeerMBeanImpl(MARBENkf peer) {
		this.peer = peer;
	}
	@Override
	public String getPeerMessagesCounter() {
		return peer.MARBENe();
	}
	@Override
	public long getPeerNbRequestsRcvd() {
		return peer.MARBENz();
	}
	@Override
	public long getPeerNbRequestsSent() {
		return peer.MARBENbb();
	}
	@Override
	public long getPeerNbResponsesRcvd() {
		return peer.MARBENX();
	}
	@Override
	public long getPeerNbResponsesSent() {
		return peer.MARBENu();
	}
	@Override
	public String getPeerProtocolState() {
		return peer.MARBENW();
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
		return peer.MARBENx();
	}
	@Override
	public long getPeerBusyCounter() {
		return peer.MARBENZ();
	}
	@Override
	public long getPeerInfiniteLoopCounter() {
		return peer.MARBENcb();
	}
	@Override
	public long getNbMsgInPeerInQueue() {
		return peer.MARBENg.getCount();
	}
	@Override
	public long getNbMsgInPeerMessageInQueue() {
		return peer.MARBENV.getCount();
	}
	@Override
	public long getNbMsgInPeerOutQueue() {
		return peer.MARBENi.getCount();
	}
	@Override
	public long getNbTransportSendSuccess() {
		return peer.MARBENg();
	}
	@Override
	public long getNbTransportSendFailure() {
		return peer.MARBENa_3();
	}
	@Override
	public long getNbMsgPeerPendingReqQueue() {
		return peer.MARBENw.size();
	}

}
