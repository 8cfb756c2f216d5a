package fr.lanrenix.diameterimpl.core.MARBENa;

import java.util.LinkedList;

/**
 * Messages saved by a peer while it is not open, kept in arrival order until the peer opens again
 * (then they are sent) or gives up (then their sessions expire or they are routed elsewhere).
 */
public class SavedMessageQueue {

	private final LinkedList<Object> items = new LinkedList<Object>();

	/**
	 * @return the number of saved messages
	 */
	public synchronized int size() {
		return items.size();
	}

	/**
	 * Removes and returns the oldest saved message.
	 *
	 * @return the oldest message, null if none is saved
	 */
	public synchronized Object poll() {
		return items.isEmpty() ? null : items.removeFirst();
	}

	/**
	 * @return true if no message is saved
	 */
	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Saves a message after the others.
	 *
	 * @param message the encoded message
	 */
	public synchronized void add(Object message) {
		items.addLast(message);
	}
}
