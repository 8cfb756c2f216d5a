package fr.lanrenix.diameterimpl.core;
import fr.lanrenix.diameter.DiameterLocalIdentity;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.SecurityType;
import fr.lanrenix.diameter.TransportType;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Peer that is also the Runnable for its own worker thread; MARBENM tells whether start has run
 * and stop has not.
 */
public class MARBENkf implements Runnable, MARBENx, DiameterPeer {
	
	private boolean MARBENM = false;
	private String MARBENc;
	private String MARBENib;
	private boolean MARBENR;	
	private int MARBENG;					
	
	public MARBENed MARBENg;
	public MARBENed MARBENV;
	public MARBENed MARBENi;	
	public fr.lanrenix.diameterimpl.core.MARBENa.MARBENeb MARBENfb;	
	MARBENte MARBENe;	
	private DiameterLocalIdentity MARBENcb_2;
	private DiameterLocalIdentity MARBENX;	
	private MARBENgd MARBENdb;		
	
	private MARBENsf MARBENy;
	private MARBENng MARBENx;
	private MARBENde MARBENz;
	private MARBENif MARBENv;
	private MARBENwd MARBENb_2;
	public ConcurrentHashMap MARBENw = null;
	private static Logger MARBENm;
	static Logger MARBEND;
	
	private int MARBENgb;
	private int MARBENY;
	private int MARBENL;
	private int MARBENZ;
	private int MARBENU;
	
	private int MARBENK;	
	private AtomicLong MARBENab;
	private String MARBENk;
	private Thread MARBENeb;
	
	private DiameterPeerMBeanImpl MARBENj = null;
	private MARBENjd MARBENB = null;
	
	private int MARBENP = 0;
	private String MARBENp;
	public DiameterRoute.LocalAction MARBENN = null;
	
	boolean MARBENq = false;
	private boolean MARBENjb = false;
	
	private TransportType MARBENC = null;
	private SecurityType MARBENa_2 = null;
	fr.lanrenix.diameterimpl.MARBENb.MARBENo MARBENO = null;
	private String MARBENf = null;
	private boolean MARBENlb = false;
	private int MARBENH;

	MARBENgc MARBENd;
	private boolean MARBENhb = false;	
	private DiameterPeer.TrafficState MARBENkb = DiameterPeer.TrafficState.ENABLE_ALL;
	MARBENpb MARBENbb;

	private int MARBENs;
	private int MARBENh;	
	
	private boolean MARBENo = true;
	
	private boolean MARBENI = false;
	private int MARBENt = 0;
	private MARBENmb MARBENT = null;
	
	private Thread MARBENQ;
	
	boolean MARBENn = false;

