/*
 * Keeps twelve long counters behind one object monitor, since every method is synchronized. An
 * increment or decrement and the read of its result therefore happen as one step with respect to
 * other callers of the same instance. Counters 0 to 10 can be raised, lowered and read, while
 * counter 11 can only be read here. Every returned value passes through Math.abs, so callers get a
 * magnitude rather than a sign.
 */
package fr.lanrenix.diameterimpl.core;

public class EventCounters {

	// ----
	// Event Counters
	// ----

	private long counter0 = 0;
	private long counter1 = 0;
	private long counter2 = 0;
	private long counter3 = 0;
	private long counter4 = 0;
	private long counter5 = 0;
	private long counter6 = 0;
	private long counter7 = 0;
	private long counter8 = 0;
	private long counter9 = 0;
	private long counter10 = 0;
	private long counter11 = 0;

	/**
	 * Returns the value after the change, not before: a counter at 4 becomes 5 and 5 is returned.
	 * Because the lock is held throughout, two concurrent callers never get the same result from
	 * one counter.
	 */
	public synchronized long increaseCounter0() {
		counter0++;
		return Math.abs(counter0);
	}

	/**
	 * Nothing stops the counter going below zero. From 0 it becomes -1 and 1 is returned, so the
	 * result alone cannot tell a count of -1 from a count of 1.
	 */
	public synchronized long decreaseCounter0() {
		counter0--;
		return Math.abs(counter0);
	}

	/**
	 * Math.abs leaves Long.MIN_VALUE negative, so that is the one value that can come back below
	 * zero from these methods.
	 */
	public synchronized long getCounter0() {
		return Math.abs(counter0);
	}

	public synchronized long increaseCounter1() {
		counter1++;
		return Math.abs(counter1);
	}

	public synchronized long decreaseCounter1() {
		counter1--;
		return Math.abs(counter1);
	}

	public synchronized long getCounter1() {
		return Math.abs(counter1);
	}

	public synchronized long increaseCounter2() {
		counter2++;
		return Math.abs(counter2);
	}

	public synchronized long decreaseCounter2() {
		counter2--;
		return Math.abs(counter2);
	}

	public synchronized long getCounter2() {
		return Math.abs(counter2);
	}

	public synchronized long increaseCounter3() {
		counter3++;
		return Math.abs(counter3);
	}

	public synchronized long decreaseCounter3() {
		counter3--;
		return Math.abs(counter3);
	}

	public synchronized long getCounter3() {
		return Math.abs(counter3);
	}

	public synchronized long increaseCounter4() {
		counter4++;
		return Math.abs(counter4);
	}

	public synchronized long decreaseCounter4() {
		counter4--;
		return Math.abs(counter4);
	}

	public synchronized long getCounter4() {
		return Math.abs(counter4);
	}

	public synchronized long increaseCounter5() {
		counter5++;
		return Math.abs(counter5);
	}

	public synchronized long decreaseCounter5() {
		counter5--;
		return Math.abs(counter5);
	}

	public synchronized long getCounter5() {
		return Math.abs(counter5);
	}

	public synchronized long increaseCounter6() {
		counter6++;
		return Math.abs(counter6);
	}

	public synchronized long decreaseCounter6() {
		counter6--;
		return Math.abs(counter6);
	}

	public synchronized long getCounter6() {
		return Math.abs(counter6);
	}

	public synchronized long increaseCounter7() {
		counter7++;
		return Math.abs(counter7);
	}

	public synchronized long decreaseCounter7() {
		counter7--;
		return Math.abs(counter7);
	}

	public synchronized long getCounter7() {
		return Math.abs(counter7);
	}

	public synchronized long increaseCounter8() {
		counter8++;
		return Math.abs(counter8);
	}

	public synchronized long decreaseCounter8() {
		counter8--;
		return Math.abs(counter8);
	}

	public synchronized long getCounter8() {
		return Math.abs(counter8);
	}

	public synchronized long increaseCounter9() {
		counter9++;
		return Math.abs(counter9);
	}

	public synchronized long decreaseCounter9() {
		counter9--;
		return Math.abs(counter9);
	}

	public synchronized long getCounter9() {
		return Math.abs(counter9);
	}

	public synchronized long increaseCounter10() {
		counter10++;
		return Math.abs(counter10);
	}

	public synchronized long decreaseCounter10() {
		counter10--;
		return Math.abs(counter10);
	}

	public synchronized long getCounter10() {
		return Math.abs(counter10);
	}

	public synchronized long getCounter11() {
		return Math.abs(counter11);
	}
}
