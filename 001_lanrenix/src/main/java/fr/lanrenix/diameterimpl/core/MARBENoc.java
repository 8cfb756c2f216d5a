package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Periodic task of a MARBENpb: purges the pending requests of its peer that waited too long.
 */
class MARBENoc extends TimerTask {

	final MARBENpb tracker;
	final MARBENkf parent;

	MARBENoc(MARBENpb tracker, MARBENkf parent) {
		this.tracker = tracker;
		this.parent = parent;
	}

	@Override
	public void run() {
		MARBENpb.purge(tracker, parent);
	}
}