	/**
	 * Fields are set in a fixed order, since later steps read values set by earlier ones.
	 */
	public MARBENkf(fr.lanrenix.diameterimpl.MARBENb.MARBENo endpoint, String fqdn, MARBENte config, MARBENwd transport, String realm, boolean initiator, DiameterRoute.LocalAction localAction, DiameterLocalIdentity identity)
	{
		MARBENB = new MARBENjd();
		MARBENj = new DiameterPeerMBeanImpl(this);		
		
		// The argument string is built only when FINER is enabled, so quieter levels skip the
		// concatenation.
		if (MARBEND.isLoggable(Level.FINER))
		{
			String args = z[0] + endpoint + "," + fqdn + "," + config + "," + transport + "," + realm + "," + identity + ")";
			MARBEND.log(Level.FINER, z[9], args);
		}
		else if (MARBEND.isLoggable(Level.FINE))
		{
			MARBEND.log(Level.FINE, z[9], z[3]);
		}
		this.MARBENR = initiator;
		this.MARBENp = realm;
		this.MARBENO = endpoint;
		// Two endpoint values joined by a colon; this key is what the registry lookup below
		// matches on.
		MARBENc = endpoint.MARBENc() + ":" + endpoint.MARBENh();
		this.MARBENib = fqdn;
		this.MARBENN = localAction;
		// Both identities begin equal; MARBENa(DiameterLocalIdentity) later replaces only
		// MARBENcb_2, so MARBENh() keeps the one given here.
		this.MARBENcb_2 = identity;
		this.MARBENX = identity;
		this.MARBENb_2 = transport;
		MARBENx = new MARBENng();
		MARBENg = new MARBENed<>();
		MARBENV = new MARBENed<>();
		MARBENi = new MARBENed<>();		
		this.MARBENfb = new fr.lanrenix.diameterimpl.core.MARBENa.MARBENeb();		
		// MARBENz must exist before MARBENy is built from it and before the lookups below.
		MARBENz = this.MARBENx.MARBENa();
		MARBENy = new MARBENsf(MARBENz);		
		MARBENgb = MARBENz.findApplicationId(z[7]);
		MARBENgb = MARBENz.findApplicationId(z[7]);
		MARBENY = MARBENz.findVendorId(z[7]);
		MARBENL = MARBENz.findAVPCode(MARBENgb, z[6]);
		MARBENZ = MARBENz.findReturnCode(MARBENY, z[5]);
		MARBENU = MARBENz.findReturnCode(MARBENY, z[10]);		
		MARBENK = MARBENz.findCommandCode(MARBENgb, z[11]);
		MARBENH = MARBENz.findCommandCode(MARBENgb, z[2]);
		MARBENs = MARBENz.findCommandCode(MARBENgb, z[1]);
		MARBENh = MARBENz.findCommandCode(MARBENgb, z[8]);                
	
		// MARBENpb() returns this field, so it has to be set before the MARBENpb() calls that
		// follow.
		this.MARBENe = config;
		this.MARBENv = new MARBENif(this, this.MARBENb_2);
		// MARBENG is zero when MARBENgd is built from it.
		this.MARBENG = 0;
		this.MARBENdb = new MARBENgd(this.MARBENG);
		this.MARBENb(this.MARBENpb().MARBENm().MARBENwb());
		// A peer already registered under the same key shares its counter and map
		MARBENkf peer = MARBENoh.MARBENb().MARBENe().MARBENg(this.MARBENc);
		if (null==peer) {
			this.MARBENab = new AtomicLong();		
			this.MARBENw = new ConcurrentHashMap<>();

		}
			else {
			// The instances themselves are reused, so updates made through either peer are seen by
			// both.
			this.MARBENab = peer.MARBENab;			
			this.MARBENw = peer.MARBENw;			
		}		
		this.MARBENpb().MARBENm().MARBENd(this.getFQDN());
		this.MARBENt = this.MARBENpb().MARBENm().MARBENsb();		
		if (MARBEND.isLoggable(Level.FINE)) {
			MARBEND.log(Level.FINE, z[4], z[3]);
		}
	}	
	
	public int MARBENj() {
		return this.MARBENG;
	}
	
	public String MARBENk() {
		return this.MARBENc;
	}	
	
	public String getFQDN() {
		return this.MARBENib;
	}	
	
	/**
	 * A null MARBENe surfaces as a NullPointerException carrying a message.
	 */
	public MARBENkb MARBENfb() {
		try {
			return this.MARBENe.MARBENw();
		} catch (NullPointerException n) {
			throw new NullPointerException(z[151]);		
		}		
	}

	public MARBENwd MARBENo() {
		return this.MARBENb_2;
	}	

	public MARBENte MARBENpb() {
		try {
			return this.MARBENe;
		} catch (NullPointerException n) {
			throw new NullPointerException(z[132]);		
		}		
	}	
	
	public DiameterLocalIdentity MARBENB() {
		return this.MARBENcb_2;
	}
	
	public DiameterLocalIdentity MARBENh() {
		return this.MARBENX;
	}
	
	// Set the new Identity associated with the peer 
	public void MARBENa(DiameterLocalIdentity id) {
		this.MARBENcb_2 = id;
	}

	public MARBENde MARBENv() {
		return this.MARBENz;
	}

	public TransportType MARBENN() {
		return this.MARBENC;
	}
	
	public void MARBENa(TransportType type) {
		this.MARBENC = type;
	}
	
	public SecurityType MARBENT() {
		return this.MARBENa_2;
	}	
	
	public void MARBENa(SecurityType type) {
		this.MARBENa_2 = type;
	}

