package fr.lanrenix.diameterimpl.core;

// ordinal lookup used by switches over WatchdogState
class WatchdogStateSwitchMap {
	
	/**
	 * Indexed by WatchdogState ordinal; ordinals not set below keep the default 0, which no case uses.
	 */
	static final int[] CASE_BY_ORDINAL = new int[WatchdogState.values().length];
	
	static {
		// Each entry is guarded on its own, so a constant missing at run time leaves only its slot
		// at 0.
		try {
			CASE_BY_ORDINAL[WatchdogState.IDLE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			CASE_BY_ORDINAL[WatchdogState.OPEN.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			CASE_BY_ORDINAL[WatchdogState.DISCON.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			CASE_BY_ORDINAL[WatchdogState.PENDING.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
