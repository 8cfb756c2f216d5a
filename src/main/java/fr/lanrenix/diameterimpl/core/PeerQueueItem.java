package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;

/**
 * Container class holding either a typed message byte array or a transport event
 */
public class PeerQueueItem
{
    private byte[] bytes;
    private DiameterEvent event;
    private PeerQueueItemType type;

    /**
     * Constructor for a message of the given type
     * @param type
     * @param bytes
     */
    public PeerQueueItem(PeerQueueItemType type, byte[] bytes)
    {
        this.type = type;
        this.bytes = bytes;
    }
    
    /**
     * Constructor used when an event is generated
     * @param event
     */
    public PeerQueueItem(DiameterEvent event)
    {
        this.type = PeerQueueItemType.TRANSPORTEVNT;
        this.event = event;
    }
    
    /**
     * Constructor used when an event is generated contains implementation specific informations
     * @param event
     * @param bytes
     */
    public PeerQueueItem(DiameterEvent event, byte[] bytes)
    {
        this.type = PeerQueueItemType.TRANSPORTEVNT;
        this.event = event;
        this.bytes = bytes;
    }

    /**
     * @return the message type
     */
    public final PeerQueueItemType getType()
    {
        return type;
    }

    /**
     * @return the correspondant byte array of the diameter message inside the packet
     */
    public final byte[] getBytes()
    {
        return bytes;
    }
    
    /**
     * Return the event associated to this packet
     * @return
     *      null if no event
     */
    public final DiameterEvent getEvent()
    {
        return event;
    }
}
