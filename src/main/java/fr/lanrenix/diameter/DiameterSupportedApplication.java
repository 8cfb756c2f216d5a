package fr.lanrenix.diameter;

/**
 * An application supported by the stack.
 */
public interface DiameterSupportedApplication {

	public enum ApplicationType {
		AUTH, ACCT
	}

	public long getApplicationId();

	public String getApplicationName();

	public long getVendorId();

	public ApplicationType getType();
}
