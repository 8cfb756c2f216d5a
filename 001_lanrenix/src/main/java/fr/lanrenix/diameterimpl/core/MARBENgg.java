package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.TimerTask;

class MARBENgg extends TimerTask {
	
	MARBENgg (final MARBENif owner) {
		this.owner = owner;
	}
	final MARBENif owner;
	
	@Override
	public void run () {
		
		MARBENod target = owner.LANRENIXEb;
		// When MARBENa.EVENTDIE is zero, a null owner.LANRENIXEb ends the run without calling
		// MARBENe.
		if ( MARBENa.EVENTDIE == 0) {
			if (target == null) {
				return;
			} else {
				target = owner.LANRENIXEb;
			}
		}
		target.MARBENe();
		
		
	}
	
	
}
