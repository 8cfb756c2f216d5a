package fr.lanrenix.diameterimpl.core;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.SecurityType;
import fr.lanrenix.diameter.TransportType;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Diameter peer that runs as a Runnable. The three constructors differ only in how the address
 * and host name are supplied; each then builds the same dictionary lookups and joins any peer
 * already registered under the same address.
 */
public class MARBENkf implements Runnable, MARBENx, DiameterPeer
{
	private boolean MARBENM = false;
	/**
	 * The network address for this Peer ("host:port").
	 */
	private String MARBENc;
	/**
	 * The name of the host for this Peer.
	 */
	private String MARBENib;
	private boolean MARBENR;
	private int MARBENG;
	public MARBENed MARBENg;
	public MARBENed MARBENV;
	public MARBENed MARBENi;
	public fr.lanrenix.diameterimpl.core.MARBENa.MARBENeb MARBENfb;
	MARBENte MARBENe;
	private MARBENgd MARBENdb;
	private MARBENsf MARBENy;
	private MARBENng MARBENx;
	private MARBENde MARBENz;
	private MARBENif MARBENv;
	private MARBENwd MARBENb_2;
	/**
	 * This map may be the same instance that another peer with the same address holds, so any
	 * change here is visible to both.
	 */
	public ConcurrentHashMap MARBENw = null;
	private static Logger MARBENm;
	static Logger MARBEND;
	private int MARBENgb;
	private int MARBENY;
	private int MARBENL;
	private int MARBENZ;
	private int MARBENU;
	private int MARBENK;
	/**
	 * This counter may be shared with other peers of the same address, so its value counts across
	 * all of them.
	 */
	private AtomicLong MARBENab;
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
	private int MARBENs;
	private int MARBENh;
	private boolean MARBENo = true;
	private boolean MARBENI = false;
	private int MARBENt = 0;
	private MARBENmb MARBENT = null;
	boolean MARBENn = false;
	static final byte[] MARBENu;
	private static final String[] z;

