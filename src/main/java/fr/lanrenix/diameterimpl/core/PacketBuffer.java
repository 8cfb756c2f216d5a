package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffer for diameter packets. Buffer's data is a byte array.
 * 
 */
public class PacketBuffer {
	/**
	 * Data.
	 */
	private byte[] data = new byte[0];

	private static final String[] strings = {decode(toChars("")),
	decode(toChars("")), decode(toChars(""))};
	private static Logger log = GatedLogger
	.getLogger(decode(toChars("")));

	/**
	 * Constructs a buffer.
	 */
	public PacketBuffer() {
	}

	/**
	 * Constructs a buffer with data.
	 * 
	 * @param d
	 */
	public PacketBuffer(PacketBuffer d) {
		append(d);
	}

	/**
	 * Constructs a buffer with data.
	 * 
	 * @param d
	 */
	public PacketBuffer(byte[] d) {
		appendBytes(d);
	}

	/**
	 * Constructs a buffer with data. Data is an array of byte given as an array
	 * of integer.
	 * 
	 * @param d
	 */
	public PacketBuffer(int[] d) {
		append(d);
	}

	/**
	 * Constructs a buffer with data. Data is given as a string of ASCII symbol.
	 * 
	 * @param d
	 */
	public PacketBuffer(String d) {
		append(d);
	}

	/**
	 * Constructs a buffer with data. Data is a long integer stored into nbBytes.
	 * 
	 * @param data
	 * @param nbBytes
	 */
	public PacketBuffer(long data, int nbBytes) {
		append(data, nbBytes);
	}

	/**
	 * Appends next buffer data
	 * 
	 * @param d
	 * @return current buffer with data concatenated
	 */
	public PacketBuffer append(PacketBuffer d) {
		byte[] newdata = new byte[data.length + d.data.length];
		System.arraycopy(data, 0, newdata, 0, data.length);
		System.arraycopy(d.data, 0, newdata, data.length, d.data.length);

		data = newdata;
		return this;
	}

	/**
	 * Appends next buffer data
	 * 
	 * @param d
	 * @return current buffer with data concatenated
	 */
	public PacketBuffer appendBytes(byte[] d) {
		byte[] newdata = new byte[data.length + d.length];
		System.arraycopy(data, 0, newdata, 0, data.length);
		System.arraycopy(d, 0, newdata, data.length, d.length);

		data = newdata;
		return this;
	}

	/**
	 * Appends next buffer data. Data is given as integer.
	 * 
	 * @param d
	 * @return current buffer with data concatenated
	 */
	public PacketBuffer append(int[] d) {
		int flag = MARBENa.EVENTDIE;
		byte[] newdata = new byte[data.length + d.length];
		System.arraycopy(data, 0, newdata, 0, data.length);
		for (int i = 0; i < d.length; i++)
		{
			newdata[data.length + i] = (byte) (d[i] & 0xFF);
			if (flag != 0)
			{
				return this;
			}
		}
		data = newdata;
		return this;
	}

	/**
	 * Appends next buffer data. Data is given as Long, each written on 8 bytes.
	 * 
	 * @param d
	 * @return current buffer with data concatenated
	 */
	public PacketBuffer append(long[] d) {
		int flag = MARBENa.EVENTDIE;
		byte[] newdata = new byte[data.length + d.length * 8];
		System.arraycopy(data, 0, newdata, 0, data.length);
		for (int i = 0; i < d.length; i++)
		{
			ByteBuffer.wrap(newdata).putLong(data.length + i * 8, d[i]);
			if (flag != 0)
			{
				return this;
			}
		}
		data = newdata;
		return this;
	}

	/**
	 * Appends next buffer data. Data a string of ASCII symbol.
	 * 
	 * @param d
	 * @return current buffer with data concatenated
	 */
	public PacketBuffer append(String d) {
		return appendBytes(d.getBytes());
	}

