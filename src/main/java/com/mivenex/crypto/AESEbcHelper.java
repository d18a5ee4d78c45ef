package com.mivenex.crypto;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/NoPadding for the Bluetooth frames. The key is the first 32 hex digits of the stored
 * Bluetooth key; text goes in and comes out as hex.
 */
public class AESEbcHelper {
	static String run(int mode, String hex) {
		try {
			// Pads the stored key with zero digits, then cuts it to 32 hex digits (16 bytes). A
			// shorter key is zero-filled and a longer one is truncated.
			String key = (SpUtil.getInstance().getBtKey() + "00000000000000000000000000000000").substring(0, 32);
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(bytes(key), "AES"));
			// With NoPadding the input must be a whole number of 16-byte blocks. Any other length
			// throws here.
			byte[] out = c.doFinal(bytes(hex));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Any failure, whether from the key or the input, gives an empty string instead of an
			// exception.
			return "";
		}
	}

	static byte[] bytes(String hex) {
		char[] c = Hex.hex2char(hex);
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++) b[i] = (byte) c[i];
		return b;
	}

	public static String encrypt(String hex) {
		return run(Cipher.ENCRYPT_MODE, hex);
	}

	public static String decrypt(String hex) {
		return run(Cipher.DECRYPT_MODE, hex);
	}
}
