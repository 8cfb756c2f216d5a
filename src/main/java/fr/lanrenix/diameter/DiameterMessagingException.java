package fr.lanrenix.diameter;

/**
 * Commons exceptions thrown by the Diameter API at the messaging level 
 * 
 */
public class DiameterMessagingException extends DiameterException{	
    /*state machine invalid command :*/
	public static int FSM_INVALID_COMMAND =0 ;

	/*state machine unknown event :*/
	public static int FSM_UNKNOWN_EVENT =1 ;

	/*state machine inconsistent state :*/
	public static int FSM_INCONSISTENT_STATE =2 ;

	/* state event association is not valid*/
 	public static int FSM_BAD_STATE_EVENT_COMBINATION =3 ;
 	
 	/* invalid command message rejected */
	public static int REJECT_INVALID_CMD_MSG =4 ;
	
	/* invalid command message not forwarded */
	public static int DONT_FORWARD_INVALID_CMD_MSG =5 ;
	
	public static int DELETE_SCHEDULED =6 ;

	/* state machine execution failure */
	public static int FSM_EXECUTION_FAIL =7 ;
	  
	/* internal event processing error */
	public static int INTERNAL_EVENT_PROCESS_ERROR =8 ;
	
	/*cannot delete stored sent message*/
	public static int STORED_SENT_MSG_DELETE_ERROR = 9;
	
	/*storage in context failure*/
	public static int MSG_STORE_IN_CONTEXT_FAIL = 10;

	/*sending to application failure.*/
	public static int MSG_SEND_TO_APPLICATION_FAIL = 11;

	/*sending message to session failure.*/
	public static int MSG_SEND_SESSION_FAIL = 12;

	/* sending message to accounting session failure.*/
	public static int MSG_SEND_ACCT_SESSION_FAIL = 13;
	  
	/* message analysis failure.*/
	public static int MSG_ANALYSIS_FAIL = 14;

	/*	event analysis failure.*/
	public static int EVENT_ANALYSIS_FAIL = 15;
	  
	/* invalid message */
	public static int INVALID_MESSAGE = 16;

	/* application setting options error */
	public static int APPLICATION_SETTING_OPTIONS_ERROR = 17;
	
	/* invalid external event */
	public static int INVALID_EXTERNAL_EVENT = 18;
	
	/* invalid avp detected */
	public static int MSG_INVALID_AVP_DETECTED = 19;
	
	/* missing mandatory avp */
	public static int MANDATORY_AVP_NOT_FOUND_ERROR = 20;
	
	/* ro: missing mandatory parameter */
	public static int RO_MISSING_MANDATORY_PARAMETER = 21;

	/* ro: invalid parameter */
	public static int RO_INVALID_PARAMETER = 22;

	private int failure;

	public DiameterMessagingException(int failure,String errMsg){
		super(errMsg);
		this.failure = failure;
	}
	
	/**
	 * The accessor for the reason associated with the event
	 * 
	 * @return The reason for this DiameterMessagingException event 
	 */
	public int getReason(){
		return failure;
	}

}