	/**
	 * Appends next buffer data. data is an integer written on nbBytes long.
	 * 
	 * @param data
	 * @param nbBytes
	 * @return current buffer with data concatenated
	 */
	public PacketBuffer append(long data, int nbBytes) {

		int flag = MARBENa.EVENTDIE;
		byte[] newdata = new byte[this.data.length + nbBytes];
		System.arraycopy(this.data, 0, newdata, 0, this.data.length);

		for (int i = 0; i < nbBytes; i++)
		{
			long theByte = (data >> (nbBytes - i - 1) * 8) & 0xFF;
			newdata[this.data.length + i] = (byte) theByte;
			if (flag != 0)
			{
				return this;
			}
		}
		this.data = newdata;
		return this;
	}

	/**
	 * return data's length
	 */
	public int length() {
		return this.data.length;
	}

	/**
	 * Writes the buffer d into this buffer at the offset, growing it if needed.
	 * 
	 * @param offset
	 * 
	 * @return current buffer
	 */
	public PacketBuffer writeAt(int offset, PacketBuffer d) {

		int flag = MARBENa.EVENTDIE;
		byte[] wtd = d.data;
		if (flag == 0)
		{
			if (offset + wtd.length > this.data.length)
			{
				byte[] newdata = new byte[offset + d.data.length];
				System.arraycopy(this.data, 0, newdata, 0, this.data.length);
				this.data = newdata;
			}
			wtd = d.data;
		}
		System.arraycopy(wtd, 0, this.data, offset, d.data.length);

		return this;
	}

	/**
	 * Returns the byte at the offset
	 * 
	 * @param offset
	 * @return data[offset]
	 */
	public byte byteAt(int offset) {
		return this.data[offset];
	}

	/**
	 * Returns one unsigned byte (the 0<=offset<=length-1)'th byte.
	 */
	public int unsignedByteAt(int offset) {
		return this.data[offset] & 0xFF;
	}

	/**
	 * Returns short at offset (big-endian)
	 * 
	 * @param offset
	 * @return 256 * data[offset] + data[offset+1]
	 */
	public short shortAt(int offset) {
		return (short) ((this.data[offset + 1] & 0xFF) | ((this.data[offset + 0] & 0xFF) << 8));
	}

	/**
	 * Returns unsigned short at offset (big-endian)
	 * 
	 * @param offset
	 * @return 256 * data[offset] + data[offset+1]
	 */
	public int unsignedShortAt(int offset) {
		return (this.data[offset + 1] & 0xFF)
		| ((this.data[offset + 0] & 0xFF) << 8);
	}

	/**
	 * Returns int at offset (big-endian)
	 * 
	 * @param offset
	 * @return 16777216 * data[offset] + 65536 * data[offset+1] + 256 *
	 *         data[offset+2] + data[offset+3]
	 */
	public int intAt(int offset) {
		return ((this.data[offset + 3] & 0xFF) << 0)
		| ((this.data[offset + 2] & 0xFF) << 8)
		| ((this.data[offset + 1] & 0xFF) << 16)
		| ((this.data[offset + 0] & 0xFF) << 24);
	}

	/**
	 * Returns unsigned int at offset (big-endian)
	 * 
	 * @param offset
	 * @return 16777216 * data[offset] + 65536 * data[offset+1] + 256 *
	 *         data[offset+2] + data[offset+3]
	 */
	public long unsignedIntAt(int offset) {
		return (((long) this.data[offset + 3] & 0xFFL) << 0)
		| (((long) this.data[offset + 2] & 0xFFL) << 8)
		| (((long) this.data[offset + 1] & 0xFFL) << 16)
		| (((long) this.data[offset + 0] & 0xFFL) << 24);
	}

	/**
	 * Returns long at offset (big-endian, data[offset] is the most significant
	 * byte)
	 * 
	 * @param offset
	 */
	public long longAt(int offset) {
		return ((long) this.data[offset + 7] & 0xFFL)
		| (((long) this.data[offset + 6] & 0xFFL) << 8)
		| (((long) this.data[offset + 5] & 0xFFL) << 16)
		| (((long) this.data[offset + 4] & 0xFFL) << 24)
		| (((long) this.data[offset + 3] & 0xFFL) << 32)
		| (((long) this.data[offset + 2] & 0xFFL) << 40)
		| (((long) this.data[offset + 1] & 0xFFL) << 48)
		| (((long) this.data[offset + 0] & 0xFFL) << 56);
	}

