package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterOctetStringAVP;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENag extends MARBENtf implements DiameterOctetStringAVP {

	private static final long serialVersionUID = 1L;
	
	/**
	 * stores the data for this avp
	 */
	private byte[] value = null;
	
	/**
	 * specifies if toString must display the value converted by DiameterDecoderImpl.toHex
	 * instead of the string value
	 */
	private boolean flag = false;
	
	/**
	 * specifies if the string value must be built by DiameterDecoderImpl.toHex
	 * instead of decoding the bytes
	 */
	private boolean flag2 = false;
	
	public MARBENag() {
		this.value = null;
	}
	
	/**
	 * Creates a new AVP from its name, vendor name and value
	 * 
	 * @param name
	 * the name of the created AVP
	 * @param vendorName
	 * the vendor name of the created AVP
	 * @param value
	 * the created AVP value, passed as a byte array
	 */
	
	public MARBENag(String name, String vendorName, byte[] value) {
		super();
		this.setName(name);
		this.setVendorName(vendorName);
		this.setValue(value);
	}
	
	public MARBENag(String name, long vendorId, String vendorName, byte[] value, boolean mandatory, boolean protect, boolean vendorSpecific, long code) {
		super(name, vendorName, vendorId, mandatory, protect, vendorSpecific, code);
	    this.value = value;
	}
	
	/**
	 * Creates a new AVP from its name, vendor name and string value
	 * 
	 * @param name
	 * the name of the created AVP
	 * @param vendorName
	 * the vendor name of the created AVP
	 * @param value
	 * the created AVP value, passed as a string
	 */
	
	public MARBENag(String name, String vendorName, String value) {
		super();
		this.setName(name);
		this.setVendorName(vendorName);
		this.setStringValue(value);
	}
	
	/**
	 * 
	 * GETTERS & SETTERS
	 */

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
	
	public void setStringValue(String value){
		
		byte[] resultedData = null;
		try {
			resultedData = value.getBytes(STRINGS[29]);
			resultedData = resultedData.clone();
			this.value = resultedData;
		} catch (UnsupportedEncodingException e) {
			if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, STRINGS[28], new Object[] { STRINGS[31], e, e.getMessage() });
			this.value = value.getBytes(java.nio.charset.StandardCharsets.UTF_8); // the charset name is blank: UTF-8 (UTF8String)
		}
	}
	
	public String getStringValue(){
		
		String result = null;
		
		
		// We know the attribute directly
		boolean nameMatches6 = this.getName() != null && STRINGS[6].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[6]);
		boolean nameMatches23 = this.getName() != null && STRINGS[23].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[23]);
		boolean nameMatches5 = this.getName() != null && STRINGS[5].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[5]);
		boolean nameMatches3 = this.getName() != null && STRINGS[3].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[3]);
		
		// We are trying with super generic hints
		if (nameMatches6 == true) {
			StringBuffer sb = new StringBuffer();
			byte[] data = this.getValue();
			for (int i = 0; i < data.length; i++) {
				sb.append((short)data[i] & 0x00ff);
				if (i + 1 != data.length) {
					sb.append("");
				}
			}
			
			return new String(sb);
		} else if (nameMatches23 == true) {
			StringBuffer sb = new StringBuffer();
			byte[] data = this.getValue();
			for (int i = 0; i < data.length; i++) {
				sb.append((short)data[i] & 0x00ff);
				if (i + 1 != data.length) {
					sb.append("");
				}
			}
			
			return new String(sb);
		} else if (nameMatches5 == true) {
			StringBuffer sb = new StringBuffer();
			byte[] data = this.getValue();
			for (int i = 0; i < data.length; i++) {
				sb.append((short)data[i] & 0x00ff);
				if (i + 1 != data.length) {
					sb.append("");
				}
			}
			
			return new String(sb);
		} else if (nameMatches3 == true) {
			StringBuffer sb = new StringBuffer();
			byte[] data = this.getValue();
			for (int i = 0; i < data.length; i++) {
				sb.append((short)data[i] & 0x00ff);
				if (i + 1 != data.length) {
					sb.append("");
				}
			}
			
			return new String(sb);
		}
		
		// We trying to deduce the string value
		if (this.flag2 == true) {
			return DiameterDecoderImpl.toHex(this.value);
		}
		
		try {
			result = new String(this.value, STRINGS[29]);
		} catch (UnsupportedEncodingException e) {
			if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, STRINGS[28], new Object[] { STRINGS[27], e, e.getMessage() });
			result = new String(this.value, java.nio.charset.StandardCharsets.UTF_8); // the charset name is blank: UTF-8 (UTF8String)
		}
		
		return result;
	}
	
	/**
	 * 
	 * INSTRUMENTS
	 */

	@Override
	public String toString(){
		
		boolean nameMatches0 = this.getName() != null && STRINGS[0].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[0]);
		boolean nameMatches6 = this.getName() != null && STRINGS[6].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[6]);
		boolean nameMatches23 = this.getName() != null && STRINGS[23].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[23]);
		boolean nameMatches5 = this.getName() != null && STRINGS[5].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[5]);
		boolean nameMatches7 = this.getName() != null && STRINGS[7].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[7]);
		boolean nameMatches8 = this.getName() != null && STRINGS[8].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[8]);
		boolean nameMatches3 = this.getName() != null && STRINGS[3].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[3]);
		
		// Initializing
		StringBuffer sb = new StringBuffer();
		if (!MARBENg) {
			sb.append(STRINGS[4]);
		} else {
			sb.append(STRINGS[12]);
		}
		
		if (this.getName() != null) {
			sb.append(this.getName());
		} else {
			sb.append(STRINGS[20]);
			sb.append(this.getCode());
		}
		
		if (MARBENf == true) {
			String vendorName = this.getVendorName();
			sb.append(STRINGS[17]);
			if (vendorName != null) {
				sb.append(vendorName);
			} else {
				sb.append(STRINGS[9]);
				sb.append(this.getVendorId());
				sb.append("");
			}
		}
		if (MARBENe == true) {
			sb.append(STRINGS[10]);
		}
		if (MARBENg == true) {
			sb.append(STRINGS[15]);
		} else {
			sb.append(STRINGS[1]);
		}
		
		if (nameMatches0 == true) {
			StringBuffer part = new StringBuffer();
			byte[] data = this.getValue();

			switch (data.length) {
			case 4:
				part.append(STRINGS[24]);
				break;
				
			case 16:
				part.append(STRINGS[26]);
				break;
				
			case 6:
				part.append(STRINGS[22]);
				break;
				
			case 18:
				part.append(STRINGS[21]);
				break;

			default:
				part.append(STRINGS[2]);
				break;
			}
			
			// the first two bytes of 6 and 18 byte values are skipped
			int start = 0;
			if (data.length == 6) {
				start = 2;
			} 
			
			
			else if (data.length == 18) {
				start = 2;
			}
			
			
			for (int i = 0; i < (data.length - start); i++) {
				part.append((short)data[start + i] & 0x00ff);
				if ((i + start + 1) != data.length) {
					part.append("");
				}
			}
			
			sb.append(part);
		}
		
		
		else if (nameMatches6 == true) {
			StringBuffer part = new StringBuffer();
			byte[] data = this.getValue();
			part.append(STRINGS[14]);
			for (int i = 0; i < data.length; i++) {
				part.append((short)data[i] & 0x00ff);
				if (i + 1 != data.length) {
					part.append("");
				}
			}
			
			
			sb.append(part);
		}
		
		
		else if (nameMatches23 == true || nameMatches5 == true
				|| nameMatches7 == true || nameMatches8 == true || nameMatches3 == true) {
			StringBuffer part = new StringBuffer();
			byte[] data = this.getValue();
			part.append(STRINGS[25]);
			for (int i = 0; i < data.length; i++) {
				part.append((short)data[i] & 0x00ff);
				if (i + 1 != data.length) {
					part.append("");
				}
			}
			
			
			sb.append(part);
		}
		
		
		
		else if (this.flag == true || this.flag2 == true) {
			sb.append(STRINGS[19]);
			sb.append(DiameterDecoderImpl.toHex(this.getValue()));
		} else {
			sb.append(STRINGS[19]);
        
        	String stringValue = this.getStringValue();
        	
				if (stringValue.contains(new String(new byte[] {0x0A})) == true || stringValue.contains(new String(new byte[] {0x0D})) == true || stringValue.contains(new String(new byte[] {0x09})) == true || stringValue.contains("") == true) {
					if (stringValue.contains(new String(new byte[] {0x0A})) == true) {
						stringValue = stringValue.replace(new String(new byte[] {0x0A}), STRINGS[11]);
					}
					if (stringValue.contains(new String(new byte[] {0x0D})) == true) {
						stringValue = stringValue.replace(new String(new byte[] {0x0D}), STRINGS[16]);
					}
					if (stringValue.contains(new String(new byte[] {0x09})) == true) {
						stringValue = stringValue.replace(new String(new byte[] {0x09}), STRINGS[18]);
					}
					if (stringValue.contains("") == true) {
						stringValue = stringValue.replace("", STRINGS[13]);
					}
					
					sb.append(stringValue);
				} else {
					sb.append(this.getStringValue());
				}
		}
		
		// Terminating
		return sb.toString();
	}
	
	public String getDisplayValue(){
		
		// Initializing
		StringBuffer sb = new StringBuffer();
		boolean nameMatches0 = this.getName() != null && STRINGS[0].length() > 0 && this.getName().equalsIgnoreCase(STRINGS[0]);
		if (nameMatches0 == true) {
			StringBuffer part = new StringBuffer();
			byte[] data = this.getValue();
			// the first two bytes of 6 and 18 byte values are skipped
			int start = 0;
			if (data.length == 6) {
				start = 2;
			} 
			
			
			else if (data.length == 18) {
				start = 2;
			}
			
			
			for (int i = 0; i < (data.length - start); i++) {
				part.append((short)data[start + i] & 0x00ff);
				if ((i + start + 1) != data.length) {
					part.append("");
				}
			}
			
			sb.append(part);
			
			return sb.toString();
		}
		
		// Normal case
		sb.append(this.getStringValue());
		
		// Terminating
		return sb.toString();
	}
	
	/**
	 * Gets the value of the flag attribute, specifying if toString displays the value converted by DiameterDecoderImpl.toHex
	 * 
	 * @return
	 *  <code>true</code> if toString displays the value converted by DiameterDecoderImpl.toHex, false otherwise
	 */
	
	public boolean isHexDisplayed() {
		return flag;
	}

	/**
	 * Sets the value of the flag attribute, specifying if toString displays the value converted by DiameterDecoderImpl.toHex
	 * 
	 */
	
	public void setHexDisplayed(boolean flag) {
		this.flag = flag;
	}
	
	/**
	 * Sets the value of the flag2 attribute, specifying if the string value is built by DiameterDecoderImpl.toHex
	 *  
	 */
	
	public void setStringValueAsHex(boolean flag) {
		this.flag2 = flag;
	}
	
	@Override
	public void accept(DiameterAVPVisitor v, Object context)
			throws DiameterInvalidMessageException {
		v.visit(this, context);
	}

	public DiameterOctetStringAVP resetOctetStr() {
		return new MARBENag();
	}

	public String getInstanceType() {
		return STRINGS[30];
	}
	
	/*
	 * 
	 * END OF INSTRUMENTS
	 */
	
	private static final String[] STRINGS = new String[] {decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars(""))};
	
	private static Logger logger = GatedLogger.getLogger(decode(toChars("")));
	

	private static char[] toChars(String st) {
		char[] ch = st.toCharArray();
		if (ch.length == 1) {
			ch[0] = (char) (ch[0] ^ 59);
		}
		
		return ch;
	}
	
	private static String decode(char[] cArr) {
		int lengthCH = cArr.length;
		for (int i = 0; i < lengthCH; i++) {
			switch (i % 5) {
			case 0:
				cArr[i] = (char) (cArr[i] ^ 25);
				break;
			case 1:
				cArr[i] = (char) (cArr[i] ^ 53);
				break;
			case 2:
				cArr[i] = (char) (cArr[i] ^ 104);
				break;
			case 3:
				cArr[i] = (char) (cArr[i] ^ 83);
				break;
			default:
				cArr[i] = (char) (cArr[i] ^ 59);
			}
		}
		
		return (new String(cArr)).intern();
	}
}
