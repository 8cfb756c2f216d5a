package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;

import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Timer task that retries the connection of the owner's peer and then either
 * flushes the queued messages, expires the queued sessions or lets the peer
 * continue its processing.
 */

class MARBENlh extends TimerTask {
	final MARBENif owner;

	MARBENlh(MARBENif owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.MARBENxb == null)
			return;
		MARBENif.MARBENl.log(Level.FINER, strings[1], strings[0]);
		MARBENif.MARBENl.log(Level.INFO, strings[5]
				+ owner.MARBENxb.MARBENfb.MARBENb());
		try {
			owner.MARBENxb.MARBENR();
			owner.MARBENU++;
			if (owner.MARBENxb.MARBENH()
					&& (owner.MARBENxb.MARBENQ() == 2
					|| owner.MARBENxb.MARBENQ() == 3)) {
				/*
				 * connected: reset the retry counter and hand every queued
				 * message to the peer
				 */
				owner.MARBENU = 0;
				do {
					if (owner.MARBENxb.MARBENfb.MARBENe())
						break;
					owner.MARBENxb.MARBENb((byte[]) owner.MARBENxb.MARBENfb
							.MARBENa());
				} while (true);
			} else if (owner.MARBENxb.MARBENpb().MARBENj() != -1
					&& owner.MARBENU == owner.MARBENxb.MARBENpb()
							.MARBENj()) {
				/*
				 * retry limit reached: reset the counter and expire the
				 * sessions of all queued messages
				 */
				owner.MARBENU = 0;
				final MARBENkh lAcceptMessage = owner.MARBENxb
						.MARBENpb().MARBENx();
				do {
					if (owner.MARBENxb.MARBENfb.MARBENb() == 0)
						break;
					try {
						final byte[] lByte = (byte[]) owner.MARBENxb.MARBENfb
								.MARBENa();
						final String lSessID = owner.MARBENxb
								.MARBENob()
								.getSessionId(lByte);
						final DiameterSession lSession = lAcceptMessage
								.MARBENb()
								.MARBENa(
										lSessID);
						if (MARBENif.MARBENl.isLoggable(Level.INFO))
							MARBENif.MARBENl
									.log(Level.INFO,
											strings[2]
													+ owner.MARBENxb.getFQDN()
													+ strings[7]
													+ lSessID);
						if (lSession != null)
							lAcceptMessage.MARBENa(new MARBENle(
									this, lSession, 4));
					} catch (final Exception ex) {
						MARBENif.MARBENl
								.log(Level.FINER,
										strings[3]);
						if (MARBENif.MARBENtb.isLoggable(Level.WARNING))
							MARBENif.MARBENtb
									.log(Level.WARNING,
											strings[4]
													+ ex.toString());
					}
				} while (true);
			} else {
				owner.MARBENxb.MARBENf();
			}
		} catch (final Exception ex) {
			/*
			 * any failure ends this run; only the final trace is written
			 */
		}
		if (MARBENif.MARBENl.isLoggable(Level.FINE))
			MARBENif.MARBENl.log(Level.FINE, strings[6], strings[0]);
	}
	private static final String[] strings;
	static {
		String[] s = new String[8];
		char[] chars;
		int length;
		char[] buf;
		int key;

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[0] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[1] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[2] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[3] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[4] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[5] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[6] = new String(buf).intern();

		chars = "".toCharArray();
		length = chars.length;
		buf = chars;
		for (int index = 0; (length = length) > index; index++) {
			switch (index % 5) {
			case 0:
				key = 19;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
				break;
			}
			buf[index] = (char) (buf[index] ^ key);
		}
		s[7] = new String(buf).intern();

		strings = s;
	}
}
