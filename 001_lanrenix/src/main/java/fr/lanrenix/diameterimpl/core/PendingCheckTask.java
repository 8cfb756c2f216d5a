package fr.lanrenix.diameterimpl.core;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;

/*
 * Walks the pending structure of the <code>MARBENkh</code> object:
 * flagged entries and entries whose delay runs out are resent when their peer is open,
 * the other ones are put back with a decremented delay.
 * When something was resent and nothing is left pending, <code>MARBENg()</code> is called on the owner.
 */

class PendingCheckTask
extends TimerTask {
	
	PendingCheckTask(MARBENkh obj)
	{
		owner = obj;
	}
	
	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	public void run() {
		
		MARBENkh.MARBENu.log(Level.FINE, MESSAGES[0], MESSAGES[4]);
		try {
			Iterator it = owner.MARBENB.entrySet().iterator();
			
			boolean resent = false;
			
			while (it.hasNext()) {
				
				Map.Entry pair = (Map.Entry) it.next();
								
				MARBENkh.MARBENa pendingMsgSt = (MARBENkh.MARBENa) pair.getValue();
				
				if (pendingMsgSt.MARBENb()){
					
					//flagged entry: resend it once its peer is open
					MARBENkf tuple = owner.MARBENf.getPeerTable().
					            			findByName(pendingMsgSt.MARBENh());
					
					if (tuple != null && tuple.savedMessages.MARBENb() == 0) {
						owner.MARBENf.connectNow(owner.MARBENf.getPeerTable().
								findByName(pendingMsgSt.MARBENh()));
						
						resent = true;
						
						owner.MARBENB.remove(pair.getKey());
					}
					continue;
				}
				
				long remaining = pendingMsgSt.MARBENf() - 1L;
				
				if (remaining <= 0){
					
					MARBENkf tuple = owner.MARBENf.getPeerTable().
					            			findByName(pendingMsgSt.MARBENh());
								
					if (tuple != null && tuple.savedMessages.MARBENb() == 0) {
						
						//retry
						owner.MARBENf.connectNow(owner.MARBENf.getPeerTable().
								findByName(pendingMsgSt.MARBENh()));
						
						resent = true;
									
						owner.MARBENB.remove(pair.getKey());
						
						continue;
					}
				}				
				
				//not resent: put it back with the decremented delay
				
				pendingMsgSt.MARBENa(remaining);
				owner.MARBENi.add(pendingMsgSt);						
			}			
			
			if (owner.MARBENB.size() == 0 && resent) {
				
				owner.MARBENg();
			}
		}
		catch (Exception sthrown) {
			if (MARBENkh.MARBENu.isLoggable(Level.FINEST)) {
				MARBENkh.MARBENu.log(Level.FINEST, 
						MESSAGES[2], 
						new Object[] { MESSAGES[3], sthrown, sthrown.getMessage() });
				
			}
		}
		
		MARBENkh.MARBENu.log(Level.FINE, MESSAGES[1], MESSAGES[5]);
	}
	
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 6;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 114;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	private static final String[] MESSAGES = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};
	
	private final MARBENkh owner;
}
