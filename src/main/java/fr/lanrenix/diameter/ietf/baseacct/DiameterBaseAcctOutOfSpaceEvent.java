/*
 * Models an out-of-space notice from an accounting provider, either its start (type 1) or its end
 * (type 2). The constructor checks the type against the shared flag MARBENs.MARBENh, and toString
 * can invert that flag, so building and printing these events affects later constructions. The
 * session stays null until setDiameterSession is called.
 */
package fr.lanrenix.diameter.ietf.baseacct;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENbc;
import fr.lanrenix.diameterimpl.core.MARBENa.MARBENs;

public class DiameterBaseAcctOutOfSpaceEvent extends DiameterEvent {
  public static final int EVT_OUT_OF_SPACE = 1;
  public static final int EVT_END_OUT_OF_SPACE = 2;
  private int type = 0;
  private DiameterSession session;
  private DiameterProvider provider;
  
  /**
   * Built once at class load: index 0 is the constructor's exception text and index 1 is the
   * prefix used by toString.
   */
  private static final String[] strings;
  
  static {
    String[] decoded = new String[2];
    char[] messageChars = "".toCharArray();
    // Each character is XORed with a key that cycles by position through 75, 22, 44, 119 and 1, so
    // position 6 uses 22.
    for(int index=0,length=messageChars.length;length>index;index++) {
      int key;
      switch (index % 5) {
        case 0: key = 75; break;
        case 1: key = 22; break;
        case 2: key = 44; break;
        case 3: key = 119; break;
        default: key = 1; break;
      }
      messageChars[index]=(char)(messageChars[index] ^ key);
    }decoded[0]=new String(messageChars).intern();
    char[] eventChars = "".toCharArray();
    for(int index=0,length=eventChars.length;length>index;index++) {
      int key;
      switch (index % 5) {
        case 0: key = 75; break;
        case 1: key = 22; break;
        case 2: key = 44; break;
        case 3: key = 119; break;
        default: key = 1; break;
      }
      eventChars[index]=(char)(eventChars[index] ^ key);
    }decoded[1]=new String(eventChars).intern();
    strings=decoded;
  }

  /**
   * @param source The provider raising the event
   * @param t      the type of event to create (1 == out of space, 2 == end of out of space)
   */
  public DiameterBaseAcctOutOfSpaceEvent(Object source, int t)
      throws DiameterInvalidArgumentException {

    super(source);
    // Read once per call; while it is true, no type is accepted and the constructor always throws.
    boolean flag = MARBENs.MARBENh;
    if (!flag) {
      if (t == EVT_OUT_OF_SPACE) {
        this.type = EVT_OUT_OF_SPACE;
        // The cast throws ClassCastException if source is not a DiameterProvider.
        this.provider = (DiameterProvider) source;
        return;
      }
      if (t == EVT_END_OUT_OF_SPACE) {
        this.type = EVT_END_OUT_OF_SPACE;
        this.provider = (DiameterProvider) source;
        return;
      }
    } else if (t == EVT_OUT_OF_SPACE) {
      // Only a rejected type 1 increments this static counter, which later enables the flag
      // inversion in toString.
      MARBENbc.counter++;
    }
    // Reached for any type other than 1 or 2, or whenever the flag was true.
    throw new DiameterInvalidArgumentException(strings[0]);
  }

  public int getType() {
    return this.type;
  }

  public DiameterSession getDiameterSession() {
    return this.session;
  }

  public void setDiameterSession(DiameterSession session) { this.session = session; }

  public DiameterProvider getDiameterProvider() {
    return this.provider;
  }

  @Override
  public String toString() {
    boolean flag = MARBENs.MARBENh;
    String result = strings[1] + this.getType() + "";
    // Once any rejection has been counted, each call inverts the shared flag, so successive calls
    // flip it back and forth.
    if (MARBENbc.counter != 0)MARBENs.MARBENh=!flag;
    return result;
  }

}
