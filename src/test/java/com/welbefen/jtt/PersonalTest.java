/*
 * Exercises the personal tab of MainActivity and the screens it opens: profile editing, settings
 * and cache cleaning, the update check, the invite code and the agent-only VIP pages. Most tests
 * register a new phone, set up data with direct requests through get, then open the tab through
 * personalTab, which stores the built MainActivity in the main field so later follow calls start
 * from it. Assertions compare what the screens show with what the server returns afterwards. The
 * agent account AGENT, logged in with 123456, owns the invite code VIP888, which registerWithCode
 * attaches to each new user.
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.zxing.qrcode.QRCodeReader;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.ui.AboutActivity;
import com.welbefen.jtt.ui.BossActivity;
import com.welbefen.jtt.ui.InviteCodeActivity;
import com.welbefen.jtt.ui.InviteCodeUsingActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.ui.MyPerformanceActivity;
import com.welbefen.jtt.ui.SystemSetting;
import com.welbefen.jtt.ui.UserInfoActivity;
import com.welbefen.jtt.ui.VipActivity;
import com.welbefen.jtt.ui.VipCodeActivity;
import com.welbefen.jtt.ui.VipCustomersActivity;
import com.welbefen.jtt.ui.WebActivity;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.SDCardUtils;
import com.welbefen.jtt.utils.SharedPref;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The personal tab, its settings, update check, profile and the VIP pages, against the server stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalTest extends AppTestBase {
	/**
	 * AGENT exists before any test runs and logs in with 123456, not with PWD.
	 */
	private static final String PWD = "wine_123", AGENT = "13800000000";
	/**
	 * Path template for marking a wine; each $ is filled in order by get's later arguments, here
	 * the token, the wine name and the two flags.
	 */
	private static final String WINE = "/ajbwine/jf/wine/actionwine?user_id=$&action_type=1&wine_name=$&is_drunk=$&is_want_drink=$";

	/**
	 * Set by personalTab; tests that follow activities out of the tab start from this instance,
	 * and a second personalTab call replaces it.
	 */
	private MainActivity main;

	/** MainActivity after a login, switched to the personal tab; the tab's view once the server answered. */
	private View personalTab(String phone, String pwd) throws Exception {
		loginAs(phone, pwd);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.navPersonal);
		View tab = main.getFragmentManager().findFragmentById(R.id.fragmentContent).getView();
		// The nickname is read from the server first, so the wait ends only once the tab shows the
		// same name the server holds.
		String nick = userInfo("user_name");
		waitFor(() -> text(tab, R.id.userName).equals(nick));
		return tab;
	}

	/**
	 * Text of a view anywhere in a window, used for dialogs and activities alike.
	 */
	private static String shown(Window w, int id) {
		return text(w.getDecorView(), id);
	}

	/**
	 * Reads one field of the logged-in user's profile straight from the server, using the token
	 * the app stored at login.
	 */
	private static String userInfo(String key) throws Exception {
		return get(Request.REQUEST_USER_INFO, token()).getJSONObject("object").getString(key);
	}

	/**
	 * Token from the app's shared preferences; the default makes it empty when nobody is logged
	 * in.
	 */
	private static String token() {
		return new SharedPref(MyApp.getInstance()).getString("token", "");
	}

	/**
	 * Registers a fresh phone with PWD and returns it, without logging in.
	 */
	private static String newUser() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		return phone;
	}

	/**
	 * Registers a fresh phone with an invite code: asks for a check word, reads the word the
	 * server issued for that phone, and requires result 1.
	 */
	private static String registerWithCode(String code) throws Exception {
		String phone = newPhone();
		get(Request.REQUEST_GET_CHECKWORD, phone, "1");
		assertEquals(1, get(Request.REQUEST_REGISTER, phone, PWD, code, server.lastCode(phone)).getInt("result"));
		return phone;
	}

	/**
	 * First child of the scroll view inside the pull-to-refresh wrapper; the list screens add one
	 * row per entry to this layout.
	 */
	private static LinearLayout lines(Activity a) {
		return (LinearLayout) ((PullToRefreshScrollView) a.findViewById(R.id.mPullRefresh)).getRefreshableView().getChildAt(0);
	}

	/**
	 * Scrolls the content to its end, then sends down, two moves and up at the view's centre with
	 * y lowered by 100 and then 200 px, so the finger travels upward as in a pull-up.
	 */
	private static void pullUp(PullToRefreshScrollView p) {
		p.getRefreshableView().scrollTo(0, 100000);
		long t = SystemClock.uptimeMillis();
		float x = p.getWidth() / 2f, y = p.getHeight() / 2f;
		for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 200},
				{MotionEvent.ACTION_UP, 200}})
			p.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, y - e[1], 0));
	}

	/**
	 * Taps the head image, checks the app asked for ACTION_PICK, then answers it with RESULT_OK
	 * and the file's Uri as if chosen from the gallery.
	 */
	private static void pickHead(UserInfoActivity info, File png) {
		click(info, R.id.imgHead);
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	@Test
	public void personalTabShowsProfileAndCountersAndVipOnlyForAgents() throws Exception {
		String phone = newUser();
		String t = get(Request.REQUEST_LOGIN, phone, PWD).getString("object");
		// Two wines go in with one pair of flags, one with the pair swapped, and one comment is
		// added; the tab is then expected to read 2, 1 and 1.
		String url = server.url() + WINE;
		get(url, t, "干红A", "001", "002");
		get(url, t, "干红B", "001", "002");
		get(url, t, "干白C", "002", "001");
		get(CommentTest.ADD, t, "干红A", "4", "好喝", "2015", "199", "", "1", "");
		View tab = personalTab(phone, PWD);
		assertEquals("帐号:" + phone, text(tab, R.id.userAccount));
		assertEquals("2", text(tab, R.id.tvFav));
		assertEquals("1", text(tab, R.id.tvFocus));
		assertEquals("1", text(tab, R.id.tvWineDoc));
		assertEquals(View.GONE, tab.findViewById(R.id.myvip).getVisibility());
		tab.findViewById(R.id.headLayout).performClick();
		follow(main, UserInfoActivity.class);

		// Logging in as the agent in the same test replaces main with a new MainActivity.
		View agentTab = personalTab(AGENT, "123456");
		assertEquals(View.VISIBLE, agentTab.findViewById(R.id.myvip).getVisibility());
		ImageView head = agentTab.findViewById(R.id.userHeadImg); // the seed's 16 px avatar.png in place of the 32 px default
		// Waits for a BitmapDrawable 16 px wide, which only the downloaded avatar matches.
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 16);
	}

	@Test
	public void checkForUpdatesOffersNewerVersionOrSaysLatest() throws Exception {
		View tab = personalTab(newUser(), PWD);
		server.setLatestVersion("2.0");
		try {
			tab.findViewById(R.id.checkUpdate).performClick();
			// Waits for a dialog that has a right button, so an earlier dialog without one is not
			// taken for the answer.
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rightButton) != null);
			Dialog dlg = ShadowDialog.getLatestDialog();
			assertEquals("发现新版本2.0, 立即去更新?", shown(dlg.getWindow(), R.id.content));
			dlg.findViewById(R.id.rightButton).performClick();
			// peek keeps the intent queued for follow while holding a reference to read its url
			// extra.
			Intent web = shadowOf(main).peekNextStartedActivity();
			follow(main, WebActivity.class);
			assertEquals("http://www.shop.example/appDownload.php", web.getStringExtra("url"));
		} finally {
			server.setLatestVersion("1.0");
		}
		tab.findViewById(R.id.checkUpdate).performClick();
		waitForToast("当前已经是最新版本");
	}

	@Test
	public void settingsShowAndCleanTheCacheAndAboutShowsTheVersion() throws Exception {
		File cache = new File(SDCardUtils.BASE_DIR, "cache"), download = new File(SDCardUtils.BASE_DIR, "download");
		// Both folders are emptied first so the size below counts exactly the two files written.
		for (File dir : new File[] {cache, download}) {
			dir.mkdirs();
			for (File f : dir.listFiles())
				f.delete();
		}
		Files.write(new File(cache, "a.png").toPath(), new byte[1024]);
		Files.write(new File(download, "b.png").toPath(), new byte[2048]);
		ImageLoader.getInstance().pause(); // no picture of the tabs goes into the cache while it is measured
		View tab;
		TextView size;
		try {
			tab = personalTab(newUser(), PWD);
			tab.findViewById(R.id.sys_set).performClick();
			SystemSetting set = follow(main, SystemSetting.class);
			assertEquals("3.00KB", shown(set.getWindow(), R.id.tvCacheSize));
			size = set.findViewById(R.id.tvCacheSize);
			((View) size.getParent()).performClick();
			waitForToast("清理成功");
			assertEquals("0B", size.getText().toString());
			// Both folders must really be empty, not only the label reset.
			assertEquals(0, cache.list().length + download.list().length);
		} finally {
			// Resumed in finally so a failed assertion does not leave the shared ImageLoader
			// paused for later tests.
			ImageLoader.getInstance().resume();
		}
		((View) size.getParent()).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("点击太快了，休息一下", shown(dlg.getWindow(), R.id.content));

		// The about page shows the app version, expected here to be 1.0.
		tab.findViewById(R.id.aboutUs).performClick();
		AboutActivity about = follow(main, AboutActivity.class);
		assertEquals("Ver 1.0", shown(about.getWindow(), R.id.tvVersion));
	}

	@Test
	public void profileChangesNameHeadAndInviteCodeThenLogsOut() throws Exception {
		String phone = newUser();
		View tab = personalTab(phone, PWD);
		tab.findViewById(R.id.headLayout).performClick();
		UserInfoActivity first = follow(main, UserInfoActivity.class);
		// editUserName is the name row's click handler; calling it with a null view opens the name
		// dialog directly.
		first.editUserName(null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.txtData)).setText("");
		dlg.findViewById(R.id.rightButton).performClick();
		// The empty name is refused with a toast, and the same dialog is used again for the second
		// try.
		waitForToast("请输入名字");
		((TextView) dlg.findViewById(R.id.txtData)).setText("酒友小王");
		dlg.findViewById(R.id.rightButton).performClick();
		waitForToast("设置成功");
		assertEquals("酒友小王", shown(first.getWindow(), R.id.tvUserName));
		assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.imgHead)).getDrawable()).getBitmap());
		assertEquals("酒友小王", userInfo("user_name"));
		// button1 closes the profile; returnResult hands its result to main, after which the tab
		// must show the new name.
		click(first, R.id.button1);
		returnResult(main, first);
		assertEquals("酒友小王", text(tab, R.id.userName));

		tab.findViewById(R.id.headLayout).performClick();
		UserInfoActivity info = follow(main, UserInfoActivity.class);
		// One temporary 1600x1200 PNG is written and reused for all three picks below.
		File png = File.createTempFile("head", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Clears earlier toasts so the wait below cannot match the same success text left over
		// from the rename.
		ShadowToast.reset();
		RequestExecutor.getInstance().stop(); // as MainActivity's onDestroy leaves it: the upload must start it again
		pickHead(info, png);
		waitForToast("设置成功");
		assertEquals("酒友小王", shown(info.getWindow(), R.id.tvUserName));
		String head = userInfo("image_url");
		// The local user table must hold the same head URL as the server.
		assertEquals(head, new DBHelper(info).getOneRecord("select * from tb_user_info").get("head_image_url"));
		// Bytes 1 to 3 of any PNG file are the ASCII letters PNG, so this shows the stored URL
		// serves a real PNG.
		assertEquals("PNG", new String(new URL(head).openStream().readAllBytes(), 1, 3, "ascii"));
		// a second pick answered without the picture's address, then malformed: the dialog closes with a message, the head stays
		Bitmap shownHead = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.imgHead)).getDrawable()).getBitmap();
		// answerNext replaces only the next reply on that path: first an empty object array, then
		// text that is not JSON.
		server.answerNext("/wine/upload", "{\"result\":1,\"object\":[]}");
		pickHead(info, png);
		waitForToast("图片处理失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.answerNext("/wine/upload", "not json");
		pickHead(info, png);
		waitForToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The bitmap shown before the failed uploads must not have been recycled, as the image
		// view still draws it.
		assertFalse(shownHead.isRecycled());

		click(info, R.id.l3);
		InviteCodeActivity code = follow(info, InviteCodeActivity.class);
		// A code built from this user's phone, so no other account can have taken it already.
		String mine = "C" + phone;
		type(code, R.id.txtInviteCode, mine);
		click(code, R.id.button2);
		waitForToast("修改成功");
		waitFor(() -> shown(info.getWindow(), R.id.tvInviteCode).equals(mine));
		assertEquals(mine, userInfo("invite_code"));
		info.sendBroadcast(new Intent(UserInfoActivity.UPDATE_INVITE_CODE)); // without a code it changes nothing
		// The broadcast is delivered on the main looper, so idle runs the receiver before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mine, shown(info.getWindow(), R.id.tvInviteCode));

		// exit is the logout click handler, called directly with a null view.
		info.exit(null);
		follow(info, LoginActivity.class);
		// Logging out must also finish the MainActivity below the profile.
		assertTrue(main.isFinishing());
		assertEquals("", new SharedPref(info).getString("password", "x"));
		assertEquals("", new SharedPref(info).getString("token", "x"));
		assertTrue(new DBHelper(info).getOneRecord("select * from tb_user_info").isEmpty());
	}

	@Test
	public void inviteCodeRefusesEmptyAndTakenCodes() throws Exception {
		loginAs(newUser(), PWD);
		InviteCodeActivity code = Robolectric.buildActivity(InviteCodeActivity.class,
				new Intent().putExtra("invitecode", "")).setup().get();
		click(code, R.id.button2);
		waitForToast("邀请码不能为空");
		type(code, R.id.txtInviteCode, "VIP888");
		click(code, R.id.button2);
		waitForToast("错误:该邀请码已被使用");
		assertEquals("", userInfo("invite_code"));
	}

	@Test
	public void vipPagesShowTheAgentsCodeUsagePerformanceAndDescription() throws Exception {
		String user = registerWithCode("VIP888");
		View tab = personalTab(AGENT, "123456");
		tab.findViewById(R.id.myvip).performClick();
		VipActivity vip = follow(main, VipActivity.class);
		// VipActivity hands on the code the server gave it
		waitFor(() -> {
			// Each try taps the code entry and inspects the intent it started; the loop repeats
			// until the screen holds the code from the server.
			click(vip, R.id.vip_code_layout);
			return "VIP888".equals(shadowOf(vip).getNextStartedActivity().getStringExtra("inviteCode"));
		});
		// A last tap starts the code page that follow then opens.
		click(vip, R.id.vip_code_layout);
		VipCodeActivity codePage = follow(vip, VipCodeActivity.class);
		assertEquals("VIP888", shown(codePage.getWindow(), R.id.vip_code_show_text));
		assertNotNull(((ImageView) codePage.findViewById(R.id.vip_code_qr_image)).getDrawable());
		click(codePage, R.id.vip_code_copy_code_btn);
		ClipboardManager cm = (ClipboardManager) codePage.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("VIP888", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// The download folder must exist before the save, which writes into it.
		new File(SDCardUtils.BASE_DIR, "download").mkdirs();
		click(codePage, R.id.vip_code_qr_download_btn);
		// The saved file is named after the agent's phone.
		File saved = new File(SDCardUtils.BASE_DIR + "/download/" + AGENT + ".png");
		assertEquals("文件已下载：" + saved.getPath(), ShadowToast.getTextOfLatestToast());
		byte[] bytes = Files.readAllBytes(saved.toPath());
		Bitmap qr = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		int w = qr.getWidth(), h = qr.getHeight();
		// Pixels are copied out as ARGB ints, the form RGBLuminanceSource reads, so ZXing can
		// decode the saved picture back to the link with the code.
		int[] px = new int[w * h];
		qr.getPixels(px, 0, w, 0, 0, w, h);
		assertEquals("http://www.shop.example/appDownload.php?invite_code=VIP888",
				new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());

		click(vip, R.id.vip_my_customer_layout);
		InviteCodeUsingActivity usage = follow(vip, InviteCodeUsingActivity.class);
		waitFor(() -> lines(usage).getChildCount() > 0);
		// The usage line masks the phone: the first three digits, four asterisks, then the digits
		// from index 7 on; 13912345678 becomes 139****5678.
		String msg = "用户" + user.substring(0, 3) + "****" + user.substring(7) + "注册使用了邀请码";
		assertEquals(msg, text(lines(usage).getChildAt(0), R.id.detailContent));

		click(vip, R.id.vip_my_performance_layout);
		MyPerformanceActivity perf = follow(vip, MyPerformanceActivity.class);
		LinearLayout months = perf.findViewById(R.id.vip_my_performance_contianer);
		// One row per month; the twelfth row reports no results for this agent.
		assertEquals(12, months.getChildCount());
		assertEquals("12月：  无", text(months.getChildAt(11), R.id.vip_my_performance_list_item_text));

		click(vip, R.id.vip_description_layout);
		Intent web = shadowOf(vip).peekNextStartedActivity();
		follow(vip, WebActivity.class);
		assertEquals("http://v.xiumi.us/board/v3/1ZpWM/4972467", web.getStringExtra("url"));
	}

	@Test
	public void bossAndVipCustomersStartedDirectlyShowTheAgentsData() throws Exception {
		String user = registerWithCode("VIP888");
		loginAs(AGENT, "123456");
		BossActivity boss = Robolectric.buildActivity(BossActivity.class).setup().get();
		waitFor(() -> shown(boss.getWindow(), R.id.tvInviteCode).equals("VIP888"));
		assertNotNull(((ImageView) boss.findViewById(R.id.imgQRImage)).getDrawable());

		String agentId = get(Request.REQUEST_INVITE_CODE_DETAIL, token()).getJSONObject("object").getString("agent_id");
		VipCustomersActivity customers = Robolectric.buildActivity(VipCustomersActivity.class,
				new Intent().putExtra("agentid", agentId)).setup().get();
		waitFor(() -> lines(customers).getChildCount() > 0);
		// Only the last four digits are checked, the part the mask leaves visible.
		assertTrue(text(lines(customers).getChildAt(0), R.id.detailContent).contains(user.substring(7)));
	}

	@Test
	public void usageListPagesTenLinesAtATime() throws Exception {
		for (int i = 0; i < 11; i++)
			registerWithCode("VIP888");
		loginAs(AGENT, "123456");
		JSONObject detail = get(Request.REQUEST_INVITE_CODE_DETAIL, token()).getJSONObject("object");
		org.json.JSONArray all = get(Request.REQUEST_INVITE_CODE_USING_DETAIL, detail.getString("agent_id"), "1", "1000").getJSONArray("object");
		InviteCodeUsingActivity usage = Robolectric.buildActivity(InviteCodeUsingActivity.class,
				new Intent().putExtra("agentid", detail.getString("agent_id"))).setup().get();
		waitFor(() -> lines(usage).getChildCount() == 10);
		pullUp(usage.findViewById(R.id.mPullRefresh));
		waitFor(() -> lines(usage).getChildCount() == Math.min(20, all.length()));
		// Row 10 on screen, the first of the second page, must match the eleventh line of the
		// directly fetched list.
		assertEquals(all.getJSONObject(10).getString("msg"), text(lines(usage).getChildAt(10), R.id.detailContent));
	}
}
