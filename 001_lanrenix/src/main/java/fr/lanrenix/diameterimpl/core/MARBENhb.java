package fr.lanrenix.diameterimpl.core;

// ordinal lookup used by switches over MARBENnd
class MARBENhb {
	
	/**
	 * Indexed by MARBENnd ordinal; ordinals not set below keep the default 0, which no case uses.
	 */
	static final int[] MARBENa = new int[MARBENnd.values().length];
	
	static {
		// Each entry is guarded on its own, so a constant missing at run time leaves only its slot
		// at 0.
		try {
			MARBENa[MARBENnd.IDLE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			MARBENa[MARBENnd.OPEN.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			MARBENa[MARBENnd.DISCON.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			MARBENa[MARBENnd.PENDING.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
