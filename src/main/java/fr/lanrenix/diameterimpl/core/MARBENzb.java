package fr.lanrenix.diameterimpl.core;

/**
 * Mode of an auth session: client or server side, stateless or stateful.
 */
public enum MARBENzb {
	AUTH_CL_LESS,
	AUTH_CL_FULL,
	AUTH_SV_LESS,
	AUTH_SV_FULL;

	/**
	 * @return true for the server side modes.
	 */
	public boolean isServer() {
		return this == AUTH_SV_LESS || this == AUTH_SV_FULL;
	}

	/**
	 * @return true for the stateful modes.
	 */
	public boolean isStateful() {
		return this == AUTH_CL_FULL || this == AUTH_SV_FULL;
	}
}
