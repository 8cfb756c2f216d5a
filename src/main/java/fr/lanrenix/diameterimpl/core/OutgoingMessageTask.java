/*
 * Runs on a worker thread to send one outgoing Diameter message for a DiameterMessageDispatcher.
 * run() takes the message from the event's application data and uses its Session-Id to find a
 * session in the router's session table. For a response it records processing statistics on the
 * owner, then logs the message and hands it to the session's sendMessage. Exceptions from any step
 * are logged and not rethrown, and the finally block clears the found session's
 * termination-pending flag. Log texts come from the static strings table, which is built when the
 * class loads.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.Date;
import java.util.logging.Level;

/**
 * used to "handle a diameter event" on another thread.
 */
class OutgoingMessageTask implements Runnable {
	/**
	 * the event to process
	 */
	final DiameterEvent event;
	/**
	 * the owner that dispatched the event
	 */
	final DiameterMessageDispatcher owner;

	/**
	 * the constructor
	 * @param owner the owner that dispatched this event.
	 * @param event the event to handle
	 */
	OutgoingMessageTask(final DiameterMessageDispatcher owner, final DiameterEvent event) {
		// run() reaches the session table through owner.diameterStack and updates statistics on
		// owner; the loggers it uses are static fields of DiameterMessageDispatcher.
		this.owner = owner;
		this.event = event;
	}
	/**
	 * this is where we actually do the work
	 */
	public void run() {
		// Read once, so every branch below, including the finally block, sees the same value; when
		// it is zero, each log call is guarded by an isLoggable check.
		final int check = MARBENa.EVENTDIE;
		// Declared outside the try so the finally block can reach the session that was found; it
		// stays null when there is no Session-Id or no session for it.
		MARBENrb request = null;
		try {
			GatedLogger.setThreadEnabled(false);
			// A payload that is not a DiameterMessage fails this cast, and a null payload fails on
			// the next line; the outer catch logs either at WARNING and nothing is sent.
			final DiameterMessage message = (DiameterMessage) event.getApplicationData();
			final String sessionId = message.getSessionIdAVPValue();
			// Without a Session-Id no session can be looked up, so the message is only logged in
			// the else branch and never sent.
			if(sessionId != null) {
				// The table entry is cast to MARBENrb, whose send, timing and termination-flag
				// methods are used below; null means no session is registered under this id.
				request = (MARBENrb) owner.diameterStack.getRouter().getSessionTable().getSession(sessionId);
        // Holds two meanings in turn: first the request bit, then, when check is zero, whether
        // FINEST tracing is on.
        boolean traceEnabled;
        if(request != null) {
          // A clear request bit marks a response. Its processed time is stamped now, and the delay
          // since the request was sent is added to the owner's totals. For example, a request sent
          // at 1000 ms and processed at 1250 ms adds 250 and counts one more processed response.
          traceEnabled = message.getRequestBit();
          if (check == 0) {
            // Processing statistics
            if(!traceEnabled) {
              // We have a response processed 
              request.setRespProcessedTime(new Date().getTime());
              // Statistics
              owner.addRespProcessTime(request.getRespProcessedTime() - request.getReqSentTime());
              owner.incrementNbRespProcessed();
            }

            // Overwrites the request bit, so from here on traceEnabled only chooses between the
            // FINEST and FINER trace lines.
            traceEnabled = DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST);
          }
        } else {
          traceEnabled = DiameterMessageDispatcher.tracer.isLoggable(Level.FINEST);
        }

        // With a zero check, the FINEST trace carries the message, the session and the thread
        // name, and the FINER trace carries only the message. With a non-zero check, the FINER
        // line is written only when traceEnabled is true, and it then still holds the request bit
        // if a session was found.
        if (check == 0) {
          if (traceEnabled) {
            DiameterMessageDispatcher.tracer.log(Level.FINEST, strings[3], new Object[] { message, request, Thread.currentThread().getName() } );
          } else if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINER)) {
            DiameterMessageDispatcher.tracer.log(Level.FINER, strings[7], message);
          }
        } else if (traceEnabled) {
          DiameterMessageDispatcher.tracer.log(Level.FINER, strings[7], message);
        }
  		
