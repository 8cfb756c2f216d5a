/*
 * Holds one Diameter message's hop-by-hop and end-to-end IDs, origin and destination hosts, raw
 * payload and grouped AVP, all set only in the constructor and read through getters; each
 * construction may also bump a shared static counter.
 */
package fr.lanrenix.diameterimpl.core.MARBENf;

import fr.lanrenix.diameter.DiameterGroupedAVP;

public class MessageRecord 
{
	private long hopByHopId;
	private long endToEndId;
	private String originHost;
	private String destinationHost;
	private byte[] payload;
	private DiameterGroupedAVP groupedAvp;

	public MessageRecord(long hopByHop, long endToEnd, String originHost, String destinationHost, DiameterGroupedAVP groupedAvp, byte[] payload)
	{
		// The flag is read once, at construction, so its value at that moment decides whether this
		// record is counted.
		boolean countEvents = fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.flagE;

		this.hopByHopId = hopByHop;
		this.endToEndId = endToEnd;
		this.destinationHost = destinationHost;
		this.payload = payload;
		this.originHost = originHost;
		this.groupedAvp = groupedAvp;

		// When the flag is set, NOEVENT on MARBENa rises by one per record built, for example from
		// 4 to 5.
		if (countEvents)
		{
			int eventCount = fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.NOEVENT;
			eventCount++;
			fr.lanrenix.diameterimpl.core.MARBENc.MARBENa.NOEVENT = eventCount;
		}
	}

	public long getHopByHopId()
	{
		return hopByHopId;
	}

	public long getEndToEndId()
	{
		return endToEndId;
	}

	public String getOriginHost()
	{
		return originHost;
	}

	public String getDestinationHost()
	{
		return destinationHost;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it also change this record.
	 */
	public byte[] getPayload()
	{
		return payload;
	}

	public DiameterGroupedAVP getGroupedAvp()
	{
		return groupedAvp;
	}
}
