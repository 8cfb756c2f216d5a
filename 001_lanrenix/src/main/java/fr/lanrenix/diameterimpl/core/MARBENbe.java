package fr.lanrenix.diameterimpl.core;

class MARBENbe implements Runnable {
	
	final MARBENkh outer;

	MARBENbe(MARBENkh owner) {
	super();
	this.outer = owner;
	}

	public void run() {
	while(!this.outer.MARBENz) {
	this.outer.MARBENd();
	}

	}
}
