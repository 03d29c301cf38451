/*
 * Drives the Discovery tab, the encyclopedia screens, the shop tab and the exit dialog of
 * MainActivity in Robolectric, checking which activity each tap starts and what extras it carries.
 * Tests that need an account register a fresh phone number first, then either log in ahead of time
 * with loginAs or go through LoginActivity with the login helper, so each test works on its own
 * user. Screens that load from the network are polled with waitFor until the list or picture
 * arrives. server.answerNext queues a one-off reply for a path so the failure branches of the
 * article list can be reached.
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.jtt.fragment.DiscoveryFragment;
import com.welbefen.jtt.ui.BaiKeContentActivity;
import com.welbefen.jtt.ui.BaiKeWebActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.MipcaActivityCapture;
import com.welbefen.jtt.ui.ReadWineCommentActivity;
import com.welbefen.jtt.ui.WebActivity;
import com.welbefen.jtt.ui.WineBaiKeTypeActivity;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.WebRequest;

import com.zt.pullrefresh.ui.PullToRefreshListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The Discovery tab, the encyclopedia, the shop tab and leaving the app. */
public class DiscoveryTest extends AppTestBase {
	/**
	 * Password shared by every account these tests register; it must pass the app's password rule,
	 * and it is also the text searched for in the logs.
	 */
	private static final String PWD = "wine_123";

	/**
	 * Pops the next started activity from the shadow, so a second call sees the one after it; if
	 * nothing was started, getComponent is called on null and throws.
	 */
	private static String startedClass(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Fills the login form and taps the button, then blocks until LoginActivity has started
	 * something; peek leaves that intent queued so the caller can still follow it.
	 */
	private static void login(LoginActivity login, String phone) {
		type(login, R.id.txtLoginName, phone);
		type(login, R.id.txtLoginPwd, PWD);
		click(login, R.id.doLogin);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
	}

	@Test
	public void discoveryEntriesOpenCommentsEncyclopediaScannerAndShop() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		loginAs(phone, PWD);
		// Built after loginAs, so the shop entry opens WebActivity directly instead of detouring
		// through LoginActivity as in the logged-out test below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.navDiscovery);
		assertEquals(ReadWineCommentActivity.class.getName(), clickAndSee(main, R.id.squareLayout));
		assertEquals(WineBaiKeTypeActivity.class.getName(), clickAndSee(main, R.id.baikeLayout));
		assertEquals(MipcaActivityCapture.class.getName(), clickAndSee(main, R.id.scanLayout));
		click(main, R.id.buyLayout);
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(Request.buildRequestUrl(Request.REQUEST_9TT_TEST, new String[] { phone, PWD }), shop.getStringExtra("url"));
		// the shop's jump page gets the account as a form: not by GET, and the password is in no log
		WebActivity web = Robolectric.buildActivity(WebActivity.class, shop).setup().get();
		// getLastLoadedUrl records only loadUrl calls, so null here rules out a GET of the URL
		// that carries the password.
		assertNull(shadowOf((WebView) web.findViewById(R.id.mWeb)).getLastLoadedUrl());
		// Scans every captured log line, whatever its tag, for the literal password.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(PWD)));
	}

	/**
	 * Taps one entry and returns the class name of the activity that tap started, consuming that
	 * intent.
	 */
	private static String clickAndSee(MainActivity main, int id) {
		click(main, id);
		return startedClass(main);
	}

