/*
 * Tests the scanner, search results and the wine form together by showing the camera a generated
 * code image: frame encodes a QR or EAN-13 code into a PNG and points the
 * CameraManager.FRAME_PROPERTY system property at it, and noFrame clears it after each test. scan
 * follows the capture screen into SearchResultActivity, and pick opens the first result as
 * WineDetailActivity. cabinet registers a user, creates a 2 x 3 cabinet by request and opens its
 * zoomable view, whose slots are reached through slot; cabinetWine reads back the single wine the
 * server holds for it.
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.camera.CameraManager;
import com.welbefen.jtt.bean.JGItem;
import com.welbefen.jtt.ui.*;
import com.welbefen.jtt.utils.Request;
import com.zt.pullrefresh.ui.PullToRefreshListView;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Scanning a bottle: the scanner, search results, adding a wine to a cabinet slot or a list, and the lists. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends AppTestBase {
	/**
	 * RED is expected to match a catalogue wine, UNKNOWN to match none.
	 */
	private static final String PWD = "wine_123", RED = "6901234567892", UNKNOWN = "4006381333931";
	/**
	 * Token of the user that login registered, used for direct requests.
	 */
	private String token;

	@After
	public void noFrame() {
		System.clearProperty(CameraManager.FRAME_PROPERTY);
	}

	/** Puts a picture of the code (a QR code, or else an EAN-13 bar code) in front of the camera. */
	private static void frame(String text, boolean qr) throws Exception {
		// A 200x200 QR encoded as UTF-8 so Chinese text survives, or a 300x120 EAN-13 strip.
		BitMatrix m = qr ? new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, Map.of(EncodeHintType.CHARACTER_SET, "utf-8"))
				: new EAN13Writer().encode(text, BarcodeFormat.EAN_13, 300, 120);
		Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		// Copies the matrix into opaque black and white pixels, one per matrix cell.
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				bmp.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		// From here on the camera shows this picture, until noFrame or the next frame call.
		System.setProperty(CameraManager.FRAME_PROPERTY, png(bmp).getPath());
	}

	private static File png(Bitmap bmp) throws Exception {
		// Temporary file, deleted when the JVM exits.
		File f = File.createTempFile("pic", ".png");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static String txt(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Waits until the latest dialog (the screen's progress dialog) is closed. */
	private static void settle() {
		// Taken once: a dialog shown after this call is not waited for.
		Dialog d = ShadowDialog.getLatestDialog();
		waitFor(() -> d == null || !d.isShowing());
	}

	/** The scanner the activity just started reads the code; its search results, loaded. */
	private static SearchResultActivity scan(Activity from, String code) throws Exception {
		// Bar codes only, since every code scanned through this helper is a wine's EAN-13.
		frame(code, false);
		MipcaActivityCapture cap = follow(from, MipcaActivityCapture.class);
		// Idling lets the capture screen decode the frame and start the results screen before
		// follow looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		SearchResultActivity res = follow(cap, SearchResultActivity.class);
		settle();
		return res;
	}

	private static ListView list(SearchResultActivity res) {
		return ((PullToRefreshListView) res.findViewById(R.id.mPullListView)).getRefreshableView();
	}

	private static View row0(SearchResultActivity res) {
		// Builds the first row view from the adapter directly, so no layout pass of the list is
		// needed.
		return list(res).getAdapter().getView(0, null, list(res));
	}

	/** Taps the first wine of the results. */
	private static WineDetailActivity pick(SearchResultActivity res) {
		// The row view is passed along so listeners reading from the clicked view see the right
		// row.
		list(res).performItemClick(row0(res), 0, 0);
		return follow(res, WineDetailActivity.class);
	}

	/**
	 * row and column count from 0; slot(jgd, 1, 2) is the last slot of the second row in a 2 x 3
	 * cabinet.
	 */
	private static View slot(Activity jgd, int row, int column) {
		ViewGroup rows = (ViewGroup) jgd.findViewById(R.id.jg_detail_container);
		return ((ViewGroup) rows.getChildAt(row).findViewById(R.id.wineBottleContainer)).getChildAt(column);
	}

	private void login() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		token = loginAs(phone, PWD);
	}

	/** A new user's 2 x 3 cabinet, opened with the "jgbean" the first tab passes. */
	private JGDetailZoomableActivity cabinet() throws Exception {
		login();
		JGItem jg = new JGItem();
		// Creates the cabinet by request with 2 rows and 3 columns and takes its id from the
		// reply.
		jg.setJgID(get(Request.REQUEST_ADD_CAB, token, "书房酒柜", "2", "3", "", "").getJSONObject("object").getString("cab_id"));
		jg.setJgName("书房酒柜");
		jg.setJgRow(2);
		jg.setJgColumn(3);
		// The JGItem goes in as a Serializable extra, the same way cabinetWine reads it back.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), JGDetailZoomableActivity.class).putExtra("jgbean", jg);
		JGDetailZoomableActivity jgd = Robolectric.buildActivity(JGDetailZoomableActivity.class, i).setup().get();
		settle();
		return jgd;
	}

	private JSONObject cabinetWine(JGDetailZoomableActivity jgd) throws Exception {
		// Fails unless the cabinet holds exactly one wine, then returns it.
		JGItem jg = (JGItem) jgd.getIntent().getSerializableExtra("jgbean");
		JSONArray wines = get(Request.REQUEST_JG_WINE, token, jg.getJgID()).getJSONArray("object");
		assertEquals(1, wines.length());
		return wines.getJSONObject(0);
	}

	@Test
	public void scanTabAndDiscoveryFindCatalogWinesShownReadOnly() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.navScan);
		SearchResultActivity res = scan(main, RED);
		assertEquals("长城干红葡萄酒", text(row0(res), R.id.wineName));
		WineDetailActivity detail = pick(res);
		assertEquals("长城干红葡萄酒", txt(detail, R.id.tvWineName));
		assertFalse(detail.findViewById(R.id.tvWineName).isEnabled());
		assertFalse(detail.findViewById(R.id.button2).isShown());

		click(main, R.id.navDiscovery);
		click(main, R.id.scanLayout);
		res = scan(main, UNKNOWN);
		// The one row is the placeholder, not a wine.
		assertEquals(1, list(res).getCount());
		assertEquals("没有数据，下拉试试", ((TextView) row0(res)).getText().toString());

		PullToRefreshListView pull = (PullToRefreshListView) res.findViewById(R.id.mPullListView);
		server.answerNext("/wine/sys", "{\"result\":0,\"message\":\"失败\",\"error_code\":\"2001\"}");
		// Starts a refresh from code; the queued failure answers it.
		pull.doPullRefreshing(true, 0);
		waitForToast("获取失败：失败");
		assertEquals(View.GONE, pull.getChildAt(0).getVisibility()); // its "正在刷新…" header
	}

	@Test
	public void emptySlotIsFilledWithTheScannedWine() throws Exception {
		JGDetailZoomableActivity jgd = cabinet();
		View slot = slot(jgd, 1, 2);
		slot.findViewById(R.id.imgAdd).performClick();
		WineDetailActivity detail = pick(scan(jgd, RED));
		assertFalse(detail.findViewById(R.id.tvWineName).isEnabled());
		click(detail, R.id.button2);
		waitForToast("添加成功");
		assertTrue(detail.isFinishing());
		waitFor(() -> slot.findViewById(R.id.bottleContainer).getVisibility() == View.VISIBLE);
		assertEquals("长城干红", text(slot, R.id.wine_nick_name));
		assertEquals(View.GONE, slot.findViewById(R.id.imgAdd).getVisibility());
		JSONObject w = cabinetWine(jgd);
		assertEquals(1, w.getInt("row"));
		assertEquals(2, w.getInt("column"));
	}

	/** Taps the grid's "+", picks from the album (answer with data) or the camera, and waits for the upload. */
	private static void addPicture(WineDetailActivity d, int grid, Intent answer) {
		ViewGroup g = (ViewGroup) d.findViewById(grid);
		int before = g.getChildCount();
		// The last cell of a grid is its add cell; tapping it opens the picture source popup.
		g.getChildAt(before - 1).findViewById(R.id.wineDetailImage).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// An answer with a Uri stands for the album, one without for the camera.
		pop.findViewById(answer.getData() != null ? R.id.picSrcFromAlbum : R.id.picSrcFromCamera).performClick();
		ShadowActivity.IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
		shadowOf(d).receiveResult(started.intent, Activity.RESULT_OK, answer);
		// The upload has finished when the grid holds one more cell.
		waitFor(() -> g.getChildCount() == before + 1);
	}

	@Test
	public void ownWineWithPicturesIsSavedIntoTheSlot() throws Exception {
		JGDetailZoomableActivity jgd = cabinet();
		View slot = slot(jgd, 0, 0);
		slot.findViewById(R.id.imgAdd).performClick();
		SearchResultActivity res = scan(jgd, UNKNOWN);
		// The last list position is the footer row that holds the add button.
		int foot = list(res).getCount() - 1;
		list(res).performItemClick(list(res).getAdapter().getView(foot, null, list(res)), foot, 0); // the row, not its button
		assertNull(shadowOf(res).peekNextStartedActivity());
		// Only the footer's button starts the form.
		res.findViewById(R.id.btnLoadMore).performClick();
		WineDetailActivity d = follow(res, WineDetailActivity.class);
		click(d, R.id.button2);
		waitForToast("酒名不能为空");

		type(d, R.id.tvWineName, "自酿干红");
		click(d, R.id.tvWineYear);
		// The dialog's list is tapped at its second child; the form must then show the year 2015.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		assertEquals("2015年", txt(d, R.id.tvWineYear));

		// One 300x400 PNG serves both album picks.
		Uri album = Uri.fromFile(png(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
		// The camera answer carries a 1600x1000 bitmap in the data extra; it must be stored 800 px
		// wide, half its width.
		addPicture(d, R.id.frontImageGrid, new Intent().putExtra("data", Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888)));
		addPicture(d, R.id.backImageGrid, new Intent().setData(album));
		addPicture(d, R.id.otherImageGrid, new Intent().setData(album));
		ViewGroup other = (ViewGroup) d.findViewById(R.id.otherImageGrid);
		View pic = other.getChildAt(0).findViewById(R.id.wineDetailImage);
		// A long press shows the delete badge beside the picture.
		pic.performLongClick();
		((ViewGroup) pic.getParent()).getChildAt(1).performClick(); // the badge
		// Deleting the only other picture leaves just the add cell.
		assertEquals(1, other.getChildCount());

		click(d, R.id.button2);
		waitForToast("添加成功");
		waitFor(() -> slot.findViewById(R.id.bottleContainer).getVisibility() == View.VISIBLE);
		JSONObject w = cabinetWine(jgd);
		assertEquals("自酿干红", w.getString("wine_name"));
		assertEquals("2015年", w.getString("year"));
		JSONArray images = w.getJSONArray("images");
		// Only the front and back pictures remain, with types 1 and 2 in that order.
		assertEquals(2, images.length());
		assertEquals("1", images.getJSONObject(0).getString("type"));
		assertEquals("2", images.getJSONObject(1).getString("type"));
		try (InputStream in = new URL(images.getJSONObject(0).getString("image_url")).openStream()) {
			assertEquals(800, BitmapFactory.decodeStream(in).getWidth());
		}
	}

	/**
	 * Opens WineDetailActivity with the given extras and screen type, without going through a
	 * scan.
	 */
	private static WineDetailActivity form(Intent extras, int type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WineDetailActivity.class).putExtras(extras).putExtra("type", type);
		return Robolectric.buildActivity(WineDetailActivity.class, i).setup().get();
	}

	@Test
	public void addFormWithoutAWineSendsWhatIsTypedAndAFailedSendLeavesNoDialog() throws Exception {
		JGDetailZoomableActivity jgd = cabinet();
		// The cabinet extras plus row 1 make a form for a slot, with the name field editable.
		WineDetailActivity slot = form(new Intent().putExtras(jgd.getIntent()).putExtra("row", 1), WineDetailActivity.TYPE_ADD_WINE);
		assertTrue(slot.findViewById(R.id.tvWineName).isEnabled());
		type(slot, R.id.tvWineName, "自酿干红");
		click(slot, R.id.button2);
		waitFor(slot::isFinishing);
		assertEquals("自酿干红", cabinetWine(jgd).getString("wine_name"));

		// subType 3 with no cabinet saves into the list the history request reads with 3.
		WineDetailActivity drunk = form(new Intent().putExtra("subType", 3), WineDetailActivity.TYPE_ADD_WINE);
		type(drunk, R.id.tvWineName, "自酿桃红");
		click(drunk, R.id.button2);
		waitFor(drunk::isFinishing);
		assertEquals("自酿桃红", get(Request.REQUEST_WINE_HISTORY, token, "3").getJSONArray("object").getJSONObject(0).getString("wine_name"));

		for (int t : new int[] { WineDetailActivity.TYPE_ADD_WINE, WineDetailActivity.TYPE_SELF_DEFINE_WINE }) { // no cabinet given
			WineDetailActivity d = form(new Intent(), t);
			type(d, R.id.tvWineName, "自酿干红");
			click(d, R.id.button2);
			// The progress dialog must not stay open after the send fails.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void drunkListAddsShowsBuysAndDeletesAScannedWine() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.navPersonal);
		click(main, R.id.favLayout);
		WineHistoryAndFocusActivity h = follow(main, WineHistoryAndFocusActivity.class);
		ViewGroup box = (ViewGroup) ((PullToRefreshScrollView) h.findViewById(R.id.pullToFreshScrollView)).getRefreshableView().getChildAt(0);
		// The box holds the wine grid first and, while empty, a hint after it, so two children
		// mean empty and one means wines are shown.
		ViewGroup grid = (ViewGroup) box.getChildAt(0);
		waitFor(() -> box.getChildCount() == 2);
		assertEquals("空空如也，请点击右上方“添加”按钮", ((TextView) box.getChildAt(1)).getText().toString());

		click(h, R.id.button2);
		click(pick(scan(h, RED)), R.id.button2);
		waitForToast("添加成功");
		waitFor(() -> grid.getChildCount() == 1);
		assertEquals(1, box.getChildCount());
		View item = grid.getChildAt(0);
		assertEquals("长城干红葡萄酒", text(item, R.id.wineName));
		// The wine lands in list 3 only, not in list 2.
		assertEquals(1, get(Request.REQUEST_WINE_HISTORY, token, "3").getJSONArray("object").length());
		assertEquals(0, get(Request.REQUEST_WINE_HISTORY, token, "2").getJSONArray("object").length());

		item.findViewById(R.id.btnBuy).performClick();
		Intent web = shadowOf(h).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").contains("goods.php"));
		assertEquals("jtt", web.getStringExtra("url_type")); // the shop page: WebActivity posts the account

		item.findViewById(R.id.contentLayout).performLongClick();
		// The popup's content view itself carries the delete action.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButton).performClick();
		waitForToast("删除成功");
		assertEquals(0, grid.getChildCount());
		assertEquals(2, box.getChildCount());
	}

	@Test
	public void scannedInviteLinkFillsTheInviteCodeField() throws Exception {
		frame("http://www.shop.example/appDownload.php?invite_code=VIP888", true);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(reg, R.id.imgInviteCodeScan);
		MipcaActivityCapture cap = follow(reg, MipcaActivityCapture.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The capture screen finishes without starting anything, so returnResult carries the code
		// back.
		assertTrue(cap.isFinishing());
		assertNull(shadowOf(cap).peekNextStartedActivity());
		returnResult(reg, cap);
		assertEquals("VIP888", txt(reg, R.id.txtInviteCode));

		login();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// viewInviteCode is the click handler, called with a null view.
		info.viewInviteCode(null);
		InviteCodeActivity invite = follow(info, InviteCodeActivity.class);
		((ViewGroup) invite.findViewById(R.id.txtInviteCode).getParent()).getChildAt(1).performClick(); // 扫一扫
		cap = follow(invite, MipcaActivityCapture.class);
		shadowOf(Looper.getMainLooper()).idle();
		returnResult(invite, cap);
		assertEquals("VIP888", txt(invite, R.id.txtInviteCode));
	}

	@Test
	public void decodesQrAndBarCodePictures() throws Exception {
		frame("红酒窝 http://x.example/d?invite_code=VIP888", true);
		assertEquals("红酒窝 http://x.example/d?invite_code=VIP888", MipcaActivityCapture.decode(CameraManager.getPreviewFrame()));
		frame("3760123450010", false);
		assertEquals("3760123450010", MipcaActivityCapture.decode(CameraManager.getPreviewFrame()));
	}

	@Test
	public void scannerWaitsForACodeThenHandsOnAllItsExtras() throws Exception {
		JGItem jg = new JGItem();
		jg.setJgID("42");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class)
				.putExtra("row", 1).putExtra("column", 2).putExtra("jgbean", jg).putExtra("subType", 3)
				.putExtra("activity_name", WriteCommentActivity.class.getName());
		MipcaActivityCapture cap = Robolectric.buildActivity(MipcaActivityCapture.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无法打开相机", txt(cap, R.id.tvScanHint));

		Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		white.eraseColor(0xffffffff);
		// A blank white picture holds no code to find.
		System.setProperty(CameraManager.FRAME_PROPERTY, png(white).getPath());
		cap = Robolectric.buildActivity(MipcaActivityCapture.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("没有识别到二维码或条形码，请对准后重试", txt(cap, R.id.tvScanHint));
		assertFalse(cap.isFinishing());
		assertNull(shadowOf(cap).peekNextStartedActivity());

		frame(RED, false);
		// Only the frame changes; advancing the looper a second lets the same scanner try again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(cap.isFinishing());
		Intent next = shadowOf(cap).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(RED, next.getStringExtra("qrcode"));
		assertEquals(1, next.getIntExtra("row", 0));
		assertEquals(2, next.getIntExtra("column", 0));
		assertEquals(3, next.getIntExtra("subType", 0));
		assertEquals("42", ((JGItem) next.getSerializableExtra("jgbean")).getJgID());
		assertEquals(WriteCommentActivity.class.getName(), next.getStringExtra("activity_name"));
		// The scanned picture is kept on the app object.
		assertNotNull(MyApp.getInstance().getQrCodeBmp());
	}
}