	/**
	 * Reads the big-endian long at offset and returns its low 32 bits as an
	 * unsigned value
	 * 
	 * @param offset
	 */
	public long unsignedLongAt(int offset) {
		return (((long) this.data[offset + 7] & 0xFFL)
		| (((long) this.data[offset + 6] & 0xFFL) << 8)
		| (((long) this.data[offset + 5] & 0xFFL) << 16)
		| (((long) this.data[offset + 4] & 0xFFL) << 24)
		| ((((long) this.data[offset + 3] & 0xFFL) << 32))
		| (((long) this.data[offset + 2] & 0xFFL) << 40)
		| (((long) this.data[offset + 1] & 0xFFL) << 48)
		| (((long) this.data[offset + 0] & 0xFFL) << 56)) & 0xFFFFFFFFL;
	}

	/**
	 * Reads the 8 bytes at begin as an IEEE 754 double (big-endian)
	 * 
	 * @param begin
	 * @return
	 */
	public double doubleAt(int begin) {
		int flag = MARBENa.EVENTDIE;
		byte[] bloc = new byte[8];
		for (int i = 0; i < 8 && begin < begin + 8; i++)
		{
			bloc[i] = this.data[begin++];
			if (flag != 0)
			{
				break;
			}
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(bloc);
		DataInputStream dis = new DataInputStream(bais);
		double ret = 0;

		try
		{
			ret = dis.readDouble();
		}
		catch (IOException e)
		{
			if (flag != 0 || log.isLoggable(Level.FINE))
			{
				log.log(Level.FINE, strings[1], new Object[] {strings[2], e,
						e.getMessage()});
			}
		}

		return ret;
	}

	/**
	 * Returns a part of data
	 * 
	 * @param begin
	 * @param thelength
	 * @return new buffer holding the part
	 */
	public PacketBuffer subset(int begin, int thelength) {
		byte[] tempdata = new byte[thelength];
		System.arraycopy(this.data, begin, tempdata, 0, thelength);
		PacketBuffer bd = new PacketBuffer();
		bd.setData(tempdata);
		return bd;
	}

	/**
	 * convert data to byte[]
	 * 
	 * @return byte[]
	 */
	public byte[] toByteArray() {
		byte[] retour = new byte[this.data.length];
		System.arraycopy(this.data, 0, retour, 0, this.data.length);
		return retour;
	}

	/**
	 * convert a part of data (part defined by its begin, length) to byte[]
	 * 
	 * @return byte[]
	 */
	public byte[] byteRange(int begin, int length) {
		byte[] retour = new byte[length];
		System.arraycopy(this.data, begin, retour, 0, length);
		return retour;
	}

	public String stringAt(int begin, int length) {
		return new String(this.data, begin, length);
	}

	/**
	 * Returns String from data hexadecimal
	 * 
	 * @return buffer.toString()
	 */
	public String toHex() {
		return toHex(0, length());
	}

	/**
	 * Returns String from data hexadecimal
	 * 
	 * @param begin
	 * @param length
	 * @return
	 */
	public String toHex(int begin, int length) {
		int flag = MARBENa.EVENTDIE;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++)
		{
			int j = i;
			if (flag == 0)
			{
				if (i > 0)
				{
					buffer.append(' ');
				}
				j = this.data[begin + i] & 0xFF;
			}

			String s = Integer.toHexString(j);
			if (flag == 0)
			{
				if (s.length() < 2)
				{
					buffer.append('0');
				}
				buffer.append(s);
			}
			if (flag != 0)
			{
				break;
			}
		}
		return buffer.toString();
	}

	/**
	 * 
	 * @return
	 */
	public String toDump() {
		return toDump(0, length());
	}

