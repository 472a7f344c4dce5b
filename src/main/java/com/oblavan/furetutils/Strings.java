package com.oblavan.furetutils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: colours, tag attributes, joins, hashes, accents and multiple replacements.
 */
public class Strings {

	/** "RRGGBB", "#RRGGBB" or "AARRGGBB" to a colour int; six digits get full opacity. */
	public static int colorIntFromString(String s) {
		String hex = s.trim();
		if (hex.startsWith("#")) hex = hex.substring(1);
		// Text that is not hex throws NumberFormatException.
		long value = Long.parseLong(hex, 16);
		// "FF8000" becomes 0xFFFF8000, while "80FF8000" keeps its alpha of 0x80.
		if (hex.length() <= 6) value |= 0xFF000000L;
		// Only the low 32 bits are kept, so an alpha of 0x80 or more gives a negative int.
		return (int) value;
	}

	/** The value of attribute attr in a tag text such as: src="a.png" align='top', or null. */
	public static String extractParamFromString(String tag, String attr) {
		// The attribute must start the text or follow a space or '<', so "data-src" does not match
		// "src". The value may be double-quoted, single-quoted or bare.
		Matcher m = Pattern.compile("(?:^|[\\s<])" + Pattern.quote(attr) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
		if (!m.find()) return null;
		// Only one of the three groups matches. An empty quoted value gives "".
		for (int i = 1; i <= 3; i++) {
			if (m.group(i) != null) return m.group(i);
		}
		return null;
	}

	/** The src attribute of the first tag named tag in html, or null. */
	public static String findTagSrcAttributeInHtml(String html, String tag) {
		if (html == null) return null;
		// The match ignores case, and the name must be followed by a space or '>', so "img" does
		// not match "<imgx". A tag with no attributes leaves group 1 null.
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(html);
		if (!m.find() || m.group(1) == null) return null;
		return extractParamFromString(m.group(1), "src");
	}

	public static String join(List<String> list, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) sb.append(sep);
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5(String s) {
		try {
			// MD5 and UTF-8 are required on every Java platform, so the catch is not expected to
			// run.
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Two hex digits per byte, so the result is 32 characters long.
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * There are 32 characters, so nextInt picks each one with equal chance.
	 */
	static final String RANDOM_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	/** Upper-case letters and digits, without the look-alikes I, O, 0 and 1. */
	public static String randomString(int length) {
		SecureRandom rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(RANDOM_CHARS.charAt(rnd.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	public static String removeAccents(String s) {
		// NFD splits é into e plus a combining accent, and the regex drops the accent. Letters
		// that do not decompose, such as ø, stay as they are.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Replaces every search[i] by replace[i] in one left-to-right pass (a replaced text is not
	 * searched again). With repeat, the pass runs again on its result, at most timeToLive more times.
	 * Null or empty searches and null replacements are skipped.
	 */
	public static String replaceEach(String text, String[] search, String[] replace, boolean repeat, int timeToLive) {
		if (text == null || search == null || replace == null) return text;
		StringBuilder sb = new StringBuilder();
		boolean changed = false;
		int pos = 0;
		while (true) {
			int best = -1, bestIdx = -1;
			for (int i = 0; i < search.length && i < replace.length; i++) {
				// An empty search would match at every position, so it is skipped.
				if (search[i] == null || search[i].isEmpty() || replace[i] == null) continue;
				int p = text.indexOf(search[i], pos);
				// The earliest match wins. On a tie the lower index wins because of the strict
				// '<': with {"ab", "a"}, "abc" matches "ab".
				if (p >= 0 && (best < 0 || p < best)) {
					best = p;
					bestIdx = i;
				}
			}
			if (best < 0) break;
			sb.append(text, pos, best).append(replace[bestIdx]);
			// Searching resumes after the matched text, so replaced text is not searched again in
			// this pass.
			pos = best + search[bestIdx].length();
			changed = true;
		}
		sb.append(text.substring(pos));
		String result = sb.toString();
		// With search {"aa"} and replace {"a"}, "aaaa" gives "aa" and then "a". timeToLive caps
		// growing cases such as "a" to "aa".
		if (repeat && changed && timeToLive > 0) return replaceEach(result, search, replace, true, timeToLive - 1);
		return result;
	}
}
