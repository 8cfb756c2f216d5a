package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterFloat32AVP;
import fr.lanrenix.diameter.DiameterFloat64AVP;
import fr.lanrenix.diameter.DiameterGenericAVP;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterInteger64AVP;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageFactory;
import fr.lanrenix.diameter.DiameterOctetStringAVP;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;
import fr.lanrenix.diameter.DiameterUnsigned64AVP;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The message factory: builds messages and AVPs with the dictionary, encodes and
 * decodes them.
 * <p>
 * The AVP creators take the AVP name first and the vendor name second (empty or
 * null for the base protocol), as the AVP constructors do. The code, vendor id and
 * flags of the AVP are set from the dictionary (the M bit it asks for...); an AVP
 * (or a vendor) the dictionary does not know gives null, like the find methods of
 * the dictionary (an AVP known by its code only is made with createGenericAVP).
 */
public class DiameterMessageFactoryImpl implements DiameterMessageFactory {

	private static final Logger LOG = Logger.getLogger(DiameterMessageFactoryImpl.class.getName());

	private DiameterDictionaryImpl dictionary;

	private DiameterDecoderImpl decoder;

	private boolean timeAVPCorrection = false;

	public DiameterMessageFactoryImpl() {
	}

	/**
	 * Sets the dictionary of this factory (a new base dictionary if null).
	 */
	public void setDictionary(DiameterDictionaryImpl dictionary) {
		this.dictionary = (dictionary != null) ? dictionary : new DiameterDictionaryImpl();
		this.decoder = new DiameterDecoderImpl(this.dictionary);
		this.decoder.setTimeAVPCorrection(timeAVPCorrection);
	}

	/**
	 * @return the dictionary of this factory
	 */
	public DiameterDictionaryImpl getDictionary() {
		if (dictionary == null) {
			setDictionary(null);
		}
		return dictionary;
	}

	private DiameterDecoderImpl decoder() {
		getDictionary();
		return decoder;
	}

	/* ------------------------------------------------------------------ */
	/* messages                                                            */
	/* ------------------------------------------------------------------ */

	/**
	 * @return the id of an application by name (the relay's is -1), 0 if the dictionary does not know it
	 */
	private int applicationId(String applicationName) {
		DiameterDictionaryImpl dict = getDictionary();
		return dict.isKnownApplication(applicationName) ? dict.findApplicationId(applicationName) : 0;
	}

	/**
	 * Creates an empty message of a command given by name; the command code, the
	 * application id and the P bit are set from the dictionary when it knows them.
	 */
	public DiameterMessage createMessage(boolean request, String commandName, String applicationName) {
		DiameterDictionaryImpl dict = getDictionary();
		MARBENwe message = new MARBENwe();
		message.setRequestBit(request);
		message.setCommandName(commandName);
		message.setApplicationName(applicationName);
		int applicationId = applicationId(applicationName);
		message.setApplicationId(applicationId);
		DiameterDictionaryImpl.CommandDefinition c = dict.getCommandDefinition(applicationId, commandName);
		if (c != null) {
			message.setCommandCode(c.getCode());
			message.setProxiableBit(c.isProxiable());
		}
		return message;
	}

	/**
	 * Creates an empty message of a command given by code; the command name, the
	 * application id and the P bit are set from the dictionary when it knows them.
	 */
	public DiameterMessage createMessage(boolean request, long commandCode, String applicationName) {
		DiameterDictionaryImpl dict = getDictionary();
		MARBENwe message = new MARBENwe();
		message.setRequestBit(request);
		message.setCommandCode(commandCode);
		message.setApplicationName(applicationName);
		int applicationId = applicationId(applicationName);
		message.setApplicationId(applicationId);
		DiameterDictionaryImpl.CommandDefinition c = dict.getCommandDefinition(applicationId, (int) commandCode);
		if (c != null) {
			message.setCommandName(request ? c.getRequestName() : c.getAnswerName());
			message.setProxiableBit(c.isProxiable());
		}
		return message;
	}

	/* ------------------------------------------------------------------ */
	/* AVPs                                                                */
	/* ------------------------------------------------------------------ */

