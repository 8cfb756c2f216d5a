/*
 * Timer task that removes one peer from a target stack and then stops that peer. Failures from
 * either step are caught and logged at FINEST, so the timer thread is not disturbed. Logging and
 * self-cancellation happen only while MARBENa.EVENTDIE is 0.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.TimerTask;
import java.util.logging.Level;

class PeerRemovalTask extends TimerTask {

	MARBENkf peer;
	final DiameterStackImpl owner;
	DiameterStackImpl target;
	
	
PeerRemovalTask(DiameterStackImpl ownerStack, MARBENkf removedPeer, DiameterStackImpl targetStack) {
	super();
	owner=ownerStack;	
	peer=removedPeer;
	target=targetStack;
}

public void run() {
	
	
	
	
if(MARBENa.EVENTDIE==0)
	if(DiameterStackImpl.logger.isLoggable(Level.FINE)) DiameterStackImpl.logger.log(Level.FINE, messages[4],messages[3]);
	
	
	try {


			// Removal comes before stopAndRemove. If removePeer throws, the peer is not stopped
			// and the catch only logs.
			target.removePeer(peer);
	

		
		
		
		peer.stopAndRemove();		

		if(MARBENa.EVENTDIE==0)
			if(DiameterStackImpl.logger.isLoggable(Level.FINEST)) DiameterStackImpl.logger.log(Level.FINEST, messages[1]);
		
	}
	
	catch(Exception e) {


		if(MARBENa.EVENTDIE==0)
			if(DiameterStackImpl.logger.isLoggable(Level.FINEST)) DiameterStackImpl.logger.log(Level.FINEST, e.getMessage());
		
    }
    
    finally {


    	if(MARBENa.EVENTDIE==0) {
 		if(DiameterStackImpl.logger.isLoggable(Level.FINEST)	)	DiameterStackImpl.logger.log(Level.FINEST, messages[0]);

    	
    	// cancel() inside run stops any later runs of this task on its Timer. It sits inside the
    	// EVENTDIE check.
    	this.cancel();
    	}
		
		
    }
  
	DiameterStackImpl.logger.log(Level.FINE, messages[2],messages[3]);
	
}

private static final String[] messages= new String[] 
		{
    	toText(toChars("")),    	
    		toText(toChars( "")),
    		toText(toChars("")),

    	toText(toChars( "")),
    	toText(toChars( ""))

		};
	private static char[] toChars(String s) {
		return s.toCharArray();
	}
	
	/**
	 * XORs each char in place with a key that repeats every five positions, then interns the
	 * result.
	 */
	private static String toText(char[] c) {
		
		
		for(int i=0,length=c.length;i<length;i++) 
			c[i]^=(i%5==0?'O':i%5==1?'"':i%5==2?'$':i%5==3?')':'+');
		
		return new String(c).intern();
	} 

}
