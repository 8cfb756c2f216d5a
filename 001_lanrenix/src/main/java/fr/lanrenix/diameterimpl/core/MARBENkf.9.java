package fr.lanrenix.diameterimpl.core;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterVendorApplication;
import fr.lanrenix.diameterimpl.MARBENb.MARBENd;
import fr.lanrenix.diameterimpl.core.MARBENe.MARBENb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENkf implements Runnable, MARBENx, DiameterPeer{

	private static final String[] z;
	private String MARBENc;
	private String MARBENib;
	private boolean MARBENR;
	
	private long MARBENl;
	private boolean MARBENJ;
	private boolean MARBENA;
	private Properties MARBENE;
	
	public MARBENed MARBENg;
	public MARBENed MARBENV;
	public fr.lanrenix.diameterimpl.core.MARBENa.MARBENeb MARBENfb;
	
	MARBENte MARBENe;
	private MARBENgd MARBENdb;
	private MARBENng MARBENx;
	private MARBENif MARBENv;
	
	private MARBENwd MARBENb_2;
	
	private MARBENd MARBENF;
	

	public ConcurrentHashMap MARBENw;
	
	public void MARBENK() {
		MARBENv.MARBENC();
	}
	public void MARBENR() {
		MARBENv.LANRENIXBb();
	}
	public void MARBENf() {
		MARBENv.MARBENs();
	}
	private static Logger MARBENm;
	static Logger MARBEND;

	private int MARBENgb;
	private int MARBENY;
	private int MARBENU;
	private int MARBENK;
	private AtomicLong MARBENab;
	private Thread MARBENeb;
	private DiameterPeerMBeanImpl MARBENj;

	private MARBENjd MARBENB;
	boolean MARBENq;
	
	
	
	private boolean MARBENjb;
	/* package */ fr.lanrenix.diameterimpl.MARBENb.MARBENo MARBENO;

	private String MARBENf;
	
	private boolean MARBENlb;
	MARBENvd MARBENr;
	MARBENgc MARBENd;
	private boolean MARBENhb;
	private DiameterPeer.TrafficState MARBENkb;
	private boolean MARBENo;
	private boolean MARBENI;
	private int MARBENt;

	private MARBENmb MARBENT;
	
	private Thread MARBENQ;
	boolean MARBENn;
	
	/**
	 * Written in the order the reader expects: name, then map, then the counter's value. Changing
	 * one method without the other breaks round trips.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(MARBENc);
        stream.writeObject(MARBENw);
        stream.writeLong(MARBENab.get());
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        MARBENc = (String) stream.readObject();
        MARBENw = (ConcurrentHashMap) stream.readObject();
        MARBENab.set(stream.readLong());
    }

	public String MARBENa() {
		// replaceAll takes a regex, but ':' is a literal there, so "a:b:c" becomes "a-b-c".
		return MARBENc.replaceAll(":", "-");
	}

	public void MARBENa(MARBENfe stats){stats.MARBENf().MARBENa(this);}

	
	public String MARBENe() {
		return String.valueOf(MARBENB.MARBENb());
	}

	public void MARBENl() {
		byte[] saveMessageContent;
		Object messageBytes;
		// Runs MARBENR() before draining MARBENfb. The loop stops only once MARBENb() reports 0,
		// and every queued element must be a byte[] or the cast throws.
		MARBENR();
		while(MARBENfb.MARBENb() != 0) {
			messageBytes = MARBENfb.MARBENa();
			saveMessageContent = (byte[]) messageBytes;
			MARBENpb().MARBENx().MARBENd(saveMessageContent);
		}
	}


	public DiameterPeerMBeanImpl getMBean() {
		return MARBENj;
	}


	public fr.lanrenix.diameterimpl.MARBENb.MARBENo MARBENF() {
		return this.MARBENO;
	}


	public Properties MARBENA() {
		return this.MARBENE;
	}


	public boolean MARBENeb() {
		return this.MARBENJ;
	}
	public boolean MARBENY() {
		return this.MARBENA;
	}
	public void MARBENa(Properties properties) {

		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[138] + properties);

		this.MARBENE = properties;
		// A missing key leaves the flag false. parseBoolean is true only for "true" in any case,
		// so "yes" or "1" also give false.
		String autoStartString = properties.getProperty(z[134]);
		if(autoStartString == null)
			this.MARBENJ = false;
		else
			this.MARBENJ = Boolean.parseBoolean(
				autoStartString);
		autoStartString = properties.getProperty(z[137]);
		if(autoStartString == null)
			this.MARBENA = false;
		else
			this.MARBENA = Boolean.parseBoolean(autoStartString);
		autoStartString = properties.getProperty(z[136]);
		// This only ever clears MARBENo. With any other value or no value, MARBENo keeps what it
		// had before.
		if(z[133].equalsIgnoreCase(autoStartString)) {
			MARBENo = false;
		}
		if(MARBEND.isLoggable(Level.FINER))
			MARBEND.log(Level.FINER, z[135] + MARBENo);

	}

	public boolean MARBEND() {
		return MARBENq;
	}


	public void MARBENd(boolean active) {
		this.MARBENq = active;
	}
	
	/**
	 * Synchronized, so events reach MARBENg one at a time. A failure is swallowed and logged only
	 * at FINER, so the caller never sees it.
	 */
	public synchronized void MARBENa(MARBENse event) {
		try {
			MARBENg.MARBENb(event);
		} catch (Exception e) {
			if (MARBEND.isLoggable(Level.FINER))
				MARBEND.log(Level.FINER, z[17], new Object[] {
						e, e.getMessage(), z[78],
						z[105] });
		}
	}

	/**
	 * Registers the given application on this peer's message buffer and
	 * dispatcher.
	 * 
	 * @param vapp
	 *            the application
	 * @param remoteEntity
	 *            the remote entity passed on to the message buffer
	 */
	public void MARBENa(DiameterVendorApplication vapp,
			String remoteEntity) {
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[9], z[146]);
		MARBENv.MARBENb(vapp, remoteEntity);
		// Registration always dispatches with the fixed id 61, not with an id taken from vapp.
		MARBENdb.MARBENa(61, MARBENv);
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[4], z[146]);
	}


	public String MARBENU() {
		return MARBENf;
	}

	public void MARBENa(String realm) {
		this.MARBENf = realm;
	}
	public void MARBENc(boolean checking) {
		this.MARBENlb = checking;
	}
	public boolean MARBENab() {
		return MARBENlb;
	}
	public void MARBENa(MARBENvd t) {
		MARBENr = t;
	}
	public void MARBENd() {
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[9],
					z[81]);
		// Null means no task was set, so there is nothing to cancel.
		if (MARBENr != null)
			MARBENr.cancel();
		if (MARBEND.isLoggable(Level.FINEST))
			MARBEND.log(Level.FINEST, z[82]);
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[4], z[81]);

	}
	public boolean MARBENhb() {
		int r = MARBENv.MARBENb_2;
		// Only states 2 and 3 count; every other value gives false.
		return (r == 2 || r == 3);
	}
	

	public boolean MARBENnb() {
		return MARBENjb;
	}


	public void MARBENb(boolean paused) {
		this.MARBENjb = paused;
	}

	public long MARBENg() {
		return MARBENB.MARBENg();
	}
	public long MARBENkb() {
		return MARBENB.MARBENe();
	}
	public long MARBENa_3() {
		return MARBENB.MARBENd();
	}
	public long MARBENI() {
		return MARBENB.MARBENp();
	}

	public void MARBENa(MARBENgc watchdogTask) {
		this.MARBENd = watchdogTask;
	}

	public void MARBENgb() {
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[9],
					z[103]);
		if (MARBENd != null) {
			MARBENd.cancel();
			if (MARBEND.isLoggable(Level.FINEST))
				MARBEND.log(Level.FINEST, z[104]);
		}
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[4], z[103]);
		
	}

	public boolean MARBENV() {
		return MARBENhb;
	}
	public void MARBENa(boolean trafficOn) {
		this.MARBENhb = trafficOn;
	}
	public int getTrafficState() {
		return MARBENkb.getValue();
	}
	public void setTrafficState(DiameterPeer.TrafficState state) {
		// The state is stored even when nothing below is notified.
		MARBENkb = state;
		if(MARBENe.MARBENm().MARBENvb()) {
			if(MARBENe.MARBENm().MARBENE()) {
				// Both ways of disabling send map to CLOSE. Every other state, including
				// ENABLE_ALL-like values, maps to OPEN.
				if (this.MARBENkb == DiameterPeer.TrafficState.DISABLE_ALL
						|| MARBENkb == DiameterPeer.TrafficState.ENABLE_RECEIVE_DISABLE_SEND) {
					fr.lanrenix.diameterimpl.core.MARBENe.MARBENa.MARBENa().MARBENa(MARBENib,
							MARBENb.CLOSE);
				} else {
					fr.lanrenix.diameterimpl.core.MARBENe.MARBENa.MARBENa().MARBENa(MARBENib,
							MARBENb.OPEN);
				}
			}
		}
			
	}
	
	public void MARBENa(int appId, byte[] message) {
		// The message must be handed to MARBENv before dispatch, because the dispatcher reads it
		// from MARBENv.
		MARBENv.MARBENb(message);
		MARBENdb.MARBENa(appId, MARBENv);

	}


	public DiameterStatus MARBENa(MARBENkf peer) {
		DiameterStatus res = DiameterStatus.ok;
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[9], z[99]);
		try {
			// MARBENI keeps one pending task per peer, so repeated calls do not stack timers.
			if (!MARBENI) {
				MARBENT = new MARBENmb(this, peer);
				// MARBENt is in seconds, so 30 gives a 30000 ms delay. The product is computed as
				// an int.
				MARBENe.MARBENd().schedule(MARBENT, MARBENt * 1000);
				MARBENI = true;
				
			}

		} catch (IllegalStateException e) {
			if (MARBENm.isLoggable(Level.WARNING)) {
				MARBENm.log(Level.WARNING, z[98],
						new Object[] { peer.getFQDN(),
								Thread.currentThread().getName(),
								peer.MARBENQ() });
				MARBENm.log(Level.WARNING, z[97],
						new Object[] { e.getMessage() });
			}
			// Clearing the flag on failure lets a later call try to schedule again. The caller
			// gets internalError.
			MARBENI = false;
			res = DiameterStatus.internalError;
		} catch (Exception e) {
			if (MARBENm.isLoggable(Level.WARNING)) {
				MARBENm.log(Level.WARNING, z[100],
						new Object[] { peer.getFQDN(),
								Thread.currentThread().getName(),
								peer.MARBENQ() });
				MARBENm.log(Level.WARNING, z[97],
						new Object[] { e.getMessage() });
			}
			MARBENI = false;
			res = DiameterStatus.internalError;
		}
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[4], z[99]);
		return res;
	}
	
	public DiameterStatus MARBENw() {
		DiameterStatus res = DiameterStatus.ok;
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[9], z[109]);
		// The flag is reset only when a task was actually cancelled. The result is always ok.
		if (MARBENI) {
			if (MARBENT != null) {
				MARBENT.cancel();
				MARBENI = false;
			}
		}
		if (MARBEND.isLoggable(Level.FINE))
			MARBEND.log(Level.FINE, z[4], z[109]);
		return res;
	}
	public int MARBENn() {
		return MARBENt;
	}

	public void MARBENr() {
		if (MARBENt() != null) {
			MARBENt().MARBENa((Object) null);
		}

		if (this.MARBENb_2 == MARBENwd.I_CONNECTION)
			MARBENb((MARBENd) null);
		else
			this.MARBENa((MARBENd) null);
		if (MARBENv != null) {
			MARBENv.MARBENpb();
		}
		try {
			// Must run before MARBENT is nulled below, since MARBENw() cancels through that
			// reference.
			MARBENw();
		} catch (Exception e) {
			if (MARBEND.isLoggable(Level.FINE))
				MARBEND.log(Level.FINE, z[130]);
		}
		MARBENT = null;
		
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
