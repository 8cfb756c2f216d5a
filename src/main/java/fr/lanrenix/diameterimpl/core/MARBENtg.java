/*
 * Timer task that, when its timer fires it, asks the owner's timedSession to perform transition 18
 * on the timer's thread.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

class MARBENtg extends TimerTask
{
	final MARBENef owner;
    
    MARBENtg(MARBENef owner)
    {
        this.owner = owner;
    }
    
    public void run()
    {
        owner.timedSession.transition(18);
    }
}
