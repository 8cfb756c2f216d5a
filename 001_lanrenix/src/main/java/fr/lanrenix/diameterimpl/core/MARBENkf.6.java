package fr.lanrenix.diameterimpl.core;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameterimpl.MARBENb.MARBENd;
import fr.lanrenix.diameterimpl.MARBENb.MARBENe;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENkf implements Runnable, MARBENx, DiameterPeer {
	private boolean MARBENM;
	private String MARBENc;
	private long MARBENl;
	public MARBENed MARBENg;
	MARBENte MARBENe;
	private MARBENsf MARBENy;
	private MARBENng MARBENx;
	private MARBENde MARBENz;
	private MARBENif MARBENv;
	public ConcurrentHashMap MARBENw;
	private static Logger MARBENm;
	static Logger MARBEND;
	private int MARBENgb;
	private MARBENjd MARBENB;
	MARBENgc MARBENd;
	private boolean MARBENo;
	private int MARBENt;
	boolean MARBENn;
	private static final String[] z;

	/** Processes a received message
	 * 
	 * @param message
	 * @return The status of the handling of the message; <tt>ok</tt> unless the handling reports another status.
	 * @throws DiameterInvalidMessageException
	 * @throws MARBENtc 
	 */
	public synchronized DiameterStatus MARBENa(byte[] message) throws DiameterInvalidMessageException , MARBENtc, InterruptedException{
		// The message text is built only when FINER is on, so the cost of rendering the message is
		// paid only when that level is enabled.
		if (MARBEND.isLoggable(Level.FINER)){
			String s = z[58] + this.MARBENe(message) + ")";
			MARBEND.log(Level.FINER, z[9], s);
		}
		else if (MARBEND.isLoggable(Level.FINE)){
			MARBEND.log(Level.FINE, z[9], z[30]);
		}
		// Stays ok unless the application handler runs and reports otherwise. Both error-answer
		// branches return ok.
		DiameterStatus status = DiameterStatus.ok;
		MARBENsf msgUtil = new MARBENsf(this.MARBENv());
		msgUtil.setTimeAVPCorrection(MARBENpb().MARBENm().MARBENm());
		long appId = msgUtil.getAppId(message);
		int vendorId = MARBENz.findVendorId(z[7]);
		String originHost = MARBENy.getOriginHost(message);
		String originRealm = MARBENy.getOriginRealm(message);
		// A request with the error bit is answered here and never reaches the application handler.
		if ((MARBENy.isErrorBit(message)) && (MARBENy.isRequestBit(message))){
			// A request carrying the error bit is answered with an error message
			String messageStr = z[43];
			int errCode = MARBENz.findReturnCode(vendorId, z[55]);
			MARBENwe errMsg = (MARBENwe) this.MARBENe.MARBENa(message, true, messageStr, errCode);
			try {
				MARBENd peerConnection = this.MARBENt();
				if (MARBEND.isLoggable(Level.FINE))
					MARBEND.log(Level.FINE, z[53], MARBENt().toString());
				// A failed send is only logged. The method still returns normally.
				peerConnection.MARBENb(ByteBuffer.wrap(MARBENx.encode(errMsg)));
			}catch (MARBENe e){
				if (MARBEND.isLoggable(Level.FINE)){
					MARBEND.log(Level.FINE, z[62]);
				}
				if (MARBENm.isLoggable(Level.WARNING)){
					MARBENm.log(Level.WARNING, z[13], e.toString());
				}
			}
			if (MARBEND.isLoggable(Level.FINE))
				MARBEND.log(Level.FINE, messageStr);
		}//end if error request
		else if (((originHost == null) || (originRealm == null) || (originHost.equals("")) || (originRealm.equals(""))) && (MARBENy.isRequestBit(message))){
			//Mandatory AVPs (Origin-Host/Realm) are missing in a request, sending an error answer.
			int errCode = MARBENz.findReturnCode(vendorId, z[48]);
			// Origin-Host is checked first, so when both are missing only the Origin-Host failure
			// is answered.
			if ((originHost == null) || (originHost.equals("")) ){
				int avpCode = MARBENz.findAVPCode(vendorId, z[47]);
				String errMessage = z[39];
				MARBENwe errMsg = (MARBENwe) this.MARBENe.MARBENa(message, false, errMessage, avpCode, errCode, z[47]);
				ArrayList myFailedAVPOh = errMsg.getAVP(MARBENz.findAVPCode(this.MARBENgb, z[37]));
				if (MARBEND.isLoggable(Level.FINE))
					MARBEND.log(Level.FINE, z[40] + myFailedAVPOh.toString());
				if (MARBEND.isLoggable(Level.FINE))
					MARBEND.log(Level.FINE, z[45] + errMsg.toString());
				try{
					this.MARBENv.MARBENg().MARBENb(ByteBuffer.wrap(MARBENx.encode(errMsg)));
				}catch (MARBENe e){
					if (MARBEND.isLoggable(Level.FINE)){
						MARBEND.log(Level.FINE, z[59]);
					}
					if (MARBENm.isLoggable(Level.WARNING)){
						MARBENm.log(Level.WARNING, z[13], e.toString());
					}
				}
			}
			else if ((originRealm == null) || (originRealm.equals(""))){
				int avpCode = MARBENz.findAVPCode(vendorId, z[52]);
				String errMessage = z[54];
				MARBENwe errMsg = (MARBENwe) this.MARBENe.MARBENa(message, false, errMessage, avpCode, errCode, z[52]);
				try{
					this.MARBENt().MARBENb(ByteBuffer.wrap(MARBENx.encode(errMsg)));
				}catch (MARBENe e){
					if (MARBEND.isLoggable(Level.FINE)){
						MARBEND.log(Level.FINE, z[62]);
					}
					if (MARBENm.isLoggable(Level.WARNING)){
						MARBENm.log(Level.WARNING, z[13], e.getMessage());
					}
				}
				if (MARBEND.isLoggable(Level.FINE))
					MARBEND.log(Level.FINE, errMessage);
			}
		}//end if Missing AVP
		else {
			try{
				boolean destHERealm = false;
				// The realm lookup below is done for answers only. Requests keep destHERealm
				// false.
				if (!msgUtil.isRequestBit(message)){
					destHERealm = MARBENe.MARBENx().MARBENm().MARBENa(0L).MARBENM.MARBENqb();
				}
				if (destHERealm){
					int srcRealm = msgUtil.MARBENn(message);
					// -1 means the answer carries no realm index. The index is then taken from the
					// message stored under the same hop-by-hop id, but only when MARBENy finds no
					// original request.
					if (srcRealm == -1){
						// no realm index in the answer: take it from the stored request with the same hop-by-hop id
						MARBENxf originalReqMsg = (MARBENxf) msgUtil.MARBENy(message);
						if (originalReqMsg == null){
							byte [] answMsg = (byte[]) MARBENw.get(msgUtil.getHopByHopId(message));
							if (answMsg != null){
								srcRealm = msgUtil.MARBENn(answMsg);
								// The answer is rewritten only when the stored message yields an
								// index of 0 or more.
								if (srcRealm > -1){
									message = MARBENy.MARBENa(message, srcRealm);
								}
							}
						}
					}
				}
			}catch (DiameterException e){
				// A failure in the realm recovery is logged, and the message is still handled as
				// it stands.
				if (MARBENm.isLoggable(Level.WARNING)){
					MARBENm.log(Level.WARNING, z[61], new Object[]{z[30], e, e.getMessage()});
				}
			}//end catch
			// This test reads the possibly rewritten message, not the bytes that were received.
			if (MARBENy.isRequestBit(message)){
				this.MARBENB.MARBENc();
				this.MARBENB.MARBENo();
				try{
					this.MARBENe.MARBENx().MARBENm().MARBENa(0L).MARBENM.MARBENl();
				}catch (MARBENrc e){
					// This exception is logged at FINER only and does not stop the request from
					// being handled.
					if (MARBEND.isLoggable(Level.FINER)){
						MARBEND.log(Level.FINER, z[17], new Object[]{e, e.getMessage(), z[21], z[30]});
					}
				}
			}//end if request

			//now handling the message with this peer's application:
			try{
				// An invalid message reported by the handler is logged, not rethrown, so the
				// caller still gets ok.
				status = this.MARBENd(message);
			}catch (DiameterInvalidMessageException e){
				if (MARBEND.isLoggable(Level.FINE)){
					MARBEND.log(Level.FINE, z[60]);
				}
				if (MARBENm.isLoggable(Level.WARNING)){
					MARBENm.log(Level.WARNING, z[38], e.getMessage());
				}
			}
		}


		if(MARBEND.isLoggable(Level.FINER)){
			MARBEND.log(Level.FINER, z[16], new Object[]{z[30], status});
		}
		else if (MARBEND.isLoggable(Level.FINE)){
			MARBEND.log(Level.FINE, z[4], z[30]);
		}
		return status;
	}//end function MARBENa	
}
