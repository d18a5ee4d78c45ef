package com.mivenex.Utils;

import java.security.MessageDigest;

public class Password {
	/** MD5 of the text's UTF-8 bytes, as lower-case hex. */
	public static String encode(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Two digits per byte, so the result is always 32 chars.
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
