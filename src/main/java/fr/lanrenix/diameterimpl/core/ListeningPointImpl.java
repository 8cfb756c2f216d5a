/*
 * Diameter listening point that stores a URI string as given and exposes it through getURI.
 * toString puts a constant prefix, built once at class load, in front of that URI.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterListeningPoint;

/**
 * implementation of a @ListeningPoint@
 */
public class ListeningPointImpl implements DiameterListeningPoint {
	/**
	 * Kept exactly as passed, without validation; a null URI prints as "null" in toString.
	 */
	private String uri;
	private static final String prefix;
	static {
		// Each char is XORed with one of five values cycling by position, and the result is
		// interned once for every toString call.
		char[] b="".toCharArray();
		for(int c=0; b.length>c; c++)
			switch (c%5) {
			case 0:  b[c]^=73; break;
			case 1:  b[c]^=95; break;
			case 2:  b[c]^=117; break;
			case 3:  b[c]^=76; break;
			default:  b[c]^=39; break;
		}
		prefix=(new String(b)).intern();
	}

	/**
	 * create a @DiameterListeningPoint@ for this URI.
	 */
	public ListeningPointImpl( String uri ) {
		this.uri = uri;
	}

	/**
	 * return the URI of this ListeningPoint
	 */
	public String getURI() {
		return uri;
	}
	
	
	@Override
	public String toString() {
		StringBuilder rez = new StringBuilder();
		String a = prefix;
		rez.append(a);
		rez.append(getURI());
		rez.append("");
		rez.append("");
		return rez.toString();
	}
}
