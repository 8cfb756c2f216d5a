package fr.lanrenix.diameterimpl.core;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded FIFO between the threads of a peer: producers never block, the consumer waits for the
 * next item.
 *
 * @param <T> the type of the queued items
 */
public class FifoQueue<T> {

	private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();

	/**
	 * Takes the next item, waiting until one is queued.
	 *
	 * @return the oldest item
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public T take() throws InterruptedException {
		return queue.take();
	}

	/**
	 * Queues an item.
	 *
	 * @param item the item; null is refused
	 */
	public void put(T item) {
		if (item == null) {
			throw new NullPointerException();
		}
		queue.offer(item);
	}

	/**
	 * @return the number of items waiting
	 */
	public long getCount() {
		return queue.size();
	}

	/**
	 * Removes every waiting item.
	 */
	public void clear() {
		queue.clear();
	}
}
