/*
 * Calls the owner's processNextReceivedMessage repeatedly until the owner's pollStopped flag is
 * set.
 */
package fr.lanrenix.diameterimpl.core;

class PollRunnableOne implements Runnable {
	final MARBENkf owner;
	PollRunnableOne(MARBENkf dopey) {
		this.owner = dopey;
	}

	public void run() {
		while (!owner.pollStopped) {
			owner.processNextReceivedMessage();
		}
	}
}
