/*
 * Session event that stores an integer type code alongside the source and session handed to the
 * base event, and renders that code as text in toString through a per-type name lookup.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionEvent;
import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

public class MARBENle extends DiameterSessionEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor and only read afterwards; any int is accepted, not only the
	 * TYPE_ constants.
	 */
	private int eventType;

	/**
	 * A code outside 0 to 6 matches no branch in eventTypeName and reaches its final return.
	 */
	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int TYPE_6 = 6;

	private String eventTypeName()
	{
		// The per-type comparisons run only when MARBENa.EVENTDIE is 0; otherwise the final return
		// is used.
		if (MARBENa.EVENTDIE == 0)
		{
			if (getEventType() == TYPE_0)
			{
				return "";
			}
			if (getEventType() == TYPE_1)
			{
				return "";
			}
			if (getEventType() == TYPE_2)
			{
				return "";
			}
			if (getEventType() == TYPE_3)
			{
				return "";
			}
			if (getEventType() == TYPE_4)
			{
				return "";
			}
			if (getEventType() == TYPE_5)
			{
				return "";
			}
			if (getEventType() == TYPE_6)
			{
				return "";
			}
		}
		return "";
	}

	public MARBENle(Object source, DiameterSession session, int eventType) {
		super(source, session);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}

	public String toString() {
		return "" + eventTypeName() + ""
				+ "";
	}
}
