/*
 * Timer task that, each time its timer fires, asks the owning stack's session table to purge
 * itself.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class SessionPurgeTask extends TimerTask
{
	final DiameterStackImpl owner;
    
    SessionPurgeTask(DiameterStackImpl owner)
    {
        this.owner = owner;
    }
    
    public void run()
    {
        owner.sessionTable.purge();
    }
}
