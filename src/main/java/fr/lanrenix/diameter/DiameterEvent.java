package fr.lanrenix.diameter;

import java.util.EventObject;

/**
 * Base class of the events given to a {@link DiameterListener}.
 */
public class DiameterEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/** The provider that hands the event to the application */
	private transient DiameterProvider provider;

	/** Data attached to the event (the message of a send request) */
	private transient Object applicationData;

	public DiameterEvent(Object source) {
		super(source);
	}

	public DiameterProvider getDiameterProvider() {
		return this.provider;
	}

	public void setDiameterProvider(DiameterProvider provider) {
		this.provider = provider;
	}

	public Object getApplicationData() {
		return this.applicationData;
	}

	public void setApplicationData(Object applicationData) {
		this.applicationData = applicationData;
	}
}
