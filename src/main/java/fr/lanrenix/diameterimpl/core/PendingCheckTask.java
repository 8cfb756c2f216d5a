package fr.lanrenix.diameterimpl.core;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;

/*
 * Walks the pending structure of the <code>MessageRouter</code> object:
 * flagged entries and entries whose delay runs out are resent when their peer is open,
 * the other ones are put back with a decremented delay.
 * When something was resent and nothing is left pending, <code>MARBENg()</code> is called on the owner.
 */

class PendingCheckTask
extends TimerTask {
	
	PendingCheckTask(MessageRouter obj)
	{
		owner = obj;
	}
	
	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	public void run() {
		
		MessageRouter.logger.log(Level.FINE, MESSAGES[0], MESSAGES[4]);
		try {
			Iterator it = owner.pendingPeers.entrySet().iterator();
			
			boolean resent = false;
			
			while (it.hasNext()) {
				
				Map.Entry pair = (Map.Entry) it.next();
								
				MessageRouter.PendingPeer pendingMsgSt = (MessageRouter.PendingPeer) pair.getValue();
				
				if (pendingMsgSt.isFlagged()){
					
					//flagged entry: resend it once its peer is open
					MARBENkf tuple = owner.peerManager.getPeerTable().
					            			findByName(pendingMsgSt.getPeerFQDN());
					
					if (tuple != null && tuple.savedMessages.size() == 0) {
						owner.peerManager.connectNow(owner.peerManager.getPeerTable().
								findByName(pendingMsgSt.getPeerFQDN()));
						
						resent = true;
						
						owner.pendingPeers.remove(pair.getKey());
					}
					continue;
				}
				
				long remaining = pendingMsgSt.getDelay() - 1L;
				
				if (remaining <= 0){
					
					MARBENkf tuple = owner.peerManager.getPeerTable().
					            			findByName(pendingMsgSt.getPeerFQDN());
								
					if (tuple != null && tuple.savedMessages.size() == 0) {
						
						//retry
						owner.peerManager.connectNow(owner.peerManager.getPeerTable().
								findByName(pendingMsgSt.getPeerFQDN()));
						
						resent = true;
									
						owner.pendingPeers.remove(pair.getKey());
						
						continue;
					}
				}				
				
				//not resent: put it back with the decremented delay
				
				pendingMsgSt.setDelay(remaining);
				owner.notResentPeers.add(pendingMsgSt);						
			}			
			
			if (owner.pendingPeers.size() == 0 && resent) {
				
				owner.stopPendingCheck();
			}
		}
		catch (Exception sthrown) {
			if (MessageRouter.logger.isLoggable(Level.FINEST)) {
				MessageRouter.logger.log(Level.FINEST, 
						MESSAGES[2], 
						new Object[] { MESSAGES[3], sthrown, sthrown.getMessage() });
				
			}
		}
		
		MessageRouter.logger.log(Level.FINE, MESSAGES[1], MESSAGES[5]);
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
	
	private final MessageRouter owner;
}
