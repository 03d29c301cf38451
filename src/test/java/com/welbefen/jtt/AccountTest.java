/*
 * Robolectric tests that drive the launch, login, register, password-recovery and password-change
 * screens against the local server started by AppTestBase. Each test makes a fresh phone number,
 * usually registers it with direct server calls, then types, clicks, waits for toasts and follows
 * each started intent into the next screen. Several tests note the server's request count before
 * acting, then check that no later request address contains "password=".
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.ui.GetBackPwdActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.ModifyPwdActivity;
import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.ui.RegisterActivity;
import com.welbefen.jtt.ui.UserInfoActivity;
import com.welbefen.jtt.ui.WelcomeActivity;
import com.welbefen.jtt.utils.SharedPref;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Launch, log in, register, recover and change the password, against the server stand-in. */
public class AccountTest extends AppTestBase {
	/**
	 * Meets the 6-16 character rule of letters, digits and underscores that registration enforces.
	 */
	private static final String PWD = "wine_123";

	/**
	 * Stores a saved account and version so WelcomeActivity tries an automatic login and a version
	 * check at startup.
	 */
	private WelcomeActivity launchWith(String phone, String password) {
		SharedPref spf = new SharedPref(MyApp.getInstance());
		spf.setString("version_name", "1.0");
		spf.setString("user_name", phone);
		spf.setString("password", password);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Waits until the welcome screen has started its next screen, the result of its login
		// attempt.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return welcome;
	}

	/** Login, register and the password changes send the password as a form, never in a request's address. */
	private static void assertNoPasswordInAddressesSince(int mark) {
		List<String> targets = server.requestTargets();
		assertTrue(targets.size() > mark);
		for (String target : targets.subList(mark, targets.size()))
			assertFalse(target, target.contains("password="));
	}

