package fr.lanrenix.diameterimpl.core.MARBENa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A queue of objects, which can also hold unique Long ids.
 */

public class MARBENab implements Serializable {
  private static final long serialVersionUID = -6894059067735316626L;

  private LinkedList queue;

  private Set<Long> ids = new HashSet<Long>();

  public static boolean MARBENb;

  public MARBENab() {
    this.queue = new LinkedList();
  }

  /**
   * Returns true when the queue holds no object.
   */
  public boolean isEmpty() {
    return this.queue.isEmpty();
  }

  /**
   * Adds an object to the back of the queue.
   */
  public void add(Object e) {
    this.queue.add(e);
  }

  /**
   * Removes and returns the object contained at the head of the queue.
   */
  public Object remove() {
    Object o = this.queue.get(0);
    this.queue.remove(0);
    return o;
  }

  /**
   * Returns the object contained at the head of the queue.
   */
  public Object peek() {
    return this.queue.get(0);
  }

  /**
   * Returns the object on the i-th position in the queue.
   */
  public Object get(int i) {
    return this.queue.get(i);
  }

  /**
   * Returns the count (size) of the List in objects.
   */
  public int size() {
    return this.queue.size();
  }

  public Object removeAt(int i) {
    return this.queue.remove(i);
  }

  public boolean addId(Long l) {
    boolean result = this.ids.add(l);
    if (!SessionManager.bypassFlag) {
      if (result) {
        this.queue.add(l);
      }
    }
    return result;
  }

  public Long removeId() throws NoSuchElementException {
    Long l = (Long) this.queue.remove();
    this.ids.remove(l);
    return l;
  }

}
