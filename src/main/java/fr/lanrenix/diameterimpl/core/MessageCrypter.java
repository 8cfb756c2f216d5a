/*
 * Protects two string AVPs of a message in place. encodeMessage replaces the first AVP's value
 * with a password-based encryption of that value plus a separator and its HMAC, and encrypts the
 * second AVP's value alone. decodeMessage reverses both steps and checks the HMAC. The constructor
 * looks up both AVP codes once from a dictionary, while every encrypt, decrypt and hmac call
 * rebuilds its key from the current field values, so the setters take effect on the next call. Any
 * failure in a cryptographic step reaches the caller as an EncryptionException or
 * DecryptionException.
 */
package fr.lanrenix.diameterimpl.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class MessageCrypter {

	/**
	 * Every entry is unmasked once, at class initialization. Use sites read entries by position,
	 * so reordering the entries changes which constant each use site gets.
	 */
	private static final java.lang.String[] strings = {
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")) };

	/**
	 * These defaults come from the constant table; setHmacKey and setPassword replace them, and
	 * each hmac, encrypt and decrypt call reads the current values.
	 */
	private String hmacKey = strings[1];
	private String password = strings[3];
	private String macAlgorithm = strings[2];
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	private int firstAvpCode;
	private int secondAvpCode;
	/**
	 * Only the constructor uses this, to resolve the two AVP codes by name.
	 */
	private DiameterDictionaryImpl dictionary = new DiameterDictionaryImpl();

	public void setHmacKey(String key) {
		this.hmacKey = key;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * salt and iterationCount feed both the key spec and the parameter spec in encrypt and
	 * decrypt, so both ends must use the same values.
	 */
	byte[] salt = new byte[] {};

	int iterationCount = 19;

	private String encrypt(String message) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException {
		// The key is derived anew on every call rather than cached, which costs one key derivation
		// per AVP processed.
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
				iterationCount);
		SecretKey key = SecretKeyFactory.getInstance(strings[6]).generateSecret(
				keySpec);
		PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
		Cipher encryptCipher = Cipher.getInstance(key.getAlgorithm());
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, ps);
		byte[] utf8 = message.getBytes(strings[5]);
		byte[] ciphertext = encryptCipher.doFinal(utf8);
		// The MIME encoder breaks its output into lines of at most 76 characters, so long values
		// carry line separators; the MIME decoder in decrypt skips them.
		return Base64.getMimeEncoder().encodeToString(ciphertext);
	}

	private String decrypt(String message) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
				iterationCount);
		SecretKey key = SecretKeyFactory.getInstance(strings[6]).generateSecret(
				keySpec);
		PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
		Cipher decryptCipher = Cipher.getInstance(key.getAlgorithm());
		decryptCipher.init(Cipher.DECRYPT_MODE, key, ps);
		// Input that is not Base64 fails here, before any cipher work is done.
		byte[] dec = Base64.getMimeDecoder().decode(message);
		byte[] utf8 = decryptCipher.doFinal(dec);
		return new String(utf8, strings[5]);

	}

	/**
	 * Key and message become bytes in the platform default charset, and the raw MAC bytes become a
	 * String the same way, so digests only compare equal between ends that share that charset.
	 */
	private String hmac(String message) throws Exception {
		byte[] keyBytes = hmacKey.getBytes();
		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, 0,
				keyBytes.length, macAlgorithm);
		Mac mac = Mac.getInstance(macAlgorithm);
		mac.init(secretKeySpec);
		return new String(mac.doFinal(message.getBytes()));
	}

	/**
	 * The length check returns early, but otherwise every position is read instead of stopping at
	 * the first difference. For example, "ab" against "ac" gives 'b' ^ 'c' = 1, so diff is 1 and
	 * the result is false.
	 */
	private static boolean digestsMatch(String expected, String actual) {
		if (expected.length() != actual.length()) {
			return false;
		}
		int diff = 0;
		for (int i = 0; i < expected.length(); i++) {
			diff |= expected.charAt(i) ^ actual.charAt(i);
		}
		return diff == 0;
	}

	private static Logger logger = GatedLogger
			.getLogger(decode(toChars("")));

	public MessageCrypter() {
		// The codes are resolved once here and are used by every later encode and decode call on
		// this instance.
		this.firstAvpCode = dictionary.findAVPCode(0L, strings[4]);
		this.secondAvpCode = dictionary.findAVPCode(0L, strings[0]);
	}

	public MARBENxf encodeMessage(MARBENxf message)
			throws EncryptionException {

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, strings[7], strings[14] + message + "");
		} else if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[7], strings[16]);
		}

		try {
			ArrayList avps = message
					.findAllByCode(firstAvpCode);

			MARBENag pwAvp = null;

			// Only the first AVP with this code is used; any later ones are left unchanged.
			if ((avps == null == false) && (avps.size() > 0)) {
				pwAvp = (MARBENag) avps.get(0);
			}

			if ((pwAvp == null == false)) {
				// the value is sent as encrypt(value + separator + hmac(value))
				String passwordString = pwAvp.getStringValue();
				String digest = hmac(passwordString);
				passwordString += strings[12];
				passwordString += digest;
				pwAvp.setStringValue(encrypt(passwordString));

			} else {
				// Encoding requires the first AVP, so a message without it fails here before
				// anything is changed.
				throw new EncryptionException(
						strings[13]);
			}

			ArrayList avps2 = message
					.findAllByCode(secondAvpCode);
			MARBENag pwAvp2 = null;

			if ((avps2 == null == false) && (avps2.size() > 0)) {
				pwAvp2 = (MARBENag) avps2.get(0);
			}
			// The second AVP is also required. If it is missing, the first AVP has already been
			// rewritten, so the message is left partly encoded when this exception propagates.
			if ((pwAvp2 == null == false) && (pwAvp == null == false)) {
				pwAvp2.setStringValue(encrypt(pwAvp2.getStringValue()));

			} else {
				throw new EncryptionException(
						strings[15]);
			}

		} catch (InvalidKeyException e) {
			// Each failure keeps only its message text; the original exception is not attached as
			// a cause.
			throw new EncryptionException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e.getMessage());
		} catch (InvalidKeySpecException e) {
			throw new EncryptionException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new EncryptionException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptionException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new EncryptionException(e.getMessage());
		} catch (Exception e) {
			throw new EncryptionException(e.getMessage());
		}

		// The closing entry is logged only after both AVPs have been encoded.
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[10], strings[16]);
		}
		return message;
	}

	public MARBENxf decodeMessage(MARBENxf message)
			throws DecryptionException {

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, strings[7], strings[8] + message + "");
		} else if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[7], strings[9]);
		}

		try {
			ArrayList avps = message
					.findAllByCode(firstAvpCode);

			MARBENag pwAvp = null;
			if ((avps == null == false) && (avps.size() > 0)) {
				pwAvp = (MARBENag) avps.get(0);
			}
			if ((pwAvp == null == false)) {
				// Decoding treats the first AVP as optional: without it, nothing is decrypted and
				// no exception is raised.
				String message2 = decrypt(pwAvp.getStringValue());
				// the digest follows the first separator and may itself hold the separator
				String[] messages = message2.split(strings[12], 2);

				// A value with no separator splits into one element, for example "abc" gives
				// ["abc"]. It is rejected with the same message as a digest mismatch.
				if (!(messages.length == 2)) {
					throw new DecryptionException(
							strings[11]);
				}
				// the clear value must match its appended HMAC
				if (!digestsMatch(hmac(messages[0]), messages[1])) {
					throw new DecryptionException(
							strings[11]);
				}

				// The clear value is written back only after the digest matches, so a rejected
				// message keeps its encrypted first AVP.
				pwAvp.setStringValue(messages[0]);

			}

			ArrayList avps2 = message
					.findAllByCode(secondAvpCode);

			MARBENag pwAvp2 = null;
			if ((avps2 == null == false) && (avps2.size() > 0)) {
				pwAvp2 = (MARBENag) avps2.get(0);
			}

			// The second AVP is decrypted only when the first AVP was present and verified; it
			// carries no digest of its own.
			if ((pwAvp == null == false) && (pwAvp2 == null == false)) {
				pwAvp2.setStringValue(decrypt(pwAvp2.getStringValue()));
			}
		} catch (InvalidKeyException e) {
			throw new DecryptionException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new DecryptionException(e.getMessage());
		} catch (InvalidKeySpecException e) {
			throw new DecryptionException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new DecryptionException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new DecryptionException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new DecryptionException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new DecryptionException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new DecryptionException(e.getMessage());
		} catch (Exception e) {
			throw new DecryptionException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, strings[10], strings[9]);
		}
		return message;
	}

	// single-character constants carry an extra XOR with 5
	private static char[] toChars(java.lang.String id) {
		// toCharArray returns a new array, so decode can unmask it in place.
		char[] chars = id.toCharArray();
		// Only one-character inputs get this extra step; longer ones go to decode unchanged.
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 5);
		}
		return chars;
	}

	// removes the rolling XOR mask from a string constant
	private static java.lang.String decode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			// The mask cycles every five positions; index 7, for example, uses 7 % 5 = 2 and so
			// XOR 25. Combined with toChars, a one-character constant ends up XORed with 5 ^ 26 =
			// 31.
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ 26);
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ 42);
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 25);
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ 118);
				break;
			default:
				chars[i] = (char) (chars[i] ^ 5);
				break;
			}
		}
		// Interning makes equal constants share a single String instance.
		return new java.lang.String(chars).intern();
	}

}
