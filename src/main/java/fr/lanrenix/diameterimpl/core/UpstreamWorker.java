/*
 * Calls MessageRouter.resendQueued again and again until the router's upstreamStopped flag is set;
 * the flag is checked before each call.
 */
package fr.lanrenix.diameterimpl.core;

class UpstreamWorker implements Runnable {
	
	final MessageRouter outer;

	UpstreamWorker(MessageRouter owner) {
	super();
	this.outer = owner;
	}

	public void run() {
	while(!this.outer.upstreamStopped) {
	this.outer.resendQueued();
	}

	}
}
