package fr.lanrenix.diameter;

/**
 * An ordered set of AVPs: a message or a grouped AVP.
 */
public interface DiameterAVPSet {

	public DiameterAVP find(String name, String vendorName);

	public DiameterAVP findNext(String name, String vendorName, DiameterAVP previous);

	public void add(DiameterAVP avp);

	public void add(int index, DiameterAVP avp);

	public void clear();

	public boolean contains(DiameterAVP avp);

	public DiameterAVP get(int index);

	public int indexOf(DiameterAVP avp);

	public boolean isEmpty();

	public void remove(int index);

	public void remove(DiameterAVP avp);

	public void set(int index, DiameterAVP avp);

	public int size();
}
