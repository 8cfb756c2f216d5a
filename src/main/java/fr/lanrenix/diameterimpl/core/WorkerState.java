/*
 * Holds a running flag and an optional thread for the TransportManager fixed at construction; the
 * fields are plain and unsynchronized, so callers must coordinate access across threads.
 */
package fr.lanrenix.diameterimpl.core;

class WorkerState {

	private boolean running;

	/**
	 * may be null
	 */
	private Thread thread;

	WorkerState(TransportManager owner) {
		this.owner = owner;
	}

	final TransportManager owner;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}
}