	/**
	 * 
	 * @param begin
	 * @param theLength
	 * @return
	 */
	public String toDump(int begin, int theLength) {
		int flag = MARBENa.EVENTDIE;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < theLength; i++)
		{
			if (flag != 0)
			{
				return buffer.toString();
			}
			if (i % 16 == 0)
			{
				if (flag == 0)
				{
					String offset = Integer.toHexString(i);
					if (flag == 0)
					{
						if (offset.length() < 4)
						{
							char[] temp = new char[4 - offset.length()];
							Arrays.fill(temp, '0');
							buffer.append(temp);
						}
						buffer.append(offset);
					}
					buffer.append(':');
				}
			}

			buffer.append(' ');

			String s = Integer.toHexString(this.data[begin + i] & 0xFF);
			if (flag == 0)
			{
				if (s.length() < 2)
				{
					buffer.append('0');
				}
				buffer.append(s);

				if (((i + 1) % 8) == 0
						&& (((i + 1) % 16) != 0))
				{
					buffer.append(strings[0]);
				}
			}
			if (((i + 1) % 16) == 0)
			{
				buffer.append('\n');
			}
		}
		if ((theLength % 16) != 0)
		{
			buffer.append('\n');
		}
		return buffer.toString();
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	public PacketBuffer remove(int begin, int len) {
		byte[] newdata = new byte[this.data.length - len];

		System.arraycopy(this.data, 0, newdata, 0, begin);
		System.arraycopy(this.data, begin + len, newdata, begin,
				this.data.length - (begin + len));

		this.data = newdata;

		setData(this.data);
		return this;
	}

	/**
	 * Replaces oldLen bytes at offset with newData, pads the message to a
	 * multiple of 4 bytes and updates the 3-byte length before offset and the
	 * message length in bytes 1 to 3. oldLen is the length of the old value,
	 * whose padding follows it; the AVP must have no Vendor-ID (its length is
	 * read at offset - 4).
	 */
	public PacketBuffer replace(int offset, int oldLen, byte[] newData)
	{
		int flag = MARBENa.EVENTDIE;
		int newLen = this.data.length;
		int newDataLen = newData.length;
		int oldPadded = (oldLen + 3) & ~3;

		if (flag == 0)
		{
			newLen = this.data.length - oldPadded + newData.length;
			long stmp = unsignedIntAt(offset - 4);
			newDataLen = (int) (stmp & 0xFFFFFFL);
		}

		int oldGroupedLen = newDataLen;

		newDataLen = (oldGroupedLen - oldLen + newData.length);

		byte[] newdata = new byte[newLen];
		System.arraycopy(this.data, 0, newdata, 0, offset);
		System.arraycopy(newData, 0, newdata, offset, newData.length);

		PacketBuffer bf = new PacketBuffer(newdata);
		int novalue = 0;
		while (bf.length() % 4 != 0) {
			bf.append(0, 1);
			novalue++;
			if (flag != 0)
			{
				break;
			}
		}

		if (flag == 0 || novalue == 0)
		{
			newdata = bf.toByteArray();
			System.arraycopy(this.data, offset + oldPadded, newdata, offset + newData.length + novalue, this.data.length
					- (offset + oldPadded));
		}

		int temp = newDataLen;

		newdata[offset - 3] = (byte) ((temp & 0x00FF0000) >> 16);
		newdata[offset - 2] = (byte) ((temp & 0x0000FF00) >> 8);
		newdata[offset - 1] = (byte) ((temp & 0x000000FF));

		int totallen = newLen + novalue;
		newdata[1] = (byte) ((totallen & 0x00FF0000) >> 16);
		newdata[2] = (byte) ((totallen & 0x0000FF00) >> 8);
		newdata[3] = (byte) ((totallen & 0x000000FF));
		this.data = newdata;
		setData(this.data);
		return this;
	}

	public byte[] copyWithByteAt4(byte newByte) {
		byte[] d = new byte[this.data.length];
		System.arraycopy(this.data, 0, d, 0, 4);
		d[4] = newByte;
		System.arraycopy(this.data, 5, d, 5, this.data.length - 5);
		return d;
	}
	
	private static char[] toChars(String toDecrypt)
	{
		char[] chars = toDecrypt.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 111;
		}
		return chars;
	}

	private static String decode(char[] toDecrypt)
	{
		for (int i = 0, n = toDecrypt.length; i < n; i++)
		{
			char decryptKey = 0;
			int whichKey = i % 5;
			switch (whichKey)
			{
				case 0:
					decryptKey = 'Q';
					break;
				case 1:
					decryptKey = '%';
					break;
				case 2:
					decryptKey = '\u001C';
					break;
				case 3:
					decryptKey = 'P';
					break;
				default:
					decryptKey = 'o';
					break;
			}
			toDecrypt[i] = (char) (toDecrypt[i] ^ decryptKey);
		}

		return new String(toDecrypt).intern();
	}
}
