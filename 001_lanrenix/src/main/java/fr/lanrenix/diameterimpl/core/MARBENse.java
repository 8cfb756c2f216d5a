package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;

/**
 * Container class holding either a typed message byte array or a transport event
 */
public class MARBENse
{
    private byte[] bytes;
    private DiameterEvent event;
    private MARBENvb type;

    /**
     * Constructor for a message of the given type
     * @param type
     * @param bytes
     */
    public MARBENse(MARBENvb type, byte[] bytes)
    {
        this.type = type;
        this.bytes = bytes;
    }
    
    /**
     * Constructor used when an event is generated
     * @param event
     */
    public MARBENse(DiameterEvent event)
    {
        this.type = MARBENvb.TRANSPORTEVNT;
        this.event = event;
    }
    
    /**
     * Constructor used when an event is generated contains implementation specific informations
     * @param event
     * @param bytes
     */
    public MARBENse(DiameterEvent event, byte[] bytes)
    {
        this.type = MARBENvb.TRANSPORTEVNT;
        this.event = event;
        this.bytes = bytes;
    }

    /**
     * @return the message type
     */
    public final MARBENvb MARBENb()
    {
        return type;
    }

    /**
     * @return the correspondant byte array of the diameter message inside the packet
     */
    public final byte[] MARBENc()
    {
        return bytes;
    }
    
    /**
     * Return the event associated to this packet
     * @return
     *      null if no event
     */
    public final DiameterEvent MARBENa()
    {
        return event;
    }
}
