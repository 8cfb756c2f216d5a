package fr.lanrenix.diameterimpl.core;

/**
 * One element of the fixed-size array handled by MARBENg: the links to the
 * previous and next elements of the list it belongs to (free list or list
 * of allocated elements), and whether it is free.
 */
public class MARBENyb {

	/**
	 * Index of the previous element, -1 if none.
	 */
	int MARBENa = -1;

	/**
	 * true while the element is free.
	 */
	boolean MARBENb = true;

	/**
	 * Index of the next element, -1 if none.
	 */
	int MARBENc = -1;

	/**
	 * Sets the index of the previous element.
	 */
	public void MARBENa(int previous) {
		MARBENa = previous;
	}

	/**
	 * Sets the index of the next element.
	 */
	public void MARBENb(int next) {
		MARBENc = next;
	}

	/**
	 * @return the index of the previous element
	 */
	public int MARBENb() {
		return MARBENa;
	}

	/**
	 * @return the index of the next element
	 */
	public int MARBENc() {
		return MARBENc;
	}

	/**
	 * @return true if the element is free
	 */
	public boolean MARBENa() {
		return MARBENb;
	}

	/**
	 * Marks the element free or in use.
	 */
	public void MARBENa(boolean free) {
		MARBENb = free;
	}
}
