package fr.lanrenix.diameter;

/**
 * This event notices Diameter node of an incoming or outgoing message allocated
 * to an active diameter session.
 * @see DiameterEvent
 * 
 */
public class DiameterMessageEvent extends DiameterSessionEvent{
	/** The relevant message for the event */
	private DiameterMessage message;
	
	/** The Diameter node that has sent the message */
	private String senderOriginHost;
	
	/**
	 * Constructor for building the event
	 * 
	 * @param source The object that generates the event
	 * @param session The relevant diameter session for the message
	 * @param message The diameter message
	 * 
	 */
	public DiameterMessageEvent(Object source,DiameterSession session,DiameterMessage message) {
		super(source, session);
		this.message = message;
	}

	/**
	 * Accessor for the associated DiameterMessage
	 * 
	 * @return The contents of the message 
	 */
	public DiameterMessage getDiameterMessage(){
		return this.message;
	}
	
	/**
	 * Accessor for the origin host of the Diameter node that has initiated the event
	 * 
	 * @return The origin host of the Diameter node
	 */
	public String getSenderOriginHost(){
		return this.senderOriginHost;
	}
	
	public void setSenderOriginHost(String senderOriginHost){
		this.senderOriginHost = senderOriginHost;
	}
	
	public String toString(){
		String ret = "";
		if (this.getDiameterSession() != null){
			ret += "";
			ret += this.getDiameterSession().getSessionId();
			ret += "";
		}

		ret += "";
		ret += this.getDiameterMessage().toString();

		return ret;
	}
}
