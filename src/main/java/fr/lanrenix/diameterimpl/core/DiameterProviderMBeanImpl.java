/*
 * Publishes a provider's traffic and session counters as management attributes, each read live
 * from the wrapped provider. The two queue sizes and both averages reach past the provider into
 * its engine, reading appInQueue, appOutQueue and the engine's running totals and counts. Averages
 * are computed on each call by integer division, so nothing is stored here.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

public class DiameterProviderMBeanImpl implements DiameterProviderMBeanImplMBean {

	/**
	 * Fixed by the constructor; every getter dereferences it.
	 */
	private DiameterProviderImpl provider = null;

	public DiameterProviderMBeanImpl(DiameterProviderImpl provider) {
		this.provider = provider;
	}

	@Override
	public long getNbCurrentSessions() {
		return provider.getNbCurrentSessions();
	}

	@Override
	public long getNbDroppedMessages() {
		return provider.getNbDroppedMessages();
	}

	@Override
	public long getNbDroppedMessagesForwarded() {
		return provider.getNbDroppedMessagesForwarded();
	}

	@Override
	public long getNbDroppedMessagesSent() {
		return provider.getNbDroppedMessagesSent();
	}

	@Override
	public long getNbFailedMessagesSending() {
		return provider.getNbFailedMessagesSending();
	}

	@Override
	public long getNbRequestRcvd() {
		return provider.getNbRequestRcvd();
	}

	@Override
	public long getNbRequestSent() {
		return provider.getNbRequestSent();
	}

	@Override
	public long getNbResponsesRcvd() {
		return provider.getNbResponsesRcvd();
	}

	@Override
	public long getNbResponsesSent() {
		return provider.getNbResponsesSent();
	}

	@Override
	public long getNbRetransmission() {
		return provider.getNbRetransmission();
	}

	@Override
	public long getNbSessionsCreated() {
		return provider.getNbSessionsCreated();
	}

	@Override
	public long getNbTimeOuts() {
		return provider.getNbTimeOuts();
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
		// When MARBENa.EVENTDIE is 0, the result is total receive time divided by response count
		// using integer division, so a total of 1000 over 3 responses gives 333. With no responses
		// it returns 0 rather than dividing by zero.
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
		// Same scheme as getAvgRespRecvTime, using the engine's processing total and processed
		// count.
		if(MARBENa.EVENTDIE == 0){
			if(nbRespProcessed > 0 )
				return provider.engine.getTotalRespProcessTime() / provider.engine.getNbRespProcessed();
			nbRespProcessed = 0;
		}
		return nbRespProcessed;
	}
	
}
