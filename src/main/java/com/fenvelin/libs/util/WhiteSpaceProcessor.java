package com.fenvelin.libs.util;

/**
 * White space processing: replace, trim and collapse.
 */
public abstract class WhiteSpaceProcessor {

	/**
	 * Replaces each tab, line feed and carriage return with a blank space.
	 * 
	 * @return the normalized string
	 */
	public static String replace(String content) {
		return replace((CharSequence) content).toString();
	}

	/**
	 * Replaces each tab, line feed and carriage return with a blank space.
	 * 
	 * @return the normalized string
	 */
	public static CharSequence replace(CharSequence content) {

		// Scans backwards for the last tab, line feed or carriage return; if there is none the
		// input is returned as is, with no copy made.
		int length = content.length() - 1;
		while (length >= 0 && !isWhiteSpaceExceptSpace(content.charAt(length))) {
			length--;
		}

		if (length < 0) {
			return content;
		}

		// Create a temp copy of this string.
		final StringBuilder builder = new StringBuilder(content);

		// Start replacing white spaces
		builder.setCharAt(length--, ' ');

		while (length >= 0) {
			final char ch = builder.charAt(length);
			if (isWhiteSpaceExceptSpace(ch)) {
				builder.setCharAt(length, ' ');
			}
			length--;
		}

		// Returns a String copy of the builder, so callers never hold the mutable buffer.
		return new String(builder);
	}

	/**
	 * Removes the leading and trailing white spaces.
	 * 
	 * @return the trimmed sequence, or the input itself if nothing was removed
	 */
	public static CharSequence trim(final CharSequence content) {

		// Start triming white spaces
		int start = 0;
		int end = content.length() - 1;

		while (start < content.length() && isWhiteSpace(content.charAt(start))) {
			start++;
		}

		// The check end > start keeps end from passing start; for an all-white-space input of
		// length 3, start becomes 3 and end stays at 2, giving an empty subsequence.
		while (end > start && isWhiteSpace(content.charAt(end))) {
			end--;
		}

		// Returning the same instance when nothing was trimmed lets callers compare by identity to
		// detect a change.
		if (start == 0 && end == (content.length() - 1)) {
			return content;
		} else {
			return content.subSequence(start, end + 1);
		}
	}

	/**
	 * Replaces each run of white spaces with a single blank space and removes
	 * the leading and trailing white spaces.
	 * 
	 * @return the normalized string
	 */
	public static String collapse(String content) {
		return collapse((CharSequence) content).toString();
	}

	/**
	 * Replaces each run of white spaces with a single blank space and removes
	 * the leading and trailing white spaces.
	 * 
	 * @return the normalized string
	 */
	public static CharSequence collapse(final CharSequence content) {

		final int length = content.length();
		// Look for first index to reduce
		int start = 0;
		// Finds the first white space; text with none at all is returned unchanged.
		while (start < length && !isWhiteSpace(content.charAt(start))) {
			start++;
		}

		if (start == length) {
			return content;
		}

		// Start collapsing white spaces
		final StringBuilder builder = new StringBuilder(length);

		// The prefix before the first white space is copied and that white space becomes one
		// blank; when start is 0 nothing is added, which drops leading white space.
		if (start != 0) {
			for (int i = 0; i < start; i++) {
				builder.append(content.charAt(i));
			}
			builder.append(' ');
		}

		// This is used to "skip" all subsequent white space
		boolean skipSpace = true;

		int index = start + 1;
		char ch;

		while (index < length) {
			ch = content.charAt(index);
			final boolean value = isWhiteSpace(ch);
			if (!skipSpace || !value) {
				if (value) {
					builder.append(' ');
				} else {
					builder.append(ch);
				}
				// Only a blank can be the last thing appended before a skipped run, so each run of
				// white space leaves exactly one blank.
				skipSpace = value;
			}
			index++;
		}
		final int size = builder.length();
		// At most one trailing blank can remain after collapsing, so removing a single character
		// is enough to trim the end.
		if (size > 0) {
			final int index2 = size - 1;
			ch = builder.charAt(index2);
			if (ch == ' ') {
				builder.setLength(index2);
			}
		}

		return builder;
	}

	/**
	 * An empty sequence counts as white space, since the loop never runs.
	 */
	public final static boolean isWhiteSpace(final CharSequence content) {
		for (int i = content.length() - 1; i >= 0; i--) {
			if (!isWhiteSpace(content.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the given character is a white space character.
	 * 
	 * @param ch
	 * @return true if the given character is a white space character
	 */
	public final static boolean isWhiteSpace(final char ch) {
		// Only tab, line feed, carriage return and space count as white space.
		return (ch > 0x20) ? false : ((ch == 0x0009) || (ch == 0x000A) || (ch == 0x000D) || (ch == 0x0020));
	}

	/**
	 * Returns true if the given character is a white space character and not a
	 * space.
	 * 
	 * @param ch
	 * @return true if the given character is a white space character and not a
	 *         space
	 */
	final protected static boolean isWhiteSpaceExceptSpace(final char ch) {
		// Uses >= rather than > because the space itself must be excluded here.
		return (ch >= 0x20) ? false : ((ch == 0x0009) || (ch == 0x000A) || (ch == 0x000D));
	}

}
