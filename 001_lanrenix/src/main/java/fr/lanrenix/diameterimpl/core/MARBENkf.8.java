package fr.lanrenix.diameterimpl.core;
import fr.lanrenix.diameter.DiameterLocalIdentity;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameterimpl.MARBENb.MARBENd;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENkf implements Runnable, MARBENx, DiameterPeer {

	private MARBENgd MARBENdb;

	private MARBENsf MARBENy;

    private MARBENng MARBENx;

	private MARBENde MARBENz;

	private MARBENif MARBENv;

	private MARBENwd MARBENb_2;

	private MARBENd MARBENF; // exchanger of the R_CONNECTION side

	private MARBENd MARBENS; // exchanger of the I_CONNECTION side

    public ConcurrentHashMap MARBENw;

    private static Logger MARBENm;

    static Logger MARBEND;

    private boolean MARBENM;

    private String MARBENc;

	private int MARBENL;

	private int MARBENZ;

	private String MARBENib;

    private DiameterLocalIdentity MARBENX;

    private long MARBENl;

    private boolean MARBENR;

    private boolean MARBENJ;

    private AtomicLong MARBENab;

    private int MARBENG;

    private MARBENjd MARBENB;

    private DiameterPeerMBeanImpl MARBENj;

    private String MARBENk;

    public MARBENed MARBENg;

    private int MARBENP;

    private String MARBENp;

    protected static final String MARBENW;

    boolean MARBENn;

    private int MARBENs;

    static final byte[] MARBENu;

    public DiameterRoute.LocalAction MARBENN;

    fr.lanrenix.diameterimpl.MARBENb.MARBENo MARBENO;

    private boolean MARBENI;

    private int MARBENt;

    private Thread MARBENQ;

    private boolean MARBENhb;

    private boolean MARBENlb;

    MARBENgc MARBENd;

    MARBENpb MARBENbb;

    private final static String[] z;

    public MARBENng MARBENP() {
        return MARBENx;
    }

    public MARBENsf MARBENob() {
        return MARBENy;
    }

    /**
     * Events 27, 23 and 56 first ask MARBENv whether an extra step is needed and run it before the
     * event is handed to MARBENdb. Events 22 and 64 behave exactly like the default case.
     */
    public void MARBENa(int event) {
        if (MARBEND.isLoggable(Level.FINER)) {
            String msg = z[84] + event + ")";
            MARBEND.log(Level.FINER, z[9], msg);
        } else if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[9], z[83]);
        }
        boolean needSync;
        switch (event) {
            case 27: {
                needSync = MARBENv.MARBENv();
                if (needSync) {
                    MARBENv.LANRENIXKb();
                }
                MARBENdb.MARBENa(event, MARBENv);
                break;
            }
            case 23: {
                needSync = MARBENv.MARBENB();
                if (needSync) {
                    MARBENv.MARBENM();
                }
                MARBENdb.MARBENa(event, MARBENv);
                break;
            }
            case 22: {
                MARBENdb.MARBENa(event, MARBENv);
                break;
            }
            case 56: {
                needSync = MARBENv.MARBENJ();
                if (needSync) {
                    MARBENv.MARBENhb();
                }
                MARBENdb.MARBENa(event, MARBENv);
                break;
            }
            case 64: {
                MARBENdb.MARBENa(event, MARBENv);
                break;
            }
            default: {
                MARBENdb.MARBENa(event, MARBENv);
                break;
            }
        };
        // This runs after every event, whatever the branch, so it always follows the hand-off to
        // MARBENdb.
        MARBENv.MARBENI();
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[4], z[83]);
        }
    }

    public int MARBENQ() {
        return MARBENv.MARBENa();
    }

    /**
     * Event 2 is handed to MARBENdb, then MARBENv.MARBENI() follows, as after every event in
     * MARBENa(int).
     */
    public void MARBENb() {
        if (MARBENm.isLoggable(Level.INFO)) {
            MARBENm.log(Level.INFO, z[131], toString());
        }
        MARBENdb.MARBENa(2, MARBENv);
        MARBENv.MARBENI();
    }

    /**
     * The order matters. The mode field read by MARBENt() is set first, then the I-side exchanger
     * is stored, and only then is event 1 handed to MARBENdb.
     */
    public void MARBENc(MARBENd tlsExchanger) {
        int event = 0;
        if (MARBEND.isLoggable(Level.FINER)) {
            MARBEND.log(Level.FINER, z[9], z[107] + tlsExchanger + ")");
        } else if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[9], z[106]);
        }
        // MARBENb(tlsExchanger) changes only MARBENv's mode, not MARBENb_2. Without this call,
        // MARBENt() would keep returning the R-side exchanger.
        MARBENa(MARBENwd.I_CONNECTION);
        MARBENb(tlsExchanger);
        MARBENdb.MARBENa(1, MARBENv);
        if (MARBENm.isLoggable(Level.INFO)) {
            MARBENm.log(Level.INFO, z[108] + toString());
        }
        MARBENv.MARBENI();
        if (MARBENnb()) {
            event = MARBENn();
            // A result of -1 means there is no follow-up, so MARBENw() is skipped.
            if (event != -1) {
                MARBENw();
            };
        }
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[4], z[106]);
        };
    }

    // se déconnecter

    public void MARBENc() {
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[9], z[80]);
        }
        // A failure to queue DISCONNECT is swallowed and only logged at FINER. The caller never
        // sees it, and the INFO line below is still written.
        try {
            // envoyer un event DISCONNECT
            final MARBENse notif = new MARBENse(MARBENvb.DISCONNECT, null);
            MARBENg.MARBENb(notif);
        } catch (Exception ex) {
            if (MARBEND.isLoggable(Level.FINER)) {
                MARBEND.log(Level.FINER, z[17], new Object[]{ex, ex.getMessage(), z[78], z[77]});
            }
        }
        if (MARBENm.isLoggable(Level.INFO)) {
            MARBENm.log(Level.INFO, z[79] + toString());
        }
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[4], z[80]);
        }
    }

	/**
	 * This sends the same DISCONNECT as MARBENc(), but the INFO line is written before the attempt
	 * rather than after it.
	 */
	public void MARBENp() {
		if (MARBEND.isLoggable(Level.FINE)) {
			MARBEND.log(Level.FINE, z[9], z[102]);
		}
		if (MARBENm.isLoggable(Level.INFO)) {
			MARBENm.log(Level.INFO, z[101] + toString());
		}
		try {
			// envoyer un event DISCONNECT
			final MARBENse notif = new MARBENse(MARBENvb.DISCONNECT, null);
			MARBENg.MARBENb(notif);
		} catch (Exception ex) {
			if (MARBEND.isLoggable(Level.FINER)) {
				MARBEND.log(Level.FINER, z[17], new Object[] { ex, ex.getMessage(), z[78], z[102] });
			}
		}
		if (MARBEND.isLoggable(Level.FINE)) {
			MARBEND.log(Level.FINE, z[4], z[102]);
		}
	}

    // some helper

    public long MARBENa(long to){
		// For example, 41 gives 42. Long.MAX_VALUE wraps to Long.MIN_VALUE.
		return to + 1;
	}

    public MARBENse MARBENc(byte[] msg){
        return new MARBENse(MARBENvb.DOWNSTREAM, msg);
    }

    public void MARBENa(MARBENwd mode){
        this.MARBENb_2 = mode;
        MARBENv.MARBENa(mode);
    }

    /**
     * This stores the R-side exchanger and switches MARBENv to R_CONNECTION but leaves MARBENb_2
     * alone, so MARBENt() is not affected.
     */
    public void MARBENa(MARBENd tlsExchanger){
        if (MARBEND.isLoggable(Level.FINER)) {
            MARBEND.log(Level.FINER, z[56]);
        };
        MARBENF = tlsExchanger;
        MARBENv.MARBENb(tlsExchanger);
        MARBENv.MARBENa(MARBENwd.R_CONNECTION);
    }

    /**
     * This stores the I-side exchanger and switches MARBENv to I_CONNECTION but leaves MARBENb_2
     * alone, so MARBENt() is not affected.
     */
    public void MARBENb(MARBENd tlsExchanger){
        if (MARBEND.isLoggable(Level.FINER)) {
            MARBEND.log(Level.FINER, z[57]);
        };
        MARBENS = tlsExchanger;
        MARBENv.MARBENa(tlsExchanger);
        MARBENv.MARBENa(MARBENwd.I_CONNECTION);
    }

    /**
     * The I-side exchanger is returned only when MARBENb_2 is I_CONNECTION. Any other value,
     * including null, gives the R-side one, which is null until MARBENa(MARBENd) has run.
     */
    public MARBENd MARBENt(){
        if (MARBENb_2 == MARBENwd.I_CONNECTION) {
            if (MARBEND.isLoggable(Level.FINER)) {
                MARBEND.log(Level.FINER, z[150]);
            }
            return MARBENS; // I
        } else {
            if (MARBEND.isLoggable(Level.FINER)) {
                MARBEND.log(Level.FINER, z[149]);
            }
            return MARBENF; // R
        }
    }

    /**
     * The counter is atomic, so concurrent callers each get a distinct value. The first call
     * returns the initial value plus one.
     */
    public long getNextHopByHopId() {
		return MARBENab.incrementAndGet();
	}

	/**
	 * Diameter headers keep the Hop-by-Hop Identifier in bytes 12–15 and the End-to-End Identifier
	 * in bytes 16–19, so both fields are overwritten in a copy built from the given message and
	 * the rest of the header and body stay as they are.
	 */
	public byte[] MARBENa(byte[] expediteur, long l2h, long end2end) {
        // the two identifiers are written at offsets 12 and 16 of the message
        MARBENlg writeBuf = new MARBENlg();
        writeBuf.MARBENa(expediteur);
        writeBuf.MARBENa(12, new MARBENlg(l2h, 4));
        writeBuf.MARBENa(16, new MARBENlg(end2end, 4));
        return writeBuf.MARBENe();
	}

    /**
     * Only the Hop-by-Hop field at offset 12 is replaced; the End-to-End Identifier already in the
     * message is kept.
     */
    public byte[] MARBENa(byte[] expediteur, long h2h) {
        MARBENlg writeBuf = new MARBENlg();
        writeBuf.MARBENa(expediteur);
        writeBuf.MARBENa(12, new MARBENlg(h2h, 4));
        return writeBuf.MARBENe();
    }

    public DiameterRoute.LocalAction MARBENL() {
        return MARBENN;
    }

    public String getPeerRealm() {
        return MARBENp;
    }

    public String getPeerState() {
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[9], z[111]);
        }
        // States 0 to 16 each map to their own text. Any other value, including a negative one,
        // gets the text of the default branch.
        int state = MARBENv.MARBENa();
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
        if (MARBEND.isLoggable(Level.FINER)) {
            MARBEND.log(Level.FINER, z[16], new Object[]{z[115], statestr});
        } else if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[4], z[111]);
        }
        return statestr;
    }

    public long MARBENbb() {
        return this.MARBENB.MARBENf();
    }

    public long MARBENu() {
        return this.MARBENB.MARBENs();
    }

    public long MARBENz() {
        return this.MARBENB.MARBENl();
    }

    public long MARBENs() {
        return this.MARBENB.MARBENr();
    }

    public long MARBENdb() {
        return this.MARBENB.MARBENj();
    }

    public long MARBENm() {
        return this.MARBENB.MARBENo();
    }

    public long MARBENX() {
        return this.MARBENB.MARBENk();
    }

    public long MARBENZ() {
        return this.MARBENB.MARBENm();
    }

    public long MARBENcb() {
        return this.MARBENB.MARBENn();
    }

    public long MARBENJ() {
        return this.MARBENB.MARBENh();
    }

    public long MARBENy() {
        return this.MARBENB.MARBENa();
    }

    /**
     * This delegates to getPeerState(), so it also writes that method's FINE/FINER log lines.
     */
    public String MARBENW() {
        return getPeerState();
    }

    public String MARBENx() {
        return MARBENv.MARBENq().toString();
    }

    public MARBENbc MARBENib() {
        return MARBENv.MARBENq();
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
     * and MARBENR chooses between two alternative prefixes.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (MARBENJ) {
            buffer.append(z[76]);
        }
        if (MARBENR) {
            buffer.append(z[70]);
        } else {
            buffer.append(z[74]);
        }
        buffer.append(z[73]);
        buffer.append(this.MARBENk());
        buffer.append(z[75]);
        buffer.append(this.MARBENj());
        buffer.append(z[72]);
        buffer.append(this.MARBENl);
        buffer.append(z[71]);
        buffer.append(this.MARBENpb());
        return buffer.toString();
    }
}
