package fr.lanrenix.diameter;

/**
 * This event notifies a Diameter application that a Diameter message has been dropped
 * for a specified reason. The message dropped may be an incoming message or an
 * outgoing message.
 * 
 * This event is a general purpose event, there can be several reason of dropping a 
 * Diameter message. The event contains a cause code, that explains the reason
 * of dropping the message.
 * 
 */
public class DiameterMessageDroppedEvent extends DiameterEvent{
	private static final long serialVersionUID = 1L;

	/** The relevant message for the event */
	private DiameterMessage message;

	/** The relevant raw message for the event */
	private byte[] rawMessage;
	
	/** The cause of the message drop */
	private int cause;

	/** An incoming message could not be processed because it was not related to an existing session */
	public static final int IN_MESSAGE_DROPPED_NO_SESSION = 1;
	
	/** An outgoing message could not be processed because it was not related to an existing session */
	public static final int OUT_MESSAGE_DROPPED_NO_SESSION = 2;
	
	/** An incoming message was dropped because the session it relates to had timed-out */
	public static final int IN_MESSAGE_DROPPED_TIMEDOUT = 3;
	
	/** An outgoing message was dropped because the session it relates to had timed-out */
	public static final int OUT_MESSAGE_DROPPED_TIMEDOUT = 4;
	
	/** An incoming message was dropped because it was routed to a call-screened node */
	public static final int IN_MESSAGE_DROPPED_CALLSCREENED = 5;

	/** An incoming message was rejected because it was routed to a call-screened node */
	public static final int IN_MESSAGE_REJECTED_CALLSCREENED = 6;
	
	/**
	 * Constructor for building the event
	 * 
	 * @param source The object that generates the event
	 * @param message The contents of the message 
	 * @param cause The cause of the message drop
	 * 
	 */
	public DiameterMessageDroppedEvent(Object source,DiameterMessage message, int cause) {
		super(source);

		this.message = message;
		this.cause = cause;
	}

	/**
	 * Constructor for building the event for raw messages
	 * 
	 * @param source The object that generates the event
	 * @param rawMessage The contents of the raw message 
	 * @param cause The cause of the message drop
	 * 
	 */
	public DiameterMessageDroppedEvent(Object source,byte[] rawMessage, int cause) {
		super(source);

		this.rawMessage = rawMessage;
		this.cause = cause;
	}
	
	/**
	 * Accessor for the associated cause
	 * 
	 * @return The cause of the message drop
	 */
	public int getCause(){
		return this.cause;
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
	 * Accessor for the associated raw DiameterMessage
	 * 
	 * @return The contents of the message 
	 */
	public byte[] getRawMessage(){
		return this.rawMessage;
	}
	
	public String toString(){
		String ret = "";
		
		switch (this.cause){
		case IN_MESSAGE_DROPPED_NO_SESSION: ret = "" ; break;
		case OUT_MESSAGE_DROPPED_NO_SESSION: ret = "" ; break;
		case IN_MESSAGE_DROPPED_TIMEDOUT: ret = "" ; break;
		case OUT_MESSAGE_DROPPED_TIMEDOUT: ret = "" ; break;
		case IN_MESSAGE_DROPPED_CALLSCREENED: ret = "" ; break;
		case IN_MESSAGE_REJECTED_CALLSCREENED: ret = "" ; break;
		}
		
		return ret;
	}
}
