package fr.lanrenix.diameterimpl.core;

import java.nio.channels.Selector;

class MARBENhd {
	private boolean running;
	private Thread thread;
	private Selector selector;
	final MARBENz owner;

	MARBENhd(MARBENz owner) {
		this.owner = owner;
	}
	
	public boolean MARBENa() {
		return running;
	}
	public void MARBENa(boolean running) {
		this.running = running;
	}
	public Thread MARBENb() {
		return thread;
	}
	public void MARBENa(Thread thread) {
		this.thread = thread;
	}
	public void MARBENa(Selector selector) {
		this.selector = selector;
	}
	public Selector MARBENc() {
		return selector;
	}
}
