/*
 * Tests reading and writing wine comments under Robolectric against the test server. Comments are
 * added directly through the ADD URL and read back in ReadWineCommentActivity, whose rows sit
 * inside a pull-to-refresh scroll view. drag builds touch gestures to pull down or up, and age
 * rewrites a stored comment's time by reflection so relative times can be checked. The writing
 * tests go through WriteCommentActivity and the screens it starts, passing results back with
 * returnResult. Each test registers its own user with start, and wine names built from the phone
 * or token keep its comments apart from other tests' comments.
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.welbefen.jtt.bean.CommentBean;
import com.welbefen.jtt.bean.JGItem;
import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.ui.CommentWatchType;
import com.welbefen.jtt.ui.JGDetailZoomableActivity;
import com.welbefen.jtt.ui.LocationSelectorActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.MipcaActivityCapture;
import com.welbefen.jtt.ui.ReadWineCommentActivity;
import com.welbefen.jtt.ui.SearchResultActivity;
import com.welbefen.jtt.ui.WebActivity;
import com.welbefen.jtt.ui.WriteCommentActivity;
import com.welbefen.jtt.ui.adapter.WineCommentAdapter;
import com.welbefen.jtt.utils.Request;
import com.zt.pullrefresh.ui.PullToRefreshListView;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wineserver.WineServer;

/** Wine comments: reading, paging, pictures, sharing and writing one, against the server stand-in. */
public class CommentTest extends AppTestBase {
	/**
	 * `get` fills each $ in order with its extra arguments; addComment passes nine values for the
	 * nine placeholders, the token first as user_id.
	 */
	static final String ADD = Request.REQUEST_ADD_WINE_COMMENT
			+ "?user_id=$&wine_name=$&score=$&content=$&year=$&price=$&location=$&watch_type=$&images=$";
	private String token;

