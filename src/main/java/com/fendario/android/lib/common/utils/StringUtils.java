/*
 * Wraps every case-insensitive literal match of query in <b> tags, keeping each match's own
 * casing.
 */
package com.fendario.android.lib.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static String replaceQueryText(String fulltext, String query) {
		Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(fulltext);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replacement = m.group();
			// quoteReplacement keeps any $ or \ in the match literal.
			m.appendReplacement(sb, "<b>" + Matcher.quoteReplacement(replacement) + "</b>");
		}
		m.appendTail(sb);
		return sb.toString();
	}

}
