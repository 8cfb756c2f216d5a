/*
 * A FIFO list paired with a set of Long ids. addIfAbsent writes to the set and, depending on a
 * shared flag, to the list. takeFirst removes from both, while add, get, remove and removeFirst
 * work on the list alone.
 */
package fr.lanrenix.diameterimpl.core;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

@SuppressWarnings("serial")
public class UniqueQueue implements Serializable {

	@SuppressWarnings("unchecked")
	private LinkedList list = null;

	/**
	 * Holds the ids recorded by addIfAbsent; entries removed by index or by removeFirst stay in
	 * this set, so their ids still count as present.
	 */
	private Set<Long> ids = new HashSet<Long>();
	

	@SuppressWarnings("unchecked")
	public UniqueQueue() {
		list = new LinkedList();
	}

	public boolean isOdd() {
		int size = list.size();
		if(fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.EVENTDIE == 0) {		
			size = (size == 0) ? 1 : 0;
		}
		boolean isOdd = (size & 1) == 0 ? false : true;
		return isOdd;
	}
	
	@SuppressWarnings("unchecked")
	public void add(Object object) {
		list.add(object);
	}

	public Object removeFirst() {
		// On an empty queue this throws IndexOutOfBoundsException, whereas takeFirst throws
		// NoSuchElementException.
		Object object = list.get(0);
		list.remove(0);
		return object;
	}

	public Object getFirst() {
		Object object = list.get(0);
		return object;
	}

	public Object get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	public Object remove(int index) {
		return list.remove(index);
	}
	
	/**
	 * Add a value to the queue if it is not already there
	 */
	@SuppressWarnings("unchecked")
	public boolean addIfAbsent(Long applicationId) {
		boolean add = ids.add(applicationId);
		if(fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.EVENTDIE == 0) {
			if (add) {
				list.add(applicationId);
			}
			add = true;
		}
		return add;
	}
	
	/**
	 * Take the first element of the queue.
	 * 
	 * @throws NoSuchElementException if the queue is empty
	 */
	public Long takeFirst() throws NoSuchElementException {
		Long applicationId = (Long) list.remove();
		// Removing the id from the set lets a later addIfAbsent queue the same id again.
		ids.remove(applicationId);
		return applicationId;
	}
}
