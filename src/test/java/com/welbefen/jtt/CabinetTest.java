/*
 * Tests the cabinet screens under Robolectric against the test server that `get` and
 * `server.answerNext` talk to. Before each test, logIn registers and logs in a new user. Helpers
 * create cabinets and wines over HTTP with that user's token, then build MainActivity, wait for
 * its cabinet list and reach the other screens by clicking and following the started intents.
 * Waits poll with waitFor and idle the main looper so posted UI work runs. Dialogs are read back
 * as the latest shown dialog, so each dialog must be fetched right after the tap that opens it.
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.ui.BaseActivity;
import com.welbefen.jtt.ui.JGAddActivity;
import com.welbefen.jtt.ui.JGDetailZoomableActivity;
import com.welbefen.jtt.ui.JGManagerActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.ui.ReadWineCommentActivity;
import com.welbefen.jtt.ui.WebActivity;
import com.welbefen.jtt.ui.WineDetailActivity;
import com.welbefen.jtt.ui.WriteCommentActivity;
import com.welbefen.jtt.ui.widgets.WineOperatorDialog;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.SharedPref;

import java.net.URL;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cabinets: the first tab, adding, managing and opening a cabinet, and the wine in it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CabinetTest extends AppTestBase {
	/**
	 * Set by logIn before every test and passed as the first argument of each direct request, so
	 * cabinets and wines belong to this test's user.
	 */
	private String token;

	@Before
	public void logIn() throws Exception {
		// A new phone per test keeps registration from colliding with users that earlier tests
		// left on the same server.
		String phone = newPhone();
		register(phone, "wine_123");
		token = loginAs(phone, "wine_123");
	}

	/**
	 * Creates a cabinet with the given grid size and returns the cab_id from the answer's object;
	 * the first trailing empty string is the slot that the ad test fills with an image URL.
	 */
	private String cab(String name, int rows, int cols) throws Exception {
		return get(Request.REQUEST_ADD_CAB, token, name, "" + rows, "" + cols, "", "").getJSONObject("object").getString("cab_id");
	}

	/**
	 * Puts a wine with a fixed name into a 0-based slot and returns the whole answer, so callers
	 * can read either result or object.wine_id.
	 */
	private JSONObject wine(String cab, String nick, int row, int col) throws Exception {
		WineItem w = new WineItem();
		w.setWineName("长城干红葡萄酒");
		w.setNickName(nick);
		return get(Request.buildAddWine(token, cab, w, row, col));
	}

	/**
	 * Waits until the adapter reports `count` rows, then idles the looper so the rows are laid out
	 * and getChildAt finds them.
	 */
	private static ListView list(Activity a, int id, int count) {
		ListView list = (ListView) a.findViewById(id);
		waitFor(() -> list.getCount() == count);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/**
	 * setup() runs the activity through create, start and resume, and the list wait makes sure the
	 * first tab's cabinet request has answered.
	 */
	private MainActivity firstTab(int cabinets) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list(main, R.id.jgList, cabinets);
		return main;
	}

	/**
	 * Relies on the latest dialog being the loading dialog, so it must be called right after the
	 * action that shows it.
	 */
	private static void waitLoaded() { // the progress dialog goes when the answer is in
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private JGDetailZoomableActivity openCabinet(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.jgList);
		// The click starts the detail screen, which follow picks up from main's started intents.
		list.performItemClick(list.getChildAt(position), position, position);
		JGDetailZoomableActivity detail = follow(main, JGDetailZoomableActivity.class);
		waitLoaded();
		return detail;
	}

	/**
	 * Each child of the container is one cabinet row, and each row's bottle container holds one
	 * child per column, both indexed from 0 as in wine().
	 */
	private static View slot(Activity detail, int row, int col) {
		ViewGroup rows = (ViewGroup) detail.findViewById(R.id.jg_detail_container);
		return ((ViewGroup) rows.getChildAt(row).findViewById(R.id.wineBottleContainer)).getChildAt(col);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Returns the resource id the drawable was created from, so it can be compared with R.mipmap
	 * constants.
	 */
	private static int image(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int width(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		// Gives -1 while the image holds no bitmap, so a waitFor on a pixel width keeps polling
		// until the real picture has loaded.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static Dialog tapBottle(Activity detail, int row, int col) {
		slot(detail, row, col).findViewById(R.id.imgWineBottle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The returned dialog is whatever was shown last after the click, normally the bottle's
		// operator dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static void tap(Dialog dlg, int id) {
		dlg.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstTabShowsAdsAndCabinetsAndAdsOpenTheirPages() throws Exception {
		get(Request.REQUEST_ADD_CAB, token, "客厅酒柜", "3", "4", server.url() + "/ajbwine/jf/images/cab_classic.png", "");
		MainActivity main = firstTab(1);
		// Loading the first tab must clear is_need_fresh; the default of true makes a missing key
		// fail.
		assertFalse(new SharedPref(main).getBoolean("is_need_fresh", true));
		ListView list = (ListView) main.findViewById(R.id.jgList);
		assertEquals("客厅酒柜", text(list.getChildAt(0), R.id.id_text));
		// The ad list is also stored locally, two rows in tb_ad.
		waitFor(() -> new DBHelper(main).getList("select * from tb_ad").size() == 2);
		// A width of 24 tells the downloaded cabinet picture apart from a placeholder.
		waitFor(() -> width(list.getChildAt(0).findViewById(R.id.id_image)) == 24);

		ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0);
		waitFor(() -> width(pager.getChildAt(0)) == 40);
		pager.setCurrentItem(0); // the ads also turn by themselves every 10 s
		pager.getChildAt(0).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		// The first ad opens WebActivity on the ad detail link with id 1 appended.
		assertEquals(Request.REQUEST_AD_DETAIL + "1", page.getStringExtra("url"));
		pager.setCurrentItem(1);
		pager.getChildAt(0).performClick();
		// With the second ad current, the started page carries a full URL instead of the detail
		// link.
		assertEquals("http://www.shop.example/mobile/index.php", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
	}

	private static void pickTemplate(JGAddActivity add, String name) {
		add.findViewById(R.id.jgTempValue).performClick();
		ListView names = (ListView) shadowOf(MyApp.getInstance()).getLatestPopupWindow().getContentView();
		// Each name is read by building the row from the adapter, which does not depend on the
		// popup's list having laid out its children.
		for (int i = 0; i < names.getCount(); i++)
			if (name.equals(text(names.getAdapter().getView(i, null, names), R.id.tvName)))
				names.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JGAddActivity openAdd(MainActivity main) {
		main.findViewById(R.id.btnAddJG).performClick();
		return follow(main, JGAddActivity.class);
	}

	@Test
	public void addsCabinetFromTemplateThenShowsItOnFirstTab() {
		MainActivity main = firstTab(0);
		JGAddActivity add = openAdd(main);
		// The refresh control is the third child of the template field's parent.
		View refresh = ((ViewGroup) add.findViewById(R.id.jgTempValue).getParent()).getChildAt(2);
		refresh.performClick();
		waitLoaded();
		int templates = new DBHelper(add).getList("select * from tb_jg_templet").size();
		// The next template answer holds one entry with only an id, and the following assertion
		// requires that the stored templates are left as they were.
		server.answerNext("/common/loadData/loadDictDataSql", "{\"TEMPLETE_Q_A\":[{\"TEMPLETE_ID\":\"9\"}]}");
		refresh.performClick();
		waitLoaded();
		assertEquals(templates, new DBHelper(add).getList("select * from tb_jg_templet").size());
		pickTemplate(add, "小型酒架");
		// The chosen template fills in 2 rows and 3 columns.
		assertEquals("2", text(add, R.id.txtTempRow));
		assertEquals("3", text(add, R.id.txtTempColumn));
		click(add, R.id.button2);
		waitFor(add::isFinishing);
		// Hands the finished add screen's result to main, which reloads and shows the new cabinet.
		returnResult(main, add);
		ListView list = list(main, R.id.jgList, 1);
		assertEquals("小型酒架", text(list.getChildAt(0), R.id.id_text));
	}

	@Test
	public void addsOwnCabinetWithUploadedPictureAndChecksItsFields() throws Exception {
		MainActivity main = firstTab(0);
		JGAddActivity add = openAdd(main);
		pickTemplate(add, "自定义");
		click(add, R.id.button2);
		// With no name and no sizes, the refusal comes as a dialog, not a toast.
		assertEquals("名称或行列数不能为空", text(ShadowDialog.getLatestDialog().findViewById(R.id.dlgContainer), R.id.content));
		type(add, R.id.txtTempName, "阳台酒架");
		// 12 rows is over the limit of 11, so this save is refused with a toast.
		type(add, R.id.txtTempRow, "12");
		type(add, R.id.txtTempColumn, "2");
		click(add, R.id.button2);
		waitForToast("行、列数不能超过11");
		// A row count that is not digits is refused with its own toast.
		type(add, R.id.txtTempRow, "二");
		click(add, R.id.button2);
		waitForToast("行、列数应为数字");
		type(add, R.id.txtTempRow, "2");

		click(add, R.id.tempImg);
		PopupWindow picker = shadowOf(MyApp.getInstance()).getLatestPopupWindow();
		picker.getContentView().findViewById(R.id.picSrcFromCamera).performClick();
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		// The camera answers with a 1200×900 bitmap in the "data" extra, and the screen uploads it
		// at once.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitForToast("上传成功");
		click(add, R.id.button2);
		waitFor(add::isFinishing);
		returnResult(main, add);
		ListView list = list(main, R.id.jgList, 1);
		assertEquals("阳台酒架", text(list.getChildAt(0), R.id.id_text));
		JSONObject cab = get(Request.REQUEST_GET_WINE_CAB, token).getJSONArray("object").getJSONObject(0);
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(cab.getString("image_url")).openStream());
		// The stored picture comes back as 800×600: scaled down with the 4:3 ratio kept.
		assertEquals(800, uploaded.getWidth());
		assertEquals(600, uploaded.getHeight());
	}

	@Test
	public void managerRemovesCabinetOnServerLocallyAndFromList() throws Exception {
		cab("客厅酒柜", 3, 4);
		cab("地下酒窖", 2, 2);
		MainActivity main = firstTab(2);
		click(main, R.id.navPersonal);
		// The manager entry sits on the personal tab, so that tab is opened first.
		main.findViewById(R.id.jgManager).performClick();
		JGManagerActivity mgr = follow(main, JGManagerActivity.class);
		ListView list = list(mgr, R.id.id_swipelistview, 2);
		list.getChildAt(0).findViewById(R.id.id_remove).performClick();
		waitForToast("删除成功");
		list(mgr, R.id.id_swipelistview, 1);
		assertEquals("地下酒窖", text(list.getChildAt(0), R.id.id_text));
		// Removal reaches the server, the local tb_jiugui table and the list.
		assertEquals(1, new DBHelper(mgr).getList("select * from tb_jiugui").size());
		assertEquals(1, get(Request.REQUEST_GET_WINE_CAB, token).getJSONArray("object").length());
		// is_need_fresh must now be set (the default false would fail), so the first tab reloads
		// its cabinets.
		assertTrue(new SharedPref(mgr).getBoolean("is_need_fresh", false));
	}

	@Test
	public void cabinetShowsItsSlotsAndWinesAndZooms() throws Exception {
		String id = cab("客厅酒柜", 2, 3);
		wine(id, "周末那瓶", 1, 2);
		JGDetailZoomableActivity detail = openCabinet(firstTab(1), 0);
		ViewGroup rows = (ViewGroup) detail.findViewById(R.id.jg_detail_container);
		// A 2-row cabinet has three children in the container: one per row plus one more.
		assertEquals(2 + 1, rows.getChildCount());
		assertEquals(3, ((ViewGroup) rows.getChildAt(0).findViewById(R.id.wineBottleContainer)).getChildCount());
		View full = slot(detail, 1, 2);
		assertEquals("周末那瓶", text(full, R.id.wine_nick_name));
		assertEquals(R.mipmap.un_fav, image(full, R.id.imgFav));
		assertEquals(R.mipmap.wine_unopen, image(full, R.id.imgStatus));
		// An empty slot shows its add icon.
		assertEquals(View.VISIBLE, slot(detail, 0, 0).findViewById(R.id.imgAdd).getVisibility());
		detail.updateInfo(null, 1);
		Dialog first = ShadowDialog.getLatestDialog();
		// A second refresh while the first is still loading must not leave either loading dialog
		// open.
		detail.updateInfo(null, 1); // again before the first answer is in
		waitFor(() -> !first.isShowing() && !ShadowDialog.getLatestDialog().isShowing());

		int width = rows.getChildAt(0).getLayoutParams().width;
		click(detail, R.id.button2);
		assertEquals("缩小", text(detail, R.id.button2));
		// Zooming in doubles each row's width and changes the button label; the second click
		// restores both.
		assertEquals(2 * width, rows.getChildAt(0).getLayoutParams().width);
		click(detail, R.id.button2);
		assertEquals("放大", text(detail, R.id.button2));
		assertEquals(width, rows.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void wineDialogOpensLikesShowsAndRemovesTheWine() throws Exception {
		String id = cab("客厅酒柜", 2, 3);
		wine(id, "周末那瓶", 0, 1);
		JGDetailZoomableActivity detail = openCabinet(firstTab(1), 0);
		Dialog dlg = tapBottle(detail, 0, 1);
		View d = dlg.getWindow().getDecorView();
		assertEquals("长城干红葡萄酒", text(d, R.id.tvWineName));
		// A new wine starts unopened.
		assertEquals("未开启", text(d, R.id.tvWineOpen));

		tap(dlg, R.id.tvBtnOpen);
		Dialog days = ShadowDialog.getLatestDialog();
		((TextView) days.findViewById(R.id.txtData)).setText("0");
		tap(days, R.id.rightButton);
		waitForToast("数据不合法");
		((TextView) days.findViewById(R.id.txtData)).setText("10");
		tap(days, R.id.rightButton);
		waitForToast("红酒打开成功");
		assertEquals("已开启", text(d, R.id.tvWineOpen));
		// Either 9 or 10 days is accepted, since the days left are counted from the stored open
		// time.
		assertTrue(text(d, R.id.tvWinePast).matches("距离过期还剩(9|10)天"));
		// Once the wine is opened, its open button is disabled.
		assertFalse(d.findViewById(R.id.tvBtnOpen).isEnabled());

		tap(dlg, R.id.tvBtnFav);
		waitFor(() -> "取消喜欢".equals(text(d, R.id.tvBtnFav)));
		// On the server, is_like is "001" for a liked wine and "002" after the like is undone.
		assertEquals("001", wines(id).getJSONObject(0).getString("is_like"));
		tap(dlg, R.id.tvBtnFav);
		waitFor(() -> "喜欢".equals(text(d, R.id.tvBtnFav)));
		assertEquals("002", wines(id).getJSONObject(0).getString("is_like"));

		tap(dlg, R.id.tvBtnWineDetail);
		WineDetailActivity info = follow(detail, WineDetailActivity.class);
		assertEquals("长城干红葡萄酒", text(info, R.id.tvWineName));
		// The detail screen opened from the dialog shows the name with its field disabled.
		assertFalse(info.findViewById(R.id.tvWineName).isEnabled());
		tap(dlg, R.id.tvBtnReadComment);
		assertEquals("长城干红葡萄酒", follow(detail, ReadWineCommentActivity.class).getIntent().getStringExtra("winename"));
		tap(dlg, R.id.tvBtnWriteComment);
		assertEquals("长城干红葡萄酒", text(follow(detail, WriteCommentActivity.class), R.id.tvWineName));

		tap(dlg, R.id.tvBtnRemove);
		// Removal asks for confirmation first; its right button confirms.
		tap(ShadowDialog.getLatestDialog(), R.id.rightButton);
		waitForToast("删除成功");
		assertFalse(dlg.isShowing());
		// The emptied slot goes back to showing its add icon.
		waitFor(() -> slot(detail, 0, 1).findViewById(R.id.imgAdd).getVisibility() == View.VISIBLE);
		assertEquals(0, wines(id).length());
	}

	private org.json.JSONArray wines(String cab) throws Exception {
		return get(Request.REQUEST_JG_WINE, token, cab).getJSONArray("object");
	}

	private String openFor(JSONObject wine, int days) throws Exception {
		String id = wine.getJSONObject("object").getString("wine_id");
		// The expiry date is now plus `days` days plus one hour; for days = 2 that is now +
		// 172800000 + 3600000 ms, and -2 gives a time 47 hours ago. `days * 86400000L` is long
		// arithmetic, so large counts don't overflow int.
		String overdue = BaseActivity.sdf.format(new Date(System.currentTimeMillis() + days * 86400000L + 3600000L));
		get(Request.REQUEST_WINE_OPEN, token, id, overdue);
		return id;
	}

	@Test
	public void statusColourFollowsOpenAndOverdueTimes() throws Exception {
		String id = cab("酒架", 1, 4);
		wine(id, "未开", 0, 0);
		get(Request.REQUEST_WINE_FAV_STATE, token, "7", openFor(wine(id, "十天", 0, 1), 10));
		openFor(wine(id, "两天", 0, 2), 2);
		openFor(wine(id, "过期", 0, 3), -2);
		JGDetailZoomableActivity detail = openCabinet(firstTab(1), 0);
		// Columns in order: unopened, 10 days left, 2 days left, 2 days past, each expecting its
		// own status icon.
		int[] icons = { R.mipmap.wine_unopen, R.mipmap.wine_open, R.mipmap.wine_going_bad, R.mipmap.wine_bad };
		for (int col = 0; col < 4; col++)
			assertEquals(icons[col], image(slot(detail, 0, col), R.id.imgStatus));
		assertEquals(R.mipmap.fav, image(slot(detail, 0, 1), R.id.imgFav));

		Dialog dlg = tapBottle(detail, 0, 1);
		assertTrue(text(dlg.findViewById(R.id.dlgContainer), R.id.tvWinePast).startsWith("距离过期还剩"));
		tap(dlg, R.id.btnClose);
		WineItem bad = new WineItem(); // the same dialog, shown again for an overdue wine
		bad.setStatusColor(3);
		((WineOperatorDialog) dlg).setWineItem(bad);
		dlg.show();
		shadowOf(Looper.getMainLooper()).idle();
		// For a wine with status colour 3, the dialog leaves the days-left text empty.
		assertEquals("", text(dlg.findViewById(R.id.dlgContainer), R.id.tvWinePast));
		tap(dlg, R.id.btnClose);

		dlg = tapBottle(detail, 0, 3);
		assertEquals("已过期", text(dlg.findViewById(R.id.dlgContainer), R.id.tvWineOpen));
		assertEquals(R.mipmap.wine_state_bad, image(dlg.findViewById(R.id.dlgContainer), R.id.imgWineState));
		tap(dlg, R.id.btnClose);

		dlg = tapBottle(detail, 0, 0);
		tap(dlg, R.id.tvBtnOpen);
		Dialog days = ShadowDialog.getLatestDialog();
		((TextView) days.findViewById(R.id.txtData)).setText("3");
		tap(days, R.id.rightButton);
		waitForToast("红酒打开成功");
		assertEquals(R.mipmap.wine_state_going_bad, image(dlg.findViewById(R.id.dlgContainer), R.id.imgWineState));
		tap(dlg, R.id.btnClose);
		// Closing the dialog refreshes the slot's status icon to match.
		waitFor(() -> image(slot(detail, 0, 0), R.id.imgStatus) == R.mipmap.wine_going_bad);
	}

	@Test
	public void slotOutsideTheCabinetIsRefused() throws Exception {
		String id = cab("酒架", 2, 3);
		// Slot indices are 0-based, so row 2 of a 2-row cabinet and column 3 of a 3-column one are
		// refused with result 0.
		assertEquals(0, wine(id, "", 2, 0).getInt("result"));
		assertEquals(0, wine(id, "", 0, 3).getInt("result"));
		assertEquals(1, wine(id, "", 1, 2).getInt("result"));
	}

	private static void sentToLogin(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		// The token must be cleared to "", not just removed; the default "x" tells the two apart.
		assertEquals("", new SharedPref(from).getString("token", "x"));
	}

	@Test
	public void unknownTokenSendsUserToLogin() throws Exception {
		cab("客厅酒柜", 2, 3);
		MainActivity main = firstTab(1);
		// Swaps the stored token for one the server doesn't know, so the next request is rejected.
		new SharedPref(main).setString("token", "no-such-token");
		JGDetailZoomableActivity detail = openCabinet(main, 0);
		assertEquals("会话已过期，请重新登陆", ShadowToast.getTextOfLatestToast());
		sentToLogin(detail);
		assertTrue(detail.isFinishing());

		new SharedPref(main).setString("token", "no-such-token");
		// Forces the new first tab to reload, so its cabinet request hits the same rejection.
		new SharedPref(main).setBoolean("is_need_fresh", true);
		sentToLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
	}
}
