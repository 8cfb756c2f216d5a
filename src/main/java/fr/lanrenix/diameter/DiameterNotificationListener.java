package fr.lanrenix.diameter;

/**
 * Interface to be implemented by all "listener" diameter applications
 * that are open for notification events related to the stack.
 * This interface definition allows a callback function processNotification
 * to be defined in the listening object. The callback function processNotification
 * is called for every occurrence of a notification.
 * @see DiameterListener
 * 
 */
public interface DiameterNotificationListener {
	/**
	 * Callback function for notification events occurring in by the stack
	 *  
	 * @param p_event The details of the notification
	 */	
	void processNotification(DiameterNotification p_event);
}
