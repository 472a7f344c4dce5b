/*
 * Decodes HTML character references in a string: numeric ones directly, and named ones through
 * Android's Html parser.
 */
package com.oblavan.furetutils;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML text helpers.
 */
public class HtmlUtils {

	static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

	/** Replaces character references such as &eacute; &#233; or &#xE9; by their characters. */
	public static String replaceHtmlEntities(String s) {
		if (s == null) return null;
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X")) {
				// Hex form: "#xE9" gives "E9", which is 233, that is é.
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else {
				// A named reference such as "&eacute;" is rendered by Html.fromHtml on the whole
				// match.
				r = Html.fromHtml(m.group()).toString();
			}
			// quoteReplacement stops a decoded $ or \ from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
