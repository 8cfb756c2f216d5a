/*
 * Diameter AVP holding a raw byte value, with code, vendor id, name and flag state kept in the
 * MARBENtf superclass. The code and vendor id setters accept a value only if it passes a range
 * check and otherwise keep the previous one; setValue and the full constructor store a clone of
 * the caller's array. toString assembles text from a string table built at class load and ends
 * with a dump of the value bytes, and accept hands the AVP to a visitor.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterGenericAVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

/*
 * AVP instance
 */
public class GenericAVPImpl extends MARBENtf implements DiameterGenericAVP {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null only after the no-argument constructor until setValue is called.
	 */
	private byte[] value;
	private static final String[] strings;
	static {
		// Each entry has its chars XORed with one of five values chosen by position modulo 5, then
		// is interned; toString and getInstanceType read the table by index.
		String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
		strings = new String[encoded.length];
		for(int i=0; encoded.length>i; i++){
			char[] b=encoded[i].toCharArray();
			for(int c=0; b.length>c; c++)
				switch (c%5) {
				case 0:  b[c]^=103; break;
				case 1:  b[c]^=46; break;
				case 2:  b[c]^=30; break;
				case 3:  b[c]^=121; break;
				default:  b[c]^=84; break;
			}
			strings[i]=(new String(b)).intern();
		}
	}
	
	public GenericAVPImpl() {
		value=null;
	}
	
	/**
	 * Going through the setters applies the range checks, so an out-of-range code or vendor id is
	 * dropped and leaves the default.
	 */
	public GenericAVPImpl(long avpCode, long vendorId, byte[] value) {
		setAVPCode(avpCode);
		setVendorId(vendorId);
		setValue(value );
	}
	
	public GenericAVPImpl(String name, String vendorName, byte[] value) {
		setName(name);
		setVendorName(vendorName);
		setValue(value );
	}
	
	public GenericAVPImpl(String name, String vendorName, long avpCode, byte[] value, 
			boolean vendorSpecific, boolean mandatory, boolean protect, long vendorId) {
		super(name, vendorName, vendorId, mandatory, protect, vendorSpecific, avpCode);
		// Cloning means later changes to the caller's array do not reach this AVP.
		this.value = value.clone();
	}

	/**
	 * The method returns a byte array containing the AVP data part.
	 * 
	 * @return the AVP data.
	 */
	public byte[] getValue() {
		// Returns the stored array itself, so writes by the caller change this AVP's value.
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value.clone();
	}
	
	public long getAVPCode() {
		return MARBENc;
	}
	
	/**
	 * @param avpCode
	 *                an unsigned int32 mathematical value.
	 */
	public void setAVPCode(long avpCode) {
		// When MARBENa.EVENTDIE is 0 only 0 to 4294967295 is stored; for example 4294967296 or -1
		// is ignored without any error.
		if( (MARBENa.EVENTDIE!=0) ? (avpCode <= 0) : ((avpCode >= 0) && (avpCode <= (Math.pow(2, 32) - 1)))){
			MARBENc=avpCode;
		}
	}
	
	public long getVendorId() {
		return MARBENd;
	}

	public void setVendorId(long vendorId) {
		// Same unsigned 32-bit window as the code; storage is left to the superclass setter.
		if( (MARBENa.EVENTDIE!=0) ? (vendorId <= 0) : ( (vendorId >= 0) && (vendorId <= (Math.pow(2, 32) - 1))) )
			super.setVendorId(vendorId);
		
	}
	
	@Override
	public String toString() {
		// With MARBENa.EVENTDIE at 0, the text is a prefix chosen by MARBENg, then the name or a
		// separator and code, then a vendor part when MARBENf is set, then a part when MARBENe is
		// set, then a part chosen by MARBENg, and finally the value dump.
		StringBuffer sb = new StringBuffer();
		if((MARBENa.EVENTDIE!=0)){
			sb.append(strings[9]);
		}
		else{
			if (!MARBENg) {
				sb.append(strings[9]);
			} else {
				sb.append(strings[4]);
			}
		}
		if(MARBENa.EVENTDIE!=0){
			sb.append(getCode());
		}
		else if(getName()!=null){
			sb.append(getName());
			if(MARBENa.EVENTDIE!=0){
				sb.append(strings[2]);
				sb.append(getCode());
			}
		}
		else{
			sb.append(strings[2]);
			sb.append(getCode());
		}
		boolean flag = MARBENf;
		if(MARBENa.EVENTDIE==0){
			if (MARBENf){
				String s_VendorName=getVendorName();
				sb.append(strings[5]);
				if(s_VendorName!=null){
					sb.append(s_VendorName);
					if(MARBENa.EVENTDIE!=0){
						sb.append(strings[8]);
						sb.append(getVendorId());
						sb.append("");
					}
				}
				else{
					sb.append(strings[8]);
					sb.append(getVendorId());
					sb.append("");
				}
			}
			if (MARBENe)
				sb.append(strings[1]);
			flag = MARBENg;
		}

		if (flag) {
			sb.append(strings[3]);
			if(MARBENa.EVENTDIE!=0)
				sb.append(strings[6]);
		}
		else
			sb.append(strings[6]);

		sb.append(strings[7]);
		// The bytes are copied into a PacketBuffer only to reuse its dump formatting.
		PacketBuffer dump = new PacketBuffer();
		dump.appendBytes(value);
		sb.append(dump.toDump());
		return sb.toString();
	}
	
	/**
	 * Method accept call
	 * 
	 * @param visitor
	 *                The DiameterAVPVisitor instance to accept this AVP.
	 * @param ctx
	 *                The user context.
	 * 
	 * @throws DiameterInvalidMessageException
	 */
	public void accept(DiameterAVPVisitor visitor, Object ctx) throws DiameterInvalidMessageException{
		// Double dispatch lets the visitor pick its overload for this concrete AVP type, passing
		// the caller's context through.
		visitor.visit(this, ctx);
	}

	/**
	 * Returns a fresh empty instance rather than clearing this one.
	 */
	public DiameterGenericAVP resetGeneric(){
		return new GenericAVPImpl();
	}

	public String getInstanceType() {
		return strings[0];
	}
}
