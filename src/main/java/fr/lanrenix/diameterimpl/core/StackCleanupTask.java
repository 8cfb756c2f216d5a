/*
 * Timer task that purges the stack's session table each time it fires. Any Exception from the
 * purge is caught and logged at SEVERE, because a java.util.Timer thread that gets an uncaught
 * exception stops running later tasks.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.TimerTask;
import java.util.logging.Level;

class StackCleanupTask extends TimerTask {

	final DiameterStackImpl stack;

	private static final String message;

	static {
		// XOR-decodes an obfuscated string literal
		char[] chars = "".toCharArray();
		// Each char is XORed with a key picked by its index modulo 5, and the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 64;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 1;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		message = new String(chars).intern();
	}

	StackCleanupTask(DiameterStackImpl stack) {
		this.stack = stack;
	}

	@Override
	public void run() {
		try {
			stack.sessionTable.purge();
		} catch (Exception ex) {
			if(MARBENa.EVENTDIE == 0){
				if(DiameterStackImpl.logger.isLoggable(Level.SEVERE)){
					DiameterStackImpl.logger.log(Level.SEVERE, message);
				}
			}else
				DiameterStackImpl.logger.log(Level.SEVERE, message);
		}
	}
}
