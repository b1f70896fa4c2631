/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a 16-byte key taken from a hash of
 * the device id, appId, seed and secret joined as one string. The key is derived again on every
 * call and is never stored between calls, so output can be read back only while the same inputs
 * are present. Each call replaces the shared key and cipher fields. Byte arrays read back through
 * decryptSha1 are first passed through xorWithKey by their caller.
 */
package app.storage.secure;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to manage encryption and decryption
 */
public class DeviceCipher
{
	public static byte[] xorWithKey(byte[] a) { // XOR with a fixed mask; applying it twice restores the input
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ 90);
		}
		return out;
	}

	/**
	 *  Application's context
	 */
	public final Context context;

	/**
	 * First part of the key material after the device id string.
	 */
	public final String appId;

	/**
	 * Last part of the key material; when null, string concatenation adds the four characters
	 * "null".
	 */
	public final String secret;

	/**
	 * Between appId and secret in the key material; the constructor always stores null, so this
	 * adds "null" to the hashed string.
	 */
	public final String seed;

	/**
	 *  Crypto Key
	 */
	public SecretKeySpec key;

	/**
	 *  Crypto Cipher
	 */
	public Cipher cipher;

	/**
	 * If SHA-1 is unavailable, the input string comes back unchanged rather than as a digest.
	 */
	public static String sha1Base64(String s) {
		String r = s;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(s.getBytes());
			// Flag 0 is Base64.DEFAULT; the 20-byte digest becomes the returned text.
			r = Base64.encodeToString(md.digest(), 0);
		} catch (NoSuchAlgorithmException nse) {
		}
		return r;
	}

	/**
	 * The SHA-256 digest is 32 bytes and only the first 16 are kept, which gives an AES-128 key;
	 * the result changes whenever the device id bytes change.
	 */
	public final byte[] deriveSha256Key() throws NoSuchAlgorithmException {
		StringBuilder s = new StringBuilder();
		s.append(new String(getDeviceIdBytes()));
		s.append(appId);
		s.append(seed);
		s.append(secret);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(s.toString().getBytes());
		byte[] derivedKey = md.digest();
		// Resize to 16-byte length
		byte[] result = new byte[16];
		System.arraycopy(derivedKey, 0, result, 0, 16);
		return result;
	}

	/**
	 * Rebuilds the key from deriveSha256Key and encrypts source in one doFinal call, with padding
	 * added.
	 */
	public byte[] encryptSha256(byte[] source) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = deriveSha256Key();
		key = new SecretKeySpec(keyBytes, "AES/CBC/PKCS7Padding");
		cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		// The IV is a new zeroed array of the cipher block size (16 for AES); decryptSha256 must
		// use the same IV to reverse this.
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		return cipher.doFinal(source);
	}

	/**
	 * Reverses encryptSha256 only when deriveSha256Key yields the same bytes; a different key
	 * usually fails with BadPaddingException.
	 */
	public byte[] decryptSha256(byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = deriveSha256Key();
		key = new SecretKeySpec(keyBytes, "AES/CBC/PKCS7Padding");
		cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		return cipher.doFinal(encrypted);

	}

	/**
	 * Same scheme as decryptSha256, but the key is the first 16 of the 20 SHA-1 digest bytes.
	 */
	public byte[] decryptSha1(byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		String stringToEncrypt = new String(getDeviceIdBytes()) + appId + seed + secret;
		
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		
		md.update(stringToEncrypt.getBytes());
		
		byte[] aes = md.digest();
		byte[] newKeyPlain = new byte[16];
		System.arraycopy(aes, 0, newKeyPlain, 0, 16);
		
		key = new SecretKeySpec(newKeyPlain, "AES/CBC/PKCS7Padding");
		
		cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		byte[] output = cipher.doFinal(encrypted);
		return output;
	}
	
	/**
	 * Constructor method of DeviceCipher.
	 * The seed argument is not used; the seed is always null.
	 */
	public DeviceCipher(
		Context c, String appId, String secret, String seed)
	{
		context = c;
		this.appId = appId;
		this.secret = secret;
		this.seed = null;
	}
	
	/**
	 * Returns the device id bytes, or an empty array when it is unavailable.
	 */
	public final byte[] getDeviceIdBytes()
	{

		// Without READ_PHONE_STATE the method returns an empty array, so the key material then
		// begins directly with appId.
		if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				TelephonyManager telephonyManager = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE));
				String deviceId1 = telephonyManager.getDeviceId();

				// getBytes uses the platform default charset; a null id gives an empty array.
				return deviceId1 != null ? deviceId1.getBytes() : new byte[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when permission is missing or the telephony lookup threw.
		return new byte[0];
	}

}
