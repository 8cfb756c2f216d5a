package fr.lanrenix.diameterimpl.core;
import fr.lanrenix.diameter.DiameterPeer;
import java.util.logging.Logger;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.SecurityType;
import fr.lanrenix.diameter.TransportType;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import fr.lanrenix.diameter.DiameterLocalIdentity;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameterimpl.MARBENb.TcpConnection;
import fr.lanrenix.diameterimpl.MARBENb.TransportException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterEventCapabilityExchangeSendFailure;
import fr.lanrenix.diameter.DiameterEventCapabilityExchangeSendSuccess;
import fr.lanrenix.diameter.DiameterEventCapabilityUpdateSendFailure;
import fr.lanrenix.diameter.DiameterEventCapabilityUpdateSendSuccess;
import fr.lanrenix.diameter.DiameterStatus;
import java.util.Properties;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionErrorEvent;
import fr.lanrenix.diameter.proxy.DiameterProxyAgentListener;
import fr.lanrenix.diameter.relay.DiameterRelayAgentListener;
import fr.lanrenix.diameter.DiameterVendorApplication;
import fr.lanrenix.diameterimpl.core.MARBENe.PeerState;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A Diameter peer that runs as a Runnable. The constructors differ only in how the address
 * and host name are supplied; each then builds the same dictionary lookups and joins any peer
 * already registered under the same address.
 * Peer that is also the Runnable for its own worker thread; running tells whether start has run
 * and stop has not.
 * Worker loop that takes queued items from inQueue and dispatches each by its PeerQueueItemType kind:
 * DOWNSTREAM, UPSTREAM, TRANSPORTEVNT or DISCONNECT.
 */
public class MARBENkf implements Runnable, MARBENx, DiameterPeer {
    private static final long serialVersionUID = -4684403083222469933L;

    private DiameterEncoderImpl encoder;

    private static Logger logger;
    static Logger traceLogger;
    protected static final String HA_CACHE_NAME;

    static final byte[] HEX_DIGITS;

    private static final String[] z = new String[157];

    static {
        HA_CACHE_NAME = z(z(""));
        z[0] = z(z(""));
        z[1] = z(z(""));
        z[2] = z(z(""));
        z[3] = z(z(""));
        z[4] = z(z(""));
        z[5] = z(z(""));
        z[6] = z(z(""));
        z[7] = z(z(""));
        z[8] = z(z(""));
        z[9] = z(z(""));
        z[10] = z(z(""));
        z[11] = z(z(""));
        z[12] = z(z(""));
        z[13] = z(z(""));
        z[14] = z(z(""));
        z[15] = z(z(""));
        z[16] = z(z(""));
        z[17] = z(z(""));
        z[18] = z(z(""));
        z[19] = z(z(""));
        z[20] = z(z(""));
        z[21] = z(z(""));
        z[22] = z(z(""));
        z[23] = z(z(""));
        z[24] = z(z(""));
        z[25] = z(z(""));
        z[26] = z(z(""));
        z[27] = z(z(""));
        z[28] = z(z(""));
        z[29] = z(z(""));
        z[30] = z(z(""));
        z[31] = z(z(""));
        z[32] = z(z(""));
        z[33] = z(z(""));
        z[34] = z(z(""));
        z[35] = z(z(""));
        z[36] = z(z(""));
        z[37] = z(z(""));
        z[38] = z(z(""));
        z[39] = z(z(""));
        z[40] = z(z(""));
        z[41] = z(z(""));
        z[42] = z(z(""));
        z[43] = z(z(""));
        z[44] = z(z(""));
        z[45] = z(z(""));
        z[46] = z(z(""));
        z[47] = z(z(""));
        z[48] = z(z(""));
        z[49] = z(z(""));
        z[50] = z(z(""));
        z[51] = z(z(""));
        z[52] = z(z(""));
        z[53] = z(z(""));
        z[54] = z(z(""));
        z[55] = z(z(""));
        z[56] = z(z(""));
        z[57] = z(z(""));
        z[58] = z(z(""));
        z[59] = z(z(""));
        z[60] = z(z(""));
        z[61] = z(z(""));
        z[62] = z(z(""));
        z[63] = z(z(""));
        z[64] = z(z(""));
        z[65] = z(z(""));
        z[66] = z(z(""));
        z[67] = z(z(""));
        z[68] = z(z(""));
        z[69] = z(z(""));
        z[70] = z(z(""));
        z[71] = z(z(""));
        z[72] = z(z(""));
        z[73] = z(z(""));
        z[74] = z(z(""));
        z[75] = z(z(""));
        z[76] = z(z(""));
        z[77] = z(z(""));
        z[78] = z(z(""));
        z[79] = z(z(""));
        z[80] = z(z(""));
        z[81] = z(z(""));
        z[82] = z(z(""));
        z[83] = z(z(""));
        z[84] = z(z(""));
        z[85] = z(z(""));
        z[86] = z(z(""));
        z[87] = z(z(""));
        z[88] = z(z(""));
        z[89] = z(z(""));
        z[90] = z(z(""));
        z[91] = z(z(""));
        z[92] = z(z(""));
        z[93] = z(z(""));
        z[94] = z(z(""));
        z[95] = z(z(""));
        z[96] = z(z(""));
        z[97] = z(z(""));
        z[98] = z(z(""));
        z[99] = z(z(""));
        z[100] = z(z(""));
        z[101] = z(z(""));
        z[102] = z(z(""));
        z[103] = z(z(""));
        z[104] = z(z(""));
        z[105] = z(z(""));
        z[106] = z(z(""));
        z[107] = z(z(""));
        z[108] = z(z(""));
        z[109] = z(z(""));
        z[110] = z(z(""));
        z[111] = z(z(""));
        z[112] = z(z(""));
        z[113] = z(z(""));
        z[114] = z(z(""));
        z[115] = z(z(""));
        z[116] = z(z(""));
        z[117] = z(z(""));
        z[118] = z(z(""));
        z[119] = z(z(""));
        z[120] = z(z(""));
        z[121] = z(z(""));
        z[122] = z(z(""));
        z[123] = z(z(""));
        z[124] = z(z(""));
        z[125] = z(z(""));
        z[126] = z(z(""));
        z[127] = z(z(""));
        z[128] = z(z(""));
        z[129] = z(z(""));
        z[130] = z(z(""));
        z[131] = z(z(""));
        z[132] = z(z(""));
        z[133] = z(z(""));
        z[134] = z(z(""));
        z[135] = z(z(""));
        z[136] = z(z(""));
        z[137] = z(z(""));
        z[138] = z(z(""));
        z[139] = z(z(""));
        z[140] = z(z(""));
        z[141] = z(z(""));
        z[142] = z(z(""));
        z[143] = z(z(""));
        z[144] = z(z(""));
        z[145] = z(z(""));
        z[146] = z(z(""));
        z[147] = z(z(""));
        z[148] = z(z(""));
        z[149] = z(z(""));
        z[150] = z(z(""));
        z[151] = z(z(""));
        z[152] = z(z(""));
        z[153] = z(z(""));
        z[154] = z(z(""));
        z[155] = z(z(""));
        z[156] = z(z(""));
        logger = Logger.getLogger(z(z("")));
        traceLogger = GatedLogger.getLogger(z(z("")));
        HEX_DIGITS = new byte[]{
                0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
                0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 //0..9,A..F
        };
    }
	private boolean running = false;
	/**
	 * The network address for this Peer ("host:port").
	 */
	private String address;
	/**
	 * The name of the host for this Peer.
	 */
	private String fqdn;
	private boolean initiator;
	private int tableDimension;
	public FifoQueue inQueue;
	public FifoQueue messageInQueue;
	public FifoQueue outQueue;
	public fr.lanrenix.diameterimpl.core.MARBENa.SavedMessageQueue savedMessages;
	PeerManager peerManager;
	private PeerStateTable transitionTable;
	private DiameterDecoderImpl decoder;
	private DiameterDictionaryImpl dictionary;
	private PeerStateMachine stateMachine;
	private ConnectionSide connectionMode;
	/**
	 * Pending requests: the hop-by-hop id of a sent request maps to its encoded bytes, which
	 * incoming answers are matched against.
	 * This map may be the same instance that another peer with the same address holds, so any
	 * change here is visible to both.
	 */
	public ConcurrentHashMap pendingRequests = null;
	private int baseApplicationId;
	private int baseVendorId;
	private int resultCodeAvpCode;
	private int tooBusyResultCode;
	private int loopDetectedResultCode;
	private int ceCommandCode;
	/**
	 * This counter may be shared with other peers of the same address, so its value counts across
	 * all of them.
	 */
	private AtomicLong hopByHopCounter;
	private Thread workerThread;
	private DiameterPeerMBeanImpl mBean = null;
	private PeerCounters counters = null;
	private int MARBENP = 0;
	private String realm;
	public DiameterRoute.LocalAction localAction = null;
	boolean MARBENq = false;
	private boolean paused = false;
	private TransportType transportType = null;
	private SecurityType securityType = null;
	fr.lanrenix.diameterimpl.MARBENb.TransportEndpoint remoteEndpoint = null;
	private String originRealm = null;
	private boolean MARBENlb = false;
	private int cuCommandCode;
	PeerRemovalTask removalTask;
	private boolean MARBENhb = false;
	private DiameterPeer.TrafficState trafficState = DiameterPeer.TrafficState.ENABLE_ALL;
	private int dwCommandCode;
	private int dpCommandCode;
	private boolean autoStart = true;
	private boolean cleanupScheduled = false;
	private int cleanupDelay = 0;
	private CleanupTask cleanupTask = null;
	boolean pollStopped = false;
	private DiameterLocalIdentity localIdentity;
	private DiameterLocalIdentity initialLocalIdentity;	
	private String MARBENk;
	TimeoutTracker timeoutTracker;
	private Thread pollThread;
    private long MARBENl;
    private Properties properties;
    PeerTimeoutTask timeoutTask;
    private boolean MARBENA;
	private TcpConnection responderConnection; // exchanger of the R_CONNECTION side
	private TcpConnection initiatorConnection; // exchanger of the I_CONNECTION side
    private boolean MARBENJ;

