package fr.lanrenix.diameterimpl.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Message counters of one peer. Each counter has a bump method (adds one and returns the new value),
 * called by the peer on the traffic path, and a read method.
 * <ul>
 * <li>messages handled: bump {@link #incrementMessages()}, read {@link #getMessages()}</li>
 * <li>requests sent: bump {@link #incrementRequestsSent()}, read {@link #getRequestsSent()}</li>
 * <li>answers sent: bump {@link #incrementAnswersSent()}, read {@link #getAnswersSent()}</li>
 * <li>requests received: bump {@link #incrementRequestsReceived()}, read {@link #getRequestsReceived()}</li>
 * <li>answers received: bump {@link #incrementAnswersReceived()}, read {@link #getAnswersReceived()}</li>
 * <li>busy answers received: bump {@link #incrementBusy()}, read {@link #getBusy()}</li>
 * <li>loop answers received: bump {@link #incrementLoops()}, read {@link #getLoops()}</li>
 * <li>transport sends done: bump {@link #incrementSendSuccess()}, read {@link #getSendSuccess()}</li>
 * <li>transport sends failed: bump {@link #incrementSendFailure()}, read {@link #getSendFailure()}</li>
 * </ul>
 * {@link #getTotalSent()} and {@link #getTotalReceived()} read the totals of messages sent and received.
 */
public class PeerCounters {

	private final AtomicLong messages = new AtomicLong();
	private final AtomicLong requestsSent = new AtomicLong();
	private final AtomicLong answersSent = new AtomicLong();
	private final AtomicLong requestsReceived = new AtomicLong();
	private final AtomicLong answersReceived = new AtomicLong();
	private final AtomicLong busy = new AtomicLong();
	private final AtomicLong loops = new AtomicLong();
	private final AtomicLong sendSuccess = new AtomicLong();
	private final AtomicLong sendFailure = new AtomicLong();

	// bumps

	public long incrementMessages() {
		return messages.incrementAndGet();
	}

	public long incrementRequestsSent() {
		return requestsSent.incrementAndGet();
	}

	public long incrementAnswersSent() {
		return answersSent.incrementAndGet();
	}

	public long incrementRequestsReceived() {
		return requestsReceived.incrementAndGet();
	}

	public long incrementAnswersReceived() {
		return answersReceived.incrementAndGet();
	}

	public long incrementBusy() {
		return busy.incrementAndGet();
	}

	public long incrementLoops() {
		return loops.incrementAndGet();
	}

	public long incrementSendSuccess() {
		return sendSuccess.incrementAndGet();
	}

	public long incrementSendFailure() {
		return sendFailure.incrementAndGet();
	}

	// reads

	public long getMessages() {
		return messages.get();
	}

	public long getRequestsSent() {
		return requestsSent.get();
	}

	public long getAnswersSent() {
		return answersSent.get();
	}

	public long getRequestsReceived() {
		return requestsReceived.get();
	}

	public long getAnswersReceived() {
		return answersReceived.get();
	}

	public long getBusy() {
		return busy.get();
	}

	public long getLoops() {
		return loops.get();
	}

	public long getSendSuccess() {
		return sendSuccess.get();
	}

	public long getSendFailure() {
		return sendFailure.get();
	}

	public long getTotalSent() {
		return requestsSent.get() + answersSent.get();
	}

	public long getTotalReceived() {
		return requestsReceived.get() + answersReceived.get();
	}
}