	public MARBENkf(String peerAddress, MARBENte peerConfig,
			String realmName, boolean isInitiator,
			DiameterRoute.LocalAction action)
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		MARBENB = new MARBENjd();
		MARBENj = new DiameterPeerMBeanImpl( this );
		boolean loggable = MARBEND.isLoggable(Level.FINER);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(loggable)
				MARBEND.log(Level.FINER, z[141], z[142] + peerAddress + "," + peerConfig + ")");
			else
			if(MARBEND.isLoggable(Level.FINE))
				MARBEND.log(Level.FINE, z[139]);
		} else
		if(loggable)
			MARBEND.log(Level.FINE, z[139]);
		MARBENc = peerAddress;
		// The host is the text before the first colon, so an address with no port is used whole.
		String host = peerAddress.split(":")[0];
		init:
		{
			try
			{
				// For an IP literal, getHostName does a reverse DNS lookup, so this constructor
				// can block on the resolver.
				MARBENib = InetAddress.getByName(host).getHostName();
			}
			catch(UnknownHostException e)
			{
				// If the lookup fails, the full "host:port" text stands in as the host name.
				MARBENib = peerAddress;
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
					break init;
				if(MARBEND.isLoggable(Level.FINER))
					MARBEND.log(Level.FINER, z[17], new Object[] {
						e, e.getMessage(), z[140], z[31]
					});
			}
			MARBENR = isInitiator;
			MARBENp = realmName;
			MARBENN = action;
			MARBENg = new MARBENed();
			MARBENV = new MARBENed();
			MARBENi = new MARBENed();
			MARBENfb = new fr.lanrenix.diameterimpl.core.MARBENa.MARBENeb();
			MARBENx = new MARBENng();
			MARBENz = MARBENx.MARBENa();
			// MARBENz must be taken from MARBENx before this line, because the MARBENsf and every
			// code lookup below read that same dictionary.
			MARBENy = new MARBENsf(MARBENz);
			MARBENy.setTimeAVPCorrection(peerConfig.MARBENm().MARBENm());
			MARBENgb = MARBENz.findApplicationId(z[7]);
			MARBENY = MARBENz.findVendorId(z[7]);
			// MARBENgb must already be set, since the AVP and command code lookups are scoped by
			// that application id.
			MARBENL = MARBENz.findAVPCode(MARBENgb, z[6]);
			// The return codes are looked up under the vendor id found just above, so MARBENY has
			// to be assigned first.
			MARBENZ = MARBENz.findReturnCode(MARBENY, z[5]);
			MARBENU = MARBENz.findReturnCode(MARBENY, z[10]);
			MARBENK = MARBENz.findCommandCode(MARBENgb, z[11]);
			MARBENH = MARBENz.findCommandCode(MARBENgb, z[2]);
			MARBENs = MARBENz.findCommandCode(MARBENgb, z[1]);
			MARBENh = MARBENz.findCommandCode(MARBENgb, z[8]);
			MARBENe = peerConfig;
			// MARBENb_2 has no assignment anywhere in this constructor, so MARBENif receives the
			// field's default value.
			MARBENv = new MARBENif( this, MARBENb_2 );
			MARBENG = 0;
			MARBENdb = new MARBENgd(MARBENG);
			MARBENb(MARBENpb().MARBENm().MARBENwb());
		}
		// Share the counter and the map with an existing peer of the same address
		MARBENkf master = MARBENoh.MARBENb().MARBENe().MARBENg(peerAddress);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(null == master)
			{
				// Only the first peer of an address creates the counter and the map. Every later
				// peer of that address reuses them.
				MARBENab = new AtomicLong();
				MARBENw = new ConcurrentHashMap();
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				{
					MARBENab = master.MARBENab;
					MARBENw = master.MARBENw;
				}
			} else
			{
				MARBENab = master.MARBENab;
				MARBENw = master.MARBENw;
			}
		} else
		{
			MARBENw = master.MARBENw;
		}
		MARBENpb().MARBENm().MARBENd(getFQDN());
		MARBENt = MARBENpb().MARBENm().MARBENsb();
		if(MARBEND.isLoggable(Level.FINE) || _fr_lanrenix_assembly_EVENTDIE_ != 0)
			MARBEND.log(Level.FINE, z[143]);
	}

	/**
	 * Returns two characters from MARBENu for each byte, high nibble first, and adds a space after
	 * every fourth byte. For example, 6 bytes give 12 characters plus one space, 13 in all. An
	 * empty array gives "", and a null array throws NullPointerException.
	 */
	public static String MARBENe(byte bytes[])
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		StringBuilder result = new StringBuilder(2 * bytes.length + bytes.length % 4);
		for(int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xff keeps negative bytes in the range 0..255, so both nibble indexes
			// fall in 0..15.
			int b = bytes[i] & 0xff;
			result.append((char)MARBENu[b >> 4]);
			result.append((char)MARBENu[b & 0xf]);
			if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				break;
			if(_fr_lanrenix_assembly_EVENTDIE_ == 0 && i % 4 == 3)
				result.append(" ");
			if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				break;
		}

		return result.toString();
	}

	public MARBENkf(String peerAddress, String peerHostName,
			MARBENte peerConfig, MARBENwd peerSettings, String peerRealm,
			boolean isInitiator, DiameterRoute.LocalAction action)
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		MARBENB = new MARBENjd();
		MARBENj = new DiameterPeerMBeanImpl( this );
		boolean loggable = MARBEND.isLoggable(Level.FINER);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(loggable)
				MARBEND.log(Level.FINER, z[9], z[0] + peerAddress + "," + peerHostName + "," + peerConfig + "," + peerSettings + "," + peerRealm + ")");
			else
			if(MARBEND.isLoggable(Level.FINE))
				MARBEND.log(Level.FINE, z[9], z[3]);
		} else
		if(loggable)
			MARBEND.log(Level.FINE, z[9], z[3]);
		MARBENR = isInitiator;
		MARBENp = peerRealm;
		MARBENc = peerAddress;
		MARBENib = peerHostName;
		MARBENN = action;
		MARBENb_2 = peerSettings;
		MARBENx = new MARBENng();
		MARBENg = new MARBENed();
		MARBENV = new MARBENed();
		MARBENi = new MARBENed();
		MARBENfb = new fr.lanrenix.diameterimpl.core.MARBENa.MARBENeb();
		MARBENz = MARBENx.MARBENa();
		MARBENy = new MARBENsf(MARBENz);
		MARBENy.setTimeAVPCorrection(peerConfig.MARBENm().MARBENm());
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
		MARBENe = peerConfig;
		MARBENv = new MARBENif( this, MARBENb_2 );
		MARBENG = 0;
		MARBENdb = new MARBENgd(MARBENG);
		MARBENb(MARBENpb().MARBENm().MARBENwb());
		// Share the counter and the map with an existing peer of the same address
		MARBENkf master = MARBENoh.MARBENb().MARBENe().MARBENg(peerAddress);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(null == master)
			{
				MARBENab = new AtomicLong();
				MARBENw = new ConcurrentHashMap();
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				{
					MARBENab = master.MARBENab;
					MARBENw = master.MARBENw;
				}
			} else
			{
				MARBENab = master.MARBENab;
				MARBENw = master.MARBENw;
			}
		} else
		{
			MARBENw = master.MARBENw;
		}
		MARBENpb().MARBENm().MARBENd(getFQDN());
		MARBENt = MARBENpb().MARBENm().MARBENsb();
		if(MARBEND.isLoggable(Level.FINE) || _fr_lanrenix_assembly_EVENTDIE_ != 0)
			MARBEND.log(Level.FINE, z[4], z[3]);
	}

	public MARBENkf(fr.lanrenix.diameterimpl.MARBENb.MARBENo endpoint,
			String peerHostName, MARBENte peerConfig,
			MARBENwd peerSettings, String peerRealm, boolean isInitiator,
			DiameterRoute.LocalAction action)
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		MARBENB = new MARBENjd();
		MARBENj = new DiameterPeerMBeanImpl( this );
		boolean loggable = MARBEND.isLoggable(Level.FINER);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(loggable)
				MARBEND.log(Level.FINER, z[9], z[0] + endpoint + "," + peerHostName + "," + peerConfig + "," + peerSettings + "," + peerRealm + ")");
			else
			if(MARBEND.isLoggable(Level.FINE))
				MARBEND.log(Level.FINE, z[9], z[3]);
		} else
		if(loggable)
			MARBEND.log(Level.FINE, z[9], z[3]);
		MARBENR = isInitiator;
		MARBENp = peerRealm;
		MARBENO = endpoint;
		// The address is rebuilt in the same "host:port" form that the other constructors receive,
		// so the registry lookup below matches peers created either way.
		MARBENc = endpoint.MARBENc() + ":" + endpoint.MARBENh();
		MARBENib = peerHostName;
		MARBENN = action;
		MARBENb_2 = peerSettings;
		MARBENx = new MARBENng();
		MARBENg = new MARBENed();
		MARBENV = new MARBENed();
		MARBENi = new MARBENed();
		MARBENfb = new fr.lanrenix.diameterimpl.core.MARBENa.MARBENeb();
		MARBENz = MARBENx.MARBENa();
		MARBENy = new MARBENsf(MARBENz);
		MARBENy.setTimeAVPCorrection(peerConfig.MARBENm().MARBENm());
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
		MARBENe = peerConfig;
		MARBENv = new MARBENif( this, MARBENb_2 );
		MARBENG = 0;
		MARBENdb = new MARBENgd(MARBENG);
		MARBENb(MARBENpb().MARBENm().MARBENwb());
		// Share the counter and the map with an existing peer of the same address
		MARBENkf master = MARBENoh.MARBENb().MARBENe().MARBENg(MARBENc);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(null == master)
			{
				MARBENab = new AtomicLong();
				MARBENw = new ConcurrentHashMap();
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				{
					MARBENab = master.MARBENab;
					MARBENw = master.MARBENw;
				}
			} else
			{
				MARBENab = master.MARBENab;
				MARBENw = master.MARBENw;
			}
		} else
		{
			MARBENw = master.MARBENw;
		}
		MARBENpb().MARBENm().MARBENd(getFQDN());
		MARBENt = MARBENpb().MARBENm().MARBENsb();
		if(MARBEND.isLoggable(Level.FINE) || _fr_lanrenix_assembly_EVENTDIE_ != 0)
			MARBEND.log(Level.FINE, z[4], z[3]);
	}

}
