/*
 * Encodes UTF-8 text or raw bytes with the standard Base64 encoder, but decodes with the MIME
 * decoder, which ignores line breaks and other characters outside the alphabet.
 */
package com.quavovel.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of strings (UTF-8) and bytes.
 */
public class Base64 {
	public static String encode(String s) {
		return byteSafeBase64Encode(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String s) {
		return new String(java.util.Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}

	public static String byteSafeBase64Encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