	@Test
	public void buyingLoggedOutLogsInThenReturnsToDiscovery() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.navDiscovery);
		click(main, R.id.buyLayout);
		LoginActivity login = follow(main, LoginActivity.class);
		login(login, phone);
		MainActivity again = follow(login, MainActivity.class);
		assertTrue(again.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof DiscoveryFragment);
	}

	@Test
	public void encyclopediaListsTypesThenArticlesThenThePage() throws Exception {
		WineBaiKeTypeActivity types = Robolectric.buildActivity(WineBaiKeTypeActivity.class).setup().get();
		GridLayout grid = (GridLayout) types.findViewById(R.id.typeGrid);
		// Three is the number of types the server answers with; waiting keeps the test from
		// reading the grid before the request completes.
		waitFor(() -> grid.getChildCount() == 3);
		TextView first = (TextView) grid.getChildAt(0).findViewById(R.id.tvBaikeType);
		assertEquals("葡萄酒入门", first.getText().toString());
		// the type's picture from the server (16 px) replaces the placeholder (32 px)
		waitFor(() -> ((BitmapDrawable) first.getCompoundDrawables()[1]).getBitmap().getWidth() == 16);

		grid.getChildAt(0).findViewById(R.id.c).performClick();
		BaiKeContentActivity content = follow(types, BaiKeContentActivity.class);
		// PullToRefreshListView wraps the real list; getRefreshableView gives the ListView whose
		// adapter holds the articles.
		ListView articles = ((PullToRefreshListView) content.findViewById(R.id.mPullListView)).getRefreshableView();
		waitFor(() -> articles.getAdapter().getCount() == 2);
		// A null view and position 0 fire the list's item listener as if the first article were
		// tapped.
		articles.performItemClick(null, 0, 0);
		BaiKeWebActivity web = follow(content, BaiKeWebActivity.class);
		// Expected address for article id 101, built with the same Request helper the app uses, so
		// opening any other id fails the assertion.
		String url = Request.buildRequestUrl(Request.REQUEST_GET_BAIKE_WEB, new String[] { "101" });
		WebView page = (WebView) web.findViewById(R.id.mWeb);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// Fetches that address directly to confirm it serves the expected article, not merely that
		// the strings match.
		assertTrue(WebRequest.sendGet(url).contains("红葡萄酒与白葡萄酒的区别"));
		// Robolectric runs no page loads, so 100% progress is reported by hand through the
		// activity's WebChromeClient; at 100 the progress bar must be hidden.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(View.GONE, web.findViewById(R.id.progressBar2).getVisibility());
	}

	@Test
	public void articleWithoutIdSaysItDoesNotExist() {
		Intent intent = new Intent().putExtra("typeid", 3).putExtra("name", "产区知识");
		BaiKeContentActivity content = Robolectric.buildActivity(BaiKeContentActivity.class, intent).setup().get();
		ListView articles = ((PullToRefreshListView) content.findViewById(R.id.mPullListView)).getRefreshableView();
		waitFor(() -> articles.getAdapter().getCount() == 2);
		// Taps the second row of the list.
		articles.performItemClick(null, 1, 1);
		waitForToast("内容不存在");
		assertEquals(null, shadowOf(content).getNextStartedActivity());
	}

	@Test
	public void refusedOrIncompleteArticlesEndTheRefreshWithAMessage() {
		Intent intent = new Intent().putExtra("typeid", 3).putExtra("name", "产区知识");
		String[][] answers = { { "{\"result\":0,\"message\":\"失败\",\"error_code\":\"2001\"}", "错误:失败" },
				{ "{\"result\":1}", "exception:No value for object" } };
		for (String[] a : answers) {
			server.answerNext("/article/getarticle", a[0]);
			BaiKeContentActivity content = Robolectric.buildActivity(BaiKeContentActivity.class, intent).setup().get();
			// Moves the main looper clock 600 ms forward so anything the screen posted with a
			// delay up to then runs before the toast is awaited.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			waitForToast(a[1]);
			// Child 0 of the pull-to-refresh view is its refresh header; GONE means the refresh
			// ended even though the request failed.
			assertEquals(View.GONE, ((ViewGroup) content.findViewById(R.id.mPullListView)).getChildAt(0).getVisibility());
		}
	}

	@Test
	public void shopTabOpensShopAndReturnsToThePreviousTab() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.navWinebuy);
		LoginActivity login = follow(main, LoginActivity.class);
		login(login, phone);
		MainActivity again = follow(login, MainActivity.class);
		Intent shop = shadowOf(again).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), shop.getComponent().getClassName());
		// Feeds back a result for the shop intent with code 9 and no data, as if WebActivity had
		// closed.
		shadowOf(again).receiveResult(shop, 9, null);
		// Switching to Discovery first makes it the tab the app must return to after the shop.
		click(again, R.id.navDiscovery);
		click(again, R.id.navWinebuy);
		shop = shadowOf(again).getNextStartedActivity();
		// The shop URL carries the logged-in phone as user_name.
		assertTrue(shop.getStringExtra("url").contains("user_name=" + phone));
		assertEquals("jtt", shop.getStringExtra("url_type")); // the shop page: WebActivity posts the account
		assertEquals(again.getString(R.string.text_nav5), text(again.getWindow().getDecorView(), R.id.title));
		// The second return from the shop must land on Discovery, the tab open before it, with its
		// title.
		shadowOf(again).receiveResult(shop, 9, null);
		assertTrue(again.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof DiscoveryFragment);
		assertEquals(again.getString(R.string.text_nav3), text(again.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// onKeyDown is called directly instead of dispatching a key event, so only the activity's
		// own key handling is exercised.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("确认退出?", text(dlg.getWindow().getDecorView(), R.id.content));
		dlg.findViewById(R.id.rightButton).performClick();
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.leftButton).performClick();
		assertTrue(main.isFinishing());
	}
}
