package fr.lanrenix.diameterimpl.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Message counters of one peer. Each counter has a bump method (adds one and returns the new value),
 * called by the peer on the traffic path, and a read method.
 * <ul>
 * <li>messages handled: bump {@link #MARBENo()}, read {@link #MARBENb()}</li>
 * <li>requests sent: bump {@link #MARBENr()}, read {@link #MARBENf()}</li>
 * <li>answers sent: bump {@link #MARBENj()}, read {@link #MARBENs()}</li>
 * <li>requests received: bump {@link #MARBENc()}, read {@link #MARBENl()}</li>
 * <li>answers received: bump {@link #MARBENi()}, read {@link #MARBENk()}</li>
 * <li>busy answers received: bump {@link #MARBENt()}, read {@link #MARBENm()}</li>
 * <li>loop answers received: bump {@link #MARBENq()}, read {@link #MARBENn()}</li>
 * <li>transport sends done: bump {@link #MARBENe()}, read {@link #MARBENg()}</li>
 * <li>transport sends failed: bump {@link #MARBENp()}, read {@link #MARBENd()}</li>
 * </ul>
 * {@link #MARBENh()} and {@link #MARBENa()} read the totals of messages sent and received.
 */
public class MARBENjd {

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

	public long MARBENo() {
		return messages.incrementAndGet();
	}

	public long MARBENr() {
		return requestsSent.incrementAndGet();
	}

	public long MARBENj() {
		return answersSent.incrementAndGet();
	}

	public long MARBENc() {
		return requestsReceived.incrementAndGet();
	}

	public long MARBENi() {
		return answersReceived.incrementAndGet();
	}

	public long MARBENt() {
		return busy.incrementAndGet();
	}

	public long MARBENq() {
		return loops.incrementAndGet();
	}

	public long MARBENe() {
		return sendSuccess.incrementAndGet();
	}

	public long MARBENp() {
		return sendFailure.incrementAndGet();
	}

	// reads

	public long MARBENb() {
		return messages.get();
	}

	public long MARBENf() {
		return requestsSent.get();
	}

	public long MARBENs() {
		return answersSent.get();
	}

	public long MARBENl() {
		return requestsReceived.get();
	}

	public long MARBENk() {
		return answersReceived.get();
	}

	public long MARBENm() {
		return busy.get();
	}

	public long MARBENn() {
		return loops.get();
	}

	public long MARBENg() {
		return sendSuccess.get();
	}

	public long MARBENd() {
		return sendFailure.get();
	}

	public long MARBENh() {
		return requestsSent.get() + answersSent.get();
	}

	public long MARBENa() {
		return requestsReceived.get() + answersReceived.get();
	}
}
