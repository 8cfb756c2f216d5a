/*
 * Shared state of the select loop. TransportManager.start creates it, stores the loop thread in it
 * and hands it to the SelectLoop; stop sets the stop flag and reads the thread back to join it.
 */
package fr.lanrenix.diameterimpl.core;

import java.nio.channels.Selector;

class TransportThreadState {
	private boolean stopRequested;
	private Thread thread;
	private Selector selector;
	final TransportManager owner;

	TransportThreadState(TransportManager owner) {
		this.owner = owner;
	}
	
	public boolean isStopRequested() {
		return stopRequested;
	}
	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}
	public Thread getThread() {
		return thread;
	}
	public void setThread(Thread thread) {
		this.thread = thread;
	}
	public void setSelector(Selector selector) {
		this.selector = selector;
	}
	public Selector getSelector() {
		return selector;
	}
}