	/** A new user, logged in, with the app started. */
	private MainActivity start(String phone) throws Exception {
		register(phone, "wine_123");
		token = loginAs(phone, "wine_123");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String addComment(String wine, String content, String location, String images) throws Exception {
		// Every added comment has score 4, year 2015, price 199 and watch type "1"; the call
		// returns the new comment_id.
		return get(ADD, token, wine, "4", content, "2015", "199", location, "1", images).getJSONObject("object").getString("comment_id");
	}

	/** Discovery's 酒评, loaded. */
	private static ReadWineCommentActivity openComments(MainActivity main) {
		click(main, R.id.navDiscovery);
		click(main, R.id.squareLayout);
		ReadWineCommentActivity read = follow(main, ReadWineCommentActivity.class);
		refreshed(read);
		return read;
	}

	private static void refreshed(ReadWineCommentActivity read) {
		// The loop is advanced 600 ms so the delayed refresh starts, then the header (child 0 of
		// the pull view) must hide, which marks the refresh as done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View header = ((ViewGroup) read.findViewById(R.id.mScrollFreshView)).getChildAt(0);
		waitFor(() -> header.getVisibility() == View.GONE);
	}

	private static ViewGroup items(ReadWineCommentActivity read) {
		// The scroll view's first child holds one row per comment, in list order.
		return (ViewGroup) ((PullToRefreshScrollView) read.findViewById(R.id.mScrollFreshView)).getRefreshableView().getChildAt(0);
	}

	/** A finger moved over the view from one point to another. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// f runs 0, 0.5, 1, 1: DOWN at the start, a MOVE halfway, a MOVE at the end and UP
			// there, 100 ms apart. drag(v, 100, 300, 100, 100) touches y = 300, 200, 100, 100.
			float f = Math.min(i, 2) / 2f;
			MotionEvent e = MotionEvent.obtain(t, t + 100 * i, actions[i], x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pullUp(ReadWineCommentActivity read) {
		PullToRefreshScrollView pull = read.findViewById(R.id.mScrollFreshView);
		// Scrolling far past the content pins the view at its bottom, so the upward drag that
		// follows is taken as a pull for more instead of a scroll.
		pull.getRefreshableView().scrollTo(0, 100000);
		drag(pull, 100, 300, 100, 100);
	}

	/** Moves a comment's time back, as if it had been written minutes ago. */
	private static void age(String id, int minutes) throws Exception {
		Field f = WineServer.class.getDeclaredField("comments");
		f.setAccessible(true);
		for (Object c : (List<?>) f.get(server)) {
			// Matches the server's comment records by id and rewrites addTime in the same
			// yyyy-MM-dd HH:mm:ss form.
			Field cid = c.getClass().getDeclaredField("id"), time = c.getClass().getDeclaredField("addTime");
			cid.setAccessible(true);
			time.setAccessible(true);
			if (id.equals(cid.get(c)))
				time.set(c, LocalDateTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
	}

	@Test
	public void listShowsVisibleCommentsNewestFirstAndPullingUpLoadsTheNextTen() throws Exception {
		String phone = newPhone();
		MainActivity main = start(phone);
		String wine = "读评" + phone;
		// A comment on another wine, which the full list must place after all twelve of this
		// wine's.
		addComment("别的酒" + phone, "别的", "", "");
		for (int i = 1; i <= 12; i++) {
			String id = addComment(wine, "第" + i + "条[e]1f377[/e]", i == 12 ? "外滩" : "", i == 12 ? "[\"wine_red.png\"]" : "");
			// The 11th becomes ten minutes old; the rest stay current.
			if (i == 11)
				age(id, 10);
		}
		ReadWineCommentActivity read = openComments(main);
		ViewGroup list = items(read);
		assertEquals(10, list.getChildCount());
		View top = list.getChildAt(0), second = list.getChildAt(1);
		// The user name is masked: the phone's first three characters, four stars, then everything
		// from the eighth character on.
		assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(top, R.id.tvUsername));
		assertEquals("刚刚", text(top, R.id.tvTime));
		assertEquals(4f, ((RatingBar) top.findViewById(R.id.ratingBar)).getRating(), 0);
		// The [e]hex[/e] tag is shown as the character of that code point, written here as a
		// UTF-16 surrogate pair.
		assertEquals("第12条\uD83C\uDF77", text(top, R.id.tvContent));
		assertEquals(wine, text(top, R.id.tvWineName));
		assertEquals("年份：2015      价格：199", text(top, R.id.yearAndPrice));
		assertEquals("外滩", text(top, R.id.tvLocation));
		assertEquals(1, ((ViewGroup) top.findViewById(R.id.imgGrid)).getChildCount());
		// The aged comment shows a relative time; one without a location or pictures shows the
		// fallback text and a hidden grid.
		assertEquals("10分钟前", text(second, R.id.tvTime));
		assertEquals("未知", text(second, R.id.tvLocation));
		assertEquals(View.GONE, second.findViewById(R.id.imgGrid).getVisibility());

		pullUp(read);
		// The second page adds the last two of the twelve plus the other wine's comment, 13 rows
		// in all.
		waitFor(() -> list.getChildCount() > 12);
		assertEquals("第1条\uD83C\uDF77", text(list.getChildAt(11), R.id.tvContent));
		assertEquals("别的", text(list.getChildAt(12), R.id.tvContent));

		// a wine's "read comments" (WineOperatorDialog's extra): that wine's only, and no page after a short one
		Intent intent = new Intent(main, ReadWineCommentActivity.class).putExtra("winename", wine);
		// a refused answer ends the refresh or the loading too, and the next pull goes on
		server.answerNext("/comment/getwinecomment_w", "{\"result\":0,\"message\":\"刷新失败\",\"error_code\":\"2001\"}");
		ReadWineCommentActivity forWine = Robolectric.buildActivity(ReadWineCommentActivity.class, intent).setup().get();
		refreshed(forWine);
		assertEquals("错误:刷新失败", ShadowToast.getTextOfLatestToast());
		// Pulling down refreshes again, now with a normal answer.
		drag(forWine.findViewById(R.id.mScrollFreshView), 100, 100, 100, 300);
		refreshed(forWine);
		server.answerNext("/comment/getwinecomment_w", "{\"result\":0,\"message\":\"加载失败\",\"error_code\":\"2001\"}");
		pullUp(forWine);
		View footer = ((ViewGroup) forWine.findViewById(R.id.mScrollFreshView)).getChildAt(2);
		waitForToast("错误:加载失败");
		// A failed load more must hide the footer as well.
		assertEquals(View.GONE, footer.getVisibility());
		pullUp(forWine);
		// The retry loads the remaining two of this wine's twelve.
		waitFor(() -> items(forWine).getChildCount() == 12);
		pullUp(forWine);
		// That page was shorter than ten, so another pull must not show the footer.
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void commentAdapterShowsTheScore() {
		ReadWineCommentActivity read = Robolectric.buildActivity(ReadWineCommentActivity.class).setup().get();
		CommentBean cb = new CommentBean();
		cb.setScore("3");
		// The score string "3" must come out as a rating of 3.
		View row = new WineCommentAdapter(read, null, read.dm, Collections.singletonList(cb)).getView(0, null, null);
		assertEquals(3f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
	}

	@Test
	public void tappingAPictureOpensTheViewerAtItAndTheCountFollowsThePage() throws Exception {
		MainActivity main = start(newPhone());
		addComment("图评" + token, "三张图", "", "[\"wine_red.png\",\"wine_white.png\",\"wine_rose.png\"]");
		ViewGroup grid = items(openComments(main)).getChildAt(0).findViewById(R.id.imgGrid);
		assertEquals(3, grid.getChildCount());
		grid.getChildAt(1).findViewById(R.id.wineDetailImage).performClick();
		PopupWindow viewer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(viewer.isShowing());
		View pager = viewer.getContentView().findViewById(R.id.imgPage);
		// Tapping the second of three pictures opens the viewer at it, showing position over
		// count.
		assertEquals("2/3", text(viewer.getContentView(), R.id.imgRate));
		// A right-to-left drag moves to the next picture; two left-to-right drags then go back to
		// the first.
		drag(pager, 250, 100, 20, 100);
		assertEquals("3/3", text(viewer.getContentView(), R.id.imgRate));
		drag(pager, 20, 100, 250, 100);
		drag(pager, 20, 100, 250, 100);
		assertEquals("1/3", text(viewer.getContentView(), R.id.imgRate));
	}

	@Test
	public void shareSendsTheCommentLinkAndTappingACommentOpensItsPage() throws Exception {
		MainActivity main = start(newPhone());
		String id = addComment("分享" + token, "好喝", "", "");
		ReadWineCommentActivity read = openComments(main);
		View top = items(read).getChildAt(0);
		top.findViewById(R.id.imgShare).performClick();
		Intent chooser = shadowOf(read).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing goes through a chooser; the wrapped send intent's text ends with a space, then
		// the share link for this comment id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + Request.REQUEST_SHARE_COMMENT_URL + id));
		top.performClick();
		WebActivity web = follow(read, WebActivity.class);
		// Tapping the comment row loads that same link in WebActivity's WebView.
		assertEquals(Request.REQUEST_SHARE_COMMENT_URL + id, shadowOf((WebView) web.findViewById(R.id.mWeb)).getLastLoadedUrl());
	}

	/** The album answers the picture selector with a picture file. */
	private static void addPicture(WriteCommentActivity write) throws Exception {
		ViewGroup grid = write.findViewById(R.id.imgGrid);
		int before = grid.getChildCount();
		// The last cell of the grid is the add control, so each new picture makes the grid one
		// cell longer.
		grid.getChildAt(before - 1).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.picSrcFromAlbum).performClick();
		File png = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
		// The album answers with a file URI to a 40×30 PNG.
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> grid.getChildCount() == before + 1);
	}

	/** Picks an entry of LocationSelectorActivity once it lists the expected number. */
	private static void pickPlace(WriteCommentActivity write, String pick, int entries) {
		write.selectLocation(null);
		LocationSelectorActivity places = follow(write, LocationSelectorActivity.class);
		ListView list = ((PullToRefreshListView) places.findViewById(R.id.pullScroll)).getRefreshableView();
		// Like refreshed, this lets the delayed load start before waiting for the rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> list.getChildCount() == entries);
		for (int i = 0; i < list.getChildCount(); i++)
			if (pick.equals(text(list.getChildAt(i), R.id.address1)))
				list.getChildAt(i).performClick();
		// Picking a place finishes the selector, and its result is then handed back to the write
		// screen.
		assertTrue(places.isFinishing());
		returnResult(write, places);
	}

	@Test
	public void writesOnACabinetWineWithScorePicturePlaceAndOnlyMe() throws Exception {
		String phone = newPhone();
		MainActivity main = start(phone);
		// A 1×1 cabinet, so the one wine goes in slot (0, 0).
		String cab = get(Request.REQUEST_ADD_CAB, token, "酒柜", "1", "1", "", "").getJSONObject("object").getString("cab_id");
		WineItem wine = new WineItem();
		wine.setWineName("柜中酒" + phone);
		wine.setYear("2012");
		assertEquals(1, get(Request.buildAddWine(token, cab, wine, 0, 0)).getInt("result"));
		JGItem jg = new JGItem();
		jg.setJgID(cab);
		jg.setJgRow(1);
		jg.setJgColumn(1);
		// The cabinet screen is built directly with its JGItem as the "jgbean" extra instead of
		// being opened from the list.
		JGDetailZoomableActivity cabinet = Robolectric.buildActivity(JGDetailZoomableActivity.class,
				new Intent(main, JGDetailZoomableActivity.class).putExtra("jgbean", jg)).setup().get();
		waitFor(() -> cabinet.findViewById(R.id.bottleContainer).getVisibility() == View.VISIBLE);
		click(cabinet, R.id.imgWineBottle);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvBtnWriteComment).performClick();
		WriteCommentActivity write = follow(cabinet, WriteCommentActivity.class);
		assertEquals(wine.getWineName(), text(write.findViewById(R.id.parent), R.id.tvWineName));

		((RatingBar) write.findViewById(R.id.ratingBar)).setRating(5);
		type(write, R.id.txtContent, "果香浓郁");
		type(write, R.id.txtPrice, "288");
		addPicture(write);
		write.selectWatchType(null);
		CommentWatchType watch = follow(write, CommentWatchType.class);
		// The watch type picked here is the one the last check shows to be hidden from other
		// users.
		watch.selectType(watch.getWindow().getDecorView().findViewWithTag("2"));
		click(watch, R.id.button1);
		returnResult(write, watch);
		// The location lookup reads its places from this property, split at "|", which is why
		// three entries are expected. It is cleared in finally so later tests don't see it.
		System.setProperty("jtt.location", "上海市浦东新区世纪大道|正大广场|东方明珠");
		try {
			pickPlace(write, "东方明珠", 3);
		} finally {
			System.clearProperty("jtt.location");
		}
		click(write, R.id.button2);
		waitForToast("发表成功");
		assertTrue(write.isFinishing());

		View top = items(openComments(main)).getChildAt(0);
		assertEquals(wine.getWineName(), text(top, R.id.tvWineName));
		assertEquals("果香浓郁", text(top, R.id.tvContent));
		assertEquals(5f, ((RatingBar) top.findViewById(R.id.ratingBar)).getRating(), 0);
		// The year comes from the cabinet's wine; the price is the one typed.
		assertEquals("年份：2012      价格：288", text(top, R.id.yearAndPrice));
		assertEquals("东方明珠", text(top, R.id.tvLocation));
		assertEquals(1, ((ViewGroup) top.findViewById(R.id.imgGrid)).getChildCount());

		// A second, newly registered user must not find this comment in their list.
		ViewGroup others = items(openComments(start(newPhone())));
		for (int i = 0; i < others.getChildCount(); i++)
			assertFalse(wine.getWineName().equals(text(others.getChildAt(i), R.id.tvWineName)));
	}

	@Test
	public void writesFromTheListByScanningTheWineAndTheListShowsItOnTop() throws Exception {
		MainActivity main = start(newPhone());
		ReadWineCommentActivity read = openComments(main);
		click(read, R.id.button2);
		WriteCommentActivity write = follow(read, WriteCommentActivity.class);
		click(write, R.id.tvWineName);
		Intent scan = shadowOf(write).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		// what the scanner starts once it has read the bottle's bar code
		Intent found = new Intent(write, SearchResultActivity.class).putExtras(scan).putExtra("qrcode", "6901234567892");
		SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class, found).setup().get();
		ListView wines = ((PullToRefreshListView) search.findViewById(R.id.mPullListView)).getRefreshableView();
		waitFor(() -> wines.getChildCount() > 0);
		wines.performItemClick(wines.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a result closes the search screen and sets the wine on the write screen.
		assertTrue(search.isFinishing());
		assertEquals("长城干红葡萄酒", text(write.findViewById(R.id.parent), R.id.tvWineName));
		type(write, R.id.txtContent, "扫码写的[e]1f377[/e]");
		click(write, R.id.button2);
		waitForToast("发表成功");
		// After the post, the already open list refreshes and shows the new comment on top.
		refreshed(read);
		View top = items(read).getChildAt(0);
		assertEquals("长城干红葡萄酒", text(top, R.id.tvWineName));
		assertEquals("扫码写的\uD83C\uDF77", text(top, R.id.tvContent));
	}

	@Test
	public void refusesNoWineOrEmptyTextAndWithoutALocationOnlyDoNotDisplayIsOfferedLeavingThePlaceEmpty() throws Exception {
		ReadWineCommentActivity read = openComments(start(newPhone()));
		click(read, R.id.button2);
		WriteCommentActivity write = follow(read, WriteCommentActivity.class);
		type(write, R.id.txtContent, "没有选酒");
		click(write, R.id.button2);
		assertEquals("请先扫描选择要点评的酒", ShadowToast.getTextOfLatestToast());
		WineItem wine = new WineItem();
		wine.setWineName("空评" + token);
		// The broadcast sets the wine on the write screen without a scan.
		write.sendBroadcast(new Intent(WriteCommentActivity.ACTION_UPDATE_WINE).putExtra("winebean", wine));
		shadowOf(Looper.getMainLooper()).idle();
		// Content that is only spaces counts as empty.
		type(write, R.id.txtContent, "  ");
		click(write, R.id.button2);
		assertEquals("酒评内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());

		// With no location property set, the selector offers a single entry, the do-not-display
		// one, and choosing it leaves the place empty.
		pickPlace(write, LocationSelectorActivity.DO_NOT_DISPLAY, 1);
		assertEquals("", text(write.findViewById(R.id.parent), R.id.tvLocation));
		type(write, R.id.txtContent, "有酒有评");
		click(write, R.id.button2);
		waitForToast("发表成功");
		refreshed(read);
		assertEquals("未知", text(items(read).getChildAt(0), R.id.tvLocation));
		// The server holds exactly one comment for this wine, so the refused attempts saved
		// nothing.
		assertEquals(1, get(Request.REQUEST_GET_WINE_COMMENT, wine.getWineName(), "1", "10").getJSONArray("object").length());
	}
}
