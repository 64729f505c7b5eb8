package com.mobile.bizo.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Util {

	/**
	 * XORs the UTF-8 bytes of text with the key's bytes (repeated) and returns them as Base64.
	 */
	public static String encodeXOR(String text, String key) {
		return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
	}

	/**
	 * Reverses encodeXOR; an empty or malformed input gives an empty string.
	 */
	public static String decodeXOR(String encoded, String key) {
		try {
			return new String(xor(Base64.decode(encoded, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private static byte[] xor(byte[] data, String key) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
		}
		return result;
	}
}
