package fr.lanrenix.diameter;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

public interface DiameterHA {

	public static String ENABLE_HA = decodeEnableHa();

	static String decodeEnableHa() {
		char[] array = "".toCharArray();
		for (int i = 0, length = array.length; length > i; i++) {
			char currentChar = array[i];
			char key = 0;
			switch (i % 5) {
			case 0:
				key = (char) 113;
				break;
			case 1:
				key = (char) 43;
				break;
			case 2:
				key = (char) 121;
				break;
			case 3:
				key = (char) 48;
				break;
			default:
				key = (char) 88;
				break;
			}
			array[i] = (char) (currentChar ^ key);
		}
		String decoded = new String(array).intern();
		return decoded;
	}

	public abstract Iterator<Map.Entry<String, ByteBuffer>> getHABuffer(String id);

	public abstract void putHABuffer(String id,
			Iterator<Map.Entry<String, ByteBuffer>> entries);

	public abstract void removeHABuffer(String id, Iterator<String> keys);

}
