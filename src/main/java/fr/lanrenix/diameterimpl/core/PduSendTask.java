/*
 * Sends one queued PDU as a Runnable: its bytes go into a new PeerQueueItem put on the inQueue of
 * the owner's peer, then the peer's transport send success count is incremented and a FINER trace
 * is logged.
 */
package fr.lanrenix.diameterimpl.core;

import java.util.logging.Level;

// Wraps the PDU in a new PeerQueueItem and hands it over, then calls MARBENkb() on the owner's peer
class PduSendTask implements Runnable {
	final PeerQueueItem pdu;	
	final SenderThread owner;
	
	PduSendTask(SenderThread owneri, PeerQueueItem newPdu) {
		owner = owneri;		
		pdu = newPdu;
	}
	
	public void run() {
		try {			
			owner.peer.inQueue.put(
					
					new PeerQueueItem(new MARBENme(this, null, 4), 
					
					pdu.getBytes()));		
		}
		catch (Exception sthrown) {
			// A failed put is only logged at INFO with the peer and sender thread names; the catch
			// does not return, so the count below is still incremented.
			if (SenderThread.errorLog.isLoggable(Level.INFO))
			{
				SenderThread.errorLog.log(Level.INFO, 
						MESSAGES[0], 
						new Object[] { owner.peer.toString(), 
							MESSAGES[2], 
							owner.getName() });
			}
		}
		
		owner.peer.incrementTransportSendSuccess();
		
		if (SenderThread.debugLog.isLoggable(Level.FINER))
		{
			SenderThread.debugLog.log(Level.FINER, MESSAGES[1],
					owner.peer.toString());
		}
	}
	
	/**
	 * Each character is XORed with a key that repeats every five positions, and the result is
	 * interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 56;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	private static final String[] MESSAGES = {
		decode(""),
		decode(""),
		decode("")
	};
}
