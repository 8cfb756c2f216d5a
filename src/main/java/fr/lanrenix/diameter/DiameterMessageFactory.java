/*
 * Declares the factory contract for building Diameter messages and typed AVPs by dictionary and
 * AVP name, for converting messages and single AVPs to and from bytes, and for building and
 * unpacking the grouped Proxy-Info and Experimental-Result AVPs. The two group decoders return
 * their results through caller-supplied arrays instead of a return value.
 */
package fr.lanrenix.diameter;

import java.math.BigInteger;
import java.util.List;

public interface DiameterMessageFactory {
	/**
	 * The boolean says whether the message is a request; this overload picks the command by name,
	 * the next by numeric code.
	 */
	public DiameterMessage createMessage(boolean request,String commandName,String applicationName);

	public DiameterMessage createMessage(boolean request,long commandCode,String applicationName);
	
	public DiameterOctetStringAVP createOctetStringAVP(String pdictionaryName,String name,byte[] value);
	
	public DiameterOctetStringAVP createOctetStringAVP(String pdictionaryName,String name,String value);
	
	public DiameterInteger32AVP createInteger32AVP(String pdictionaryName,String name,int value);
	
	public DiameterInteger64AVP createInteger64AVP(String pdictionaryName,String name,long value);
	
	public DiameterFloat32AVP createFloat32AVP(String pdictionaryName,String name,float value);
	
	public DiameterUnsigned32AVP createUnsigned32AVP(String pdictionaryName,String name,long value);
	
	/**
	 * Besides the value, this overload takes a minimum, the mandatory, encrypted and
	 * vendor-specific flags and an integer rules argument.
	 */
	public DiameterUnsigned32AVP createUnsigned32AVP(String pdictionaryName,String name,long value,long pminValue,boolean pisMandatory,boolean pisEncrypted,boolean pisVendorSpecific,int paVPRules);
	
	public DiameterUnsigned64AVP createUnsigned64AVP(String pdictionaryName,String name,BigInteger value);
	
	/**
	 * Unlike the short form, this overload takes a long minimum and a BigInteger maximum but no
	 * value argument.
	 */
	public DiameterUnsigned64AVP createUnsigned64AVP(String pdictionaryName,String name,long pminValue,BigInteger pmaxValue,boolean pisMandatory,boolean pisEncrypted,boolean pisVendorSpecific,int paVPRules);
	
	public DiameterFloat64AVP createFloat64AVP(String pdictionaryName,String name,double value);
	
	public DiameterGroupedAVP createGroupedAVP(String pdictionaryName,String name);
	
	/**
	 * Takes a raw code, vendor id and bytes, with no dictionary name.
	 */
	public DiameterGenericAVP createGenericAVP(long code,long venderid,byte[] value);
	
	public DiameterMessage decodeMessage(byte[] p_array) throws DiameterInvalidMessageException ;
	
	public byte[] encodeMessage(DiameterMessage p_message)  throws DiameterInvalidMessageException;

	public DiameterAVP decodeAVP(final byte[] buffer) throws DiameterInvalidMessageException;
	
	public List<DiameterAVP> createProxyInfoAVP(String p_proxyInfo,String p_proxyHost) throws DiameterException,DiameterInvalidArgumentException;
	
	public List<DiameterAVP> createExperimentalResultAVP(Long p_vendorId,Long p_expResultCode) throws DiameterException,DiameterInvalidArgumentException ;

	/**
	 * Callers pass arrays that the implementation fills, one for the vendor id and one for the
	 * result code.
	 */
	public void decodeExperimentalResultAVP(List<DiameterAVP> p_experimentalResultGroup,Long[] p_vendorId,Long[] p_expResultCode) throws DiameterException;

	public void decodeProxyInfoAVP(List<DiameterAVP> p_proxyInfoGroup,String[] p_proxyInfo,String[] p_proxyHost) throws DiameterException;

	public void setTimeAVPCorrection(boolean p_mode);
}
