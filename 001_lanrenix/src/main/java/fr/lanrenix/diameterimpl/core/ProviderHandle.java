package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

/**
 * Define an interface for the handle class.
 */
public interface ProviderHandle {
	
	public String getName();
	
	public void setDiameterProvider(DiameterHA ha);
    
    public DiameterHA getDiameterProvider();
    
    public boolean isRunning();
    
    public MARBENqc getContext();
    
    public void open();
    
    public void close();
    
    public void addListener(MARBENx l);
    
    public void removeListener(MARBENx l);
    
    public void notifyListener(MARBENx l);
    
    public void clear();

}
