package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENlf extends TimerTask {
	public void run() {
		owner.MARBENC.MARBENc(5);
	}

	final MARBENhf owner;

	MARBENlf(MARBENhf m) {
		owner = m;
	}
}
