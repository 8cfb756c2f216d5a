package fr.lanrenix.diameter;

/**
 * Encodes a message into the Diameter wire format.
 */
public interface DiameterEncode {

	public byte[] encode(DiameterMessage message) throws DiameterInvalidMessageException;
}