	/**
	 * Sets the code, vendor id and flags of a new AVP from the dictionary.
	 *
	 * @return the AVP, null if the dictionary does not know it
	 */
	private <T extends MARBENtf> T define(T avp, String name, String vendorName) {
		DiameterDictionaryImpl dict = getDictionary();
		int vendorId = dict.findVendorId(vendorName);
		DiameterDictionaryImpl.AvpDefinition d = (vendorId == -1) ? null : dict.getAVPDefinition(vendorId, name);
		if (d == null) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "no AVP {0} of vendor {1} in the dictionary", new Object[] { name, vendorName });
			}
			return null;
		}
		dict.define(avp, d, vendorName);
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "created {0}", avp);
		}
		return avp;
	}

	public DiameterOctetStringAVP createOctetStringAVP(String name, String vendorName, byte[] value) {
		return define(new MARBENag(name, vendorName, value == null ? new byte[0] : value), name, vendorName);
	}

	public DiameterOctetStringAVP createOctetStringAVP(String name, String vendorName, String value) {
		return createOctetStringAVP(name, vendorName, value == null ? null : value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public DiameterInteger32AVP createInteger32AVP(String name, String vendorName, int value) {
		return define(new Integer32Avp(name, vendorName, value), name, vendorName);
	}

	public DiameterInteger64AVP createInteger64AVP(String name, String vendorName, long value) {
		return define(new Integer64Avp(name, vendorName, value), name, vendorName);
	}

	public DiameterFloat32AVP createFloat32AVP(String name, String vendorName, float value) {
		return define(new Float32Avp(name, vendorName, value), name, vendorName);
	}

	public DiameterFloat64AVP createFloat64AVP(String name, String vendorName, double value) {
		return define(new Float64Avp(name, vendorName, value), name, vendorName);
	}

	public DiameterUnsigned32AVP createUnsigned32AVP(String name, String vendorName, long value) {
		return define(new MARBENbg(name, vendorName, value), name, vendorName);
	}

	/**
	 * Creates an Unsigned32 AVP with its flags given; the minimum value and the AVP
	 * rules are not used by the stack.
	 */
	public DiameterUnsigned32AVP createUnsigned32AVP(String name, String vendorName, long value,
			long minValue, boolean mandatory, boolean protectedBit, boolean vendorSpecific, int avpRules) {
		return setFlags(define(new MARBENbg(name, vendorName, value), name, vendorName), mandatory, protectedBit, vendorSpecific);
	}

	public DiameterUnsigned64AVP createUnsigned64AVP(String name, String vendorName, BigInteger value) {
		return define(new Unsigned64Avp(name, vendorName, value), name, vendorName);
	}

	/**
	 * Creates an Unsigned64 AVP with its flags given; the value is the BigInteger
	 * argument, the long one and the AVP rules are not used by the stack.
	 */
	public DiameterUnsigned64AVP createUnsigned64AVP(String name, String vendorName, long minValue,
			BigInteger value, boolean mandatory, boolean protectedBit, boolean vendorSpecific, int avpRules) {
		return setFlags(define(new Unsigned64Avp(name, vendorName, value), name, vendorName), mandatory, protectedBit, vendorSpecific);
	}

	/**
	 * Sets the M, P and V bits of an AVP made by an 8-argument creator (none if null).
	 */
	private static <T extends MARBENtf> T setFlags(T avp, boolean mandatory, boolean protectedBit, boolean vendorSpecific) {
		if (avp != null) {
			avp.setMBit(mandatory);
			avp.setPBit(protectedBit);
			avp.setVBit(vendorSpecific);
		}
		return avp;
	}

	public DiameterGroupedAVP createGroupedAVP(String name, String vendorName) {
		return define(new MARBENxf(name, vendorName), name, vendorName);
	}

	/**
	 * Creates an AVP by code and vendor id, with raw data; the name and the vendor
	 * name are set when the dictionary knows them.
	 */
	public DiameterGenericAVP createGenericAVP(long code, long vendorId, byte[] value) {
		GenericAVPImpl avp = new GenericAVPImpl(code, vendorId, value == null ? new byte[0] : value);
		DiameterDictionaryImpl dict = getDictionary();
		DiameterDictionaryImpl.AvpDefinition d = dict.getAVPDefinition((int) code, (int) vendorId);
		if (d != null) {
			avp.setName(d.getName());
		}
		String vendorName = dict.findVendorName((int) vendorId);
		if (vendorName != null) {
			avp.setVendorName(vendorName);
			avp.setVendorId(vendorId);
		}
		return avp;
	}

	/* ------------------------------------------------------------------ */
	/* encoding and decoding                                               */
	/* ------------------------------------------------------------------ */

	public DiameterMessage decodeMessage(byte[] bytes) throws DiameterInvalidMessageException {
		return decoder().decodeMessage(bytes);
	}

	public byte[] encodeMessage(DiameterMessage message) throws DiameterInvalidMessageException {
		if (!(message instanceof MARBENwe)) {
			throw new DiameterInvalidMessageException("not a message of this stack: " + message);
		}
		return new DiameterEncoderImpl(getDictionary()).encode(message);
	}

	public DiameterAVP decodeAVP(final byte[] buffer) throws DiameterInvalidMessageException {
		return decoder().decodeAVP(buffer);
	}

	/**
	 * Time AVPs read with the RFC 4330 era rule (see DiameterDecoderImpl.setTimeAVPCorrection).
	 */
	public void setTimeAVPCorrection(boolean mode) {
		timeAVPCorrection = mode;
		decoder().setTimeAVPCorrection(mode);
	}

	/* ------------------------------------------------------------------ */
	/* Proxy-Info and Experimental-Result (RFC 6733 sections 6.7.2, 7.6)   */
	/* ------------------------------------------------------------------ */

	private static final String PROXY_INFO = "Proxy-Info";
	private static final String PROXY_HOST = "Proxy-Host";
	private static final String PROXY_STATE = "Proxy-State";
	private static final String EXPERIMENTAL_RESULT = "Experimental-Result";
	private static final String VENDOR_ID = "Vendor-Id";
	private static final String EXPERIMENTAL_RESULT_CODE = "Experimental-Result-Code";

	private DiameterAVP dictionaryAVP(String name) throws DiameterInvalidArgumentException {
		return getDictionary().createAVP(name, "", null);
	}

	/**
	 * Creates a Proxy-Info AVP: { Proxy-Host, Proxy-State }.
	 *
	 * @param proxyState the Proxy-State value (opaque data of the proxy)
	 * @param proxyHost the Proxy-Host value (identity of the proxy)
	 * @return a list holding the Proxy-Info grouped AVP
	 */
	public List<DiameterAVP> createProxyInfoAVP(String proxyState, String proxyHost)
			throws DiameterException, DiameterInvalidArgumentException {
		if (proxyHost == null || proxyState == null) {
			throw new DiameterInvalidArgumentException("Proxy-Host and Proxy-State are required");
		}
		MARBENxf proxyInfo = (MARBENxf) dictionaryAVP(PROXY_INFO);
		MARBENag host = (MARBENag) dictionaryAVP(PROXY_HOST);
		host.setValue(proxyHost.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		MARBENag state = (MARBENag) dictionaryAVP(PROXY_STATE);
		state.setValue(proxyState.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		proxyInfo.add(host);
		proxyInfo.add(state);
		List<DiameterAVP> result = new ArrayList<DiameterAVP>();
		result.add(proxyInfo);
		return result;
	}

	/**
	 * Creates an Experimental-Result AVP: { Vendor-Id, Experimental-Result-Code }.
	 *
	 * @return a list holding the Experimental-Result grouped AVP
	 */
	public List<DiameterAVP> createExperimentalResultAVP(Long vendorId, Long experimentalResultCode)
			throws DiameterException, DiameterInvalidArgumentException {
		if (vendorId == null || experimentalResultCode == null) {
			throw new DiameterInvalidArgumentException("Vendor-Id and Experimental-Result-Code are required");
		}
		MARBENxf result = (MARBENxf) dictionaryAVP(EXPERIMENTAL_RESULT);
		MARBENbg vendor = (MARBENbg) dictionaryAVP(VENDOR_ID);
		vendor.setValue(vendorId.longValue());
		MARBENbg code = (MARBENbg) dictionaryAVP(EXPERIMENTAL_RESULT_CODE);
		code.setValue(experimentalResultCode.longValue());
		result.add(vendor);
		result.add(code);
		List<DiameterAVP> list = new ArrayList<DiameterAVP>();
		list.add(result);
		return list;
	}

	/**
	 * The AVPs of a group: the children of the first grouped AVP of the given code in
	 * the list, or the list itself when it holds the children.
	 */
	private static List<DiameterAVP> members(List<DiameterAVP> group, long groupCode) {
		if (group == null) {
			return new ArrayList<DiameterAVP>();
		}
		for (int i = 0; i < group.size(); i++) {
			DiameterAVP avp = group.get(i);
			if (avp instanceof DiameterGroupedAVP && avp.getCode() == groupCode) {
				DiameterGroupedAVP g = (DiameterGroupedAVP) avp;
				List<DiameterAVP> children = new ArrayList<DiameterAVP>();
				for (int j = 0; j < g.size(); j++) {
					children.add(g.get(j));
				}
				return children;
			}
		}
		return group;
	}

	private DiameterAVP member(List<DiameterAVP> members, String name) {
		int code = getDictionary().findAVPCode(0L, name);
		for (int i = 0; i < members.size(); i++) {
			DiameterAVP avp = members.get(i);
			if (avp != null && (avp.getCode() == code || name.equals(avp.getName()))) {
				return avp;
			}
		}
		return null;
	}

	private static String text(DiameterAVP avp) {
		if (avp instanceof DiameterOctetStringAVP) {
			byte[] v = ((DiameterOctetStringAVP) avp).getValue();
			return v == null ? null : new String(v, java.nio.charset.StandardCharsets.UTF_8);
		}
		if (avp instanceof DiameterGenericAVP) {
			byte[] v = ((DiameterGenericAVP) avp).getValue();
			return v == null ? null : new String(v, java.nio.charset.StandardCharsets.UTF_8);
		}
		return null;
	}

	private static Long number(DiameterAVP avp) {
		if (avp instanceof DiameterUnsigned32AVP) {
			return Long.valueOf(((DiameterUnsigned32AVP) avp).getValue());
		}
		if (avp instanceof DiameterInteger32AVP) {
			return Long.valueOf(((DiameterInteger32AVP) avp).getValue());
		}
		if (avp instanceof DiameterGenericAVP) {
			byte[] v = ((DiameterGenericAVP) avp).getValue();
			if (v != null && v.length == 4) {
				return Long.valueOf(new PacketBuffer(v).unsignedIntAt(0));
			}
		}
		return null;
	}

	/**
	 * Reads an Experimental-Result AVP (the grouped AVP in the list, or its children).
	 *
	 * @param vendorId receives the Vendor-Id in its first element
	 * @param experimentalResultCode receives the Experimental-Result-Code in its first element
	 * @throws DiameterException if one of them is missing
	 */
	public void decodeExperimentalResultAVP(List<DiameterAVP> experimentalResultGroup, Long[] vendorId,
			Long[] experimentalResultCode) throws DiameterException {
		List<DiameterAVP> members = members(experimentalResultGroup, getDictionary().findAVPCode(0L, EXPERIMENTAL_RESULT));
		Long vendor = number(member(members, VENDOR_ID));
		Long code = number(member(members, EXPERIMENTAL_RESULT_CODE));
		if (vendor == null || code == null) {
			throw new DiameterException("Experimental-Result without Vendor-Id or Experimental-Result-Code");
		}
		if (vendorId != null && vendorId.length > 0) {
			vendorId[0] = vendor;
		}
		if (experimentalResultCode != null && experimentalResultCode.length > 0) {
			experimentalResultCode[0] = code;
		}
	}

	/**
	 * Reads a Proxy-Info AVP (the grouped AVP in the list, or its children).
	 *
	 * @param proxyState receives the Proxy-State in its first element
	 * @param proxyHost receives the Proxy-Host in its first element
	 * @throws DiameterException if one of them is missing
	 */
	public void decodeProxyInfoAVP(List<DiameterAVP> proxyInfoGroup, String[] proxyState, String[] proxyHost)
			throws DiameterException {
		List<DiameterAVP> members = members(proxyInfoGroup, getDictionary().findAVPCode(0L, PROXY_INFO));
		String host = text(member(members, PROXY_HOST));
		String state = text(member(members, PROXY_STATE));
		if (host == null || state == null) {
			throw new DiameterException("Proxy-Info without Proxy-Host or Proxy-State");
		}
		if (proxyState != null && proxyState.length > 0) {
			proxyState[0] = state;
		}
		if (proxyHost != null && proxyHost.length > 0) {
			proxyHost[0] = host;
		}
	}
}
