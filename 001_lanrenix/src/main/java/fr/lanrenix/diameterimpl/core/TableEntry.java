package fr.lanrenix.diameterimpl.core;

public class TableEntry {
	int kind;
  int data;

  public TableEntry(final int first, final int second) {
    this.data = second;
	this.kind = first;
	}  
	public int getKind() {
		return kind;
  }
	public int getData() {
		return data;
	}
}
