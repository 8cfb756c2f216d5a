package fr.lanrenix.diameter;

/**
 * The definitions (vendors, applications, commands, AVPs, result codes, enumerations) known to the stack.
 */
public interface DiameterDictionaries {

	public void setStack(DiameterStack stack);

	public int findVendorId(String vendorName);

	public int findApplicationId(String applicationName);

	public int findCommandCode(int applicationId, String commandName);

	public int findAVPCode(long vendorId, String avpName);

	public int findReturnCode(int vendorId, String name);

	public int findReturnCode(String vendorName, String name);

	public String findReturnCodeName(int vendorId, int value);

	public String findReturnCodeName(String vendorName, int value);

	public int findEnumCode(int vendorId, int avpCode, String enumName);

	public int findEnumCode(String vendorName, String avpName, String enumName);

	public String findEnumName(int vendorId, int avpCode, int value);

	public String findEnumName(String vendorName, String avpName, int value);
}
