package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

/**
 * Define an interface for the handle class.
 */
public interface MARBENfe {
	
	public String MARBENd();
	
	public void MARBENa(DiameterHA ha);
    
    public DiameterHA MARBENe();
    
    public boolean MARBENg();
    
    public MARBENqc MARBENf();
    
    public void MARBENa();
    
    public void MARBENc();
    
    public void MARBENa(MARBENx l);
    
    public void MARBENc(MARBENx l);
    
    public void MARBENb(MARBENx l);
    
    public void MARBENb();

}
