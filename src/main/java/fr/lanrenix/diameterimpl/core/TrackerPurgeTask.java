package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * Periodic task of a TimeoutTracker: purges the pending requests of its peer that waited too long.
 */
class TrackerPurgeTask extends TimerTask {

	final TimeoutTracker tracker;
	final MARBENkf parent;

	TrackerPurgeTask(TimeoutTracker tracker, MARBENkf parent) {
		this.tracker = tracker;
		this.parent = parent;
	}

	@Override
	public void run() {
		TimeoutTracker.purge(tracker, parent);
	}
}
