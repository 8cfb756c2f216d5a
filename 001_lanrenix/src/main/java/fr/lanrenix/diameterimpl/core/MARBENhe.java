package fr.lanrenix.diameterimpl.core;

public class MARBENhe {
	int MARBENb;
  int MARBENa;

  public MARBENhe(final int first, final int second) {
    this.MARBENa = second;
	this.MARBENb = first;
	}  
	public int MARBENb() {
		return MARBENb;
  }
	public int MARBENa() {
		return MARBENa;
	}
}