	@Test
	public void launchLogsInWithSavedAccountAndNotesNewerVersion() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		// The server reports 2.0 against the saved 1.0, so update flags are expected; finally
		// restores 1.0 for the other tests.
		server.setLatestVersion("2.0");
		int mark = server.requestTargets().size();
		try {
			WelcomeActivity welcome = launchWith(phone, PWD);
			follow(welcome, MainActivity.class);
			assertNoPasswordInAddressesSince(mark);
			SharedPref spf = new SharedPref(welcome);
			assertTrue(MyApp.getInstance().isLogin);
			assertFalse(spf.getString("token", "").isEmpty());
			assertTrue(spf.getBoolean("is_need_update", false));
			assertEquals("2.0", spf.getString("new_version_name", ""));
			assertFalse(spf.getString("down_load_url", "").isEmpty());
		} finally {
			server.setLatestVersion("1.0");
		}
	}

	@Test
	public void launchWithWrongSavedPasswordOpensLogin() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		WelcomeActivity welcome = launchWith(phone, "other_456");
		follow(welcome, LoginActivity.class);
		assertFalse(MyApp.getInstance().isLogin);
		// Reading with a default of true shows the flag was actually written as false.
		assertFalse(new SharedPref(welcome).getBoolean("is_need_update", true));
	}

	@Test
	public void launchWithoutNetworkSaysSoAndCloses() {
		ConnectivityManager cm = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the welcome screen find no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The dialog's message is looked up through its window's decor view.
		assertEquals("请检查网络后重新登陆", text(dlg.getWindow().getDecorView(), R.id.content));
		dlg.findViewById(R.id.button).performClick();
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void welcomeClosedDuringTheWaitOpensNothing() {
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// A non-empty version_name shows the welcome screen's startup ran; the screen is then
		// destroyed while it waits.
		waitFor(() -> !"".equals(new SharedPref(c.get()).getString("version_name", "")));
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After 3 simulated seconds of looper time, nothing may have been started.
		assertNull(shadowOf(c.get()).peekNextStartedActivity());
	}

	@Test
	public void loginChecksFieldsAndPassword() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		int mark = server.requestTargets().size();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Clicking with both fields empty must fail before any login attempt.
		click(login, R.id.doLogin);
		waitForToast("用户名或密码不能为空");

		type(login, R.id.txtLoginName, phone);
		type(login, R.id.txtLoginPwd, "other_456");
		click(login, R.id.doLogin);
		waitForToast("登陆失败:用户名或密码错误");

		type(login, R.id.txtLoginPwd, PWD);
		click(login, R.id.doLogin);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		follow(login, MainActivity.class);
		assertNoPasswordInAddressesSince(mark);
		assertFalse(new SharedPref(login).getString("token", "").isEmpty());
		// A successful login also stores the account in tb_user_info.
		assertEquals(phone, new DBHelper(login).getOneRecord("select * from tb_user_info").get("user_account"));
	}

	@Test
	public void registerFromLoginThenLogsInByItself() throws Exception {
		int mark = server.requestTargets().size();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The view argument is unused, so null stands in for the click.
		login.doRegister(null);
		RegisterActivity reg = follow(login, RegisterActivity.class);

		// This number is expected to be registered on the server already.
		type(reg, R.id.txtPhoneNumber, "13800000000");
		click(reg, R.id.btnGetCheckword);
		waitForToast("错误:该手机号已注册");

		String phone = newPhone();
		type(reg, R.id.txtPhoneNumber, phone);
		click(reg, R.id.btnGetCheckword);
		waitForToast("验证码已发送");
		String code = server.lastCode(phone);
		// Picks a code sure to differ from the real one, so the check must fail.
		type(reg, R.id.txtCheckword, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.button2);
		waitForToast("错误:验证码错误");

		type(reg, R.id.txtCheckword, code);
		click(reg, R.id.button2);
		// The password step appears only after the code is accepted.
		waitFor(() -> reg.findViewById(R.id.btnRegister).isShown());
		type(reg, R.id.txtPassword, "abc");
		click(reg, R.id.btnRegister);
		// "abc" is too short for the 6-16 rule.
		waitForToast("密码只能由数字、字母及下划线组成长度为6-16位");

		type(reg, R.id.txtPassword, PWD);
		type(reg, R.id.txtInviteCode, "VIP888");
		click(reg, R.id.btnRegister);
		waitFor(reg::isFinishing);
		// The finished register screen's result is handed to login, which then logs in by itself.
		returnResult(login, reg);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		follow(login, MainActivity.class);
		assertTrue(MyApp.getInstance().isLogin);
		assertNoPasswordInAddressesSince(mark);
	}

	@Test
	public void recoveredPasswordReplacesTheOldOne() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		int mark = server.requestTargets().size();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.getBackPwd(null);
		GetBackPwdActivity back = follow(login, GetBackPwdActivity.class);
		type(back, R.id.txtPhoneNumber, phone);
		click(back, R.id.btnGetCheckword);
		waitForToast("验证码已发送");
		type(back, R.id.txtCheckword, server.lastCode(phone));
		click(back, R.id.button2);
		waitFor(() -> back.findViewById(R.id.btnRegister).isShown());
		type(back, R.id.txtPassword, "new_pwd_789");
		click(back, R.id.btnRegister);
		waitForToast("密码修改成功，请重新登陆");

		LoginActivity again = follow(back, LoginActivity.class);
		type(again, R.id.txtLoginName, phone);
		// After recovery the old password must fail.
		type(again, R.id.txtLoginPwd, PWD);
		click(again, R.id.doLogin);
		waitForToast("登陆失败:用户名或密码错误");
		type(again, R.id.txtLoginPwd, "new_pwd_789");
		click(again, R.id.doLogin);
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		follow(again, MainActivity.class);
		assertNoPasswordInAddressesSince(mark);
	}

	@Test
	public void changePasswordChecksTheOldOneFirst() throws Exception {
		String phone = newPhone();
		register(phone, PWD);
		loginAs(phone, PWD);
		int mark = server.requestTargets().size();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Opens the change-password screen the way its click handler would.
		info.changePwd(null);
		ModifyPwdActivity modify = follow(info, ModifyPwdActivity.class);
		type(modify, R.id.txtOldPwd, "other_456");
		click(modify, R.id.button2);
		waitForToast("错误:原密码错误");

		type(modify, R.id.txtOldPwd, PWD);
		click(modify, R.id.button2);
		waitFor(() -> modify.findViewById(R.id.txtNewPwd).isShown());
		click(modify, R.id.btnGetCheckword);
		waitForToast("验证码已发送");
		type(modify, R.id.txtCheckword, server.lastCode(phone));
		type(modify, R.id.txtNewPwd, "new_pwd_789");
		click(modify, R.id.button2);
		waitForToast("密码修改成功，请重新登陆");
		follow(modify, LoginActivity.class);
		assertNoPasswordInAddressesSince(mark);
		// A direct login with the new password succeeds on the server.
		assertEquals(1, get(com.welbefen.jtt.utils.Request.REQUEST_LOGIN, phone, "new_pwd_789").getInt("result"));
	}
}