	public MARBENkf(String peerAddress, PeerManager peerConfig,
			String realmName, boolean isInitiator,
			DiameterRoute.LocalAction action)
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		counters = new PeerCounters();
		mBean = new DiameterPeerMBeanImpl( this );
		boolean loggable = traceLogger.isLoggable(Level.FINER);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(loggable)
				traceLogger.log(Level.FINER, z[141], z[142] + peerAddress + "," + peerConfig + ")");
			else
			if(traceLogger.isLoggable(Level.FINE))
				traceLogger.log(Level.FINE, z[139]);
		} else
		if(loggable)
			traceLogger.log(Level.FINE, z[139]);
		address = peerAddress;
		// The host is the text before the first colon, so an address with no port is used whole.
		String host = peerAddress.split(":")[0];
		init:
		{
			try
			{
				// For an IP literal, getHostName does a reverse DNS lookup, so this constructor
				// can block on the resolver.
				fqdn = InetAddress.getByName(host).getHostName();
			}
			catch(UnknownHostException e)
			{
				// If the lookup fails, the full "host:port" text stands in as the host name.
				fqdn = peerAddress;
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
					break init;
				if(traceLogger.isLoggable(Level.FINER))
					traceLogger.log(Level.FINER, z[17], new Object[] {
						e, e.getMessage(), z[140], z[31]
					});
			}
			initiator = isInitiator;
			realm = realmName;
			localAction = action;
			inQueue = new FifoQueue();
			messageInQueue = new FifoQueue();
			outQueue = new FifoQueue();
			savedMessages = new fr.lanrenix.diameterimpl.core.MARBENa.SavedMessageQueue();
			encoder = new DiameterEncoderImpl();
			dictionary = encoder.getDictionary();
			// dictionary must be taken from encoder before this line, because the DiameterDecoderImpl and every
			// code lookup below read that same dictionary.
			decoder = new DiameterDecoderImpl(dictionary);
			decoder.setTimeAVPCorrection(peerConfig.getStack().isTimeAvpCorrection());
			baseApplicationId = dictionary.findApplicationId(z[7]);
			baseVendorId = dictionary.findVendorId(z[7]);
			// baseApplicationId must already be set, since the AVP and command code lookups are scoped by
			// that application id.
			resultCodeAvpCode = dictionary.findAVPCode(baseApplicationId, z[6]);
			// The return codes are looked up under the vendor id found just above, so baseVendorId has
			// to be assigned first.
			tooBusyResultCode = dictionary.findReturnCode(baseVendorId, z[5]);
			loopDetectedResultCode = dictionary.findReturnCode(baseVendorId, z[10]);
			ceCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[11]), PeerStateMachine.CMD_CE);
			cuCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[2]), PeerStateMachine.CMD_CU);
			dwCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[1]), PeerStateMachine.CMD_DW);
			dpCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[8]), PeerStateMachine.CMD_DP);
			peerManager = peerConfig;
			// connectionMode has no assignment anywhere in this constructor, so PeerStateMachine receives the
			// field's default value.
			stateMachine = new PeerStateMachine( this, connectionMode );
			tableDimension = 0;
			transitionTable = new PeerStateTable(tableDimension);
			setPaused(getPeerManager().getStack().isPeerPaused());
		}
		// Share the counter and the map with an existing peer of the same address
		MARBENkf master = ConnectionRegistry.getInstance().getHandler().findPeerByAddress(peerAddress);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(null == master)
			{
				// Only the first peer of an address creates the counter and the map. Every later
				// peer of that address reuses them.
				hopByHopCounter = new AtomicLong();
				pendingRequests = new ConcurrentHashMap();
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				{
					hopByHopCounter = master.hopByHopCounter;
					pendingRequests = master.pendingRequests;
				}
			} else
			{
				hopByHopCounter = master.hopByHopCounter;
				pendingRequests = master.pendingRequests;
			}
		} else
		{
			pendingRequests = master.pendingRequests;
		}
		getPeerManager().getStack().addPeerFQDN(getFQDN());
		cleanupDelay = getPeerManager().getStack().getPeerCleanupDelay();
		if(traceLogger.isLoggable(Level.FINE) || _fr_lanrenix_assembly_EVENTDIE_ != 0)
			traceLogger.log(Level.FINE, z[143]);
	}

	/**
	 * Returns two characters from HEX_DIGITS for each byte, high nibble first, and adds a space after
	 * every fourth byte. For example, 6 bytes give 12 characters plus one space, 13 in all. An
	 * empty array gives "", and a null array throws NullPointerException.
	 */
	public static String toHex(byte bytes[])
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		StringBuilder result = new StringBuilder(2 * bytes.length + bytes.length % 4);
		for(int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xff keeps negative bytes in the range 0..255, so both nibble indexes
			// fall in 0..15.
			int b = bytes[i] & 0xff;
			result.append((char)HEX_DIGITS[b >> 4]);
			result.append((char)HEX_DIGITS[b & 0xf]);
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
			PeerManager peerConfig, ConnectionSide peerSettings, String peerRealm,
			boolean isInitiator, DiameterRoute.LocalAction action)
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		counters = new PeerCounters();
		mBean = new DiameterPeerMBeanImpl( this );
		boolean loggable = traceLogger.isLoggable(Level.FINER);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(loggable)
				traceLogger.log(Level.FINER, z[9], z[0] + peerAddress + "," + peerHostName + "," + peerConfig + "," + peerSettings + "," + peerRealm + ")");
			else
			if(traceLogger.isLoggable(Level.FINE))
				traceLogger.log(Level.FINE, z[9], z[3]);
		} else
		if(loggable)
			traceLogger.log(Level.FINE, z[9], z[3]);
		initiator = isInitiator;
		realm = peerRealm;
		address = peerAddress;
		fqdn = peerHostName;
		localAction = action;
		connectionMode = peerSettings;
		encoder = new DiameterEncoderImpl();
		inQueue = new FifoQueue();
		messageInQueue = new FifoQueue();
		outQueue = new FifoQueue();
		savedMessages = new fr.lanrenix.diameterimpl.core.MARBENa.SavedMessageQueue();
		dictionary = encoder.getDictionary();
		decoder = new DiameterDecoderImpl(dictionary);
		decoder.setTimeAVPCorrection(peerConfig.getStack().isTimeAvpCorrection());
		baseApplicationId = dictionary.findApplicationId(z[7]);
		baseApplicationId = dictionary.findApplicationId(z[7]);
		baseVendorId = dictionary.findVendorId(z[7]);
		resultCodeAvpCode = dictionary.findAVPCode(baseApplicationId, z[6]);
		tooBusyResultCode = dictionary.findReturnCode(baseVendorId, z[5]);
		loopDetectedResultCode = dictionary.findReturnCode(baseVendorId, z[10]);
		ceCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[11]), PeerStateMachine.CMD_CE);
		cuCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[2]), PeerStateMachine.CMD_CU);
		dwCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[1]), PeerStateMachine.CMD_DW);
		dpCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[8]), PeerStateMachine.CMD_DP);
		peerManager = peerConfig;
		stateMachine = new PeerStateMachine( this, connectionMode );
		tableDimension = 0;
		transitionTable = new PeerStateTable(tableDimension);
		setPaused(getPeerManager().getStack().isPeerPaused());
		// Share the counter and the map with an existing peer of the same address
		MARBENkf master = ConnectionRegistry.getInstance().getHandler().findPeerByAddress(peerAddress);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(null == master)
			{
				hopByHopCounter = new AtomicLong();
				pendingRequests = new ConcurrentHashMap();
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				{
					hopByHopCounter = master.hopByHopCounter;
					pendingRequests = master.pendingRequests;
				}
			} else
			{
				hopByHopCounter = master.hopByHopCounter;
				pendingRequests = master.pendingRequests;
			}
		} else
		{
			pendingRequests = master.pendingRequests;
		}
		getPeerManager().getStack().addPeerFQDN(getFQDN());
		cleanupDelay = getPeerManager().getStack().getPeerCleanupDelay();
		if(traceLogger.isLoggable(Level.FINE) || _fr_lanrenix_assembly_EVENTDIE_ != 0)
			traceLogger.log(Level.FINE, z[4], z[3]);
	}

	public MARBENkf(fr.lanrenix.diameterimpl.MARBENb.TransportEndpoint endpoint,
			String peerHostName, PeerManager peerConfig,
			ConnectionSide peerSettings, String peerRealm, boolean isInitiator,
			DiameterRoute.LocalAction action)
	{
		int _fr_lanrenix_assembly_EVENTDIE_ = MARBENa.EVENTDIE;
		counters = new PeerCounters();
		mBean = new DiameterPeerMBeanImpl( this );
		boolean loggable = traceLogger.isLoggable(Level.FINER);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(loggable)
				traceLogger.log(Level.FINER, z[9], z[0] + endpoint + "," + peerHostName + "," + peerConfig + "," + peerSettings + "," + peerRealm + ")");
			else
			if(traceLogger.isLoggable(Level.FINE))
				traceLogger.log(Level.FINE, z[9], z[3]);
		} else
		if(loggable)
			traceLogger.log(Level.FINE, z[9], z[3]);
		initiator = isInitiator;
		realm = peerRealm;
		remoteEndpoint = endpoint;
		// The address is rebuilt in the same "host:port" form that the other constructors receive,
		// so the registry lookup below matches peers created either way.
		address = endpoint.getHost() + ":" + endpoint.getPort();
		fqdn = peerHostName;
		localAction = action;
		connectionMode = peerSettings;
		encoder = new DiameterEncoderImpl();
		inQueue = new FifoQueue();
		messageInQueue = new FifoQueue();
		outQueue = new FifoQueue();
		savedMessages = new fr.lanrenix.diameterimpl.core.MARBENa.SavedMessageQueue();
		dictionary = encoder.getDictionary();
		decoder = new DiameterDecoderImpl(dictionary);
		decoder.setTimeAVPCorrection(peerConfig.getStack().isTimeAvpCorrection());
		baseApplicationId = dictionary.findApplicationId(z[7]);
		baseApplicationId = dictionary.findApplicationId(z[7]);
		baseVendorId = dictionary.findVendorId(z[7]);
		resultCodeAvpCode = dictionary.findAVPCode(baseApplicationId, z[6]);
		tooBusyResultCode = dictionary.findReturnCode(baseVendorId, z[5]);
		loopDetectedResultCode = dictionary.findReturnCode(baseVendorId, z[10]);
		ceCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[11]), PeerStateMachine.CMD_CE);
		cuCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[2]), PeerStateMachine.CMD_CU);
		dwCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[1]), PeerStateMachine.CMD_DW);
		dpCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[8]), PeerStateMachine.CMD_DP);
		peerManager = peerConfig;
		stateMachine = new PeerStateMachine( this, connectionMode );
		tableDimension = 0;
		transitionTable = new PeerStateTable(tableDimension);
		setPaused(getPeerManager().getStack().isPeerPaused());
		// Share the counter and the map with an existing peer of the same address
		MARBENkf master = ConnectionRegistry.getInstance().getHandler().findPeerByAddress(address);
		if(_fr_lanrenix_assembly_EVENTDIE_ == 0)
		{
			if(null == master)
			{
				hopByHopCounter = new AtomicLong();
				pendingRequests = new ConcurrentHashMap();
				if(_fr_lanrenix_assembly_EVENTDIE_ != 0)
				{
					hopByHopCounter = master.hopByHopCounter;
					pendingRequests = master.pendingRequests;
				}
			} else
			{
				hopByHopCounter = master.hopByHopCounter;
				pendingRequests = master.pendingRequests;
			}
		} else
		{
			pendingRequests = master.pendingRequests;
		}
		getPeerManager().getStack().addPeerFQDN(getFQDN());
		cleanupDelay = getPeerManager().getStack().getPeerCleanupDelay();
		if(traceLogger.isLoggable(Level.FINE) || _fr_lanrenix_assembly_EVENTDIE_ != 0)
			traceLogger.log(Level.FINE, z[4], z[3]);
	}

	
	
	
	
	
	
	
	
	


	
	
	
	

	/**
	 * Fields are set in a fixed order, since later steps read values set by earlier ones.
	 */
	public MARBENkf(fr.lanrenix.diameterimpl.MARBENb.TransportEndpoint endpoint, String fqdn, PeerManager config, ConnectionSide transport, String realm, boolean initiator, DiameterRoute.LocalAction localAction, DiameterLocalIdentity identity)
	{
		counters = new PeerCounters();
		mBean = new DiameterPeerMBeanImpl(this);		
		
		// The argument string is built only when FINER is enabled, so quieter levels skip the
		// concatenation.
		if (traceLogger.isLoggable(Level.FINER))
		{
			String args = z[0] + endpoint + "," + fqdn + "," + config + "," + transport + "," + realm + "," + identity + ")";
			traceLogger.log(Level.FINER, z[9], args);
		}
		else if (traceLogger.isLoggable(Level.FINE))
		{
			traceLogger.log(Level.FINE, z[9], z[3]);
		}
		this.initiator = initiator;
		this.realm = realm;
		this.remoteEndpoint = endpoint;
		// Two endpoint values joined by a colon; this key is what the registry lookup below
		// matches on.
		address = endpoint.getHost() + ":" + endpoint.getPort();
		this.fqdn = fqdn;
		this.localAction = localAction;
		// Both identities begin equal; setLocalIdentity(DiameterLocalIdentity) later replaces only
		// localIdentity, so getInitialLocalIdentity() keeps the one given here.
		this.localIdentity = identity;
		this.initialLocalIdentity = identity;
		this.connectionMode = transport;
		encoder = new DiameterEncoderImpl();
		inQueue = new FifoQueue<>();
		messageInQueue = new FifoQueue<>();
		outQueue = new FifoQueue<>();		
		this.savedMessages = new fr.lanrenix.diameterimpl.core.MARBENa.SavedMessageQueue();		
		// dictionary must exist before decoder is built from it and before the lookups below.
		dictionary = this.encoder.getDictionary();
		decoder = new DiameterDecoderImpl(dictionary);		
		baseApplicationId = dictionary.findApplicationId(z[7]);
		baseApplicationId = dictionary.findApplicationId(z[7]);
		baseVendorId = dictionary.findVendorId(z[7]);
		resultCodeAvpCode = dictionary.findAVPCode(baseApplicationId, z[6]);
		tooBusyResultCode = dictionary.findReturnCode(baseVendorId, z[5]);
		loopDetectedResultCode = dictionary.findReturnCode(baseVendorId, z[10]);		
		ceCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[11]), PeerStateMachine.CMD_CE);
		cuCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[2]), PeerStateMachine.CMD_CU);
		dwCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[1]), PeerStateMachine.CMD_DW);
		dpCommandCode = baseCode(dictionary.findCommandCode(baseApplicationId, z[8]), PeerStateMachine.CMD_DP);                
	
		// getPeerManager() returns this field, so it has to be set before the getPeerManager() calls that
		// follow.
		this.peerManager = config;
		this.stateMachine = new PeerStateMachine(this, this.connectionMode);
		// tableDimension is zero when PeerStateTable is built from it.
		this.tableDimension = 0;
		this.transitionTable = new PeerStateTable(this.tableDimension);
		this.setPaused(this.getPeerManager().getStack().isPeerPaused());
		// A peer already registered under the same key shares its counter and map
		MARBENkf peer = ConnectionRegistry.getInstance().getHandler().findPeerByAddress(this.address);
		if (null==peer) {
			this.hopByHopCounter = new AtomicLong();		
			this.pendingRequests = new ConcurrentHashMap<>();

		}
			else {
			// The instances themselves are reused, so updates made through either peer are seen by
			// both.
			this.hopByHopCounter = peer.hopByHopCounter;			
			this.pendingRequests = peer.pendingRequests;			
		}		
		this.getPeerManager().getStack().addPeerFQDN(this.getFQDN());
		this.cleanupDelay = this.getPeerManager().getStack().getPeerCleanupDelay();		
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, z[4], z[3]);
		}
	}	
	
	public int getTableDimension() {
		return this.tableDimension;
	}
	
	public String getAddress() {
		return this.address;
	}	
	
	public String getFQDN() {
		return this.fqdn;
	}	
	
	/**
	 * A null peerManager surfaces as a NullPointerException carrying a message.
	 */
	public RoutingTable getRouteTable() {
		try {
			return this.peerManager.getRouteTable();
		} catch (NullPointerException n) {
			throw new NullPointerException(z[151]);		
		}		
	}

	public ConnectionSide getConnectionMode() {
		return this.connectionMode;
	}	

	public PeerManager getPeerManager() {
		try {
			return this.peerManager;
		} catch (NullPointerException n) {
			throw new NullPointerException(z[132]);		
		}		
	}	
	
	public DiameterLocalIdentity getLocalIdentity() {
		return this.localIdentity;
	}
	
	public DiameterLocalIdentity getInitialLocalIdentity() {
		return this.initialLocalIdentity;
	}
	
	// Set the new Identity associated with the peer 
	public void setLocalIdentity(DiameterLocalIdentity id) {
		this.localIdentity = id;
	}

	public DiameterDictionaryImpl getDictionary() {
		return this.dictionary;
	}

	public TransportType getTransportType() {
		return this.transportType;
	}
	
	public void setTransportType(TransportType type) {
		this.transportType = type;
	}
	
	public SecurityType getSecurityType() {
		return this.securityType;
	}	
	
	public void setSecurityType(SecurityType type) {
		this.securityType = type;
	}

	/**
	 * Starts the threads and queues only on the first call; every call then runs the isPeerPassiveStart()
	 * check.
	 */
	public synchronized void start() {		
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, z[9], z[154]);
		}
		
		if (!this.running) {
			this.pollThread = new Thread(new PollRunnableOne(this), z[90]);
			this.pollThread.start();
			this.pollStopped = false;
			this.workerThread = new Thread(this, z[91] + this.getFQDN() + ")");					
			// Set before the worker thread starts, so its run loop sees the peer as started.
			this.running = true;
			this.inQueue = new FifoQueue<>();
			this.outQueue = new FifoQueue<>();	
			this.workerThread.start();
			this.timeoutTracker = new TimeoutTracker(this.getPeerManager().getStack().getRequestTimeout(), this);
			try {
				// A NoSuchApplicationException thrown here is only logged; start still completes.
				boolean allow = peerManager.getRouter().getApplicationRegistry().get(0L).diameterStack.isPeerPassiveStart();
				if (!allow && this.autoStart) {
					this.transitionTable.visit(PeerStateMachine.EV_START, this.stateMachine);					
				} else if (traceLogger.isLoggable(Level.FINE)) {					
					traceLogger.log(Level.FINE, z[155]);
				}
			} catch (NoSuchApplicationException e) {
				if (traceLogger.isLoggable(Level.FINE)) {
					traceLogger.log(Level.FINE, z[156]);
				}
			}								
		} else {
			try {
				boolean allow = peerManager.getRouter().getApplicationRegistry().get(0L).diameterStack.isPeerPassiveStart();
				if (!allow && this.autoStart) {
					this.transitionTable.visit(PeerStateMachine.EV_START, this.stateMachine);	
				} else if (traceLogger.isLoggable(Level.FINE)) {					
					traceLogger.log(Level.FINE, z[155]);
				}
			} catch (NoSuchApplicationException e) {
				if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, z[156]);
				}
			}			
		}
		traceLogger.log(Level.FINE, z[4], z[154]);
	}
	
	/**
	 * Same start sequence with PollRunnableTwo instead of PollRunnableOne and no isPeerPassiveStart() check; repeat calls
	 * do nothing.
	 */
	public synchronized void startResponder() {
		traceLogger.log(Level.FINE, z[9], z[92]);		
		if (!running) {
			this.pollThread = new Thread(new PollRunnableTwo(this), z[90]);
			this.pollThread.start();	
			this.pollStopped = false;
			this.workerThread = new Thread(this, z[91] + this.getFQDN() + ")");	
			this.inQueue = new FifoQueue<>();
			this.outQueue = new FifoQueue<>();	
			this.timeoutTracker = new TimeoutTracker(this.getPeerManager().getStack().getRequestTimeout(), this);
			this.running = true;
			this.workerThread.start();			
		}			
		traceLogger.log(Level.FINE, z[4], z[92]);
	}
	
	public void stop() {
		traceLogger.log(Level.FINE, z[145]);
		// Cleared first so the worker sees the stop; timeoutTracker and workerThread may still be null if
		// start never ran.
		this.running = false;
		if (this.timeoutTracker != null) {
			this.timeoutTracker.stop();
		}
		if (this.workerThread != null) {
			this.workerThread.interrupt();
		}
		this.stopPollThread();		
		traceLogger.log(Level.FINE, z[144]);
	}	
	
	/**
	 * Needs pollThread from an earlier start, and blocks until that thread ends.
	 */
	public void stopPollThread() {
		this.pollStopped = true;
		if (this.pollThread == null) return;
		this.pollThread.interrupt();
		try {
			if (traceLogger.isLoggable(Level.FINE)) {
				traceLogger.log(Level.FINE, z[35], this.pollThread.getName());
			}
			this.pollThread.join();			
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, z[34], this.pollThread.getName());
			}			
			Thread.currentThread().interrupt();
		}					
		traceLogger.log(Level.FINE, z[33], this.pollThread.getName());
	}
		
	public void stopAndRemove() {
		traceLogger.log(Level.FINE, z[153]);
		// If any step throws, the steps after it are skipped and the error is logged only at
		// FINEST.
		try {
			this.stop();
			this.cancelRemovalTask();
			this.peerManager.getTransport().closeConnections(this);
			this.peerManager.getTransport().stopSender(this);
			this.peerManager.getPeerTable().remove(this);
			this.peerManager.getRouteTable().removePeerRoutes(this);
		} catch (Exception e) {
			if (traceLogger.isLoggable(Level.FINEST)) {
				traceLogger.log(Level.FINEST, e.getMessage());
			}		
		}
		traceLogger.log(Level.FINE, z[152]);
	}
	
	/**
	 * Only clears the flag; unlike stop(), it neither interrupts nor joins any thread.
	 */
	public void markStopped() {
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, z[147]);
		}	
		this.running = false;
		traceLogger.log(Level.FINE, z[148]);
	}	
	
	public boolean isRunning() {
		return this.running;
	}
	


    /**
     * Synchronized, so calls into transitionTable do not interleave with the DISCONNECT block in run,
     * which also locks this instance.
     */
    private synchronized void applyEvent(int seq, MARBENaf<?> e) {
        this.transitionTable.visit(seq, e);
    }

    /**
     * The loop ends when running is false, when the take from inQueue is interrupted, or when it
     * returns null.
     */
    public void run() {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[49]);
        }

        PeerQueueItem dmsg = null;
        //wait for any message in the FIFO.

        while (running) {

            dmsg = null;
            try {

                dmsg = (PeerQueueItem) inQueue.take();

            } catch (InterruptedException ie) {
                if (traceLogger.isLoggable(Level.FINE)) {
                    traceLogger.log(Level.FINE, z[41]);
                }
                // The flag is cleared after the first warning, so a repeated interruption is not
                // reported again until something sets warnOnInterrupt back to true.
                if (stateMachine.warnOnInterrupt) {
                    stateMachine.warnOnInterrupt = false;
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, z[50] + ie.toString());
                    }
                }
                // An interruption while waiting ends the worker. An InterruptedException while
                // handling an UPSTREAM item is only logged, and the loop goes on.
                break;
            }

            if (dmsg == null) {
                break;
            } else {
                if (dmsg.getType() == PeerQueueItemType.DOWNSTREAM) {
                    this.sendMessage(dmsg.getBytes());
                }
                //handles messages coming from upstream
                else if (dmsg.getType() == PeerQueueItemType.UPSTREAM) {
                    try {
                        int vendorId = dictionary.findVendorId(z[7]);
                        byte[] answFromUpstream = dmsg.getBytes();

                        String originHost = this.decoder.getOriginHost(answFromUpstream);
                        String originRealm = this.decoder.getOriginRealm(answFromUpstream);
                        // isError stays true only when both the error bit and the request bit are
                        // set. Such a request is rejected here and is never dispatched.
                        boolean isError = this.decoder.isErrorBit(answFromUpstream);
                        if (isError) {
                            isError = this.decoder.isRequestBit(answFromUpstream);
                        }
                        if (isError) {
                            String cause = z[43];
                            int rc = dictionary.findReturnCode(vendorId, z[55]);

                            MARBENwe errmsg = (MARBENwe) this.peerManager.errorAnswer(answFromUpstream, true,
                                    cause, rc);
                            try {
                                TcpConnection unknownPeerSess = getConnection();

                                if (traceLogger.isLoggable(Level.FINE)) {
                                    traceLogger.log(Level.FINE, z[53], getConnection().toString());
                                }

                                unknownPeerSess.send(ByteBuffer.wrap(this.encoder.encode(errmsg)));
                            } catch (TransportException e) {
                                if (traceLogger.isLoggable(Level.FINE)) {
                                    traceLogger.log(Level.FINE, z[32]);
                                }
                                if (logger.isLoggable(Level.WARNING)) {
                                    logger.log(Level.WARNING, z[13], e.toString());
                                }
                            }

                            if (traceLogger.isLoggable(Level.FINE)) {
                                traceLogger.log(Level.FINE, cause);
                            }
                        }//dispatch accordingly.
                        else if (originHost != null && originRealm != null
                                && !originHost.equals("") && !originRealm.equals("")
                                || !this.decoder.isRequestBit(answFromUpstream)) {
                            traceLogger.log(Level.FINER, z[46] + this.decoder.getCmdCode(answFromUpstream));

                            this.processReceivedMessage(dmsg.getBytes());
                        }//a request with a missing origin host or realm is answered with an error.
                        else {
                            // Only requests missing an origin host or realm reach this branch. The
                            // host is checked first, so when both are missing only the host error
                            // is sent.
                            int rc = dictionary.findReturnCode(vendorId, z[48]);

                            if (originHost == null || originHost.equals("")) {
                                int avpResCode = dictionary.findAVPCode(vendorId, z[47]);
                                String cause = z[39];

                                MARBENwe errmsg = (MARBENwe) this.peerManager.missingAvpAnswer(answFromUpstream, false, cause, avpResCode, rc,
                                        z[47]);
                                ArrayList originHostAVPs = errmsg.getAVP(dictionary.findAVPCode(this.baseApplicationId, z[37]));
                                if (traceLogger.isLoggable(Level.FINE)) {
                                    traceLogger.log(Level.FINE, z[40] + originHostAVPs.toString());
                                }
                                if (traceLogger.isLoggable(Level.FINE)) {
                                    traceLogger.log(Level.FINE, z[45] + errmsg.toString());
                                }


                                try {
                                    // This branch sends through stateMachine.getActiveConnection(), while the other
                                    // two error paths send through getConnection().
                                    this.stateMachine.getActiveConnection().send(ByteBuffer.wrap(this.encoder.encode(errmsg)));


                                } catch (TransportException e) {
                                    if (traceLogger.isLoggable(Level.FINE)) {
                                        traceLogger.log(Level.FINE, z[44]);
                                    }
                                    logger.log(Level.WARNING, z[13], e.toString());
                                }

                            } else if (originRealm == null || originRealm.equals("")) {
                                int avpResCode = dictionary.findAVPCode(vendorId, z[52]);
                                String cause = z[54];
                                int localAvpCode = dictionary.findAVPCode(this.baseApplicationId, z[52]);

                                MARBENwe errmsg = (MARBENwe) this.peerManager.missingAvpAnswer(answFromUpstream, false, cause, avpResCode, rc,
                                        z[52]);


                                try {
                                    this.getConnection().send(ByteBuffer.wrap(this.encoder.encode(errmsg)));
                                } catch (TransportException e) {
                                    if (traceLogger.isLoggable(Level.FINE)) {
                                        traceLogger.log(Level.FINE, z[32]);
                                    }
                                    if (logger.isLoggable(Level.WARNING)) {
                                        logger.log(Level.WARNING, z[13], e.getMessage());
                                    }

                                }

                                if (traceLogger.isLoggable(Level.FINE)) {
                                    traceLogger.log(Level.FINE, cause);
                                }
                            }
                        }
                    } catch (DiameterInvalidMessageException e) {
                        if (traceLogger.isLoggable(Level.FINE)) {
                            traceLogger.log(Level.FINE, z[36]);
                        }
                        logger.log(Level.WARNING, z[38], e.getMessage());
                    } catch (MARBENtc e) {
                        if (traceLogger.isLoggable(Level.FINE)) {
                            traceLogger.log(Level.FINE, z[42]);
                        }
                        logger.log(Level.WARNING, z[38], e.getMessage());
                    } catch (InterruptedException e) {
                        if (traceLogger.isLoggable(Level.FINE)) {
                            traceLogger.log(Level.FINE, z[41]);
                        }
                        logger.log(Level.WARNING, z[38], e.getMessage());
                    }
                } else if (dmsg.getType() == PeerQueueItemType.TRANSPORTEVNT) {
                    this.handleTransportEvent(dmsg.getEvent(), dmsg.getBytes());

                } else if (dmsg.getType() == PeerQueueItemType.DISCONNECT) {
                    // The lock keeps the read of connectionMode and the calls to applyEvent in step with
                    // other code synchronized on this instance. stateMachine.afterEvent() runs in every
                    // case, even when connectionMode matches neither connection kind.
                    synchronized (this) {
                        if (connectionMode == ConnectionSide.I_CONNECTION) {
                            applyEvent(PeerStateMachine.EV_I_PEER_DISC, stateMachine);
                        } else if (connectionMode == ConnectionSide.R_CONNECTION) {
                            applyEvent(PeerStateMachine.EV_R_PEER_DISC, stateMachine);
                        }
                        stateMachine.afterEvent();
                    }

                }
            }

        }
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[51]);
        }
    }

    // Sends a message: a request is remembered by its hop-by-hop id, the counters are updated,
    // and the bytes are queued on outQueue for the sender thread.
    public DiameterStatus sendMessage(byte[] bs) {
        if (traceLogger.isLoggable(Level.FINER)) {
            String s = z[63] + toHex(bs) + ")";
            traceLogger.log(Level.FINER, z[9], s);
        } else if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[9], z[69]);
        }

        boolean isRequest = getDecoder().isRequestBit(bs);
        if (isRequest) {
            // A later request with the same hop-by-hop id replaces the earlier entry in pendingRequests,
            // so only the most recent bytes per id are kept.
            pendingRequests.put(getDecoder().getHopByHopId(bs), bs);
            // timeoutTracker is optional, so the id is passed on only when it is set.
            if (timeoutTracker != null) {
                timeoutTracker.register(getDecoder().getHopByHopId(bs));
            }

            if (getPeerManager().getStack().isHaEnabled()) {
                ConnectionRegistry.getInstance().get(HA_CACHE_NAME).add(this);
            }

            counters.incrementRequestsSent();
            counters.incrementMessages();
            try {
                // When getPeerManager().hasAgentRoute(this) is true, the counters are taken from key 0 instead
                // of the message's application id. The request and answer branches follow the same
                // rule.
                if (!getPeerManager().hasAgentRoute(this)) {
                    peerManager.getRouter().getApplicationRegistry().get((long) decoder.getAppId(bs)).diameterStack.incrementTransactionAttempts();
                } else {
                    peerManager.getRouter().getApplicationRegistry().get(0L).diameterStack.incrementTransactionAttempts();
                }
            } catch (NoSuchApplicationException nrc) {
                if (traceLogger.isLoggable(Level.FINER)) {
                    traceLogger.log(Level.FINER, z[17], new Object[]{nrc, nrc.getMessage(), z[64], z[69]});
                }
            }
        } else {
            counters.incrementAnswersSent();
            counters.incrementMessages();
            try {
                if (!getPeerManager().hasAgentRoute(this)) {
                    peerManager.getRouter().getApplicationRegistry().get((long) decoder.getAppId(bs)).diameterStack.incrementTransactions();
                } else {
                    peerManager.getRouter().getApplicationRegistry().get(0L).diameterStack.incrementTransactions();
                }
            } catch (NoSuchApplicationException nrc) {
                if (traceLogger.isLoggable(Level.FINER)) {
                    traceLogger.log(Level.FINER, z[17], new Object[]{nrc, nrc.getMessage(), z[64], z[69]});
                }
            }
        }

        // Any failure while logging, decoding or queueing is logged as a warning and the method
        // returns DiameterStatus.internalError: nothing reached outQueue.
        DiameterStatus status = DiameterStatus.ok;
        try {
            if (traceLogger.isLoggable(Level.INFO)) {
                traceLogger.log(Level.INFO, z[68] + decoder.getSessionId(bs) + z[65] + decoder.getHopByHopIdAsLong(bs)
                        + z[66] + decoder.getEndToEndIdAsLong(bs));
            }

            outQueue.put(newDownstreamItem(bs));
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, z[17], new Object[]{e, e.getMessage(), z[67], z[69]});
            }
            status = DiameterStatus.internalError;
        }

        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[4], z[69]);
        }
        return status;
    }

    // Handles a send event: reports capability exchange/update outcomes, then dispatches the event.
    public synchronized void handleTransportEvent(DiameterEvent event, byte[] bs) {
        if (traceLogger.isLoggable(Level.FINER)) {
            String s = z[93] + event + "," + toHex(bs) + ")";
            traceLogger.log(Level.FINER, z[9], s);
        }

        traceLogger.log(Level.FINE, z[9], z[96]);

        // Capability outcomes are reported only when peerManager.getStack().getCapabilityEventTarget() is non-null.
        // Events that are neither MARBENme nor MARBENle produce no report, and failure reports
        // always carry 0.
        if (peerManager.getStack().getCapabilityEventTarget() != null) {
            int cmdCode = decoder.getCmdCode(bs);
            if (cmdCode == ceCommandCode) {
                if (event instanceof MARBENme) {
                    DiameterEventCapabilityExchangeSendSuccess success = new DiameterEventCapabilityExchangeSendSuccess(this,
                            stateMachine.getCapabilities());
                    peerManager.getRouter().dispatchEvent(success);
                } else if (event instanceof MARBENle) {
                    DiameterEventCapabilityExchangeSendFailure failure = new DiameterEventCapabilityExchangeSendFailure(this,
                            stateMachine.getCapabilities(), 0);
                    peerManager.getRouter().dispatchEvent(failure);
                }
            } else if (cmdCode == cuCommandCode) {
                if (event instanceof MARBENme) {
                    DiameterEventCapabilityUpdateSendSuccess success = new DiameterEventCapabilityUpdateSendSuccess(this,
                            stateMachine.getCapabilities());
                    peerManager.getRouter().dispatchEvent(success);
                } else if (event instanceof MARBENle) {
                    DiameterEventCapabilityUpdateSendFailure failure = new DiameterEventCapabilityUpdateSendFailure(this,
                            stateMachine.getCapabilities(), 0);
                    peerManager.getRouter().dispatchEvent(failure);
                }
            }
        }

        // A result of -1 means the event has no mapping; it is logged, and stateMachine is left
        // untouched.
        int eventCode = stateMachine.eventOfSendResult(event);
        if (eventCode != -1) {
            // stateMachine must hold the event code and the bytes before transitionTable sees it.
            stateMachine.setEvent(eventCode);
            stateMachine.setMessage(bs);
            // If transitionTable rejects the code, the call is retried with stateMachine.getPendingEvent() only when
            // transitionTable.getDimension() is 0. Otherwise that value is logged as a warning.
            if (!transitionTable.visit(eventCode, stateMachine)) {
                if (transitionTable.getDimension() == 0) {
                    transitionTable.visit(stateMachine.getPendingEvent(), stateMachine);
                } else if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, z[95], new Integer(transitionTable.getDimension()));
                }
            }

            // This runs whether or not transitionTable accepted the event.
            stateMachine.afterEvent();
        } else if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, z[94], z[96]);
        }

        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[4], z[96]);
        }
    }

    // Takes the next queued message and processes it, logging any failure.
    final void processNextReceivedMessage() {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[9], z[89]);
        }

        try {
            // If messageInQueue.take() returns something other than a byte array, the cast fails and
            // the generic catch below handles it.
            processReceivedMessage((byte[]) messageInQueue.take());
        } catch (DiameterInvalidMessageException e) {
            if (traceLogger.isLoggable(Level.FINE)) {
                traceLogger.log(Level.FINE, z[86]);
            }

            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, z[38], e.getMessage());
            }
        } catch (MARBENtc ntc) {
            if (traceLogger.isLoggable(Level.FINE)) {
                traceLogger.log(Level.FINE, z[85]);
            }

            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, z[38], ntc.getMessage());
            }
        } catch (InterruptedException e) {
            if (traceLogger.isLoggable(Level.FINE)) {
                traceLogger.log(Level.FINE, z[87]);
            }

            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, z[38], e.getMessage());
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, z[14], new Object[]{z[89], z[88], e.getMessage()});
            }
        }
    }

	/** Processes a received message
	 * 
	 * @param message
	 * @return The status of the handling of the message; <tt>ok</tt> unless the handling reports another status.
	 * @throws DiameterInvalidMessageException
	 * @throws MARBENtc 
	 */
	public synchronized DiameterStatus processReceivedMessage(byte[] message) throws DiameterInvalidMessageException , MARBENtc, InterruptedException{
		// The message text is built only when FINER is on, so the cost of rendering the message is
		// paid only when that level is enabled.
		if (traceLogger.isLoggable(Level.FINER)){
			String s = z[58] + this.toHex(message) + ")";
			traceLogger.log(Level.FINER, z[9], s);
		}
		else if (traceLogger.isLoggable(Level.FINE)){
			traceLogger.log(Level.FINE, z[9], z[30]);
		}
		// Stays ok unless the application handler runs and reports otherwise. Both error-answer
		// branches return ok.
		DiameterStatus status = DiameterStatus.ok;
		DiameterDecoderImpl msgUtil = new DiameterDecoderImpl(this.getDictionary());
		msgUtil.setTimeAVPCorrection(getPeerManager().getStack().isTimeAvpCorrection());
		long appId = msgUtil.getAppId(message);
		int vendorId = dictionary.findVendorId(z[7]);
		String originHost = decoder.getOriginHost(message);
		String originRealm = decoder.getOriginRealm(message);
		// A request with the error bit is answered here and never reaches the application handler.
		if ((decoder.isErrorBit(message)) && (decoder.isRequestBit(message))){
			// A request carrying the error bit is answered with an error message
			String messageStr = z[43];
			int errCode = dictionary.findReturnCode(vendorId, z[55]);
			MARBENwe errMsg = (MARBENwe) this.peerManager.errorAnswer(message, true, messageStr, errCode);
			try {
				TcpConnection peerConnection = this.getConnection();
				if (traceLogger.isLoggable(Level.FINE))
					traceLogger.log(Level.FINE, z[53], getConnection().toString());
				// A failed send is only logged. The method still returns normally.
				peerConnection.send(ByteBuffer.wrap(encoder.encode(errMsg)));
			}catch (TransportException e){
				if (traceLogger.isLoggable(Level.FINE)){
					traceLogger.log(Level.FINE, z[62]);
				}
				if (logger.isLoggable(Level.WARNING)){
					logger.log(Level.WARNING, z[13], e.toString());
				}
			}
			if (traceLogger.isLoggable(Level.FINE))
				traceLogger.log(Level.FINE, messageStr);
		}//end if error request
		else if (((originHost == null) || (originRealm == null) || (originHost.equals("")) || (originRealm.equals(""))) && (decoder.isRequestBit(message))){
			//Mandatory AVPs (Origin-Host/Realm) are missing in a request, sending an error answer.
			int errCode = dictionary.findReturnCode(vendorId, z[48]);
			// Origin-Host is checked first, so when both are missing only the Origin-Host failure
			// is answered.
			if ((originHost == null) || (originHost.equals("")) ){
				int avpCode = dictionary.findAVPCode(vendorId, z[47]);
				String errMessage = z[39];
				MARBENwe errMsg = (MARBENwe) this.peerManager.missingAvpAnswer(message, false, errMessage, avpCode, errCode, z[47]);
				ArrayList myFailedAVPOh = errMsg.getAVP(dictionary.findAVPCode(this.baseApplicationId, z[37]));
				if (traceLogger.isLoggable(Level.FINE))
					traceLogger.log(Level.FINE, z[40] + myFailedAVPOh.toString());
				if (traceLogger.isLoggable(Level.FINE))
					traceLogger.log(Level.FINE, z[45] + errMsg.toString());
				try{
					this.stateMachine.getActiveConnection().send(ByteBuffer.wrap(encoder.encode(errMsg)));
				}catch (TransportException e){
					if (traceLogger.isLoggable(Level.FINE)){
						traceLogger.log(Level.FINE, z[59]);
					}
					if (logger.isLoggable(Level.WARNING)){
						logger.log(Level.WARNING, z[13], e.toString());
					}
				}
			}
			else if ((originRealm == null) || (originRealm.equals(""))){
				int avpCode = dictionary.findAVPCode(vendorId, z[52]);
				String errMessage = z[54];
				MARBENwe errMsg = (MARBENwe) this.peerManager.missingAvpAnswer(message, false, errMessage, avpCode, errCode, z[52]);
				try{
					this.getConnection().send(ByteBuffer.wrap(encoder.encode(errMsg)));
				}catch (TransportException e){
					if (traceLogger.isLoggable(Level.FINE)){
						traceLogger.log(Level.FINE, z[62]);
					}
					if (logger.isLoggable(Level.WARNING)){
						logger.log(Level.WARNING, z[13], e.getMessage());
					}
				}
				if (traceLogger.isLoggable(Level.FINE))
					traceLogger.log(Level.FINE, errMessage);
			}
		}//end if Missing AVP
		else {
			try{
				boolean destHERealm = false;
				// The realm lookup below is done for answers only. Requests keep destHERealm
				// false.
				if (!msgUtil.isRequestBit(message)){
					destHERealm = peerManager.getRouter().getApplicationRegistry().get(0L).diameterStack.isRelayRealmRewrite();
				}
				if (destHERealm){
					int srcRealm = msgUtil.getRouteIndex(message);
					// -1 means the answer carries no realm index. The index is then taken from the
					// message stored under the same hop-by-hop id, but only when msgUtil finds no
					// original request.
					if (srcRealm == -1){
						// no realm index in the answer: take it from the stored request with the same hop-by-hop id
						MARBENxf originalReqMsg = (MARBENxf) msgUtil.getPrivateAVP(message);
						if (originalReqMsg == null){
							byte [] answMsg = (byte[]) pendingRequests.get(msgUtil.getHopByHopId(message));
							if (answMsg != null){
								srcRealm = msgUtil.getRouteIndex(answMsg);
								// The answer is rewritten only when the stored message yields an
								// index of 0 or more.
								if (srcRealm > -1){
									message = decoder.setRouteIndexIfAbsent(message, srcRealm);
								}
							}
						}
					}
				}
			}catch (DiameterException e){
				// A failure in the realm recovery is logged, and the message is still handled as
				// it stands.
				if (logger.isLoggable(Level.WARNING)){
					logger.log(Level.WARNING, z[61], new Object[]{z[30], e, e.getMessage()});
				}
			}//end catch
			// This test reads the possibly rewritten message, not the bytes that were received.
			if (decoder.isRequestBit(message)){
				this.counters.incrementRequestsReceived();
				this.counters.incrementMessages();
				try{
					this.peerManager.getRouter().getApplicationRegistry().get(0L).diameterStack.incrementTransactionAttempts();
				}catch (NoSuchApplicationException e){
					// This exception is logged at FINER only and does not stop the request from
					// being handled.
					if (traceLogger.isLoggable(Level.FINER)){
						traceLogger.log(Level.FINER, z[17], new Object[]{e, e.getMessage(), z[21], z[30]});
					}
				}
			}//end if request

			//now handling the message with this peer's application:
			try{
				// An invalid message reported by the handler is logged, not rethrown, so the
				// caller still gets ok.
				status = this.handleReceivedMessage(message);
			}catch (DiameterInvalidMessageException e){
				if (traceLogger.isLoggable(Level.FINE)){
					traceLogger.log(Level.FINE, z[60]);
				}
				if (logger.isLoggable(Level.WARNING)){
					logger.log(Level.WARNING, z[38], e.getMessage());
				}
			}
		}


		if(traceLogger.isLoggable(Level.FINER)){
			traceLogger.log(Level.FINER, z[16], new Object[]{z[30], status});
		}
		else if (traceLogger.isLoggable(Level.FINE)){
			traceLogger.log(Level.FINE, z[4], z[30]);
		}
		return status;
	}//end function processReceivedMessage	


    /**
     * Handles one received raw message and returns ok or peerMessageDiscarded. Answers must match
     * a pending request by hop-by-hop and end-to-end id. Requests go straight to disposal.
     */
    private DiameterStatus handleReceivedMessage(byte[] recvBuffer)
          throws DiameterInvalidMessageException {
        DiameterStatus returnCode = DiameterStatus.ok;

        // verifier qu'un message non puisse etre resolu localement.
        boolean checkForDisposal = true;
        // Requests skip the pending-request match.
        if (!decoder.isRequestBit(recvBuffer)) {

            // An answer is handled only if its hop-by-hop id is pending, unless contains(REDIRECT_ID)
            // holds. In that case m may be null and the end-to-end check below is bypassed by the
            // ||.
            if (!pendingRequests.containsKey(decoder.getHopByHopId(recvBuffer))
                  && !peerManager.getRouter().getApplications().contains(DiameterMessageDispatcher.REDIRECT_ID)) {
                // aucune requête en attente pour ce hopByHopId
                checkForDisposal = false;
                if (traceLogger.isLoggable(Level.FINE)) {
                    traceLogger.log(Level.FINE, z[23]);
                }
            }
            else {
                //on recupere le message et son id
                byte[] m = (byte[]) pendingRequests.get(decoder.getHopByHopId(recvBuffer));
                boolean processIt = false;
                // la réponse doit correspondre à la requête en attente (même endToEndId)
                if ((m != null && decoder.getEndToEndId(m) == decoder.getEndToEndId(recvBuffer))
                      || peerManager.getRouter().getApplications().contains(DiameterMessageDispatcher.REDIRECT_ID)) {
                    processIt = true;
                }
                else {
                    processIt = false;
                }
                if (processIt) {
                    int resultCode = 0;

                    // The Result-Code AVP is parsed as a decimal string; a non-numeric value leaves
                    // the code 0. If the AVP is absent, getExperimentalResultCode is used when positive, else the code
                    // stays 0.
                    if (decoder.getAVPValue(recvBuffer, resultCodeAvpCode, z[26]) != null) {
                        try {
                            resultCode = Integer.parseInt(decoder.getAVPValue(recvBuffer, resultCodeAvpCode, z[26]));
                        } catch (NumberFormatException e) {
                            // the look-up (blank name, code -1) found an AVP that holds no number
                        }
                    }
                    else if (decoder.getExperimentalResultCode(recvBuffer) > 0) {
                        resultCode = (int) decoder.getExperimentalResultCode(recvBuffer);
                    }
                    if (resultCode == tooBusyResultCode) {
                        counters.incrementBusy();
                    }
                    else if (resultCode == loopDetectedResultCode) {
                        counters.incrementLoops();
                    }
                    if (!decoder.isErrorBit(recvBuffer)) {

                        // The pending entry is dropped on one path: no error bit,
                        // getPrivateAVPBytes(recvBuffer) null, and a result code other than tooBusyResultCode and
                        // loopDetectedResultCode. Every other answer leaves its entry in pendingRequests, yet all paths
                        // still call incrementAnswersReceived then incrementMessages.
                        if (null == decoder.getPrivateAVPBytes(recvBuffer)) {
                            if (resultCode == tooBusyResultCode) {
                                counters.incrementAnswersReceived();
                                counters.incrementMessages();
                            }
                            else if (resultCode != loopDetectedResultCode) {
                                // la requête a reçu sa réponse : on la retire des requêtes en attente
                                pendingRequests.remove(decoder.getHopByHopId(recvBuffer));
                                if (timeoutTracker != null) {
                                    timeoutTracker.unregister(decoder.getHopByHopId(recvBuffer));
                                }

                                counters.incrementAnswersReceived();
                                counters.incrementMessages();
                            }
                            else {
                                counters.incrementAnswersReceived();
                                counters.incrementMessages();
                            }
                        }
                        else {
                            counters.incrementAnswersReceived();
                            counters.incrementMessages();
                        }
                    }
                    else {
                        counters.incrementAnswersReceived();
                        counters.incrementMessages();
                    }
                    // A NoSuchApplicationException here is only logged at FINER. The matched answer still goes on to
                    // disposal.
                    try {
                        peerManager.getRouter().getApplicationRegistry().get(
                              0L).diameterStack.incrementTransactions();
                    }
                    catch (NoSuchApplicationException nape) {
                        if (traceLogger.isLoggable(Level.FINER))
                            traceLogger.log(Level.FINER, z[17],
                                  new Object[] { nape,
                                        nape.getMessage(), z[21],
                                        z[30] });
                    }
                }
                else {
                    // aucune requête en attente ne correspond à cette réponse
                    if (traceLogger.isLoggable(Level.FINE)) {
                        traceLogger.log(Level.FINE, z[12]);
                    }
                    // An unmatched answer never reaches disposal or stateMachine.setReceivedMessage, and ends as
                    // peerMessageDiscarded.
                    checkForDisposal = false;
                }
            }
        }

        if (checkForDisposal) {
            // Runs for every request and every matched answer before the command code is looked
            // at.
            stateMachine.setReceivedMessage(recvBuffer);
            int mid = decoder.getCmdCode(recvBuffer);
            // These four command codes are handled here instead of being forwarded. A non-zero
            // appId discards them with an INFO log, and only appId 0 is decoded.
            if (mid == ceCommandCode || mid == cuCommandCode
                  || mid == dwCommandCode || mid == dpCommandCode) {
                // on récupère l'appId
                long appId = decoder.getAppId(recvBuffer);

                if (appId != 0) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, z[27] + mid
                              + z[15] + appId);
                    }
                    returnCode = DiameterStatus.peerMessageDiscarded;
                }
                else {
                    DiameterMessage decodedMessage = decoder
                          .decodeMessage(recvBuffer);

                    boolean criteria = false;

                    int checkCode;
                    if (peerManager.isStopping()) {
                        criteria = stateMachine.getStopCriteria().isRefusedWhileStopping(
                              decodedMessage.getCommandCode(), decodedMessage.getRequestBit());
                        if (!criteria) {

                            if (decodedMessage.getCommandCode() != ceCommandCode) {
                                returnCode = DiameterStatus.peerMessageDiscarded;
                            }
                            stateMachine.setDecodedMessage(decodedMessage);
                            checkCode = stateMachine.eventOfMessage(decodedMessage, true);
                        }
                        else {
                            stateMachine.setDecodedMessage(decodedMessage);
                            checkCode = stateMachine.eventOfMessage(decodedMessage, true);
                        }
                    }
                    else {
                        stateMachine.setDecodedMessage(decodedMessage);
                        checkCode = stateMachine.eventOfMessage(decodedMessage, true);
                    }
                    // If transitionTable rejects checkCode, the current state is resubmitted unless it is
                    // 47. If it accepts, the state is resubmitted only when it is 24.
                    if (transitionTable.visit(checkCode, stateMachine)) {
                        int state = stateMachine.getPendingEvent();
                        if (state == PeerStateMachine.EV_WIN_ELECTION) {
                            transitionTable.visit(state, stateMachine);
                        }
                    }
                    else {
                        int state = stateMachine.getPendingEvent();
                        if (state != PeerStateMachine.NO_EVENT) {
                            transitionTable.visit(state, stateMachine);
                        }
                    }

                    // Whenever a decoded message of one of the four local command codes has appId
                    // 0, the method reports ok, whatever the criteria check decided above.
                    returnCode = DiameterStatus.ok;
                }
            }
            else {
                // When isStopping() holds, the criteria match and isPeerRejectUnsupported() is true, an answer built
                // with the code from findReturnCode is sent back and the message is not forwarded.
                // A send failure is only logged.
                if (peerManager.isStopping()) {
                    boolean criteria = stateMachine.getStopCriteria().isRefusedWhileStopping(
                          decoder.getCmdCode(recvBuffer),
                          decoder.isRequestBit(recvBuffer));
                    if (criteria == true) {
                        boolean doIt = getPeerManager().getStack().isPeerRejectUnsupported();

                        if (doIt) {
                            // construction de la réponse
                            String logMsg = z[29];
                            int lrc = dictionary.findReturnCode(baseVendorId, z[18]);
                            MARBENwe msg = (MARBENwe) peerManager
                                  .errorAnswer(
                                        recvBuffer, true,
                                        logMsg, lrc);
                            // envoi

                            try {
                                this.getConnection().send(ByteBuffer.wrap(encoder.encode(msg)));
                            }
                            catch (TransportException ne) {
                                if (traceLogger.isLoggable(Level.FINE))
                                    traceLogger.log(Level.FINE, z[32]);
                                if (logger.isLoggable(Level.WARNING))
                                    logger.log(Level.WARNING, z[13],
                                          ne.toString());
                            }

                            if (traceLogger.isLoggable(Level.FINE))
                                traceLogger.log(Level.FINE, logMsg);

                            // This return skips the stateMachine.afterEvent() call that every other path
                            // makes just before leaving the method, so the locally built answer is
                            // the only outcome for this message.
                            return DiameterStatus.peerMessageDiscarded;
                        }
                    }
                }
                // When isPeerDiscardApplications() is true the message is not forwarded and returnCode stays ok.
                // Only the state machine is fed, with 10 for I_CONNECTION and 19 for R_CONNECTION.
                // Both checks run independently.
                boolean terminateSession = peerManager.getStack().isPeerDiscardApplications();
                if (terminateSession) {
                    // le message n'est pas transmis : seule la machine d'état est mise à jour
                    if (connectionMode == ConnectionSide.I_CONNECTION) {
                        if (!transitionTable.visit(PeerStateMachine.EV_I_MESSAGE, stateMachine)) {
                            int state = stateMachine.getPendingEvent();
                            if (state != PeerStateMachine.NO_EVENT) {
                                transitionTable.visit(state, stateMachine);
                            }
                        }

                    }
                    if (connectionMode == ConnectionSide.R_CONNECTION) {
                        if (!transitionTable.visit(PeerStateMachine.EV_R_MESSAGE, stateMachine)) {
                            int state = stateMachine.getPendingEvent();
                            if (state != PeerStateMachine.NO_EVENT) {
                                transitionTable.visit(state, stateMachine);
                            }
                        }
                    }
                }
                else {
                    try {
                        // Answers, and every message when isRelayAgent() is false, are forwarded
                        // without the traffic checks.
                        if (peerManager.getStack()
                              .isRelayAgent()) {
                            if (decoder.isRequestBit(recvBuffer)) {
                                // reply : la session est connue ou un listener accepte le trafic
                                boolean reply = false;
                                boolean accepted;
                                DiameterSession session = peerManager
                                      .getRouter()
                                      .getSessionTable()
                                      .getSession(
                                            decoder.getSessionId(recvBuffer));
                                // A session already known here is enough for reply.
                                if (session != null) {
                                    reply = true;
                                    accepted = isOpen();
                                }
                                else {
                                    String theSessionId = decoder.getSessionId(recvBuffer), ho = decoder
                                          .getOriginHost(recvBuffer), or = decoder
                                          .getOriginRealm(recvBuffer);
                                    // Without a known session, reply needs a context for the
                                    // message's appId that passes isStateless and isKeepStatelessData and already
                                    // holds this session id.
                                    if (!peerManager.hasAgentRoute(this)) {
                                        DiameterMessageDispatcher ctx = peerManager
                                              .getRouter()
                                              .getApplications()
                                              .get(
                                                    (long) decoder.getAppId(recvBuffer));
                                        if (ctx.isStateless()
                                              && ctx.isKeepStatelessData()
                                              && null != ctx.getStatelessData(theSessionId)) {
                                            reply = true;
                                        }
                                        accepted = isOpen();
                                    }
                                    else {
                                        // When hasAgentRoute(this) is true, the answer comes from the
                                        // agent listener chosen by the local action. RELAY or
                                        // REDIRECT use the relay listener of context RELAY_ID, and
                                        // PROXY uses the proxy listener of context PROXY_ID. Any other
                                        // action, or hasAgentListener() false, leaves reply false.
                                        if (peerManager
                                              .hasAgentListener()) {
                                            DiameterRoute.LocalAction action = peerManager
                                                  .getLocalAction(this);
                                            if (action == DiameterRoute.LocalAction.RELAY
                                                  || action == DiameterRoute.LocalAction.REDIRECT)
                                                reply = ((DiameterRelayAgentListener) peerManager
                                                      .getRouter()
                                                      .getApplications()
                                                      .get(DiameterMessageDispatcher.RELAY_ID)
                                                      .getProvider()
                                                      .getDiameterListener())
                                                      .isTrafficEnabled(
                                                            theSessionId, ho, or, recvBuffer);
                                            else if (action == DiameterRoute.LocalAction.PROXY)
                                                reply = ((DiameterProxyAgentListener) this.peerManager
                                                      .getRouter()
                                                      .getApplications()
                                                      .get(DiameterMessageDispatcher.PROXY_ID)
                                                      .getProvider()
                                                      .getDiameterListener())
                                                      .isTrafficEnabled(
                                                            theSessionId, ho, or, recvBuffer);
                                        }
                                        accepted = isOpen();
                                    }
                                }

                                // A request is forwarded only if isOpen() accepted it and either
                                // something above set reply or the traffic state has the
                                // ENABLE_RECEIVE_DISABLE_SEND bit. Otherwise it is logged and
                                // stateMachine gets 53, and the method still returns ok.
                                if (accepted
                                      && (reply
                                      || (getTrafficState() & TrafficState.ENABLE_RECEIVE_DISABLE_SEND
                                            .getValue()) != 0)) {
                                    peerManager.getRouter().receiveMessage(recvBuffer, this);
                                }
                                else {
                                    if (traceLogger.isLoggable(Level.FINE))
                                        traceLogger.log(Level.FINE, z[28] + this);
                                    stateMachine.setPendingEvent(PeerStateMachine.EV_REFUSED);
                                }
                            }
                            else {
                                peerManager.getRouter().receiveMessage(recvBuffer, this);
                            }
                        }
                        else {
                            peerManager.getRouter().receiveMessage(recvBuffer, this);
                        }
                        returnCode = DiameterStatus.ok;
                    }
                    catch (NoSuchApplicationException nape) {
                        returnCode = DiameterStatus.peerMessageDiscarded;
                        if (traceLogger.isLoggable(Level.FINE))
                            traceLogger.log(Level.FINE, z[17],
                                  new Object[] { nape,
                                        nape.getMessage(), z[25],
                                        z[31] });
                        if (logger.isLoggable(Level.WARNING))
                            logger.log(Level.WARNING, z[14],
                                  new Object[] { z[20],
                                        z[19],
                                        nape.getMessage() });
                        int event;
                        if (decoder.isRequestBit(recvBuffer)) {
                            if (traceLogger.isLoggable(Level.FINE))
                                traceLogger.log(Level.FINE, z[22]);
                            event = PeerStateMachine.EV_APPLICATION_UNSUPPORTED;

                            DiameterSession session = this.peerManager
                                  .getRouter()
                                  .getSessionTable()
                                  .getSession(
                                        decoder.getSessionId(recvBuffer));

                            if (session != null) {
                                // The provider from the session's getEngine() is both the event
                                // source and its declared provider.
                                DiameterSessionErrorEvent excep = new DiameterSessionErrorEvent(
                                      ((MARBENrb) session).getEngine().getProvider(),
                                      session, 4);
                                excep.setDiameterProvider(((MARBENrb) session).getEngine().getProvider());
                                ((MARBENrb) session).getEngine().deliverEvent(
                                      session, excep);
                            }
                        }
                        else {
                            if (traceLogger.isLoggable(Level.FINE))
                                traceLogger.log(Level.FINE, z[24]);

                            event = PeerStateMachine.NO_EVENT;

                            DiameterSession session = this.peerManager
                                  .getRouter()
                                  .getSessionTable()
                                  .getSession(
                                        decoder.getSessionId(recvBuffer));

                            if (session != null) {
                                DiameterSessionErrorEvent excep = new DiameterSessionErrorEvent(
                                      ((MARBENrb) session).getEngine().getProvider(),
                                      session, 6);
                                excep.setDiameterProvider(((MARBENrb) session).getEngine().getProvider());
                                ((MARBENrb) session).getEngine().deliverEvent(
                                      session, excep);
                            }
                        }

                        processEvent(event, recvBuffer);
                    }
                }
            }

        }
        else {
            returnCode = DiameterStatus.peerMessageDiscarded;
        }
        stateMachine.afterEvent();
        // At FINER the return code is logged and the method returns, so the FINE log below is
        // written only when FINER is off.
        if (traceLogger.isLoggable(Level.FINER)) {
            traceLogger.log(Level.FINER, z[16], new Object[] {
                  z[30], returnCode });
            return returnCode;
        }
        if (traceLogger.isLoggable(Level.FINE))
            traceLogger.log(Level.FINE, z[4],
                  z[30]);
        return returnCode;
    }












































    public DiameterEncoderImpl getEncoder() {
        return encoder;
    }

    public DiameterDecoderImpl getDecoder() {
        return decoder;
    }

    /**
     * Events 27, 23 and 56 first ask stateMachine whether an extra step is needed and run it before the
     * event is handed to transitionTable. Events 22 and 64 behave exactly like the default case.
     */
    public void processEvent(int event) {
        if (traceLogger.isLoggable(Level.FINER)) {
            String msg = z[84] + event + ")";
            traceLogger.log(Level.FINER, z[9], msg);
        } else if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[9], z[83]);
        }
        boolean needSync;
        switch (event) {
            case PeerStateMachine.EV_EXPIRY: {
                needSync = stateMachine.isExpiryArmed();
                if (needSync) {
                    stateMachine.expiryFired();
                }
                transitionTable.visit(event, stateMachine);
                break;
            }
            case PeerStateMachine.EV_TIMEOUT: {
                needSync = stateMachine.isTimeoutArmed();
                if (needSync) {
                    stateMachine.timeoutFired();
                }
                transitionTable.visit(event, stateMachine);
                break;
            }
            case PeerStateMachine.EV_STOP: {
                transitionTable.visit(event, stateMachine);
                break;
            }
            case PeerStateMachine.EV_CLOSE: {
                needSync = stateMachine.isWatchdogRunning();
                if (needSync) {
                    stateMachine.stopWatchdog();
                }
                transitionTable.visit(event, stateMachine);
                break;
            }
            case PeerStateMachine.EV_CAPABILITIES_REFUSED: {
                transitionTable.visit(event, stateMachine);
                break;
            }
            default: {
                transitionTable.visit(event, stateMachine);
                break;
            }
        };
        // This runs after every event, whatever the branch, so it always follows the hand-off to
        // transitionTable.
        stateMachine.afterEvent();
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[4], z[83]);
        }
    }

    public int getState() {
        return stateMachine.getState();
    }

    /**
     * Event 2 is handed to transitionTable, then stateMachine.afterEvent() follows, as after every event in
     * processEvent(int).
     */
    public void connectionFailed() {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, z[131], toString());
        }
        transitionTable.visit(PeerStateMachine.EV_I_CONN_NACK, stateMachine);
        stateMachine.afterEvent();
    }

    /**
     * The order matters. The mode field read by getConnection() is set first, then the I-side exchanger
     * is stored, and only then is event 1 handed to transitionTable.
     */
    public void initiatorConnected(TcpConnection tlsExchanger) {
        int delay = 0;
        if (traceLogger.isLoggable(Level.FINER)) {
            traceLogger.log(Level.FINER, z[9], z[107] + tlsExchanger + ")");
        } else if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[9], z[106]);
        }
        // setInitiatorConnection(tlsExchanger) changes only stateMachine's mode, not connectionMode. Without this call,
        // getConnection() would keep returning the R-side exchanger.
        setConnectionMode(ConnectionSide.I_CONNECTION);
        setInitiatorConnection(tlsExchanger);
        transitionTable.visit(PeerStateMachine.EV_I_CONN_ACK, stateMachine);
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, z[108] + toString());
        }
        stateMachine.afterEvent();
        if (isPaused()) {
            delay = getCleanupDelay();
            // A delay of -1 means there is no follow-up, so cancelCleanup() is skipped.
            if (delay != -1) {
                cancelCleanup();
            };
        }
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[4], z[106]);
        };
    }

    // se déconnecter

    public void initiatorConnectionLost() {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[9], z[80]);
        }
        // A failure to queue DISCONNECT is swallowed and only logged at FINER. The caller never
        // sees it, and the INFO line below is still written.
        try {
            // envoyer un event DISCONNECT
            final PeerQueueItem notif = new PeerQueueItem(PeerQueueItemType.DISCONNECT, null);
            inQueue.put(notif);
        } catch (Exception ex) {
            if (traceLogger.isLoggable(Level.FINER)) {
                traceLogger.log(Level.FINER, z[17], new Object[]{ex, ex.getMessage(), z[78], z[77]});
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, z[79] + toString());
        }
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[4], z[80]);
        }
    }

	/**
	 * This sends the same DISCONNECT as initiatorConnectionLost(), but the INFO line is written before the attempt
	 * rather than after it.
	 */
	public void responderConnectionLost() {
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, z[9], z[102]);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, z[101] + toString());
		}
		try {
			// envoyer un event DISCONNECT
			final PeerQueueItem notif = new PeerQueueItem(PeerQueueItemType.DISCONNECT, null);
			inQueue.put(notif);
		} catch (Exception ex) {
			if (traceLogger.isLoggable(Level.FINER)) {
				traceLogger.log(Level.FINER, z[17], new Object[] { ex, ex.getMessage(), z[78], z[102] });
			}
		}
		if (traceLogger.isLoggable(Level.FINE)) {
			traceLogger.log(Level.FINE, z[4], z[102]);
		}
	}

    // some helper

    public long MARBENa(long to){
		// For example, 41 gives 42. Long.MAX_VALUE wraps to Long.MIN_VALUE.
		return to + 1;
	}

    public PeerQueueItem newDownstreamItem(byte[] msg){
        return new PeerQueueItem(PeerQueueItemType.DOWNSTREAM, msg);
    }

    public void setConnectionMode(ConnectionSide mode){
        this.connectionMode = mode;
        stateMachine.setMode(mode);
    }

    /**
     * This stores the R-side exchanger and switches stateMachine to R_CONNECTION but leaves connectionMode
     * alone, so getConnection() is not affected.
     */
    public void setResponderConnection(TcpConnection tlsExchanger){
        if (traceLogger.isLoggable(Level.FINER)) {
            traceLogger.log(Level.FINER, z[56]);
        };
        responderConnection = tlsExchanger;
        stateMachine.setResponderConnection(tlsExchanger);
        stateMachine.setMode(ConnectionSide.R_CONNECTION);
    }

    /**
     * This stores the I-side exchanger and switches stateMachine to I_CONNECTION but leaves connectionMode
     * alone, so getConnection() is not affected.
     */
    public void setInitiatorConnection(TcpConnection tlsExchanger){
        if (traceLogger.isLoggable(Level.FINER)) {
            traceLogger.log(Level.FINER, z[57]);
        };
        initiatorConnection = tlsExchanger;
        stateMachine.setInitiatorConnection(tlsExchanger);
        stateMachine.setMode(ConnectionSide.I_CONNECTION);
    }

    /**
     * The I-side exchanger is returned only when connectionMode is I_CONNECTION. Any other value,
     * including null, gives the R-side one, which is null until setResponderConnection(TcpConnection) has run.
     */
    public TcpConnection getConnection(){
        if (connectionMode == ConnectionSide.I_CONNECTION) {
            if (traceLogger.isLoggable(Level.FINER)) {
                traceLogger.log(Level.FINER, z[150]);
            }
            return initiatorConnection; // I
        } else {
            if (traceLogger.isLoggable(Level.FINER)) {
                traceLogger.log(Level.FINER, z[149]);
            }
            return responderConnection; // R
        }
    }

    /**
     * The counter is atomic, so concurrent callers each get a distinct value. The first call
     * returns the initial value plus one.
     */
    public long getNextHopByHopId() {
		return hopByHopCounter.incrementAndGet();
	}

	/**
	 * Diameter headers keep the Hop-by-Hop Identifier in bytes 12–15 and the End-to-End Identifier
	 * in bytes 16–19, so both fields are overwritten in a copy built from the given message and
	 * the rest of the header and body stay as they are.
	 */
	public byte[] withHopByHopAndEndToEndIds(byte[] expediteur, long l2h, long end2end) {
        // the two identifiers are written at offsets 12 and 16 of the message
        PacketBuffer writeBuf = new PacketBuffer();
        writeBuf.appendBytes(expediteur);
        writeBuf.writeAt(12, new PacketBuffer(l2h, 4));
        writeBuf.writeAt(16, new PacketBuffer(end2end, 4));
        return writeBuf.toByteArray();
	}

    /**
     * Only the Hop-by-Hop field at offset 12 is replaced; the End-to-End Identifier already in the
     * message is kept.
     */
    public byte[] withHopByHopId(byte[] expediteur, long h2h) {
        PacketBuffer writeBuf = new PacketBuffer();
        writeBuf.appendBytes(expediteur);
        writeBuf.writeAt(12, new PacketBuffer(h2h, 4));
        return writeBuf.toByteArray();
    }

    public DiameterRoute.LocalAction getLocalAction() {
        return localAction;
    }

    public String getPeerRealm() {
        return realm != null ? realm : originRealm;
    }

    public String getPeerState() {
        if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[9], z[111]);
        }
        // States 0 to 16 each map to their own text. Any other value, including a negative one,
        // gets the text of the default branch.
        int state = stateMachine.getState();
        String statestr;
        switch (state) {
            case 0: {
                statestr = z[119];
                break;
            }
            case 1: {
                statestr = z[126];
                break;
            }
            case 2: {
                statestr = z[110];
                break;
            }
            case 3: {
                statestr = z[121];
                break;
            }
            case 4: {
                statestr = z[124];
                break;
            }
            case 5: {
                statestr = z[127];
                break;
            }
            case 6: {
                statestr = z[129];
                break;
            }
            case 7: {
                statestr = z[116];
                break;
            }
            case 8: {
                statestr = z[114];
                break;
            }
            case 9: {
                statestr = z[125];
                break;
            }
            case 10: {
                statestr = z[118];
                break;
            }
            case 11: {
                statestr = z[128];
                break;
            }
            case 12: {
                statestr = z[122];
                break;
            }
            case 13: {
                statestr = z[112];
                break;
            }
            case 14: {
                statestr = z[113];
                break;
            }
            case 15: {
                statestr = z[117];
                break;
            }
            case 16: {
                statestr = z[120];
                break;
            }
            default: {
                statestr = z[123];
                break;
            }
        };
        if (traceLogger.isLoggable(Level.FINER)) {
            traceLogger.log(Level.FINER, z[16], new Object[]{z[115], statestr});
        } else if (traceLogger.isLoggable(Level.FINE)) {
            traceLogger.log(Level.FINE, z[4], z[111]);
        }
        return statestr;
    }

    public long getNbRequestsSent() {
        return this.counters.getRequestsSent();
    }

    public long getNbResponsesSent() {
        return this.counters.getAnswersSent();
    }

    public long getNbRequestsRcvd() {
        return this.counters.getRequestsReceived();
    }

    public long MARBENs() {
        return this.counters.incrementRequestsSent();
    }

    public long MARBENdb() {
        return this.counters.incrementAnswersSent();
    }

    public long MARBENm() {
        return this.counters.incrementMessages();
    }

    public long getNbResponsesRcvd() {
        return this.counters.getAnswersReceived();
    }

    public long getBusyCounter() {
        return this.counters.getBusy();
    }

    public long getInfiniteLoopCounter() {
        return this.counters.getLoops();
    }

    public long getNbMessagesSent() {
        return this.counters.getTotalSent();
    }

    public long getNbMessagesRcvd() {
        return this.counters.getTotalReceived();
    }

    /**
     * This delegates to getPeerState(), so it also writes that method's FINE/FINER log lines.
     */
    public String getProtocolState() {
        return getPeerState();
    }

    public String getWatchdogFSMState() {
        return stateMachine.getWatchdog().toString();
    }

    public PeerWatchdog getWatchdog() {
        return stateMachine.getWatchdog();
    }

    public  void MARBENb(String s) {
        MARBENk = s;
    }

    public String MARBENO() {
        return MARBENk;
    }

    public int MARBENG() {
        return MARBENP;
    }

    public void MARBENlb() {
        MARBENP++;
    }

    /**
     * This resets the counter that MARBENlb() increments and MARBENG() reads.
     */
    public void MARBENS() {
        MARBENP = 0;
    }

    /**
     * This text goes into the INFO log lines of this class. MARBENJ adds an extra leading part,
     * and initiator chooses between two alternative prefixes.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (MARBENJ) {
            buffer.append(z[76]);
        }
        if (initiator) {
            buffer.append(z[70]);
        } else {
            buffer.append(z[74]);
        }
        buffer.append(z[73]);
        buffer.append(this.getAddress());
        buffer.append(z[75]);
        buffer.append(this.getTableDimension());
        buffer.append(z[72]);
        buffer.append(this.MARBENl);
        buffer.append(z[71]);
        buffer.append(this.getPeerManager());
        return buffer.toString();
    }

	
	
	
	
	
	

	
	public void scheduleReconnect() {
		stateMachine.scheduleReconnect();
	}
	public void cancelReconnect() {
		stateMachine.cancelReconnect();
	}
	public void reconnect() {
		stateMachine.attemptReconnect();
	}


	
	
	

	

	
	
	/**
	 * Written in the order the reader expects: name, then map, then the counter's value. Changing
	 * one method without the other breaks round trips.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(address);
        stream.writeObject(pendingRequests);
        stream.writeLong(hopByHopCounter.get());
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        address = (String) stream.readObject();
        pendingRequests = (ConcurrentHashMap) stream.readObject();
        hopByHopCounter = new AtomicLong(stream.readLong());
    }

	public String getKey() {
		// replaceAll takes a regex, but ':' is a literal there, so "a:b:c" becomes "a-b-c".
		return address.replaceAll(":", "-");
	}

	public void restore(ProviderHandle stats){stats.getContext().addPeer(this);}

	
	public String getMessagesCounter() {
		return String.valueOf(counters.getMessages());
	}

	public void returnSavedMessages() {
		byte[] saveMessageContent;
		// Runs cancelReconnect() before draining savedMessages. The loop stops only once MARBENb() reports 0,
		// and every queued element must be a byte[] or the cast throws.
		cancelReconnect();
		while(savedMessages.size() != 0) {
			saveMessageContent = (byte[]) savedMessages.poll();
			getPeerManager().getRouter().queueForResend(saveMessageContent);
		}
	}


	public DiameterPeerMBeanImpl getMBean() {
		return mBean;
	}


	public fr.lanrenix.diameterimpl.MARBENb.TransportEndpoint getRemoteEndpoint() {
		return this.remoteEndpoint;
	}


	public Properties getProperties() {
		return this.properties;
	}


	public boolean MARBENeb() {
		return this.MARBENJ;
	}
	public boolean MARBENY() {
		return this.MARBENA;
	}
	public void setProperties(Properties properties) {

		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[138] + properties);

		this.properties = properties;
		// A missing key leaves the flag false. parseBoolean is true only for "true" in any case,
		// so "yes" or "1" also give false.
		String value = properties.getProperty(z[134]);
		if(value == null)
			this.MARBENJ = false;
		else
			this.MARBENJ = Boolean.parseBoolean(
				value);
		value = properties.getProperty(z[137]);
		if(value == null)
			this.MARBENA = false;
		else
			this.MARBENA = Boolean.parseBoolean(value);
		value = properties.getProperty(z[136]);
		// This only ever clears autoStart. With any other value or no value, autoStart keeps what it
		// had before.
		if(z[133].equalsIgnoreCase(value)) {
			autoStart = false;
		}
		if(traceLogger.isLoggable(Level.FINER))
			traceLogger.log(Level.FINER, z[135] + autoStart);

	}

	public boolean MARBEND() {
		return MARBENq;
	}


	public void MARBENd(boolean active) {
		this.MARBENq = active;
	}
	
	/**
	 * Synchronized, so events reach inQueue one at a time. A failure is swallowed and logged only
	 * at FINER, so the caller never sees it.
	 */
	public synchronized void enqueue(PeerQueueItem event) {
		try {
			inQueue.put(event);
		} catch (Exception e) {
			if (traceLogger.isLoggable(Level.FINER))
				traceLogger.log(Level.FINER, z[17], new Object[] {
						e, e.getMessage(), z[78],
						z[105] });
		}
	}

	/**
	 * Tells the peer that an application was added on the stack; event 61 (EV_CAPABILITIES_CHANGED)
	 * then sends a capabilities update.
	 * 
	 * @param vapp
	 *            the application
	 * @param remoteEntity
	 *            who added it
	 */
	public void applicationAdded(DiameterVendorApplication vapp,
			String remoteEntity) {
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[9], z[146]);
		stateMachine.applicationAdded(vapp, remoteEntity);
		// Registration always dispatches with the fixed event EV_CAPABILITIES_CHANGED, not with an id taken from vapp.
		transitionTable.visit(PeerStateMachine.EV_CAPABILITIES_CHANGED, stateMachine);
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[4], z[146]);
	}


	public String getOriginRealm() {
		return originRealm;
	}

	public void setOriginRealm(String realm) {
		this.originRealm = realm;
	}
	public void MARBENc(boolean checking) {
		this.MARBENlb = checking;
	}
	public boolean MARBENab() {
		return MARBENlb;
	}
	public void setTimeoutTask(PeerTimeoutTask t) {
		timeoutTask = t;
	}
	public void cancelTimeoutTask() {
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[9],
					z[81]);
		// Null means no task was set, so there is nothing to cancel.
		if (timeoutTask != null)
			timeoutTask.cancel();
		if (traceLogger.isLoggable(Level.FINEST))
			traceLogger.log(Level.FINEST, z[82]);
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[4], z[81]);

	}
	public boolean isOpen() {
		int r = stateMachine.currentState;
		// Only the two open states count; every other value gives false.
		return (r == PeerStateMachine.I_OPEN || r == PeerStateMachine.R_OPEN);
	}
	

	public boolean isPaused() {
		return paused;
	}


	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public long getTransportSendSuccess() {
		return counters.getSendSuccess();
	}
	public long incrementTransportSendSuccess() {
		return counters.incrementSendSuccess();
	}
	public long getTransportSendFailure() {
		return counters.getSendFailure();
	}
	public long incrementTransportSendFailure() {
		return counters.incrementSendFailure();
	}

	public void setRemovalTask(PeerRemovalTask watchdogTask) {
		this.removalTask = watchdogTask;
	}

	public void cancelRemovalTask() {
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[9],
					z[103]);
		if (removalTask != null) {
			removalTask.cancel();
			if (traceLogger.isLoggable(Level.FINEST))
				traceLogger.log(Level.FINEST, z[104]);
		}
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[4], z[103]);
		
	}

	public boolean MARBENV() {
		return MARBENhb;
	}
	public void MARBENa(boolean trafficOn) {
		this.MARBENhb = trafficOn;
	}
	public int getTrafficState() {
		return trafficState.getValue();
	}
	public void setTrafficState(DiameterPeer.TrafficState state) {
		// The state is stored even when nothing below is notified.
		trafficState = state;
		if(peerManager.getStack().isRelayAgent()) {
			if(peerManager.getStack().isNamedRoutes()) {
				// Both ways of disabling send map to CLOSE. Every other state, including
				// ENABLE_ALL-like values, maps to OPEN.
				if (this.trafficState == DiameterPeer.TrafficState.DISABLE_ALL
						|| trafficState == DiameterPeer.TrafficState.ENABLE_RECEIVE_DISABLE_SEND) {
					fr.lanrenix.diameterimpl.core.MARBENe.RouteTable.getInstance().setPeerState(fqdn,
							PeerState.CLOSE);
				} else {
					fr.lanrenix.diameterimpl.core.MARBENe.RouteTable.getInstance().setPeerState(fqdn,
							PeerState.OPEN);
				}
			}
		}
			
	}
	
	public void processEvent(int event, byte[] message) {
		// The message must be handed to stateMachine before dispatch, because the dispatcher reads it
		// from stateMachine.
		stateMachine.setReceivedMessage(message);
		transitionTable.visit(event, stateMachine);

	}


	public DiameterStatus scheduleCleanup(MARBENkf peer) {
		DiameterStatus res = DiameterStatus.ok;
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[9], z[99]);
		try {
			// cleanupScheduled keeps one pending task per peer, so repeated calls do not stack timers.
			if (!cleanupScheduled) {
				cleanupTask = new CleanupTask(this, peer);
				// cleanupDelay is in seconds, so 30 gives a 30000 ms delay. The product is computed as
				// an int.
				peerManager.getTimer().schedule(cleanupTask, cleanupDelay * 1000);
				cleanupScheduled = true;
				
			}

		} catch (IllegalStateException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, z[98],
						new Object[] { peer.getFQDN(),
								Thread.currentThread().getName(),
								peer.getState() });
				logger.log(Level.WARNING, z[97],
						new Object[] { e.getMessage() });
			}
			// Clearing the flag on failure lets a later call try to schedule again. The caller
			// gets internalError.
			cleanupScheduled = false;
			res = DiameterStatus.internalError;
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, z[100],
						new Object[] { peer.getFQDN(),
								Thread.currentThread().getName(),
								peer.getState() });
				logger.log(Level.WARNING, z[97],
						new Object[] { e.getMessage() });
			}
			cleanupScheduled = false;
			res = DiameterStatus.internalError;
		}
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[4], z[99]);
		return res;
	}
	
	public DiameterStatus cancelCleanup() {
		DiameterStatus res = DiameterStatus.ok;
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[9], z[109]);
		// The flag is reset only when a task was actually cancelled. The result is always ok.
		if (cleanupScheduled) {
			if (cleanupTask != null) {
				cleanupTask.cancel();
				cleanupScheduled = false;
			}
		}
		if (traceLogger.isLoggable(Level.FINE))
			traceLogger.log(Level.FINE, z[4], z[109]);
		return res;
	}
	public int getCleanupDelay() {
		return cleanupDelay;
	}

	public void release() {
		if (getConnection() != null) {
			getConnection().setAttachment((Object) null);
		}

		if (this.connectionMode == ConnectionSide.I_CONNECTION)
			setInitiatorConnection((TcpConnection) null);
		else
			this.setResponderConnection((TcpConnection) null);
		if (stateMachine != null) {
			stateMachine.release();
		}
		try {
			// Must run before cleanupTask is nulled below, since cancelCleanup() cancels through that
			// reference.
			cancelCleanup();
		} catch (Exception e) {
			if (traceLogger.isLoggable(Level.FINE))
				traceLogger.log(Level.FINE, z[130]);
		}
		cleanupTask = null;
		
	}

	// The base command names are blank: a code the dictionary does not find is the RFC 6733 one.
	private static int baseCode(int found, int code) {
		return found > 0 ? found : code;
	}

	boolean isInitiator() {
		return initiator;
	}

	PeerStateMachine getStateMachine() {
		return stateMachine;
	}

	// Decodes an entry of the string table: a single character is xored with 0x21 first.
	private static char[] z(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x21;
		}
		return chars;
	}

	// Xors each character with a five-byte repeating key.
	private static String z(char[] chars) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal decoded entries share one instance.
		return new String(chars).intern();
	}
	
}
