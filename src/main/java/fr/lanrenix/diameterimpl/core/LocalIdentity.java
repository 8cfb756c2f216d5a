/*
 * Holds the local endpoint's identity: FQDN, realm, IP address, an optional source port range, and
 * optional SCTP stream counts and addresses. Four constructors each fill a different subset of
 * fields, and there are no setters, so values are fixed once built. The getters return the values
 * exactly as stored.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterLocalIdentity;

@SuppressWarnings("serial")
public class LocalIdentity implements DiameterLocalIdentity {

	private String fqdn;

	private String realm;

	private String ipAddress;

	/**
	 * Both port bounds stay 0 unless a constructor taking them is used, and they are stored as
	 * given.
	 */
	private long minSourcePort;

	private long maxSourcePort;

	/**
	 * The stream counts default to 1 and the SCTP addresses to null when a constructor without
	 * SCTP arguments is used.
	 */
	private int sctpInBoundStream = 1;

	private int sctpOutBoundStream = 1;

	private String sctpPrimaryAddress = null;

	private String sctpSecondaryAddrList = null;

	public LocalIdentity(String fqdn, String realm, String ipAddress,
			long minSourcePort, long maxSourcePort) {
		this.fqdn = fqdn;
		this.realm = realm;
		this.ipAddress = ipAddress;
		this.minSourcePort = minSourcePort;
		this.maxSourcePort = maxSourcePort;
	}

	/**
	 * Leaves the ports at 0 and the SCTP settings at their defaults.
	 */
	public LocalIdentity(String fqdn, String realm, String ipAddress) {
		this.fqdn = fqdn;
		this.realm = realm;
		this.ipAddress = ipAddress;
	}

	/**
	 * Sets every field, replacing all defaults.
	 */
	public LocalIdentity(String fqdn, String realm, String ipAddress,
			long minSourcePort, long maxSourcePort, int sctpInBoundStream,
			int sctpOutBoundStream, String sctpPrimaryAddress,
			String sctpSecondaryAddrList) {
		this.fqdn = fqdn;
		this.realm = realm;
		this.ipAddress = ipAddress;
		this.minSourcePort = minSourcePort;
		this.maxSourcePort = maxSourcePort;
		this.sctpInBoundStream = sctpInBoundStream;
		this.sctpOutBoundStream = sctpOutBoundStream;
		this.sctpPrimaryAddress = sctpPrimaryAddress;
		this.sctpSecondaryAddrList = sctpSecondaryAddrList;
	}	
	
	/**
	 * SCTP variant without ports: both port bounds remain 0.
	 */
	public LocalIdentity(String fqdn, String realm, String ipAddress,
			int sctpInBoundStream, int sctpOutBoundStream,
			String sctpPrimaryAddress, String sctpSecondaryAddrList) {
		this.fqdn = fqdn;
		this.realm = realm;
		this.ipAddress = ipAddress;
		this.sctpInBoundStream = sctpInBoundStream;
		this.sctpOutBoundStream = sctpOutBoundStream;
		this.sctpPrimaryAddress = sctpPrimaryAddress;
		this.sctpSecondaryAddrList = sctpSecondaryAddrList;
	}

	public String getFqdn() {
		return fqdn;
	}

	public String getRealm() {
		return realm;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public long getMinSourcePort() {
		return minSourcePort;
	}

	public long getMaxSourcePort() {
		return maxSourcePort;
	}

	/**
	 * @return the sctpInBoundStream
	 */
	public int getSctpInBoundStream() {
		return sctpInBoundStream;
	}

	/**
	 * @return the sctpOutBoundStream
	 */
	public int getSctpOutBoundStream() {
		return sctpOutBoundStream;
	}

	/**
	 * @return the sctpPrimaryAddress
	 */
	public String getSctpPrimaryAddress() {
		return sctpPrimaryAddress;
	}

	/**
	 * @return the sctpSecondaryAddrList
	 */
	public String getSctpSecondaryAddrList() {
		return sctpSecondaryAddrList;
	}

}
