/*
 * Input filter that drops every space from typed or pasted text; returning null keeps input
 * without spaces unchanged.
 */
package com.welbefen.jtt.ui.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class EditeTextSpaceFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String s = source.subSequence(start, end).toString();
		// 输入中的空格被丢弃
		if (s.indexOf(' ') < 0) {
			return null;
		}
		return s.replace(" ", "");
	}

}
