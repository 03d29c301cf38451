/*
 * Rewrites each [e]HEX[/e] code in a message as the character with that Unicode code point and
 * keeps the text around it; a null message gives an empty string.
 */
package com.welbefen.emoji;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把消息中的表情代码 [e]HEX[/e] 显示为对应的 Unicode 表情
 */
public class ParseEmojiMsgUtil {
	private static final Pattern EMOJI = Pattern.compile("\\[e\\]([0-9a-fA-F]{1,6})\\[/e\\]");

	public static CharSequence getExpressionString(Context context, String msg) {
		if (msg == null) {
			return "";
		}
		Matcher m = EMOJI.matcher(msg);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int codePoint = Integer.parseInt(m.group(1), 16);
			// For example, [e]1F600[/e] becomes one code point, which is two chars. FFFFFF lies
			// past 10FFFF, so that tag's text stays as written.
			String emoji = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(emoji));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
