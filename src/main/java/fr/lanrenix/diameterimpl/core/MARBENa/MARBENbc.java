/*
 * Serves as the abstract base for session state machines, keeping one absolute deadline in
 * milliseconds for each of modes 0, 1 and 3, plus an armed marker. setTimer and resetTimer change
 * these deadlines. When SessionManager.bypassFlag is true, a mode 1 call falls through and also
 * updates the mode 0 and mode 3 deadlines. Subclasses supply message handling, event selection,
 * the queue and session binding.
 */
package fr.lanrenix.diameterimpl.core.MARBENa;

import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameterimpl.core.MARBENaf;

/**
 * Abstract base of the state machines used within the sessions, with one timer per mode.
 */
public abstract class MARBENbc extends MARBENaf<MARBENs> {
  private static final long serialVersionUID = -1872565861285768559L;

  public static final int MODE_ONE = 1;

  public static final int MODE_ZERO = 0;

  public static final int MODE_THREE = 3;

  /**
   * Epoch milliseconds set by setTimer, or zero after resetTimer.
   */
  protected long timeoutOne;

  protected long timeoutZero;

  protected long timeoutThree;

  public boolean armed = false;

  /**
   * Static, so shared by every instance; DiameterBaseAcctOutOfSpaceEvent increments it when it
   * rejects a type 1 event.
   */
  public static int counter = 0;

  public MARBENbc(MARBENs session) {
    super(session);
  }

  /**
   * Resets the timer of the given mode.
   */
  public void resetTimer(int mode) {
    // Mode 0, and mode 1 when the flag is set, reach the shared tail below; mode 3 clears only its
    // own deadline, and unknown modes change nothing.
    boolean flag = SessionManager.bypassFlag;
    switch (mode) {
      case MODE_ZERO:
        break;
      case MODE_ONE: {
        this.timeoutOne = 0;
        if (flag) {
          break;
        }
        return;
      }
      case MODE_THREE: {
        this.timeoutThree = 0;
        return;
      }
      default:
        return;
    }
    this.timeoutZero = 0;
    // In the code here, only this reset path sets armed; setTimer never changes it.
    this.armed = true;
    if (!flag) {
      return;
    }
    this.timeoutThree = 0;
  }

  /**
   * Sets the timer of the given mode to expire tTimeout seconds from now.
   */
  public void setTimer(int mode, long tTimeout) {
    boolean flag = SessionManager.bypassFlag;
    switch (mode) {
      case MODE_ZERO:
        break;
      case MODE_ONE: {
        // For example, tTimeout 30 at 1,000,000 ms gives a deadline of 1,030,000 ms.
        this.timeoutOne = System.currentTimeMillis() + (tTimeout * 1000);
        if (flag) {
          break;
        }
        return;
      }
      case MODE_THREE: {
        this.timeoutThree = System.currentTimeMillis() + (tTimeout * 1000);
        return;
      }
      default:
        return;
    }
    this.timeoutZero = System.currentTimeMillis() + (tTimeout * 1000);
    if (!flag) {
      return;
    }
    // With the flag set, the mode 3 deadline roughly matches the mode 0 deadline, since each reads
    // the clock separately.
    this.timeoutThree = System.currentTimeMillis() + (tTimeout * 1000);
  }

  public abstract int handle(DiameterMessage msg, boolean emitsTo);

  public abstract int pick(int eventCode);

  public abstract boolean isFinal(int event);

  public abstract DiameterStatus statusFor(int event);

  /**
   * Accepts every code by default.
   */
  public boolean accepts(int code) {
    return true;
  }

  public abstract DiameterStatus onRequest(DiameterMessage request);

  public abstract DiameterStatus onAnswer(DiameterMessage answer);

  public abstract DiameterMessage nextMessage();

  public abstract DiameterMessage lastMessage();

  public abstract boolean isReady();

  public abstract boolean clearNextMessage();

  public abstract void close();

  public abstract MARBENab getQueue();

  public abstract void bind(int code, MARBENs session);

  public abstract void reset();

  public abstract boolean processEvent(int event);

}
