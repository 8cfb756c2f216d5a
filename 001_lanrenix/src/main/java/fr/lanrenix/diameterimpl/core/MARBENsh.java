package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENsh extends TimerTask
{
	final MARBENqc owner;
    
    MARBENsh(MARBENqc owner)
    {
        this.owner = owner;
    }
    
    public void run()
    {
        owner.LANRENIXHb.MARBENl();
    }
}
