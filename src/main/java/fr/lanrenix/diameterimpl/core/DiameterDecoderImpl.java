package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterDecode;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decoder of the Diameter wire format (RFC 6733 section 3 and 4), and readers and
 * rewriters of undecoded messages used by the peers, the engines and the relay.
 * <p>
 * Header: version (1 byte) | message length (3) | flags R 0x80, P 0x40, E 0x20, T 0x10 (1)
 * | command code (3) | application id (4) | hop-by-hop id (4) | end-to-end id (4).
 * AVP: code (4) | flags V 0x80, M 0x40, P 0x20 (1) | length (3) | vendor id (4, only with V)
 * | data | padding to 4 bytes (not counted in the AVP length).
 * <p>
 * Signedness: the application id, the hop-by-hop and end-to-end ids and the AVP codes
 * are read as signed 32-bit values (0xFFFFFFFF is -1, the relay application), the same
 * in {@link #getHopByHopId(byte[])}, {@link #getHopByHopIdAsLong(byte[])} and in the dictionary; the
 * decoded {@link MARBENwe#getHopbyHopId()} and {@link MARBENwe#getEndtoEndId()} are the
 * unsigned 32-bit values; the encoder writes back the same 4 bytes.
 * <p>
 * The private grouped AVP is the grouped AVP the relay adds to forwarded requests
 * (code -1); its children the dictionary does not know are
 * read as OctetString AVPs (MARBENag). A route index may be kept in it as an Unsigned32
 * child of code {@link #ROUTE_INDEX_CODE}.
 */
public class DiameterDecoderImpl implements DiameterDecode {

	/** AVP codes of the base protocol (RFC 6733), read here and in MARBENwe. */
	public static final int SESSION_ID = 263;
	public static final int ORIGIN_HOST = 264;
	public static final int ORIGIN_REALM = 296;
	public static final int DESTINATION_HOST = 293;
	public static final int DESTINATION_REALM = 283;
	public static final int ROUTE_RECORD = 282;
	public static final int RESULT_CODE = 268;
	public static final int EXPERIMENTAL_RESULT = 297;
	public static final int EXPERIMENTAL_RESULT_CODE = 298;
	public static final int PROXY_INFO = 284;
	public static final int INBAND_SECURITY_ID = 299;

	/**
	 * Code of the child of the private grouped AVP holding the route index
	 * (0xFFFFFFFE; a private AVP carries private children).
	 */
	public static final int ROUTE_INDEX_CODE = -2;

	/** Keys of the maps returned by extractRouteRecord(byte[], int, String) and removeRouteRecord(byte[], int, String). */
	public static final String MESSAGE_KEY = "message";
	public static final String HOST_KEY = "host";

	private static final int HEADER_LENGTH = 20;

	/** RFC 4330: a Time value with its high bit clear is in the NTP era starting in 2036. */
	private static final long NTP_ERA = 0x100000000L;

	/**
	 * Code of the private grouped AVP. The relay creates it by a name the dictionary
	 * does not know, so the encoder writes the code of the failed look-up (-1).
	 */
	private static final int PRIVATE_AVP_CODE = -1;

	private static final Logger LOG = Logger.getLogger(DiameterDecoderImpl.class.getName());

	private final DiameterDictionaryImpl dictionary;

	private boolean timeAVPCorrection = false;

	/**
	 * An AVP found in an undecoded message.
	 */
	private static final class RawAVP {
		int start;      // offset of the AVP header
		int code;
		int flags;
		int length;     // AVP length, without the padding
		int vendorId;
		int dataStart;
		int dataLength;
		int end;        // offset after the padding
	}

	public DiameterDecoderImpl(DiameterDictionaryImpl dictionary) {
		this.dictionary = (dictionary != null) ? dictionary : new DiameterDictionaryImpl();
	}

	/**
	 * When set, the Time AVPs are read with the rule of RFC 6733 section 4.3.1 / RFC 4330:
	 * a value whose most significant bit is clear is a time after 2036 (2^32 is added to
	 * the NTP seconds). The encoder writes the same 4 bytes back.
	 */
	public void setTimeAVPCorrection(boolean mode) {
		this.timeAVPCorrection = mode;
	}

	/* ------------------------------------------------------------------ */
	/* low level readers                                                   */
	/* ------------------------------------------------------------------ */

	private static int int32(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
				| ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	private static int int24(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 16) | ((b[offset + 1] & 0xFF) << 8) | (b[offset + 2] & 0xFF);
	}

	private static void put24(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >> 16);
		b[offset + 1] = (byte) (value >> 8);
		b[offset + 2] = (byte) value;
	}

	private static boolean hasHeader(byte[] message) {
		return message != null && message.length >= HEADER_LENGTH;
	}

	/**
	 * @return the end of the AVPs of a message: its length field, bounded by the array
	 */
	private static int messageEnd(byte[] message) {
		int length = int24(message, 1);
		return (length < HEADER_LENGTH || length > message.length) ? message.length : length;
	}

	/**
	 * Lists the AVPs between from and to.
	 *
	 * @param strict true to raise an exception on a malformed AVP, false to stop there
	 */
	private static List<RawAVP> scan(byte[] b, int from, int to, boolean strict)
			throws DiameterInvalidMessageException {
		List<RawAVP> list = new ArrayList<RawAVP>();
		int offset = from;
		while (offset < to) {
			String error = null;
			RawAVP a = new RawAVP();
			if (to - offset < 8) {
				error = "truncated AVP header at offset " + offset;
			} else {
				a.start = offset;
				a.code = int32(b, offset);
				a.flags = b[offset + 4] & 0xFF;
				a.length = int24(b, offset + 5);
				int headerLength = 8;
				if ((a.flags & 0x80) != 0) {
					headerLength = 12;
				}
				if (a.length < headerLength || offset + a.length > to) {
					error = "wrong length " + a.length + " of AVP " + a.code + " at offset " + offset;
				} else {
					a.vendorId = (headerLength == 12) ? int32(b, offset + 8) : 0;
					a.dataStart = offset + headerLength;
					a.dataLength = a.length - headerLength;
					// the padding of the last AVP may be missing
					a.end = Math.min(offset + ((a.length + 3) & ~3), to);
				}
			}
			if (error != null) {
				if (strict) {
					throw new DiameterInvalidMessageException(error);
				}
				if (LOG.isLoggable(Level.FINE)) {
					LOG.log(Level.FINE, error);
				}
				break;
			}
			list.add(a);
			offset = a.end;
		}
		return list;
	}

	/**
	 * @return the AVPs between from and to, up to the first malformed one
	 */
	private static List<RawAVP> scanValid(byte[] b, int from, int to) {
		try {
			return scan(b, from, to, false);
		} catch (DiameterInvalidMessageException e) {
			// not raised when not strict
			return new ArrayList<RawAVP>();
		}
	}

	/**
	 * @return the AVPs of the message body, an empty list if the message is too short
	 */
	private static List<RawAVP> topLevel(byte[] message) {
		if (!hasHeader(message)) {
			return new ArrayList<RawAVP>();
		}
		return scanValid(message, HEADER_LENGTH, messageEnd(message));
	}

	private static RawAVP first(List<RawAVP> avps, int code, boolean baseOnly) {
		for (int i = 0; i < avps.size(); i++) {
			RawAVP a = avps.get(i);
			if (a.code == code && (!baseOnly || a.vendorId == 0)) {
				return a;
			}
		}
		return null;
	}

	private static RawAVP last(List<RawAVP> avps, int code) {
		RawAVP result = null;
		for (int i = 0; i < avps.size(); i++) {
			RawAVP a = avps.get(i);
			if (a.code == code && a.vendorId == 0) {
				result = a;
			}
		}
		return result;
	}

	private static String text(byte[] b, RawAVP a) {
		return new String(b, a.dataStart, a.dataLength, StandardCharsets.UTF_8);
	}

	private static byte[] data(byte[] b, RawAVP a) {
		byte[] d = new byte[a.dataLength];
		System.arraycopy(b, a.dataStart, d, 0, a.dataLength);
		return d;
	}

	private String baseAVPValue(byte[] message, int code) {
		RawAVP a = first(topLevel(message), code, true);
		return (a == null) ? null : text(message, a);
	}

	/* ------------------------------------------------------------------ */
	/* header                                                              */
	/* ------------------------------------------------------------------ */

	/**
	 * @return the command code, -1 if the message is shorter than a header
	 */
	public int getCmdCode(byte[] message) {
		return hasHeader(message) ? int24(message, 5) : -1;
	}

	/**
	 * @return the application id (signed: the relay application is -1), -1 if the message is too short
	 */
	public int getAppId(byte[] message) {
		return hasHeader(message) ? int32(message, 8) : -1;
	}

	public boolean isRequestBit(byte[] message) {
		return hasHeader(message) && (message[4] & 0x80) != 0;
	}

	public boolean isProxiableBit(byte[] message) {
		return hasHeader(message) && (message[4] & 0x40) != 0;
	}

	public boolean isErrorBit(byte[] message) {
		return hasHeader(message) && (message[4] & 0x20) != 0;
	}

	/**
	 * @return the hop-by-hop id as a signed int, -1 if the message is too short
	 */
	public int getHopByHopId(byte[] message) {
		return hasHeader(message) ? int32(message, 12) : -1;
	}

	/**
	 * @return the end-to-end id as a signed int, -1 if the message is too short
	 */
	public int getEndToEndId(byte[] message) {
		return hasHeader(message) ? int32(message, 16) : -1;
	}

	/**
	 * @return the hop-by-hop id, the same value as getHopByHopId
	 */
	public long getHopByHopIdAsLong(byte[] message) {
		return getHopByHopId(message);
	}

	/**
	 * @return the end-to-end id, the same value as getEndToEndId
	 */
	public long getEndToEndIdAsLong(byte[] message) {
		return getEndToEndId(message);
	}

	/**
	 * Turns a request into an answer carrying an error: clears the R and T bits and
	 * sets the E bit (the P bit is kept).
	 *
	 * @return a new array
	 */
	public byte[] setECmdFlg(byte[] message) {
		if (!hasHeader(message)) {
			return message;
		}
		int flags = ((message[4] & 0xFF) & ~0x80 & ~0x10) | 0x20;
		return new PacketBuffer(message).copyWithByteAt4((byte) flags);
	}

	/**
	 * @return the bytes in hexadecimal, for the traces
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		return new PacketBuffer(bytes).toHex();
	}

	/* ------------------------------------------------------------------ */
	/* AVP readers                                                         */
	/* ------------------------------------------------------------------ */

	/**
	 * @return the value of the Session-Id AVP, null if none
	 */
	public String getSessionId(byte[] message) {
		return baseAVPValue(message, SESSION_ID);
	}

	/**
	 * @return the value of the Origin-Host AVP, null if none
	 */
	public String getOriginHost(byte[] message) {
		return baseAVPValue(message, ORIGIN_HOST);
	}

	/**
	 * @return the value of the Origin-Realm AVP, null if none
	 */
	public String getOriginRealm(byte[] message) {
		return baseAVPValue(message, ORIGIN_REALM);
	}

	/**
	 * @return the value of the Destination-Host AVP, null if none
	 */
	public String getDestHost(byte[] message) {
		return baseAVPValue(message, DESTINATION_HOST);
	}

	/**
	 * @return the value of the Destination-Realm AVP, null if none
	 */
	public String getDestRealm(byte[] message) {
		return baseAVPValue(message, DESTINATION_REALM);
	}

	/**
	 * @return the value of the last Route-Record AVP (the peer the request came from), null if none
	 */
	public String getRouteRecord(byte[] message) {
		RawAVP a = last(topLevel(message), ROUTE_RECORD);
		return (a == null) ? null : text(message, a);
	}

	/**
	 * @return the Route-Record AVPs of the message (MARBENag), in their order; empty if none
	 */
	public List<DiameterAVP> getRouteRecordAVPs(byte[] message) {
		List<DiameterAVP> result = new ArrayList<DiameterAVP>();
		List<RawAVP> avps = topLevel(message);
		for (int i = 0; i < avps.size(); i++) {
			RawAVP a = avps.get(i);
			if (a.code == ROUTE_RECORD && a.vendorId == 0) {
				MARBENag rr = new MARBENag();
				rr.setValue(data(message, a));
				DiameterDictionaryImpl.AvpDefinition d = dictionary.getAVPDefinition(a.code, a.vendorId);
				setAttributes(rr, d == null ? null : d.name, "", a);
				result.add(rr);
			}
		}
		return result;
	}

	/**
	 * Reads the value of the first AVP of the message with the given code, as text.
	 *
	 * @param typeName the type to read the value as; when it names no AVP type, the
	 *        type the dictionary gives the AVP (OctetString if unknown)
	 * @return the value (decimal for the number types, text for the OctetString types,
	 *         dotted or colon notation for an Address), null if there is no such AVP
	 */
	public String getAVPValue(byte[] message, int avpCode, String typeName) {
		RawAVP a = first(topLevel(message), avpCode, false);
		if (a == null) {
			return null;
		}
		String type = DiameterDictionaryImpl.canonicalType(typeName);
		if (type == null) {
			DiameterDictionaryImpl.AvpDefinition d = dictionary.getAVPDefinition(a.code, a.vendorId);
			type = (d == null) ? DiameterDictionaryImpl.TYPE_OCTETSTRING : d.type;
		}
		return render(message, a, type);
	}

	private String render(byte[] b, RawAVP a, String type) {
		int rep = DiameterDictionaryImpl.representation(type);
		int n = a.dataLength;
		switch (rep) {
		case DiameterDictionaryImpl.REP_INTEGER32:
			if (n == 4) {
				return String.valueOf(int32(b, a.dataStart));
			}
			break;
		case DiameterDictionaryImpl.REP_UNSIGNED32:
			if (n == 4) {
				return String.valueOf(unsigned32(b, a.dataStart, DiameterDictionaryImpl.TYPE_TIME.equals(type)));
			}
			break;
		case DiameterDictionaryImpl.REP_INTEGER64:
			if (n == 8) {
				return String.valueOf(new PacketBuffer(data(b, a)).longAt(0));
			}
			break;
		case DiameterDictionaryImpl.REP_UNSIGNED64:
			if (n == 8) {
				return new BigInteger(1, data(b, a)).toString();
			}
			break;
		case DiameterDictionaryImpl.REP_FLOAT32:
			if (n == 4) {
				return String.valueOf(Float.intBitsToFloat(int32(b, a.dataStart)));
			}
			break;
		case DiameterDictionaryImpl.REP_FLOAT64:
			if (n == 8) {
				return String.valueOf(new PacketBuffer(data(b, a)).doubleAt(0));
			}
			break;
		case DiameterDictionaryImpl.REP_GROUPED:
			break;
		default:
			if (DiameterDictionaryImpl.TYPE_ADDRESS.equals(type)) {
				int family = (n >= 2) ? (((b[a.dataStart] & 0xFF) << 8) | (b[a.dataStart + 1] & 0xFF)) : 0;
				if ((family == 1 && n == 6) || (family == 2 && n == 18)) {
					byte[] ip = new byte[n - 2];
					System.arraycopy(b, a.dataStart + 2, ip, 0, n - 2);
					try {
						return InetAddress.getByAddress(ip).getHostAddress();
					} catch (UnknownHostException e) {
						// not raised for 4 or 16 bytes
					}
				}
				break;
			}
			return text(b, a);
		}
		return new PacketBuffer(data(b, a)).toHex();
	}

	private long unsigned32(byte[] b, int offset, boolean time) {
		long value = int32(b, offset) & 0xFFFFFFFFL;
		if (time && timeAVPCorrection && value < 0x80000000L) {
			value += NTP_ERA;
		}
		return value;
	}

	/**
	 * @return the value of the Experimental-Result-Code inside the Experimental-Result
	 *         AVP, -1 if there is none
	 */
	public long getExperimentalResultCode(byte[] message) {
		RawAVP er = first(topLevel(message), EXPERIMENTAL_RESULT, true);
		if (er == null) {
			return -1L;
		}
		RawAVP code = first(scanValid(message, er.dataStart, er.dataStart + er.dataLength), EXPERIMENTAL_RESULT_CODE, true);
		if (code != null && code.dataLength == 4) {
			return int32(message, code.dataStart) & 0xFFFFFFFFL;
		}
		return -1L;
	}

	/* ------------------------------------------------------------------ */
	/* decoding                                                            */
	/* ------------------------------------------------------------------ */

	/**
	 * Decodes a message. AVPs known to the dictionary get their type (and grouped AVPs
	 * their children), the others are GenericAVPImpl.
	 *
	 * @throws DiameterInvalidMessageException if the bytes are no Diameter message
	 */
	public DiameterMessage decodeMessage(byte[] message) throws DiameterInvalidMessageException {
		if (message == null || message.length < HEADER_LENGTH) {
			throw new DiameterInvalidMessageException("message shorter than a Diameter header");
		}
		int version = message[0] & 0xFF;
		if (version != 1) {
			throw new DiameterInvalidMessageException("unsupported Diameter version " + version);
		}
		int length = int24(message, 1);
		if (length < HEADER_LENGTH || length > message.length || length % 4 != 0) {
			throw new DiameterInvalidMessageException("wrong message length " + length + " for " + message.length + " bytes");
		}
		int flags = message[4] & 0xFF;
		int commandCode = int24(message, 5);
		int applicationId = int32(message, 8);

		MARBENwe msg = new MARBENwe();
		msg.setVersion(version);
		msg.setRequestBit((flags & 0x80) != 0);
		msg.setProxiableBit((flags & 0x40) != 0);
		msg.setErrorBit((flags & 0x20) != 0);
		msg.setTransmitBit((flags & 0x10) != 0);
		msg.setCommandCode(commandCode);
		msg.setApplicationId(applicationId);
		msg.setHopbyHopId(int32(message, 12) & 0xFFFFFFFFL);
		msg.setEndtoEndId(int32(message, 16) & 0xFFFFFFFFL);
		msg.setCommandName(dictionary.findCommandName(applicationId, commandCode, (flags & 0x80) != 0));
		msg.setApplicationName(dictionary.findApplicationName(applicationId));

		List<RawAVP> avps = scan(message, HEADER_LENGTH, length, true);
		for (int i = 0; i < avps.size(); i++) {
			msg.add(decode(message, avps.get(i), false));
		}
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "decoded {0}", msg);
		}
		return msg;
	}

	/**
	 * Decodes one AVP (its padding may follow).
	 *
	 * @throws DiameterInvalidMessageException if the bytes are not one AVP
	 */
	public DiameterAVP decodeAVP(byte[] buffer) throws DiameterInvalidMessageException {
		if (buffer == null) {
			throw new DiameterInvalidMessageException("no AVP bytes");
		}
		List<RawAVP> avps = scan(buffer, 0, buffer.length, true);
		if (avps.size() != 1) {
			throw new DiameterInvalidMessageException(avps.size() + " AVPs where one is expected");
		}
		return decode(buffer, avps.get(0), false);
	}

	/**
	 * @param unknownAsOctets true to read the AVPs the dictionary does not know as
	 *        OctetString AVPs instead of GenericAVPImpl
	 */
	private MARBENtf decode(byte[] b, RawAVP a, boolean unknownAsOctets)
			throws DiameterInvalidMessageException {
		DiameterDictionaryImpl.AvpDefinition d = dictionary.getAVPDefinition(a.code, a.vendorId);
		String vendorName = dictionary.findVendorName(a.vendorId);
		MARBENtf avp;
		if (d == null) {
			if (unknownAsOctets) {
				MARBENag octets = new MARBENag();
				octets.setValue(data(b, a));
				avp = octets;
			} else {
				GenericAVPImpl generic = new GenericAVPImpl();
				generic.setValue(data(b, a));
				avp = generic;
			}
			setAttributes(avp, null, vendorName, a);
			return avp;
		}
		int n = a.dataLength;
		int rep = DiameterDictionaryImpl.representation(d.type);
		int expected = -1;
		switch (rep) {
		case DiameterDictionaryImpl.REP_INTEGER32:
		case DiameterDictionaryImpl.REP_UNSIGNED32:
		case DiameterDictionaryImpl.REP_FLOAT32:
			expected = 4;
			break;
		case DiameterDictionaryImpl.REP_INTEGER64:
		case DiameterDictionaryImpl.REP_UNSIGNED64:
		case DiameterDictionaryImpl.REP_FLOAT64:
			expected = 8;
			break;
		default:
			break;
		}
		if (expected != -1 && n != expected) {
			throw new DiameterInvalidMessageException("AVP " + d.name + " of type " + d.type
					+ " with " + n + " data bytes");
		}
		switch (rep) {
		case DiameterDictionaryImpl.REP_INTEGER32: {
			Integer32Avp i32 = new Integer32Avp();
			i32.setValue(int32(b, a.dataStart));
			avp = i32;
			break;
		}
		case DiameterDictionaryImpl.REP_UNSIGNED32: {
			MARBENbg u32 = new MARBENbg();
			u32.setValue(unsigned32(b, a.dataStart, DiameterDictionaryImpl.TYPE_TIME.equals(d.type)));
			avp = u32;
			break;
		}
		case DiameterDictionaryImpl.REP_INTEGER64: {
			Integer64Avp i64 = new Integer64Avp();
			i64.setValue(new PacketBuffer(data(b, a)).longAt(0));
			avp = i64;
			break;
		}
		case DiameterDictionaryImpl.REP_UNSIGNED64: {
			Unsigned64Avp u64 = new Unsigned64Avp();
			u64.setValue(new BigInteger(1, data(b, a)));
			avp = u64;
			break;
		}
		case DiameterDictionaryImpl.REP_FLOAT32: {
			Float32Avp f32 = new Float32Avp();
			f32.setValue(Float.intBitsToFloat(int32(b, a.dataStart)));
			avp = f32;
			break;
		}
		case DiameterDictionaryImpl.REP_FLOAT64: {
			Float64Avp f64 = new Float64Avp();
			f64.setValue(new PacketBuffer(data(b, a)).doubleAt(0));
			avp = f64;
			break;
		}
		case DiameterDictionaryImpl.REP_GROUPED:
			avp = decodeGroup(b, a, unknownAsOctets);
			break;
		default: {
			MARBENag octets = new MARBENag();
			octets.setValue(data(b, a));
			avp = octets;
			break;
		}
		}
		setAttributes(avp, d.name, vendorName, a);
		return avp;
	}

	/**
	 * @return a grouped AVP holding the decoded children of a (no attributes set)
	 */
	private MARBENxf decodeGroup(byte[] b, RawAVP a, boolean unknownAsOctets)
			throws DiameterInvalidMessageException {
		MARBENxf grouped = new MARBENxf();
		List<RawAVP> children = scan(b, a.dataStart, a.dataStart + a.dataLength, true);
		for (int i = 0; i < children.size(); i++) {
			grouped.add(decode(b, children.get(i), unknownAsOctets));
		}
		return grouped;
	}

	/**
	 * Sets name, vendor, code, vendor id and the flags read on the wire.
	 */
	private static void setAttributes(MARBENtf avp, String name, String vendorName, RawAVP a) {
		avp.setName(name);
		avp.setVendorName(vendorName);
		avp.MARBENc = a.code;
		avp.MARBENd = a.vendorId;
		avp.MARBENf = (a.flags & 0x80) != 0;
		avp.MARBENg = (a.flags & 0x40) != 0;
		avp.MARBENe = (a.flags & 0x20) != 0;
	}

	/* ------------------------------------------------------------------ */
	/* rewriting                                                           */
	/* ------------------------------------------------------------------ */

	/**
	 * @return a copy of the message with bytes start..end replaced by insert, the
	 *         message length updated
	 */
	private static byte[] splice(byte[] message, int start, int end, byte[] insert) {
		byte[] result = new byte[message.length - (end - start) + insert.length];
		System.arraycopy(message, 0, result, 0, start);
		System.arraycopy(insert, 0, result, start, insert.length);
		System.arraycopy(message, end, result, start + insert.length, message.length - end);
		put24(result, 1, result.length);
		return result;
	}

	/**
	 * @return the AVP encoded with the dictionary of this decoder, padding included
	 */
	private byte[] encode(MARBENtf avp) throws DiameterInvalidMessageException {
		PacketBuffer buffer = new PacketBuffer();
		avp.accept(new DiameterEncoderImpl(dictionary), buffer);
		return buffer.toByteArray();
	}

	private static void checkMessage(PacketBuffer message) throws DiameterInvalidMessageException {
		if (message == null || message.length() < HEADER_LENGTH) {
			throw new DiameterInvalidMessageException("message shorter than a Diameter header");
		}
	}

	/**
	 * Appends an AVP to a message (Route-Record, Proxy-Info...).
	 *
	 * @return a buffer holding the new message
	 * @throws DiameterInvalidMessageException if the AVP cannot be encoded
	 */
	public PacketBuffer appendAVP(MARBENag avp, PacketBuffer message) throws DiameterInvalidMessageException {
		checkMessage(message);
		byte[] encoded = encode(avp);
		byte[] m = message.toByteArray();
		return new PacketBuffer(splice(m, m.length, m.length, encoded));
	}

	/**
	 * Sets an Integer32 AVP in a message: replaces the first AVP with the same code
	 * and vendor id, or appends it.
	 *
	 * @return a buffer holding the new message
	 * @throws DiameterInvalidMessageException if the AVP cannot be encoded
	 */
	public PacketBuffer setInteger32AVP(Integer32Avp avp, PacketBuffer message) throws DiameterInvalidMessageException {
		return set(avp, message);
	}

	/**
	 * Sets an Unsigned32 AVP in a message (the Result-Code of an answer...): replaces
	 * the first AVP with the same code and vendor id, or appends it.
	 *
	 * @return a buffer holding the new message
	 * @throws DiameterInvalidMessageException if the AVP cannot be encoded
	 */
	public PacketBuffer setUnsigned32AVP(MARBENbg avp, PacketBuffer message) throws DiameterInvalidMessageException {
		return set(avp, message);
	}

	private PacketBuffer set(MARBENtf avp, PacketBuffer message) throws DiameterInvalidMessageException {
		checkMessage(message);
		byte[] encoded = encode(avp);
		int code = int32(encoded, 0);
		int vendorId = ((encoded[4] & 0x80) != 0) ? int32(encoded, 8) : 0;
		byte[] m = message.toByteArray();
		List<RawAVP> avps = topLevel(m);
		for (int i = 0; i < avps.size(); i++) {
			RawAVP a = avps.get(i);
			if (a.code == code && a.vendorId == vendorId) {
				return new PacketBuffer(splice(m, a.start, a.end, encoded));
			}
		}
		return new PacketBuffer(splice(m, m.length, m.length, encoded));
	}

	/**
	 * Replaces the value of a top-level AVP: its header is kept, its length set.
	 */
	private static byte[] replaceValue(byte[] message, RawAVP a, String value) {
		byte[] v = value.getBytes(StandardCharsets.UTF_8);
		int headerLength = a.dataStart - a.start;
		byte[] avp = new byte[(headerLength + v.length + 3) & ~3];
		System.arraycopy(message, a.start, avp, 0, headerLength);
		put24(avp, 5, headerLength + v.length);
		System.arraycopy(v, 0, avp, headerLength, v.length);
		return splice(message, a.start, a.end, avp);
	}

	/**
	 * Rewrites the value of the Origin-Host AVP.
	 *
	 * @return the new message (the same array if there is no Origin-Host or no host)
	 */
	public byte[] replaceOriginHost(byte[] message, String originHost) {
		RawAVP a = first(topLevel(message), ORIGIN_HOST, true);
		if (a == null || originHost == null) {
			return message;
		}
		return replaceValue(message, a, originHost);
	}

	/**
	 * Replaces a text by another in the value of the Session-Id AVP (which starts with
	 * the identity of the host that created the session).
	 *
	 * @return the new message (the same array if nothing is replaced)
	 */
	public byte[] replaceInSessionId(byte[] message, String oldText, String newText) {
		if (oldText == null || oldText.length() == 0 || newText == null) {
			return message;
		}
		RawAVP a = first(topLevel(message), SESSION_ID, true);
		if (a == null) {
			return message;
		}
		String value = text(message, a);
		if (value.indexOf(oldText) < 0) {
			return message;
		}
		return replaceValue(message, a, value.replace(oldText, newText));
	}

	/**
	 * Removes the Route-Record AVP at a position (1 is the first), or replaces its value.
	 *
	 * @param replacement the new value, null to remove the AVP
	 * @return a map with the new message under MESSAGE_KEY and the former value under
	 *         HOST_KEY; null if there is no Route-Record at that position
	 */
	public HashMap<String, Object> removeRouteRecord(byte[] message, int index, String replacement) {
		return routeRecordAt(message, index, replacement);
	}

	/**
	 * Same as {@link #removeRouteRecord(byte[], int, String)}: the Route-Record AVP at a position
	 * (1 is the first) is removed, or its value replaced.
	 */
	public HashMap<String, Object> extractRouteRecord(byte[] message, int index, String replacement) {
		return routeRecordAt(message, index, replacement);
	}

	private HashMap<String, Object> routeRecordAt(byte[] message, int index, String replacement) {
		List<RawAVP> avps = topLevel(message);
		int count = 0;
		for (int i = 0; i < avps.size(); i++) {
			RawAVP a = avps.get(i);
			if (a.code == ROUTE_RECORD && a.vendorId == 0 && ++count == index) {
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put(HOST_KEY, text(message, a));
				if (replacement == null) {
					result.put(MESSAGE_KEY, splice(message, a.start, a.end, new byte[0]));
				} else {
					result.put(MESSAGE_KEY, replaceValue(message, a, replacement));
				}
				return result;
			}
		}
		return null;
	}

	/* ------------------------------------------------------------------ */
	/* private grouped AVP                                                 */
	/* ------------------------------------------------------------------ */

	private static RawAVP privateAVP(byte[] message) {
		return first(topLevel(message), PRIVATE_AVP_CODE, false);
	}

	/**
	 * @return the private grouped AVP of the message (MARBENxf), null if none or malformed
	 */
	public DiameterAVP getPrivateAVP(byte[] message) {
		RawAVP a = privateAVP(message);
		if (a == null) {
			return null;
		}
		try {
			MARBENxf grouped = decodeGroup(message, a, true);
			setAttributes(grouped, null, dictionary.findVendorName(a.vendorId), a);
			return grouped;
		} catch (DiameterInvalidMessageException e) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "malformed private AVP: " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * @return true if the message carries the private grouped AVP
	 */
	public boolean hasPrivateAVP(byte[] message) {
		return privateAVP(message) != null;
	}

	/**
	 * @return the bytes of the private grouped AVP (header and data), null if none
	 */
	public byte[] getPrivateAVPBytes(byte[] message) {
		RawAVP a = privateAVP(message);
		if (a == null) {
			return null;
		}
		byte[] avp = new byte[a.length];
		System.arraycopy(message, a.start, avp, 0, a.length);
		return avp;
	}

	/**
	 * @return the message without its private grouped AVP(s) (the same array if none)
	 */
	public byte[] removePrivateAVP(byte[] message) {
		byte[] result = message;
		RawAVP a;
		while ((a = privateAVP(result)) != null) {
			result = splice(result, a.start, a.end, new byte[0]);
		}
		return result;
	}

	/**
	 * @return the values of the OctetString children of a private grouped AVP (the
	 *         peers it records); the application id is not needed to read them
	 */
	public Vector<String> getRecordedPeers(MARBENxf privateAVP, int applicationId) {
		Vector<String> result = new Vector<String>();
		if (privateAVP == null) {
			return result;
		}
		for (int i = 0; i < privateAVP.size(); i++) {
			DiameterAVP child = privateAVP.get(i);
			if (child instanceof MARBENag && child.getCode() != ROUTE_INDEX_CODE) {
				byte[] value = ((MARBENag) child).getValue();
				if (value != null && value.length > 0) {
					result.add(new String(value, StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	/**
	 * @return the route index kept in the private grouped AVP, -1 if none
	 */
	public int getRouteIndex(byte[] message) {
		RawAVP p = privateAVP(message);
		if (p == null) {
			return -1;
		}
		RawAVP index = routeIndex(message, p);
		if (index == null || index.dataLength != 4) {
			return -1;
		}
		return int32(message, index.dataStart);
	}

	private static RawAVP routeIndex(byte[] message, RawAVP p) {
		return first(scanValid(message, p.dataStart, p.dataStart + p.dataLength), ROUTE_INDEX_CODE, false);
	}

	/**
	 * Keeps a route index in the private grouped AVP (added if missing) when the
	 * message has none yet.
	 *
	 * @return the new message (the same array when an index is already kept or the index is negative)
	 */
	public byte[] setRouteIndexIfAbsent(byte[] message, int index) {
		return setRouteIndex(message, index, false);
	}

	/**
	 * Keeps a route index in the private grouped AVP (added if missing), replacing the
	 * index kept before.
	 *
	 * @return the new message (the same array if the index is negative)
	 */
	public byte[] replaceRouteIndex(byte[] message, int index) {
		return setRouteIndex(message, index, true);
	}

	private byte[] setRouteIndex(byte[] message, int index, boolean replace) {
		if (index < 0 || !hasHeader(message)) {
			return message;
		}
		byte[] child = new PacketBuffer(ROUTE_INDEX_CODE & 0xFFFFFFFFL, 4).append(12L, 4).append((long) index, 4).toByteArray();
		RawAVP p = privateAVP(message);
		if (p == null) {
			byte[] avp = new PacketBuffer(PRIVATE_AVP_CODE & 0xFFFFFFFFL, 4).append(8L + child.length, 4).appendBytes(child).toByteArray();
			int end = messageEnd(message);
			return splice(message, end, end, avp);
		}
		RawAVP old = routeIndex(message, p);
		if (old != null && old.dataLength == 4) {
			if (!replace) {
				return message;
			}
			byte[] result = message.clone();
			System.arraycopy(child, 8, result, old.dataStart, 4);
			return result;
		}
		// the private AVP grows by one child, after its padded data
		int headerLength = p.dataStart - p.start;
		int paddedData = (p.dataLength + 3) & ~3;
		byte[] avp = new byte[headerLength + paddedData + child.length];
		System.arraycopy(message, p.start, avp, 0, headerLength + p.dataLength);
		System.arraycopy(child, 0, avp, headerLength + paddedData, child.length);
		put24(avp, 5, avp.length);
		return splice(message, p.start, p.end, avp);
	}
}
