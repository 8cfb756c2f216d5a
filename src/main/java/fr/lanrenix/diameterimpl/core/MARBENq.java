package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A work item of an engine ({@link DiameterMessageDispatcher}), run by a {@link DispatchTask}: the raw bytes of a
 * message received from a peer with the FQDN of that peer, or an event.
 * <p>
 * While HA is on, the items waiting in an engine are kept in the HA store of the engine
 * ({@link DiameterMessageDispatcher#getRequestStore()}), so that a restored stack can run them.
 */
public class MARBENq implements MARBENx {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(MARBENq.class.getName());

    private static final AtomicLong sequence = new AtomicLong();

    private final byte[] message;

    private final String from;

    private final transient DiameterEvent event;

    private final String key;

    /**
     * Application id of the engine of the item, to find the engine again after a HA restore.
     */
    private long applicationId = -1;

    /**
     * A message received from a peer.
     *
     * @param message the raw message
     * @param from the FQDN of the peer
     */
    public MARBENq(byte[] message, String from) {
        this.message = message;
        this.from = from;
        this.event = null;
        this.key = newKey();
    }

    /**
     * An event for the engine.
     */
    public MARBENq(DiameterEvent event) {
        this.message = null;
        this.from = null;
        this.event = event;
        this.key = newKey();
    }

    private static String newKey() {
        return System.currentTimeMillis() + "-" + sequence.incrementAndGet();
    }

    /**
     * @return the raw message, null for an event
     */
    public byte[] getMessage() {
        return message;
    }

    /**
     * @return the FQDN of the peer the message came from
     */
    public String getFrom() {
        return from;
    }

    /**
     * @return the event, null for a message
     */
    public DiameterEvent getEvent() {
        return event;
    }

    void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * @return the HA key of the item
     */
    public String getKey() {
        return key;
    }

    /**
     * Runs an item restored from the HA store on the engine of its application.
     */
    public void restore(ProviderHandle parent) {
        if (message == null) {
            return;
        }
        try {
            DiameterMessageDispatcher engine = parent.getContext().getApplications().get(applicationId);
            engine.queueWorkItem(this);
        } catch (NoSuchApplicationException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "no engine for the restored item of application {0}", applicationId);
            }
        }
    }

    @Override
    public String toString() {
        return message != null ? "message from " + from + " (" + message.length + " bytes)" : "event " + event;
    }
}
