/*
 * Handle with a name, an optional DiameterHA setting and its enabled flag, and the stack context,
 * plus restore and flush calls and add, remove, update and clear for MARBENx values.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

/**
 * Define an interface for the handle class.
 */
public interface ProviderHandle {
	
	public String getName();
	
	public void setDiameterHA(DiameterHA ha);
    
    public DiameterHA getDiameterHA();
    
    public boolean isHAEnabled();
    
    public DiameterStackImpl getContext();
    
    public void restore();
    
    public void flush();
    
    public void add(MARBENx l);
    
    public void remove(MARBENx l);
    
    public void update(MARBENx l);
    
    public void clear();

}
