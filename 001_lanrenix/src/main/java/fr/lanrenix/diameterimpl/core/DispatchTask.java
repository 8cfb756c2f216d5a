package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterInvalidMessageReceivedEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSessionEvent;
import fr.lanrenix.diameterimpl.core.MARBENb.MARBENb;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.logging.Level;

class DispatchTask implements Runnable {

		final MARBENq data;
		final MARBENjg outer;

		private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("")
		};

		DispatchTask(MARBENjg parent, MARBENq data) {
			this.outer = parent;
			this.data = data;
		}

	// Strings are stored XOR-masked with a repeating five-character key.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 21;
					break;
				case 3:
					mask = 97;
					break;
				default:
					mask = 105;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
		
	public void run() {
		MARBENcb.MARBENb(outer.MARBENm);

		if (outer.MARBENO instanceof MARBENb || outer.MARBENO instanceof MARBENa || outer.MARBENB().equalsIgnoreCase(strings[27])
				|| outer.MARBENB().equalsIgnoreCase(strings[24])
				|| outer.MARBENB().equalsIgnoreCase(strings[1])
				|| outer.MARBENB().equalsIgnoreCase(strings[11])
				|| outer.MARBENB().equalsIgnoreCase(strings[28])) {
			if (null != data.MARBENf()) {
				createMessage();
			} else {
				dispatchEvent();
			}
			return;
		}

		MARBENrb diamSession = null;
		try {
			if (null != data.MARBENf()) {
				if (MARBENjg.MARBENQ.isLoggable(Level.FINER)) {
					MARBENjg.MARBENQ.log(Level.FINER, strings[22]
						+ outer.MARBENe.getCmdCode(data.MARBENf()));
				}
				DiameterMessage message = outer.MARBENe.decodeMessage(data.MARBENf());

				if (MARBENjg.MARBENQ.isLoggable(Level.FINE)) {
					MARBENjg.MARBENQ.log(Level.FINE, strings[14] + message.toString());
				}
				else if (MARBENjg.MARBENQ.isLoggable(Level.FINER)) {
					MARBENjg.MARBENQ.log(Level.FINER, strings[3], message);
				}
				else if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
					MARBENjg.MARBENQ.log(Level.FINEST, strings[26], message.toString());
				}

				String sessionId = message.getSessionIdAVPValue();

				if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
					MARBENjg.MARBENQ.log(Level.FINEST, strings[5], sessionId);
				}

				if (null != sessionId) {
					try {
						diamSession = (MARBENrb) outer.MARBENM.MARBENyb().MARBENb().MARBENa(sessionId);
					} catch (NullPointerException e) {
						if (MARBENjg.MARBENQ.isLoggable(Level.FINER)) {
							MARBENjg.MARBENQ.log(Level.FINER, strings[25], new Object[]{
								e, e.getMessage(), strings[2], strings[0]});
						}
					}
				}
				
				if (!outer.MARBENX) {
						try {
							if ((outer.LANRENIXAb() || outer.MARBENab() || outer.MARBENN())
									&& diamSession != null
									&& message.getRequestBit()
									&& (diamSession.MARBENy() || diamSession.MARBENq() || diamSession.MARBENs())) {
								outer.MARBENa(sessionId, data);
								return;
							}

							if (null == diamSession) {
								if (message.getRequestBit()) {
									if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
										MARBENjg.MARBENQ.log(Level.FINEST, strings[6],
											new Object[] { sessionId, message.toString() });
									}

									diamSession = (MARBENrb) outer.MARBENa(sessionId, message, true);
									if (diamSession != null) {
										diamSession.MARBENh(true);
										diamSession.setFQDN(data.MARBENc());
									}
									if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
										MARBENjg.MARBENQ.log(Level.FINEST, strings[32], sessionId);
									}
								} else {
									if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
										MARBENjg.MARBENQ.log(Level.FINEST, strings[9]);
									}
								}
							}

							if (diamSession != null) {
								if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
									MARBENjg.MARBENQ.log(Level.FINEST, strings[16], new Object[]{
										message, diamSession.getSessionId(),
										Thread.currentThread().getName()});
								}
								diamSession.MARBENb(false);
								diamSession.MARBENb(message);
								diamSession.MARBENb(true);
								diamSession.MARBENa(true);
								diamSession.setFQDN(data.MARBENc());
							} else {
								if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
									MARBENjg.MARBENQ.log(Level.FINEST, strings[20]);
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							if (MARBENjg.MARBENQ.isLoggable(Level.FINE)) {
								MARBENjg.MARBENQ.log(Level.FINE, strings[4],
									new Object[] { strings[0], e, e.getMessage() });
							}
						}
				} else {
					outer.MARBENa(diamSession, message, data.MARBENc());
				}
			} else {

				DiameterEvent event = data.MARBENa_3();

				if (event instanceof DiameterSessionEvent) {
					if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
						MARBENjg.MARBENQ.log(Level.FINEST, strings[30], event);
					}
					
					DiameterSessionEvent se = (DiameterSessionEvent) event;
					MARBENrb session = (MARBENrb) se.getDiameterSession();
					session.MARBENa(event);
					return;
				} 
				else if (event instanceof DiameterInvalidMessageReceivedEvent) {

					DiameterInvalidMessageReceivedEvent dimre = (DiameterInvalidMessageReceivedEvent) event;
					MARBENrb session = (MARBENrb) dimre.getDiameterSession();
					session.MARBENa(event);
					return;
				} else {
					if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
						MARBENjg.MARBENQ.log(Level.FINEST, strings[18], event);
					}
				}

				if (null != outer.MARBENO
					&& null != outer.MARBENO.getDiameterListener()){

					if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
						MARBENjg.MARBENQ.log(Level.FINEST, strings[19], new Object[]{
							outer.MARBENO, 
							Thread.currentThread().getName(), event});
					}
					
					outer.MARBENO.getDiameterListener().processEvent(event);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MARBENjg.MARBENd.log(Level.SEVERE, strings[15], new Object[]{
				strings[0], e, e.getMessage()});

		} finally {
			if (null != diamSession) {
				diamSession.MARBENh(false);
			}
			if (outer.MARBENM.MARBENz()) {
				outer.MARBENM().remove(data);
			}
		}	
	}

	private void dispatchEvent() {

		DiameterEvent event = data.MARBENa_3();

		if (event instanceof DiameterSessionEvent) {
			if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
				MARBENjg.MARBENQ.log(Level.FINEST, strings[30], event);
			}
			
			DiameterSessionEvent se = (DiameterSessionEvent) event;
			MARBENrb session = (MARBENrb) se.getDiameterSession();
			session.MARBENa(event);
			return;
		} 
		else{
			if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
				MARBENjg.MARBENQ.log(Level.FINEST, strings[18], event);
			}
		}

		if (null != outer.MARBENO
			&& null != outer.MARBENO.getDiameterListener()){

			if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
				MARBENjg.MARBENQ.log(Level.FINEST, strings[19], new Object[]{
					outer.MARBENO, 
					Thread.currentThread().getName(), event});
			}
			
			outer.MARBENO.getDiameterListener().processEvent(event);
		}
	}


	private void createMessage() {

		if (outer.MARBENB().equalsIgnoreCase(strings[29])) {

			MARBENrb session = null;
			byte[] msgBytes =  data.MARBENf();
			try {
				if (null == msgBytes) {
					MARBENjg.MARBENQ.log(Level.INFO, strings[12]);
					return;
				}
				MARBENjg.MARBENQ.log(Level.FINER, strings[22] + outer.MARBENe.getCmdCode(msgBytes));
				MARBENjg.MARBENQ.log(Level.FINE, strings[10]);

				if (!outer.MARBENe.isRequestBit(msgBytes) && outer.MARBENM.MARBENf()) {
					MARBENxf sessionIdAvp = (MARBENxf)outer.MARBENe.getPrivateAVP(msgBytes);
					if (sessionIdAvp != null) {
						MARBENxf replaced = outer.MARBENM.MARBENab().decodeMessage(sessionIdAvp);
						byte[] msg =  outer.MARBENe.removePrivateAVP(msgBytes);
						msgBytes = outer.MARBENR.encodeGroupedAVP(replaced, new PacketBuffer(msg));
					}
				}

				String sessionId = outer.MARBENe.getSessionId(msgBytes);
				int e2eId = outer.MARBENe.getEndToEndId(msgBytes);
				sessionId = sessionId + e2eId;
				
				if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
					MARBENjg.MARBENQ.log(Level.FINEST, strings[5], sessionId);
				}
				if (null != sessionId) {
					try {
						session = (MARBENrb) outer.MARBENM.MARBENyb().MARBENb().MARBENa(sessionId);
					} catch (NullPointerException e) {
						if (MARBENjg.MARBENQ.isLoggable(Level.FINER)) {
							MARBENjg.MARBENQ.log(Level.FINER, strings[25], new Object[]{e,
								e.getMessage(), strings[2], strings[0]});
						}
					}
				}
				
				// no entry found in map
				if (session == null) {				
					boolean isRequest =  outer.MARBENe.isRequestBit(msgBytes);
					
					if (isRequest) {
						// create a new session
						if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
							MARBENjg.MARBENQ.log(Level.FINEST, strings[7], new Object[]{
								sessionId});
						}

						session = (MARBENrb) outer.MARBENa(sessionId, true);
						
						if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
							MARBENjg.MARBENQ.log(Level.FINEST, strings[32], sessionId);
						}				
					} else {

						isRequest = outer.MARBENe.isRequestBit(msgBytes);
						if (!isRequest && outer.MARBENM.MARBENZ()) {
							msgBytes = MARBENjg.access$500(outer, msgBytes);
							sessionId = outer.MARBENe.getSessionId(msgBytes) + e2eId;
							session = (MARBENrb) outer.MARBENM.MARBENyb().MARBENb().MARBENa(sessionId);
						}
						
						if (session == null) {						
							if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
								MARBENjg.MARBENQ.log(Level.FINEST, strings[9]);
							}
						}
					}
				}
				
				if (session != null) {
					if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
						MARBENjg.MARBENQ.log(Level.FINEST, strings[23], new Object[]{
									session.getSessionId(), 
									Thread.currentThread().getName()});
					}
					
					session.MARBENb(false);
					session.setFQDN(data.MARBENc());
					session.MARBENa(msgBytes);
					session.MARBENb(true);				
				}
					else{
						if (MARBENjg.MARBENQ.isLoggable(Level.FINEST)) {
							MARBENjg.MARBENQ.log(Level.FINEST, strings[20]);
						}
					}
			} catch (DecryptionException ex) {
				MARBENjg.MARBENd.log(Level.FINEST, strings[8]+ ex.getMessage());
				//ignore this incoming message and continue

			} catch (Exception e) {
				e.printStackTrace();

				if (MARBENjg.MARBENd.isLoggable(Level.SEVERE)) {
					MARBENjg.MARBENd.log(Level.SEVERE, strings[15], new Object[]{
						strings[0], e, e.getMessage()});
				}
			}
			return;
		}

		if (outer.MARBENO instanceof MARBENb || outer.MARBENB().equalsIgnoreCase(strings[21])
				|| outer.MARBENB().equalsIgnoreCase(strings[31])) {
			
			try {
				byte[] msgBytes =  data.MARBENf();
				boolean isRequest = outer.MARBENe.isRequestBit(msgBytes);
				if(!isRequest){
					if(outer.MARBENM.MARBENf()){
						MARBENjg.MARBENd.log(Level.FINEST, strings[13]);

						MARBENxf sessionId = (MARBENxf)outer.MARBENe.getPrivateAVP(msgBytes);
						if(sessionId!=null){
							MARBENxf encrypted = outer.MARBENM.MARBENab().decodeMessage(sessionId);
							byte[] msg =  outer.MARBENe.removePrivateAVP(msgBytes);
							msgBytes = outer.MARBENR.encodeGroupedAVP(encrypted, new PacketBuffer(msg));
						}
					}
					
					
					if(outer.MARBENM.MARBENZ()){
						msgBytes = MARBENjg.access$500(outer, msgBytes);
					}
				}
				MARBENb dd = (MARBENb)outer.MARBENO;
				dd.MARBENg(msgBytes, data.MARBENc());
			}catch (DecryptionException e) {
				MARBENjg.MARBENd.log(Level.FINEST, strings[8] + e.getMessage());
			}
			return;
		}

		if (outer.MARBENO instanceof MARBENa || outer.MARBENB().equalsIgnoreCase(strings[17])) {
			byte[] msgBytes = data.MARBENf();
			((MARBENa) outer.MARBENO).MARBENa(msgBytes, outer.MARBENe);
		}
	}
}
