package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENsh extends TimerTask
{
	final DiameterStackImpl owner;
    
    MARBENsh(DiameterStackImpl owner)
    {
        this.owner = owner;
    }
    
    public void run()
    {
        owner.sessionTable.MARBENl();
    }
}
