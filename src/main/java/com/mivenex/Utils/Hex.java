package com.mivenex.Utils;

public class Hex {
	/** One char for each byte of a hex string. */
	public static char[] hex2char(String hex) {
		// A trailing odd digit is ignored: "4a5" gives one char, 0x4a.
		char[] out = new char[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return out;
	}

	/** The text whose bytes the hex string gives. */
	public static String hexStringToString(String hex) {
		// Each char takes its byte's value, as in ISO-8859-1.
		return new String(hex2char(hex));
	}
}
