package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.TimerTask;

class PeerWatchdogTask extends TimerTask {
	
	PeerWatchdogTask (final PeerStateMachine owner) {
		this.owner = owner;
	}
	final PeerStateMachine owner;
	
	@Override
	public void run () {
		
		WatchdogTarget target = owner.watchdogTarget;
		// When MARBENa.EVENTDIE is zero, a null owner.watchdogTarget ends the run without calling
		// intervalElapsed.
		if ( MARBENa.EVENTDIE == 0) {
			if (target == null) {
				return;
			} else {
				target = owner.watchdogTarget;
			}
		}
		target.intervalElapsed();
		
		
	}
	
	
}
