package fr.lanrenix.diameterimpl.core;

/**
 * One element of the fixed-size array handled by FreeListArray: the links to the
 * previous and next elements of the list it belongs to (free list or list
 * of allocated elements), and whether it is free.
 */
public class FreeListNode {

	/**
	 * Index of the previous element, -1 if none.
	 */
	int previousIndex = -1;

	/**
	 * true while the element is free.
	 */
	boolean vacant = true;

	/**
	 * Index of the next element, -1 if none.
	 */
	int nextIndex = -1;

	/**
	 * Sets the index of the previous element.
	 */
	public void setPreviousIndex(int previous) {
		previousIndex = previous;
	}

	/**
	 * Sets the index of the next element.
	 */
	public void setNextIndex(int next) {
		nextIndex = next;
	}

	/**
	 * @return the index of the previous element
	 */
	public int getPreviousIndex() {
		return previousIndex;
	}

	/**
	 * @return the index of the next element
	 */
	public int getNextIndex() {
		return nextIndex;
	}

	/**
	 * @return true if the element is free
	 */
	public boolean isFree() {
		return vacant;
	}

	/**
	 * Marks the element free or in use.
	 */
	public void setFree(boolean free) {
		vacant = free;
	}
}
