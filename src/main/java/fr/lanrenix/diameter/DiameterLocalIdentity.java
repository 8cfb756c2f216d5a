package fr.lanrenix.diameter;

public interface DiameterLocalIdentity {

	public abstract String getFqdn();

	public abstract String getRealm();

	/**
	 * the IP Address of the local peer
	 */
	public abstract String getIpAddress();

	/**
	 * lowest source port for the connections.
	 */
	public abstract long getMinSourcePort();

	public abstract long getMaxSourcePort();

	/**
	 * SCTP specific configuration of streams
	 */
	public abstract int getSctpInBoundStream();

	/**
	 * SCTP specific configuration of streams
	 */
	public abstract int getSctpOutBoundStream();

	/**
	 * SCTP specific configuration of IP Address.
	 */
	public abstract String getSctpPrimaryAddress();

	/**
	 * SCTP specific configuration of IP Address.
	 */
	public abstract String getSctpSecondaryAddrList();


}
