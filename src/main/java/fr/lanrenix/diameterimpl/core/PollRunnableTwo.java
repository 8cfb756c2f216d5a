/*
 * Calls the owner's processNextReceivedMessage repeatedly until the owner's pollStopped flag is
 * set.
 */
package fr.lanrenix.diameterimpl.core;

class PollRunnableTwo implements Runnable {
	final MARBENkf owner;
	PollRunnableTwo(MARBENkf dopey) {
		this.owner = dopey;
	}

	public void run() {
		while (!owner.pollStopped) {
			owner.processNextReceivedMessage();
		}
	}
}
