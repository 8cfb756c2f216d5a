package fr.lanrenix.diameter;

import java.util.Properties;

/**
 * The access of an application to the stack: sessions, sending and receiving of messages.
 */
public interface DiameterProvider {

	public DiameterSession createClientDiameterSession(String sessionId);

	public DiameterSession createServerDiameterSession(DiameterMessage request) throws DiameterInvalidArgumentException, DiameterException;

	public DiameterSession createClientDiameterAcctSession(String sessionId);

	public DiameterSession createServerDiameterAcctSession(DiameterMessage request) throws DiameterInvalidArgumentException, DiameterException;

	public String getNextSessionIdValue();

	public String getApplicationName();

	public DiameterSession getDiameterSession(String sessionId);

	public DiameterStack getDiameterStack();

	public int setSessionParameter(String name, Properties parameters);

	public DiameterListener getDiameterListener();

	public void setDiameterListener(DiameterListener listener) throws DiameterException;

	public String sendMessage(DiameterMessage message) throws DiameterInvalidMessageException;

	public String sendMessage(DiameterRoute route, DiameterMessage message) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException;

	public String sendMessage(DiameterRoute route, byte[] buffer) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException;

	public String sendMessage(String route, DiameterMessage message) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException;

	public String sendMessage(String route, byte[] buffer) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException;

	public String sendMessage(String communityName, byte[] buffer, String applicationName, boolean isRequest) throws DiameterInvalidArgumentException, DiameterInvalidMessageException, DiameterException;

	/**
	 * adds the definitions of a grammar file to the dictionary.
	 */
	public void extendGrammar(String grammarLocation) throws DiameterException;

	public int eventInit();

	public int eventStart();

	public int eventGracefulStop(String applicationName, String applicationHandle);

	public int eventImmediateStop(String applicationName, String applicationHandle);

	public int eventDie();

	public Properties getOptions();

	public void setDiameterProviderManager(DiameterProviderManager manager);

	public void removeStatelessData(String sessionId);

	public DiameterCallScreeningListener getDiameterCallScreeningListener();

	public void setDiameterCallScreeningListener(DiameterCallScreeningListener listener);
}
