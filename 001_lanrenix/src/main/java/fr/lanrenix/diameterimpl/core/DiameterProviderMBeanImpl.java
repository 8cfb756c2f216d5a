package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

public class DiameterProviderMBeanImpl implements DiameterProviderMBeanImplMBean {

	private MARBENyd provider = null;

	public DiameterProviderMBeanImpl(MARBENyd provider) {
		this.provider = provider;
	}

	@Override
	public long getNbCurrentSessions() {
		return provider.MARBENr();
	}

	@Override
	public long getNbDroppedMessages() {
		return provider.MARBENb();
	}

	@Override
	public long getNbDroppedMessagesForwarded() {
		return provider.MARBENm();
	}

	@Override
	public long getNbDroppedMessagesSent() {
		return provider.MARBENh();
	}

	@Override
	public long getNbFailedMessagesSending() {
		return provider.MARBENt();
	}

	@Override
	public long getNbRequestRcvd() {
		return provider.MARBENi();
	}

	@Override
	public long getNbRequestSent() {
		return provider.MARBENe();
	}

	@Override
	public long getNbResponsesRcvd() {
		return provider.MARBENf();
	}

	@Override
	public long getNbResponsesSent() {
		return provider.MARBENl();
	}

	@Override
	public long getNbRetransmission() {
		return provider.MARBENp();
	}

	@Override
	public long getNbSessionsCreated() {
		return provider.MARBENk();
	}

	@Override
	public long getNbTimeOuts() {
		return provider.MARBENq();
	}

	@Override
	public long getNbMsgInAppInQueue() {
		return provider.engine.appInQueue.size();
	}

	@Override
	public long getNbMsgInAppOutQueue() {
		return provider.engine.appOutQueue.size();
	}

	@Override
	public long getAvgRespRecvTime() {
		long nbResponses = provider.engine.getNbResponses();
		if(MARBENa.EVENTDIE == 0){
			if(nbResponses > 0 )
				return provider.engine.getTotalRespRecvTime() / provider.engine.getNbResponses();
			nbResponses = 0;
		}
		return nbResponses;
	}
	
	@Override
	public long getAvgRespProcessTime() {
		long nbRespProcessed = provider.engine.getNbRespProcessed();
		if(MARBENa.EVENTDIE == 0){
			if(nbRespProcessed > 0 )
				return provider.engine.getTotalRespProcessTime() / provider.engine.getNbRespProcessed();
			nbRespProcessed = 0;
		}
		return nbRespProcessed;
	}
	
}
