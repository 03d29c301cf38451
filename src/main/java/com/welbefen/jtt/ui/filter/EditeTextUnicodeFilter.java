/*
 * Input filter that keeps inserted text only when its byte count equals its character count, so
 * any non-ASCII input is rejected.
 */
package com.welbefen.jtt.ui.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class EditeTextUnicodeFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
		CharSequence cs = source;
		if(source.length()<0){
			cs = null;
		}else{
			String s = source.toString();
			// 含多字节字符的输入被丢弃
			if(s.getBytes().length==s.length()){
				cs = s;
			}else{
				// An empty string cancels the insertion. For example, "é" is 2 UTF-8 bytes for 1
				// character, so it is dropped.
				cs = "";
			}
		}
		return cs;
	}

}
