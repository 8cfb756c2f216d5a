/*
 * Runs on a worker thread to hand one queued inbound item, either raw Diameter message bytes or an
 * event, to a session or to the provider's listener. run first chooses a path from the provider
 * type or the application name. The raw-byte path (createMessage or dispatchEvent) passes bytes on
 * without full decoding. The default path decodes the message, looks up or creates the session by
 * Session-Id, and delivers the message to it. On the default path a finally block unlocks the
 * session, and when HA is enabled it removes the item from the request store.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterInvalidMessageReceivedEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSessionEvent;
import fr.lanrenix.diameterimpl.core.MARBENb.MARBENb;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.logging.Level;

class DispatchTask implements Runnable {

		/**
		 * The queued item: it carries message bytes or, when those are null, an event, plus the
		 * sender FQDN returned by getFrom.
		 */
		final MARBENq data;
		/**
		 * Dispatcher that supplies the decoder, encoder, stack, provider and mode flags used by
		 * every branch.
		 */
		final DiameterMessageDispatcher outer;

		/**
		 * Each entry is unmasked once at class load and then referenced only by index, both as log
		 * text and as the application names compared in run and createMessage, so reordering
		 * entries changes which names match.
		 */
		private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("")
		};

		DispatchTask(DiameterMessageDispatcher parent, MARBENq data) {
			this.outer = parent;
			this.data = data;
		}

	// Strings are stored XOR-masked with a repeating five-character key.
	private static String decode(String masked) {
		// XOR is its own inverse, so the same routine masks and unmasks; for example, index 7
		// gives 7 % 5 = 2 and so mask 21.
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
		// Interning lets equal decoded entries share one instance.
		return new String(chars).intern();
	}
		
	public void run() {
		// Applies the dispatcher's trace flag to the current thread before any logging in this
		// task.
		GatedLogger.setThreadEnabled(outer.traceEnabled);

		// These providers and applications take the raw-byte path; the return happens before the
		// try, so no unlocking or request-store removal is done for them.
		if (outer.provider instanceof MARBENb || outer.provider instanceof MARBENa || outer.getApplicationName().equalsIgnoreCase(strings[27])
				|| outer.getApplicationName().equalsIgnoreCase(strings[24])
				|| outer.getApplicationName().equalsIgnoreCase(strings[1])
				|| outer.getApplicationName().equalsIgnoreCase(strings[11])
				|| outer.getApplicationName().equalsIgnoreCase(strings[28])) {
			if (null != data.getMessage()) {
				createMessage();
			} else {
				dispatchEvent();
			}
			return;
		}

		// Declared outside the try so the finally block can release the lock taken below.
		MARBENrb diamSession = null;
		try {
			if (null != data.getMessage()) {
				if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINER)) {
					DiameterMessageDispatcher.tracer.log(Level.FINER, strings[22]
						+ outer.decoder.getCmdCode(data.getMessage()));
				}
				// The message is decoded once here, and all later checks use this decoded form.
				DiameterMessage message = outer.decoder.decodeMessage(data.getMessage());

				if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINE)) {
					DiameterMessageDispatcher.tracer.log(Level.FINE, strings[14] + message.toString());
				}
				else if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINER)) {
					DiameterMessageDispatcher.tracer.log(Level.FINER, strings[3], message);
				}
				else if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
					DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[26], message.toString());
				}

				String sessionId = message.getSessionIdAVPValue();

				if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
					DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[5], sessionId);
				}

				// A lookup is only attempted when a Session-Id is present; a NullPointerException
				// while reaching the session table is logged and treated as no session.
				if (null != sessionId) {
					try {
						diamSession = (MARBENrb) outer.diameterStack.getRouter().getSessionTable().getSession(sessionId);
					} catch (NullPointerException e) {
						if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINER)) {
							DiameterMessageDispatcher.tracer.log(Level.FINER, strings[25], new Object[]{
								e, e.getMessage(), strings[2], strings[0]});
						}
					}
				}
				
				if (!outer.stateless) {
						try {
							// Only requests on relay, proxy or tracking dispatchers are parked.
							// The return is inside the try, so finally still runs, clearing the
							// lock on that session and, with HA on, removing the item from the
							// request store.
							if ((outer.isRelay() || outer.isProxy() || outer.isTracking())
									&& diamSession != null
									&& message.getRequestBit()
									&& (diamSession.isBusy() || diamSession.isSendQueued() || diamSession.isTerminated())) {
								outer.parkRequest(sessionId, data);
								return;
							}

							// A request with no session creates one; an answer with no session is
							// only logged and dropped.
							if (null == diamSession) {
								if (message.getRequestBit()) {
									if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
										DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[6],
											new Object[] { sessionId, message.toString() });
									}

									diamSession = (MARBENrb) outer.createSession(sessionId, message, true);
									if (diamSession != null) {
										// The lock set on a new session stays until the finally
										// block clears it.
										diamSession.setLocked(true);
										diamSession.setFQDN(data.getFrom());
									}
									if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
										DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[32], sessionId);
									}
								} else {
									if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
										DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[9]);
									}
								}
							}

							if (diamSession != null) {
								if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
									DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[16], new Object[]{
										message, diamSession.getSessionId(),
										Thread.currentThread().getName()});
								}
								// The session is marked not idle only for the duration of
								// receiveMessage; activity time and sender FQDN are refreshed
								// afterwards.
								diamSession.setIdle(false);
								diamSession.receiveMessage(message);
								diamSession.setIdle(true);
								diamSession.updateLastActivity(true);
								diamSession.setFQDN(data.getFrom());
							} else {
								if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
									DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[20]);
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINE)) {
								DiameterMessageDispatcher.tracer.log(Level.FINE, strings[4],
									new Object[] { strings[0], e, e.getMessage() });
							}
						}
				} else {
					// In stateless mode the looked-up session, possibly null, is passed along with
					// the message and sender.
					outer.deliverStatelessMessage(diamSession, message, data.getFrom());
				}
			} else {

				DiameterEvent event = data.getEvent();

				if (event instanceof DiameterSessionEvent) {
					if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
						DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[30], event);
					}
					
					DiameterSessionEvent se = (DiameterSessionEvent) event;
					MARBENrb session = (MARBENrb) se.getDiameterSession();
					// Session events go straight to their session and skip the provider listener.
					session.handleEvent(event);
					return;
				} 
				else if (event instanceof DiameterInvalidMessageReceivedEvent) {

					DiameterInvalidMessageReceivedEvent dimre = (DiameterInvalidMessageReceivedEvent) event;
					MARBENrb session = (MARBENrb) dimre.getDiameterSession();
					session.handleEvent(event);
					return;
				} else {
					if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
						DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[18], event);
					}
				}

				// Any other event reaches the listener only when both the provider and its
				// listener are set; otherwise it is silently dropped.
				if (null != outer.provider
					&& null != outer.provider.getDiameterListener()){

					if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
						DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[19], new Object[]{
							outer.provider, 
							Thread.currentThread().getName(), event});
					}
					
					outer.provider.getDiameterListener().processEvent(event);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DiameterMessageDispatcher.errorLogger.log(Level.SEVERE, strings[15], new Object[]{
				strings[0], e, e.getMessage()});

		} finally {
			if (null != diamSession) {
				diamSession.setLocked(false);
			}
			// Runs on every exit from the try, including the parking return and caught exceptions.
			if (outer.diameterStack.isHaEnabled()) {
				outer.getRequestStore().remove(data);
			}
		}	
	}

	/**
	 * Same as the event branch of run, except that invalid-message events are not special-cased
	 * and so fall through to the provider listener.
	 */
	private void dispatchEvent() {

		DiameterEvent event = data.getEvent();

		if (event instanceof DiameterSessionEvent) {
			if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
				DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[30], event);
			}
			
			DiameterSessionEvent se = (DiameterSessionEvent) event;
			MARBENrb session = (MARBENrb) se.getDiameterSession();
			session.handleEvent(event);
			return;
		} 
		else{
			if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
				DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[18], event);
			}
		}

		if (null != outer.provider
			&& null != outer.provider.getDiameterListener()){

			if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
				DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[19], new Object[]{
					outer.provider, 
					Thread.currentThread().getName(), event});
			}
			
			outer.provider.getDiameterListener().processEvent(event);
		}
	}


	/**
	 * Chooses one of three branches by application name or provider type; when none matches,
	 * nothing is done with the bytes.
	 */
	private void createMessage() {

		if (outer.getApplicationName().equalsIgnoreCase(strings[29])) {

			MARBENrb session = null;
			byte[] msgBytes =  data.getMessage();
			try {
				if (null == msgBytes) {
					DiameterMessageDispatcher.tracer.log(Level.INFO, strings[12]);
					return;
				}
				DiameterMessageDispatcher.tracer.log(Level.FINER, strings[22] + outer.decoder.getCmdCode(msgBytes));
				DiameterMessageDispatcher.tracer.log(Level.FINE, strings[10]);

				// For answers with AVP encryption on, the private AVP is decrypted and re-encoded
				// into the message before the Session-Id is read.
				if (!outer.decoder.isRequestBit(msgBytes) && outer.diameterStack.isCryptAvps()) {
					MARBENxf sessionIdAvp = (MARBENxf)outer.decoder.getPrivateAVP(msgBytes);
					if (sessionIdAvp != null) {
						MARBENxf replaced = outer.diameterStack.getMessageCrypter().decodeMessage(sessionIdAvp);
						byte[] msg =  outer.decoder.removePrivateAVP(msgBytes);
						msgBytes = outer.encoder.encodeGroupedAVP(replaced, new PacketBuffer(msg));
					}
				}

				String sessionId = outer.decoder.getSessionId(msgBytes);
				int e2eId = outer.decoder.getEndToEndId(msgBytes);
				// The session key is Session-Id followed by the end-to-end id, e.g. "abc" and 42
				// give "abc42", so each transaction gets its own session entry.
				sessionId = sessionId + e2eId;
				
				if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
					DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[5], sessionId);
				}
				if (null != sessionId) {
					try {
						session = (MARBENrb) outer.diameterStack.getRouter().getSessionTable().getSession(sessionId);
					} catch (NullPointerException e) {
						if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINER)) {
							DiameterMessageDispatcher.tracer.log(Level.FINER, strings[25], new Object[]{e,
								e.getMessage(), strings[2], strings[0]});
						}
					}
				}
				
				// no entry found in map
				if (session == null) {				
					boolean isRequest =  outer.decoder.isRequestBit(msgBytes);
					
					if (isRequest) {
						// create a new session
						if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
							DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[7], new Object[]{
								sessionId});
						}

						session = (MARBENrb) outer.createSession(sessionId, true);
						
						if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
							DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[32], sessionId);
						}				
					} else {

						// With relay rewrite on, an answer whose key misses is retried after
						// removing the private AVP and rebuilding the key with the same end-to-end
						// id.
						isRequest = outer.decoder.isRequestBit(msgBytes);
						if (!isRequest && outer.diameterStack.isRelayRewrite()) {
							msgBytes = DiameterMessageDispatcher.removePrivateAVP(outer, msgBytes);
							sessionId = outer.decoder.getSessionId(msgBytes) + e2eId;
							session = (MARBENrb) outer.diameterStack.getRouter().getSessionTable().getSession(sessionId);
						}
						
						if (session == null) {						
							if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
								DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[9]);
							}
						}
					}
				}
				
				if (session != null) {
					if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
						DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[23], new Object[]{
									session.getSessionId(), 
									Thread.currentThread().getName()});
					}
					
					// The bytes are handed over undecoded; idle is false only while
					// receiveRawMessage runs.
					session.setIdle(false);
					session.setFQDN(data.getFrom());
					session.receiveRawMessage(msgBytes);
					session.setIdle(true);				
				}
					else{
						if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST)) {
							DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[20]);
						}
					}
			} catch (DecryptionException ex) {
				// A decryption failure drops this message and the task ends normally.
				DiameterMessageDispatcher.errorLogger.log(Level.FINEST, strings[8]+ ex.getMessage());
				//ignore this incoming message and continue

			} catch (Exception e) {
				e.printStackTrace();

				if (DiameterMessageDispatcher.errorLogger.isLoggable(Level.SEVERE)) {
					DiameterMessageDispatcher.errorLogger.log(Level.SEVERE, strings[15], new Object[]{
						strings[0], e, e.getMessage()});
				}
			}
			return;
		}

		// Answers are decrypted and, with relay rewrite, stripped of the private AVP before the
		// bytes and sender go to the provider. Only DecryptionException is caught, so other
		// exceptions propagate out of run.
		if (outer.provider instanceof MARBENb || outer.getApplicationName().equalsIgnoreCase(strings[21])
				|| outer.getApplicationName().equalsIgnoreCase(strings[31])) {
			
			try {
				byte[] msgBytes =  data.getMessage();
				boolean isRequest = outer.decoder.isRequestBit(msgBytes);
				if(!isRequest){
					if(outer.diameterStack.isCryptAvps()){
						DiameterMessageDispatcher.errorLogger.log(Level.FINEST, strings[13]);

						MARBENxf sessionId = (MARBENxf)outer.decoder.getPrivateAVP(msgBytes);
						if(sessionId!=null){
							MARBENxf encrypted = outer.diameterStack.getMessageCrypter().decodeMessage(sessionId);
							byte[] msg =  outer.decoder.removePrivateAVP(msgBytes);
							msgBytes = outer.encoder.encodeGroupedAVP(encrypted, new PacketBuffer(msg));
						}
					}
					
					
					if(outer.diameterStack.isRelayRewrite()){
						msgBytes = DiameterMessageDispatcher.removePrivateAVP(outer, msgBytes);
					}
				}
				MARBENb dd = (MARBENb)outer.provider;
				dd.receiveMessage(msgBytes, data.getFrom());
			}catch (DecryptionException e) {
				DiameterMessageDispatcher.errorLogger.log(Level.FINEST, strings[8] + e.getMessage());
			}
			return;
		}

		// Passes the raw bytes and the decoder to the provider's trackMessage; the provider is
		// cast unconditionally even when only the name matched.
		if (outer.provider instanceof MARBENa || outer.getApplicationName().equalsIgnoreCase(strings[17])) {
			byte[] msgBytes = data.getMessage();
			((MARBENa) outer.provider).trackMessage(msgBytes, outer.decoder);
		}
	}
}
