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
				+ owner.MARBENxb.savedMessages.MARBENb());
		try {
			owner.MARBENxb.cancelReconnect();
			owner.MARBENU++;
			if (owner.MARBENxb.isRunning()
					&& (owner.MARBENxb.getState() == 2
					|| owner.MARBENxb.getState() == 3)) {
				/*
				 * connected: reset the retry counter and hand every queued
				 * message to the peer
				 */
				owner.MARBENU = 0;
				do {
					if (owner.MARBENxb.savedMessages.MARBENe())
						break;
					owner.MARBENxb.sendMessage((byte[]) owner.MARBENxb.savedMessages
							.MARBENa());
				} while (true);
			} else if (owner.MARBENxb.getPeerManager().MARBENj() != -1
					&& owner.MARBENU == owner.MARBENxb.getPeerManager()
							.MARBENj()) {
				/*
				 * retry limit reached: reset the counter and expire the
				 * sessions of all queued messages
				 */
				owner.MARBENU = 0;
				final MARBENkh lAcceptMessage = owner.MARBENxb
						.getPeerManager().MARBENx();
				do {
					if (owner.MARBENxb.savedMessages.MARBENb() == 0)
						break;
					try {
						final byte[] lByte = (byte[]) owner.MARBENxb.savedMessages
								.MARBENa();
						final String lSessID = owner.MARBENxb
								.getDecoder()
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
				owner.MARBENxb.reconnect();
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
