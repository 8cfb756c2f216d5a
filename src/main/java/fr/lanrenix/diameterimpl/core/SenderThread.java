package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.SecurityType;
import fr.lanrenix.diameterimpl.MARBENb.TcpConnection;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SenderThread extends Thread {
	static Logger errorLog = Logger.getLogger(decode(toChars("")));
	static Logger debugLog = GatedLogger.getLogger(decode(toChars("")));

	private TransportManager pool;
	MARBENkf peer;
	
	/**
	 * the connection the messages are written to
	 * this can change!
	 */
	private TcpConnection handler;
	/*
	 * the last message taken from the out queue, kept so that its failure
	 * can be reported if something goes wrong while sending it
	 */
	PeerQueueItem lastMessage = null;

	//used to check if thread has been started yet; shutdown() sets it back to stop the loop
	private boolean notStarted = true;

	public SenderThread(TransportManager pool, MARBENkf peer, TcpConnection handler) {
		super( strings[12] + (null != peer ? peer.getFQDN() : "") + "");
		if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[0], strings[11]);
		this.pool = pool;
		this.peer = peer;
		this.handler = handler;
		this.notStarted = true;

		if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[3], strings[11]);
	}

	/**
	 * the main loop of the thread, reading from the peer queues and
	 * serializing messages to the client
	 */
	@Override
	public void run() {
		if (debugLog.isLoggable(Level.FINE)) {
			debugLog.log(Level.FINE, strings[0], strings[25]);
			debugLog.log(Level.FINE, strings[33], Thread.currentThread().getName());
		}// if
		while (!this.notStarted) {
			try {
				/* 
				 * we need to save this message in case something goes
				 * wrong; this call waits for the next message
				 */
				this.lastMessage = (PeerQueueItem) peer.outQueue.take();
				if (debugLog.isLoggable(Level.FINEST)) debugLog.log(Level.FINEST, strings[27], peer.toString());				
				if (this.lastMessage.getType() == PeerQueueItemType.DISCONNECT) {
					synchronized(peer) {
						pool.closeConnections(peer);
						pool.stopSender(peer);
					}// synch peer
					continue;
				}// if disconnect
				try {
					if (null != handler) { //just in case the handler has not been set yet

						ByteBuffer buffer = ByteBuffer.wrap(lastMessage.getBytes());
						if (debugLog.isLoggable(Level.FINER)) debugLog.log(Level.FINER, strings[26]);
						/*
						 * loop here until all the message has been sent
						 */
						int retryCount = 0;
						while (buffer.hasRemaining()) {
							switch (handler.send(buffer)) {
							case 0:
								//on a secure connection the retries are bounded by the configured limit
								if (peer.getSecurityType() == SecurityType.Secure &&
								(((fr.lanrenix.diameterimpl.MARBENb.TlsConnection) handler).isHandshaking()) &&
								peer.getPeerManager().getStack().getTlsWriteRetries() != -1) { //don't wait for ever
							        if (retryCount == peer.getPeerManager().getStack().getTlsWriteRetries()) {
							        	this.peer.connectionFailed();
								        throw new Exception(strings[18]);
							        }
							        retryCount++;
							        //We continue to send the message
								}
								else {
									retryCount = 0;	
								}
								break;

							default:
								retryCount = 0;
								break;
							}// switch
						}// loop while not all sent
						
						if (debugLog.isLoggable(Level.INFO)) {
							debugLog.log(Level.INFO, strings[23] + toHex(lastMessage.getBytes()));
						}
						if (debugLog.isLoggable(Level.FINEST)) {
							debugLog.log(Level.FINEST, strings[31], new Object[] {lastMessage.getBytes(), this.handler});
						}
						if (debugLog.isLoggable(Level.FINER)) {
							debugLog.log(Level.FINER, strings[19]);
						}
						//process the message on the configured executor
						peer.getPeerManager().getStack().LANRENIXDb().execute(new PduSendTask(this,lastMessage));
					}// if
					else {
						if (debugLog.isLoggable(Level.FINE))
							debugLog.log(Level.FINE, strings[34], new Object[] { strings[30], strings[28] });
						throw new Exception(strings[20]);
					}// else					
				}// try	
				catch(Exception ex) {
					if (errorLog.isLoggable(Level.SEVERE))
						errorLog.log(Level.SEVERE, strings[6], new Object[] { strings[36], ex, ex.getMessage() });
					throw ex; // the failure path below tells the peer
				}// catch		
			}// try		
			catch(InterruptedException ex) {
				if (errorLog.isLoggable(Level.INFO))
					errorLog.log(Level.INFO, strings[17],
						new Object[] { peer.toString(), strings[30], getName() });
				if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[22], new Object[] {getName(), ex, ex.getMessage()});
			}
			catch(Exception ex) {

				//Something went wrong
				if (errorLog.isLoggable(Level.SEVERE))
					errorLog.log(Level.SEVERE, strings[6],
						new Object[] { strings[30], ex, ex.getMessage() });

				if (null != ex.getCause())
					if (errorLog.isLoggable(Level.INFO)) {
						errorLog.log(Level.INFO, strings[21] + ex.getCause().getMessage() + strings[24] + peer);
					}// if
				
				if (null != ex.getCause())
					if (debugLog.isLoggable(Level.FINE)) 
						debugLog.log(Level.FINE, strings[35], ex.getCause().getMessage());

				//if something went wrong with the peer, inform the client
				if (null != lastMessage) {
					if (debugLog.isLoggable(Level.FINEST)) debugLog.log(Level.FINEST, strings[29]);
					PeerQueueItem m = new PeerQueueItem(new MARBENle(this, null, 0), lastMessage.getBytes());
					try {
						this.peer.inQueue.put(m);
					} catch (Exception e) {
						if (errorLog.isLoggable(Level.INFO))
							errorLog.log(Level.INFO, strings[6], new Object[] { strings[30], e, e.getMessage() });
					}
					this.peer.incrementTransportSendFailure();
				}
				else if (debugLog.isLoggable(Level.FINEST)) debugLog.log(Level.FINEST, strings[32]);

			}// catch
		}// while

		if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[3], strings[30]);		
	}// run()


	static final byte[] HEX_DIGITS = {(byte) '0', (byte) '1',
		(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
		(byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
		(byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'};
	
	private static String toHex(byte[] bb) {
		StringBuilder buffer = new StringBuilder(bb.length*2+bb.length%4);
		
		for (int i = 0; i < bb.length; i++) {
			int v = bb[i] & 0xff;
			buffer.append( (char) HEX_DIGITS[v >> 4]).append( (char) HEX_DIGITS[v & 0xf]);
			if (i % 4 == 3) {
				buffer.append(" ");
			}
		}
		
		return buffer.toString();
	}
	
	@Override
	public synchronized void start() {
		if (debugLog.isLoggable(Level.FINE)) {
			debugLog.log(Level.FINE, strings[0], strings[1]);
			debugLog.log(Level.FINE, strings[2], getName());	
		}
		if (this.notStarted) {
			this.notStarted = false;
			super.start();
		}// if

		if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[3], strings[4]);
	}// start

	/**
	 * Shutdown the thread so that it doesn't try to send more messages
	 */
	public synchronized void shutdown() {
		if (debugLog.isLoggable(Level.FINE)) {
			debugLog.log(Level.FINE, strings[0], strings[7]);
			debugLog.log(Level.FINE, strings[9], getName());
		}// if

		if (!this.notStarted) {
			this.notStarted = true;
			this.interrupt();
			try {
				if (Thread.currentThread().getId() != getId()) {
					if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[8], getName());
					join(1000);
				}// if we are shutting down this from another thread
			} catch (InterruptedException ex) {
				if (errorLog.isLoggable(Level.INFO))
					errorLog.log(Level.INFO, strings[6], new Object[]{ strings[10], ex, ex.getMessage()});
				if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[5], getName());
			}
			catch(Exception ex) {
				if (errorLog.isLoggable(Level.WARNING))
					errorLog.log(Level.WARNING, strings[6],new Object[]{ strings[10], ex, ex.getMessage()});
			}// catch
		}// if

		if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[3], strings[10]);
	}// shutdown()

	/**
	 * change the connection the messages are written to
	 * @param handler The new connection the messages are written to
	 */
	public synchronized void setHandler(TcpConnection handler) {
		if (debugLog.isLoggable(Level.FINER)) debugLog.log(Level.FINER, strings[0], strings[13]+handler+"");
		this.debugLog.log(Level.FINE, strings[0], strings[14]);

		this.handler = handler;

		if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[3], strings[14]);
	}// setHandler(TcpConnection)

	/**
	 * change the Diameter peer object which is
	 * currently associated to this thread
	 * @param p new current peer to be used by this thread
	 */
	public synchronized void setPeer(MARBENkf p) {
		if (debugLog.isLoggable(Level.FINER)) debugLog.log(Level.FINER, strings[0], strings[16]+p+"");
		else if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[0], strings[15]);
		this.peer = p;
		if (debugLog.isLoggable(Level.FINE)) debugLog.log(Level.FINE, strings[3], strings[15]);
	}// setPeer(MARBENkf)
	
	private static char[] toChars(String s){char[] b=s.toCharArray();if(b.length==1)b[0]^=122;return b;}
	private static String decode(char[] b){for(int i=0,k,l=(k=b.length)>i?k-i:0;l-->0;i++)b[i]^=i%5==0?41:i%5==1?105:i%5==2?79:i%5==3?30:122;return new String(b).intern();}
	private static final String strings[]={decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};
}
