package fr.lanrenix.diameter;

import java.util.EventObject;

/**
 * This event signals an asynchronous Diameter stack notice to the application.
 * @see DiameterEvent
 * 
 */
public class DiameterNotification extends EventObject {
	private static final long serialVersionUID = 1L;

	/** The reason of the notification */
	private String notificationReason;
	
	/**
	 * Constructor for building the event
	 * 
	 * @param source The object that generates the event
	 * @param notificationReason The reason of the notification 
	 * 
	 */	
	public DiameterNotification(Object source,String notificationReason){
		super(source);
		
		this.notificationReason = notificationReason;
	}

	/**
	 * Accessor for the associated notification
	 * 
	 * @return The reason of this notification
	 */
	public String toString(){
		return this.notificationReason;
	}
	
	/**
	 * Accessor for the associated notification
	 * 
	 * @return The reason of this notification
	 */
	public String getNotificationReason() {
		return this.notificationReason;
	}

	public void setNotificationReason(String notificationReason) {
		this.notificationReason = notificationReason;
	}
}
