/*
 * Passes raw Diameter messages of selected applications to a tracking listener, on top of
 * DiameterProviderImpl. trackMessage reads the command code, application id and error, proxiable
 * and request bits from the bytes through the given DiameterDecoderImpl. It drops messages whose
 * application isTracked rejects or whose listener is not a DiameterTrackingAgentListener, and
 * hands the rest to receiveTrackingMessage. The logger name and log texts are built once at class
 * load by DE over enToChar.
 */
package fr.lanrenix.diameterimpl.core.MARBENc;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.DiameterSupportedApplication;
import fr.lanrenix.diameter.tracking.DiameterTrackingAgentListener;
import fr.lanrenix.diameter.tracking.DiameterTrackingProvider;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.DiameterDictionaryImpl;
import fr.lanrenix.diameterimpl.core.DiameterStackImpl;
import fr.lanrenix.diameterimpl.core.DiameterDecoderImpl;
import fr.lanrenix.diameterimpl.core.DiameterProviderImpl;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENa extends DiameterProviderImpl implements DiameterTrackingProvider, Serializable {
  private static final long serialVersionUID = -8098058300020309603L;

  private static final Logger LOGGER = GatedLogger.getLogger(DE(enToChar("")));
  private Hashtable tracked;
  private DiameterStatus status;
  private DiameterStackImpl config;
  private List<DiameterSupportedApplication> appIds = null;
  /**
   * These public statics are shared by every instance; the constructor raises EVENTCLOSE when
   * NOEVENT is non-zero, and trackMessage reads EVENTCLOSE.
   */
  public static int NOEVENT=0;
  public static boolean flagF;
  public static int EVENTDIE=0;
  public static boolean flagE;
  public static int EVENTSTOPPED=0;
  public static boolean flagB;
  public static int EVENTCLOSE=0;

  /** Creates a new tracking provider. */
  public MARBENa(DiameterStackImpl config, Properties outgoingProperties, String peerNumber, DiameterDictionaryImpl peerAdvanced, String sessionID) throws DiameterException {
    super(config, outgoingProperties, peerNumber, peerAdvanced, sessionID);
    tracked = new Hashtable();
    if (NOEVENT != 0) {
      EVENTCLOSE++;
    }
  }

  public MARBENa(DiameterStackImpl config, Properties outgoingProperties, String peerNumber, String sessionID) throws DiameterException {
    this(config, outgoingProperties, peerNumber, null, sessionID);
    tracked = new Hashtable();
  }

  public void setAppId(List<DiameterSupportedApplication> appIds) {
    this.appIds = appIds;
  }

  public List<DiameterSupportedApplication> getAppId() {
    return appIds;
  }

  /**
   * Each branch below ends in the same receiveTrackingMessage call, so a message that passes the
   * filter reaches the listener exactly once and only the logging differs. EVENTCLOSE is copied
   * into close so that one call sees one value.
   */
  public void trackMessage(byte[] fullMessage, final DiameterDecoderImpl msgFormat) {
    int close = EVENTCLOSE;
    int commandCode =  msgFormat.getCmdCode(fullMessage);
    int appId =  msgFormat.getAppId(fullMessage);
    if (!isTracked(appId) || !(getDiameterListener() instanceof DiameterTrackingAgentListener)) {
      return; // not tracked, or no tracking listener to hand it to
    }
    boolean isErrorBitSet =  msgFormat.isErrorBit(fullMessage);
    boolean isProxiableBitSet =  msgFormat.isProxiableBit(fullMessage);
    boolean isRequestBitSet =  msgFormat.isRequestBit(fullMessage);
    boolean isLoggable = LOGGER.isLoggable(Level.FINER);
    // With close at zero and FINER on, the full message is logged before delivery, its bytes
    // turned into text with the platform default charset.
    if (close == 0) {
      if (isLoggable) {
        LOGGER.log(Level.FINER, MARBENa.strings[0], MARBENa.strings[1] + new String(fullMessage) + "");
        if (close == 0) {
          ((DiameterTrackingAgentListener) getDiameterListener()).receiveTrackingMessage(fullMessage, commandCode, appId, isErrorBitSet, isProxiableBitSet, isRequestBitSet);
          return;
        } else {
          NOEVENT++;
        }
      }
      if (close != 0) {
        LOGGER.log(Level.FINE, MARBENa.strings[0], MARBENa.strings[2]);
        ((DiameterTrackingAgentListener) getDiameterListener()).receiveTrackingMessage(fullMessage, commandCode, appId, isErrorBitSet, isProxiableBitSet, isRequestBitSet);
        return;
      }
      isLoggable = LOGGER.isLoggable(Level.FINE);
    }
    if (isLoggable) {
      LOGGER.log(Level.FINE, MARBENa.strings[0], MARBENa.strings[2]);
    }
    ((DiameterTrackingAgentListener) getDiameterListener()).receiveTrackingMessage(fullMessage, commandCode, appId, isErrorBitSet, isProxiableBitSet, isRequestBitSet);
  }

  /**
   * @return true when no application list is set or when the list holds the application.
   */
  private boolean isTracked(long appId) {
    // A null or empty list tracks every application. Both ids are cut to int, so they compare on
    // their low 32 bits.
    List<DiameterSupportedApplication> applications = appIds;
    if (applications == null || applications.isEmpty()) {
      return true;
    }
    for (DiameterSupportedApplication application : applications) {
      if (application != null && (int) application.getApplicationId() == (int) appId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Flips the only char of a one-char input with 0x16; other inputs pass through unchanged.
   */
  private static char[] enToChar(String in) {
    char[] a = in.toCharArray();
    if (a.length == 1) {
      a[0] ^= 0x16;
    }
    return a;
  }

  /**
   * XORs each char with one of five constants picked by index modulo 5, writing into the array it
   * was given, and interns the result so equal texts share one String.
   */
  private static String DE(final char[] in) {
    int i = 0;
    int len = in.length;
    char[] out = in;

    while (len > i) {
      out[i] = (char) (in[i] ^ ((i % 5) == 0 ? 0x76 : ((i % 5) == 1 ? 0x63 : ((i % 5) == 2 ? 0x59 : ((i % 5) == 3 ? 0x20 : 0x16)))));
      i++;
    }

    return (new String(out)).intern();
  }

  /**
   * Entry 0 is the log format used by trackMessage; entries 1 and 2 fill its single parameter.
   */
  private final static String[] strings = {DE(enToChar("")),
    DE(enToChar("")),
    DE(enToChar(""))
  };
}
