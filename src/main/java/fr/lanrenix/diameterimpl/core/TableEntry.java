/*
 * Holds a kind code and a data value as two ints with getters; both fields are package-visible.
 */
package fr.lanrenix.diameterimpl.core;

public class TableEntry {
	int kind;
  int data;

  public TableEntry(final int kind, final int data) {
    this.data = data;
	this.kind = kind;
	}  
	public int getKind() {
		return kind;
  }
	public int getData() {
		return data;
	}
}
