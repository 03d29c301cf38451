/*
 * Checks the static validators in Utils, the two EditText input filters and emoji code parsing
 * with plain Robolectric and no server, so each case can be read straight off its input.
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import com.welbefen.emoji.ParseEmojiMsgUtil;
import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.ui.filter.EditeTextSpaceFilter;
import com.welbefen.jtt.ui.filter.EditeTextUnicodeFilter;
import com.welbefen.jtt.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input rules the account screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void passwordsArePlainSixToSixteenCharacters() {
		assertTrue(Utils.isPasswordAvaliable("abc_123"));
		assertTrue(Utils.isPasswordAvaliable("abcdefghij123456"));
		assertFalse(Utils.isPasswordAvaliable("abc12"));
		assertFalse(Utils.isPasswordAvaliable("abcdefghij1234567"));
		assertFalse(Utils.isPasswordAvaliable("abc-123"));
	}

	@Test
	public void phoneNumbersAreElevenDigitMobiles() {
		assertTrue(Utils.isPhoneNumber("13912345678"));
		assertFalse(Utils.isPhoneNumber("1391234567"));
		assertFalse(Utils.isPhoneNumber("23912345678"));
		assertFalse(Utils.isPhoneNumber("139123456a8"));
	}

	@Test
	public void nullTextsBecomeEmpty() {
		assertEquals("", Utils.convertNullToString(null));
		assertEquals("", Utils.convertNullToString("null"));
		assertEquals("红酒", Utils.convertNullToString("红酒"));
	}

	@Test
	public void filtersDropSpacesAndMultiByteInput() {
		EditText text = new EditText(MyApp.getInstance());
		text.setFilters(new InputFilter[] { new EditeTextSpaceFilter(), new EditeTextUnicodeFilter() });
		text.setText("ab c");
		text.append("红");
		text.append("d ");
		assertEquals("abcd", text.getText().toString());
	}

	@Test
	public void emojiCodesShowAsCharacters() {
		assertEquals("好酒\uD83C\uDF77!", ParseEmojiMsgUtil.getExpressionString(MyApp.getInstance(), "好酒[e]1f377[/e]!").toString());
	}
}
