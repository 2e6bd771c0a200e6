package com.ibm.bi.util;

/**
 * Finds text in recorded content by its left and right boundaries.
 */
public class ContentUtil {

	public static boolean findOptional(String content, String text) {
		return content.contains(text);
	}

	/**
	 * Returns the text after the first left boundary up to the next right boundary, or null when
	 * either is absent.
	 */
	public static String getOptional(String content, String left, String right) {
		int start = content.indexOf(left);
		if (start < 0) {
			return null;
		}
		start += left.length();
		// Searching from the end of the left boundary means text inside or before the left
		// boundary can never end the match.
		int end = content.indexOf(right, start);
		if (end < 0) {
			return null;
		}
		return content.substring(start, end);
	}

	/**
	 * Like getOptional, but throws when the text is absent.
	 */
	public static String get(String content, String left, String right) {
		String value = getOptional(content, left, right);
		if (value == null) {
			throw new IllegalArgumentException("no text between \"" + left + "\" and \"" + right + "\"");
		}
		return value;
	}
}