	/**
	 * Starts the threads and queues only on the first call; every call then runs the MARBENgb()
	 * check.
	 */
	public void MARBENjb() {		
		if (MARBEND.isLoggable(Level.FINE)) {
			MARBEND.log(Level.FINE, z[9], z[154]);
		}
		
		if (!this.MARBENM) {
			this.MARBENQ = new Thread(new MARBENpc(this), z[90]);
			this.MARBENQ.start();
			this.MARBENn = false;
			this.MARBENeb = new Thread(this, z[91] + this.getFQDN() + ")");					
			// Set before the worker thread starts, so its run loop sees the peer as started.
			this.MARBENM = true;
			this.MARBENeb.start();
			this.MARBENg = new MARBENed<>();
			this.MARBENi = new MARBENed<>();	
			this.MARBENbb = new MARBENpb(this.MARBENpb().MARBENm().MARBENt(), this);
			try {
				// A MARBENrc thrown here is only logged; start still completes.
				boolean allow = MARBENe.MARBENx().MARBENm().MARBENa(0L).MARBENM.MARBENgb();
				if (!allow && this.MARBENo) {
					this.MARBENdb.MARBENa(21, this.MARBENv);					
				} else if (MARBEND.isLoggable(Level.FINE)) {					
					MARBEND.log(Level.FINE, z[155]);
				}
			} catch (MARBENrc e) {
				if (MARBEND.isLoggable(Level.FINE)) {
					MARBEND.log(Level.FINE, z[156]);
				}
			}								
		} else {
			try {
				boolean allow = MARBENe.MARBENx().MARBENm().MARBENa(0L).MARBENM.MARBENgb();
				if (!allow && this.MARBENo) {
					this.MARBENdb.MARBENa(21, this.MARBENv);	
				} else if (MARBEND.isLoggable(Level.FINE)) {					
					MARBEND.log(Level.FINE, z[155]);
				}
			} catch (MARBENrc e) {
				if (MARBEND.isLoggable(Level.FINE)) {
				MARBEND.log(Level.FINE, z[156]);
				}
			}			
		}
		MARBEND.log(Level.FINE, z[4], z[154]);
	}
	
	/**
	 * Same start sequence with MARBENpf instead of MARBENpc and no MARBENgb() check; repeat calls
	 * do nothing.
	 */
	public void MARBENC() {
		MARBEND.log(Level.FINE, z[9], z[92]);		
		if (!MARBENM) {
			this.MARBENQ = new Thread(new MARBENpf(this), z[90]);
			this.MARBENQ.start();	
			this.MARBENn = false;
			this.MARBENeb = new Thread(this, z[91] + this.getFQDN() + ")");	
			this.MARBENg = new MARBENed<>();
			this.MARBENi = new MARBENed<>();	
			this.MARBENbb = new MARBENpb(this.MARBENpb().MARBENm().MARBENt(), this);
			this.MARBENM = true;
			this.MARBENeb.start();			
		}			
		MARBEND.log(Level.FINE, z[4], z[92]);
	}
	
	public void MARBENq() {
		MARBEND.log(Level.FINE, z[145]);
		// Cleared first so the worker sees the stop; MARBENbb and MARBENeb may still be null if
		// start never ran.
		this.MARBENM = false;
		if (this.MARBENbb != null) {
			this.MARBENbb.MARBENa();
		}
		if (this.MARBENeb != null) {
			this.MARBENeb.interrupt();
		}
		this.MARBENM();		
		MARBEND.log(Level.FINE, z[144]);
	}	
	
	/**
	 * Needs MARBENQ from an earlier start, and blocks until that thread ends.
	 */
	public void MARBENM() {
		this.MARBENn = true;
		this.MARBENQ.interrupt();
		try {
			if (MARBEND.isLoggable(Level.FINE)) {
				MARBEND.log(Level.FINE, z[35], this.MARBENQ.getName());
			}
			this.MARBENQ.join();			
		} catch (InterruptedException e) {
			if (MARBENm.isLoggable(Level.SEVERE)) {
				MARBENm.log(Level.SEVERE, z[34], this.MARBENQ.getName());
			}			
		}					
		MARBEND.log(Level.FINE, z[33], this.MARBENQ.getName());
	}
		
	public void MARBENi() {
		MARBEND.log(Level.FINE, z[153]);
		// If any step throws, the steps after it are skipped and the error is logged only at
		// FINEST.
		try {
			this.MARBENq();
			this.MARBENgb();
			this.MARBENe.MARBENk().MARBENb(this);
			this.MARBENe.MARBENk().MARBENa(this);
			this.MARBENe.MARBENa_3().MARBENa(this);
			this.MARBENe.MARBENw().MARBENh(this);
		} catch (Exception e) {
			if (MARBEND.isLoggable(Level.FINEST)) {
				MARBEND.log(Level.FINEST, e.getMessage());
			}		
		}
		MARBEND.log(Level.FINE, z[152]);
	}
	
	/**
	 * Only clears the flag; unlike MARBENq(), it neither interrupts nor joins any thread.
	 */
	public void MARBENmb() {
		if (MARBEND.isLoggable(Level.FINE)) {
			MARBEND.log(Level.FINE, z[147]);
		}	
		this.MARBENM = false;
		MARBEND.log(Level.FINE, z[148]);
	}	
	
	public boolean MARBENH() {
		return this.MARBENM;
	}
	
	private static final String[] z;
}
