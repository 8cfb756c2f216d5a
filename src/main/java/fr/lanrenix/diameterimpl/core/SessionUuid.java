/*
 * Holds a session identifier string together with a byte array and an owner. The constructor first
 * tries generateUuid, which builds a random version-4 UUID from a SecureRandom of the algorithm
 * named by prngName. If that returns null, the constructor can fall back to UUID.randomUUID.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public class SessionUuid
{
	private String id = null;

	private byte[] bytes = null;
	private MARBENkf owner;
	private static final String prngName = decode("");

	public SessionUuid(byte[] pBytes, MARBENkf pOwner)
	{
		UUID generated = generateUuid();
		this.id = generated == null ? null : generated.toString();
		if (MARBENa.EVENTDIE == 0) {
			if (this.id == null)
				this.id = UUID.randomUUID().toString();
			this.bytes = pBytes;
		}
		this.owner = pOwner;
	}

	public byte[] getBytes() {
		return this.bytes;
	}

	public void setBytes(byte[] pBytes) {
		this.bytes = pBytes;
	}

	public MARBENkf getOwner() {
		return this.owner;
	}

	public void setOwner(MARBENkf pOwner) {
		this.owner = pOwner;
	}

	public UUID generateUuid() {
		UUID uuid = null;
		SecureRandom prng;

		try {
			prng = SecureRandom.getInstance(prngName);
		} catch (NoSuchAlgorithmException nsae) {
			// Returning null instead of throwing leaves the constructor to pick another source for
			// the id.
			return null;
		}
		byte[] randomBytes = new byte[16];
		prng.nextBytes(randomBytes);
		// set version and variant bits
		randomBytes[6] &= 0x0f;
		// Byte 6 keeps its low nibble and gets high nibble 0100, which marks version 4.
		randomBytes[6] |= 0x40;
		// Byte 8 keeps its low six bits and gets top bits 10, the RFC 4122 variant.
		randomBytes[8] &= 0x3f;
		randomBytes[8] |= 0x80;
		// ByteBuffer reads big-endian by default, so bytes 0 to 7 form the most significant long
		// and bytes 8 to 15 the least.
		final ByteBuffer buffer = ByteBuffer.wrap(randomBytes);
		uuid = new UUID(buffer.getLong(), buffer.getLong());

		return uuid;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int a = 0; chars.length > a; a++) {
			char b = chars[a];
			int key;
			// The key is chosen by index modulo 5, so the sixth character reuses the first key.
			switch (a % 5) {
			case 0:
				key = 104;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 81;
				break;
			}
			chars[a] = (char)(b ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
