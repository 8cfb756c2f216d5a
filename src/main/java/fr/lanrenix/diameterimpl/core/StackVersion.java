/*
 * Builds the version text and a separator at class load through two XOR passes (toChars, then
 * toText), and turns the version text into a number: each digit is written in binary, the
 * separator is placed at some marks, and the joined text is read in base 2.
 */
package fr.lanrenix.diameterimpl.core;

public class StackVersion {

	public static String version=toText(toChars("")); 
	
	private static final String separator=toText(toChars(""));


	/**
	 * Turns the digits of version into one binary string, inserting the separator
	 * at some '.' and '-' marks, and returns that binary number in decimal.
	 */
	public static String getVersionNumber() {
		String rawStorage = version;
		String binStringWithPoints = "";
		int nibble_count=0;
		
		for(int w=0;w!=version.length();w++) {
			
			char currentDigitOctetOrSeparator= version.charAt(w);
			String digitOctetStringInBinary="";
				if(currentDigitOctetOrSeparator!='.' && currentDigitOctetOrSeparator!='-') {
					digitOctetStringInBinary+= toBinaryNibble(
							Integer.parseInt(""+ currentDigitOctetOrSeparator )
					)
					;
				nibble_count++;
				}
				// A '.' bumps the count unless exactly three digits or marks were counted; with an
				// odd count, the separator goes in front of all bits gathered so far.
				if(currentDigitOctetOrSeparator=='.' && !(nibble_count==3)) {
					if(nibble_count%2!=0)
					binStringWithPoints=separator+binStringWithPoints;
					nibble_count++;
				}
				if(currentDigitOctetOrSeparator=='-' && nibble_count==4) {
					binStringWithPoints+=separator;
					nibble_count++;
				}
				binStringWithPoints+=digitOctetStringInBinary;
				
			
		}
		
		// parseInt throws NumberFormatException on empty or non-binary text or above 31 bits; e.g.
		// digits "12" give "1" then "10", joined "110", so 6.
		rawStorage =""+Integer.parseInt(binStringWithPoints,2);
		
	return ""+Integer.parseInt(binStringWithPoints,2);
	}

	public static String toBinaryNibble(int n) {
		
		String s = Integer.toBinaryString(n);
		
		
		int initL=s.length();
		
		if(s.length()!=4) {
			
			for(int l=1;l!=5-initL;l++)
				s=""+s;
			
		}
			
		
		
		
		return s;
	}
	
	private static char[] toChars(String s) {
		char[] c= s.toCharArray();
		
		if(c.length==1)
			c[0]^='6';
		
		return c;
	}
	
	private static String toText(char[] c) {
		
		
		for(int i=0,length=c.length;i<length;i++) 
			c[i]^=(i%5==0?'b':i%5==1?'q':i%5==2?'<':i%5==3?':':'6');
		
		return new String(c).intern();
	}
}
