package fr.lanrenix.diameter;

import java.util.List;

public interface DiameterGroupedAVP extends DiameterAVPSet, DiameterAVP {
	
	/**
	 * resets AVP content to nothing.
	 */
	public abstract DiameterGroupedAVP resetGrouped();

	/**
	 * access to the list of AVP contained in the current Grouped AVP.
	 */
	public abstract List<DiameterAVP> getValue();
	
	/**
	 * sets value as a list of <code>DiameterAVP</code>.
	 */
	public abstract void setValue(List<DiameterAVP> aValue);
}
