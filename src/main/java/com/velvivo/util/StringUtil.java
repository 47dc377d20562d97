package com.velvivo.util;

import java.util.Random;

/**
 * String helpers. "Char null" is the text "null", which org.json and String.valueOf give for a
 * missing value; it is treated like an empty string.
 */
public class StringUtil {

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final Random random = new Random();

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * True for null, "" or the text "null".
	 */
	public static boolean isEmptyOrCharNull(String str) {
		return isEmpty(str) || "null".equals(str);
	}

	/**
	 * The text itself, or defaultValue when the text is null, "" or "null".
	 */
	public static String getTextWithDefaultValue(String text, String defaultValue) {
		return isEmptyOrCharNull(text) ? defaultValue : text;
	}

	/**
	 * A random string of letters and digits, e.g. 16 characters for a message object id.
	 */
	public static String createRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Removes emoji: every character outside the basic plane (surrogate pairs), the BMP symbol
	 * and dingbat blocks, variation selectors, the zero width joiner and the keycap mark. Other
	 * text, including the app's own "[name]" face codes, is kept. Null stays null.
	 */
	public static String filterEmoji(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		int i = 0;
		while (i < source.length()) {
			int codePoint = source.codePointAt(i);
			if (!isEmojiCharacter(codePoint)) {
				sb.appendCodePoint(codePoint);
			}
			i += Character.charCount(codePoint);
		}
		return sb.toString();
	}

	private static boolean isEmojiCharacter(int codePoint) {
		return codePoint > 0xFFFF
				|| (codePoint >= 0xD800 && codePoint <= 0xDFFF)
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF)
				|| (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
				|| (codePoint >= 0xFE00 && codePoint <= 0xFE0F)
				|| codePoint == 0x200D
				|| codePoint == 0x20E3;
	}

	/**
	 * Parses a comma-separated id list such as "12,34," into {12, 34}. Empty parts are skipped.
	 */
	public static int[] stringformatArray(String str) {
		String[] parts = str.split(",");
		int count = 0;
		int[] values = new int[parts.length];
		for (String part : parts) {
			String p = part.trim();
			if (p.length() > 0) {
				values[count++] = Integer.parseInt(p);
			}
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}
}
