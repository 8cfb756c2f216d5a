package fr.lanrenix.diameter;

/**
 * A Diameter peer of the stack.
 */
public interface DiameterPeer {

	/**
	 * Traffic allowed with the peer; the value is a mask: 1 send, 2 receive.
	 */
	public enum TrafficState {
		DISABLE_ALL(0), ENABLE_SEND_DISABLE_RECEIVE(1), ENABLE_RECEIVE_DISABLE_SEND(2), ENABLE_ALL(3);

		private final int value;

		TrafficState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public String getFQDN();

	public String getPeerRealm();

	public String getPeerState();

	public long getNextHopByHopId();

	public int getTrafficState();

	public void setTrafficState(TrafficState state);
}
