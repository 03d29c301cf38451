package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.SharedPref;
import com.welbefen.jtt.utils.WebRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import wineserver.WineServer;

/** Starts the server stand-in once per sandbox and points the app at it; helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The field is static, so one server serves all tests in this class loader. Port 0 lets it
	 * pick a free port.
	 */
	protected static final WineServer server = startServer();

	private static WineServer startServer() {
		WineServer s = WineServer.start(0);
		// This property points the app's requests at the server just started.
		System.setProperty("jtt.server", s.url());
		return s;
	}

	/**
	 * The list belongs to one test instance, so each test ends only the activities it created.
	 */
	private final List<Activity> created = new ArrayList<>();

	/** Notes each activity the test starts, so that it can end them as Android would. */
	@Before
	public void trackActivities() {
		MyApp.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {
				created.add(a);
			}

			public void onActivityStarted(Activity a) {}

			public void onActivityResumed(Activity a) {}

			public void onActivityPaused(Activity a) {}

			public void onActivityStopped(Activity a) {}

			public void onActivitySaveInstanceState(Activity a, Bundle state) {}

			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** Destroys the test's activities, so that none of their timers reaches into the next test. */
	@After
	public void destroyActivities() {
		// Activities already destroyed are skipped. The idle call then runs whatever their
		// destruction posted.
		for (Activity a : created)
			if (!a.isDestroyed())
				InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock going on with real time, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The wait gives up after 20 s of real time. Between 10 ms looper steps it sleeps 10 ms,
		// so that replies from other threads can arrive.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the activity the given one started last, as Android would, and checks its class. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// This consumes the intent, so the next follow sees the activity started after it.
		shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands the finished child's result back to the parent that started it for a result. */
	protected static void returnResult(Activity parent, Activity child) {
		ShadowActivity sc = shadowOf(child);
		// The parent's next activity started for a result is taken to be this child.
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		shadowOf(parent).receiveResult(started.intent, sc.getResultCode(), sc.getResultIntent());
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
		// Running the looper here lets the work the click posted take effect before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static JSONObject get(String url, String... params) throws Exception {
		return new JSONObject(WebRequest.sendGet(Request.buildRequestUrl(url, params)));
	}

	/** Registers an account on the server through its SMS code. */
	protected static void register(String phone, String password) throws Exception {
		get(Request.REQUEST_GET_CHECKWORD, phone, "1");
		// The code is whatever the server sent last for this phone. The invite code is left empty.
		assertEquals(1, get(Request.REQUEST_REGISTER, phone, password, "", server.lastCode(phone)).getInt("result"));
	}

	/** The state LoginActivity leaves after a successful login (token, saved name and password, user row). */
	protected static String loginAs(String phone, String password) throws Exception {
		String token = get(Request.REQUEST_LOGIN, phone, password).getString("object");
		SharedPref spf = new SharedPref(MyApp.getInstance());
		spf.setString("user_name", phone);
		spf.setString("password", password);
		spf.setString("token", token);
		new com.welbefen.jtt.db.DBHelper(MyApp.getInstance())
				.executeSQL("insert into tb_user_info(user_account) values ('" + phone + "')");
		MyApp.getInstance().isLogin = true;
		return token;
	}

	private static int phones = 0;

	/** A new phone number for each account a test makes. */
	protected static String newPhone() {
		// The number is "139" plus 8 digits, 11 in all. The counter keeps two calls in the same
		// microsecond apart.
		return "139" + String.format("%08d", (System.nanoTime() / 1000 + phones++) % 100000000L);
	}
}