        // The message is sent only through a session found in the table; if its session is gone,
        // the message is dropped after a FINE trace.
        if (request != null && message != null) {
          try {
            // The INFO line names the message by its Session-Id, hop-by-hop id and end-to-end id;
            // with a zero check, the builder is only assembled when INFO is loggable.
            if (check != 0 || DiameterMessageDispatcher.tracer.isLoggable(Level.INFO)) {
            DiameterMessageDispatcher.tracer.log(Level.INFO, new StringBuilder(strings[1]).append(sessionId).append(strings[0]).append(message.getHopbyHopId()).append(strings[10]).append(message.getEndtoEndId()).toString());
            } 

            request.sendMessage(message);
          } catch(DiameterException e) {
            // A failed send is logged at SEVERE with the exception and its message and is not
            // rethrown, so the task ends normally and the finally block still runs.
            if (check == 0) {
              if ( DiameterMessageDispatcher.errorLogger.isLoggable(Level.SEVERE) ) {
                DiameterMessageDispatcher.errorLogger.log(Level.SEVERE, strings[4], new Object[] { e, e.getMessage(), strings[5], strings[9] } );
              }
            } else {
              DiameterMessageDispatcher.errorLogger.log(Level.SEVERE, strings[4], new Object[] { e, e.getMessage(), strings[5], strings[9] } );
              DiameterMessageDispatcher.tracer.log(Level.FINE, strings[11]);
            }
          }
        } else {
          // A Session-Id with no matching session: the message is not sent, and only a FINE trace
          // is written.
          if (check == 0) {
            if ( DiameterMessageDispatcher.tracer.isLoggable(Level.FINE) ) {
              DiameterMessageDispatcher.tracer.log(Level.FINE, strings[11]);
            }
          } else {
            DiameterMessageDispatcher.tracer.log(Level.FINE, strings[11]);
          }
        }
      } else {
        // No Session-Id: with a zero check, the message is traced at FINE and reported at WARNING,
        // each only when its level is loggable.
        if (check == 0) {
          if ( DiameterMessageDispatcher.tracer.isLoggable(Level.FINE)){
            DiameterMessageDispatcher.tracer.log(Level.FINE, strings[6], message);
          }
  	
          if (check != 0 || DiameterMessageDispatcher.errorLogger.isLoggable(Level.WARNING)){
            DiameterMessageDispatcher.errorLogger.log(Level.WARNING, strings[2], message);
          }
        } else if (DiameterMessageDispatcher.tracer.isLoggable(Level.FINE)) {
          // With a non-zero check, the WARNING goes to errorLogger only when the tracer allows
          // FINE.
          DiameterMessageDispatcher.errorLogger.log(Level.WARNING, strings[2], message);
        }
      }
     	
    } catch(final Exception e) {
      // Catches anything thrown above, such as a failed cast or a null message, and logs it at
      // WARNING, so no exception escapes run().
      if (check == 0) {
        if (DiameterMessageDispatcher.errorLogger.isLoggable(Level.WARNING)) {
          DiameterMessageDispatcher.errorLogger.log(Level.WARNING, strings[8], new Object[] { strings[9], e, e.getMessage() });
        }
      } else {
        DiameterMessageDispatcher.errorLogger.log(Level.WARNING, strings[8], new Object[] { strings[9], e, e.getMessage() });
      }
    } finally {
      // Runs after a successful send, a failed send or any other exception, resetting the
      // termination-pending flag of the session found once this task is done with it.
      if (check == 0) {
        if (request != null) {
          request.setTerminationPending(false);
        }
        
      } else {
        request.setTerminationPending(false);
      }
    }
  }
  /**
   * Twelve log texts that run() indexes from 0 to 11; the static initializer below fills them
   * once, when the class is loaded.
   */
  private static final String[] strings;
  static {
    // Each of the twelve entries is built the same way: every character of its source is XORed
    // with a key that cycles through five values by position (i % 5), and the result is interned
    // into its slot.
    final String[] dst = new String[12];
    final String src = "";
    final char[] srcchars = src.toCharArray();
    final int srclen = srcchars.length;
    // dstchars is the same array as srcchars, so the characters are changed in place; toCharArray
    // returns a new array, so the source String itself is left unchanged.
    final char[] dstchars = srcchars;
    for (int i = 0; i < srclen; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars[i] = (char) (srcchars[i] ^ n);
    }
    dst[0] = new String(dstchars).intern();
    final String src2 = "";
    final char[] srcchars2 = src2.toCharArray();
    final int srclen2 = srcchars2.length;
    final char[] dstchars2 = srcchars2;
    for (int i = 0; i < srclen2; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars2[i] = (char) (srcchars2[i] ^ n);
    }
    dst[1] = new String(dstchars2).intern();
    final String src3 = "";
    final char[] srcchars3 = src3.toCharArray();
    final int srclen3 = srcchars3.length;
    final char[] dstchars3 = srcchars3;
    for (int i = 0; i < srclen3; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars3[i] = (char) (srcchars3[i] ^ n);
    }
    dst[2] = new String(dstchars3).intern();
    final String src4 = "";
    final char[] srcchars4 = src4.toCharArray();
    final int srclen4 = srcchars4.length;
    final char[] dstchars4 = srcchars4;
    for (int i = 0; i < srclen4; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars4[i] = (char) (srcchars4[i] ^ n);
    }
    dst[3] = new String(dstchars4).intern();
    final String src5 = "";
    final char[] srcchars5 = src5.toCharArray();
    final int srclen5 = srcchars5.length;
    final char[] dstchars5 = srcchars5;
    for (int i = 0; i < srclen5; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars5[i] = (char) (srcchars5[i] ^ n);
    }
    dst[4] = new String(dstchars5).intern();
    final String src6 = "";
    final char[] srcchars6 = src6.toCharArray();
    final int srclen6 = srcchars6.length;
    final char[] dstchars6 = srcchars6;
    for (int i = 0; i < srclen6; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars6[i] = (char) (srcchars6[i] ^ n);
    }
    dst[5] = new String(dstchars6).intern();
    final String src7 = "";
    final char[] srcchars7 = src7.toCharArray();
    final int srclen7 = srcchars7.length;
    final char[] dstchars7 = srcchars7;
    for (int i = 0; i < srclen7; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars7[i] = (char) (srcchars7[i] ^ n);
    }
    dst[6] = new String(dstchars7).intern();
    final String src8 = "";
    final char[] srcchars8 = src8.toCharArray();
    final int srclen8 = srcchars8.length;
    final char[] dstchars8 = srcchars8;
    for (int i = 0; i < srclen8; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars8[i] = (char) (srcchars8[i] ^ n);
    }
    dst[7] = new String(dstchars8).intern();
    final String src9 = "";
    final char[] srcchars9 = src9.toCharArray();
    final int srclen9 = srcchars9.length;
    final char[] dstchars9 = srcchars9;
    for (int i = 0; i < srclen9; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars9[i] = (char) (srcchars9[i] ^ n);
    }
    dst[8] = new String(dstchars9).intern();
    final String src10 = "";
    final char[] srcchars10 = src10.toCharArray();
    final int srclen10 = srcchars10.length;
    final char[] dstchars10 = srcchars10;
    for (int i = 0; i < srclen10; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars10[i] = (char) (srcchars10[i] ^ n);
    }
    dst[9] = new String(dstchars10).intern();
    final String src11 = "";
    final char[] srcchars11 = src11.toCharArray();
    final int srclen11 = srcchars11.length;
    final char[] dstchars11 = srcchars11;
    for (int i = 0; i < srclen11; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars11[i] = (char) (srcchars11[i] ^ n);
    }
    dst[10] = new String(dstchars11).intern();
    final String src12 = "";
    final char[] srcchars12 = src12.toCharArray();
    final int srclen12 = srcchars12.length;
    final char[] dstchars12 = srcchars12;
    for (int i = 0; i < srclen12; i++) {
      final int n;
      switch (i % 5) {
        case 0:
          n = 100;
          break;
        case 1:
          n = 126;
          break;
        case 2:
          n = 21;
          break;
        case 3:
          n = 3;
          break;
        default:
          n = 36;
          break;
      }
      dstchars12[i] = (char) (srcchars12[i] ^ n);
    }
    dst[11] = new String(dstchars12).intern();
    // The field is set in a single assignment, after all twelve slots are filled.
    strings = dst;
  }
}
