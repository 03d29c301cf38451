/*
 * Login screen that sends the user name and password to the server and, on success, stores the
 * session and opens MainActivity. On create it empties tb_jiugui, calls finishAllActivity, clears
 * isLogin and restores the saved user name. doLogin and autoLogin check the fields, show a
 * progress dialog and post the login request, and the reply comes back to mHandler as
 * ACTION_LOGIN_FINISH with the response text in msg.obj. When registration returns
 * RESULT_CODE_REGISTER_FINISH, the fields are filled and ACTION_WAIT runs autoLogin after a short
 * delay. A LOGIN_EXIT broadcast closes the screen.
 */
package com.welbefen.jtt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.ui.filter.EditeTextSpaceFilter;
import com.welbefen.jtt.ui.filter.EditeTextUnicodeFilter;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.view.MyProgressDialog;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * 	 功能描述: 登录页面
 */
public class LoginActivity extends BaseActivity {
	/** 登录页面自杀 */
	public static final String LOGIN_EXIT = "login.exit";

	/**
	 * Enables the login button only while both trimmed fields are non-empty, so text made only of
	 * spaces counts as empty.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!"".equals(txtUserName.getText().toString().trim()) && !"".equals(txtPassword.getText().toString().trim())) {
				btnLogin.setEnabled(true);
			} else {
				btnLogin.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Message codes handled by mHandler: the login reply, and the delayed auto-login after
	 * registration.
	 */
	private static final int ACTION_LOGIN_FINISH = 0x11;
	private static final int ACTION_WAIT = 0x13;

	private TextView tvForgetPwd;
	private EditText txtUserName;
	private EditText txtPassword;
	private MyProgressDialog pd;

	private Button btnLogin;

	private TextView registerTopText;

	private ExitReciever reciever;

	// 从main_activtiy哪个链接跳过来进行登录, 用于登录后页面跳转
	private int main_activity_fragment_index = -1;

	private RelativeLayout loginContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// tb_jiugui is emptied every time this screen is created.
		new DBHelper(LoginActivity.this).executeSQL("delete from tb_jiugui");

		// The app is put into a logged-out state while this screen is showing.
		MyApp.getInstance().finishAllActivity();
		MyApp.getInstance().isLogin = false;
		setTitle("登陆");
		initTopButton();
		reciever = new ExitReciever();
		IntentFilter filter = new IntentFilter();
		filter.addAction(LOGIN_EXIT);
		registerReceiver(reciever, filter);
		// The key must match the one read back when MainActivity is started in mHandler.
		main_activity_fragment_index = this.getIntent().getIntExtra("etra_mainactivity_fragment_index", -1);
		initView();
		// Pre-fills the last user name that logged in successfully, or leaves it empty if none was
		// saved.
		txtUserName.setText(spf.getString("user_name", ""));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(reciever);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_LOGIN_FINISH: {
				// The dialog is dismissed before the reply is examined, so it closes on every
				// outcome, including a parse failure.
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				String ret = (String) msg.obj;
				// A null reply is treated as a network failure: the stored token is cleared and
				// the user stays logged out.
				if (ret == null) {
					// 取消用户登录状态
					MyApp.getInstance().isLogin = false;
					spf.setString("token", "");
					Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject object = new JSONObject(ret);
						// Only result 1 counts as success, and "object" then holds the token; any
						// other value shows the server's "message".
						if (object.getInt("result") == 1) {
							spf.setString("user_name", txtUserName.getText().toString().trim());
							spf.setString("password", txtPassword.getText().toString().trim());
							spf.setString("token", object.getString("object"));

							DBHelper db = new DBHelper(LoginActivity.this);
							// 单引号转义, 避免拼接 SQL 出错
							HashMap<String, String> map = db.getOneRecord("select * from tb_user_info where user_account='"
									+ spf.getString("user_name", "").replace("'", "''") + "'");
							// The whole table is cleared only when a row for this account already
							// exists; in either case one new row for the account is then inserted.
							if (map != null && map.size() > 0) {
								db.executeSQL("delete from tb_user_info");
							}
							db.executeSQL("insert into tb_user_info(user_account) values ('"
									+ spf.getString("user_name", "").replace("'", "''") + "')");

							// Open screens and any existing main activity are closed so that the
							// MainActivity started below is the only one left.
							MyApp.getInstance().finishAllActivity();
							if(MyApp.getInstance().mMainActivity != null){
								MyApp.getInstance().mMainActivity.finish();
								MyApp.getInstance().mMainActivity = null;
							}
							
							MyApp.getInstance().isLogin = true;
							// Sets is_need_fresh in the preferences before MainActivity opens.
							spf.setBoolean("is_need_fresh", true);
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, MainActivity.class);
							intent.putExtra(
									"etra_mainactivity_fragment_index",
									LoginActivity.this.main_activity_fragment_index);
							startActivity(intent);
							// Lets a caller that started this screen for a result see that login
							// finished.
							setResult(ResultCode.RESULT_CODE_LOGIN_FINISH);
							LoginActivity.this.finish();

						} else {
							// 取消用户登录状态
							MyApp.getInstance().isLogin = false;
							spf.setString("token", "");
							Toast.makeText(LoginActivity.this,
									"登陆失败:" + object.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(LoginActivity.this, "异常:" + e.getMessage()
								, Toast.LENGTH_SHORT).show();
					}

				}
				break;
			}
			case ACTION_WAIT: {
				// Reached from onActivityResult once the registered account's fields have been
				// filled in.
				autoLogin();
				break;
			}
			}
		}
	};

	// 检查是否需要自动登录
	private void checkLogin() {
		// If the intent carries a "bundle", its name and password are put into the fields and
		// login starts right away.
		Bundle b = getIntent().getBundleExtra("bundle");
		if (b != null) {
			// 自动登录
			txtUserName.setText(b.getString("name"));
			txtPassword.setText(b.getString("password"));
			autoLogin();
		}
	}

	private void initView() {
		this.loginContainer = (RelativeLayout) this.findViewById(R.id.c);
		ViewGroup.LayoutParams p1 = loginContainer.getLayoutParams();
		// The container takes nine tenths of the screen width; for example, 1080 px gives 972 px.
		p1.width = dm.widthPixels * 9 / 10;
		tvForgetPwd = (TextView) this.findViewById(R.id.forgetPwd);
		tvForgetPwd.setText(Html.fromHtml("<u>" + getResources().getString(R.string.forget_pwd) + "</u>"));
		txtUserName = (EditText) findViewById(R.id.txtLoginName);
		txtPassword = (EditText) findViewById(R.id.txtLoginPwd);
		registerTopText = (TextView) findViewById(R.id.doRegister_top_text);
		registerTopText.setText("新用户注册，可以获得50元红包。");
		btnLogin = (Button) this.findViewById(R.id.doLogin);
		btnLogin.setEnabled(true);

		// Both fields share the same two custom filters and a 16-character limit.
		txtPassword.setFilters(new InputFilter[] { new EditeTextSpaceFilter(),
				new EditeTextUnicodeFilter(), new InputFilter.LengthFilter(16) });
		txtUserName.setFilters(new InputFilter[] {
				new EditeTextSpaceFilter(), new EditeTextUnicodeFilter(),
				new InputFilter.LengthFilter(16) });
	}

	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		button1.setText(getResources().getString(R.string._return));
		// The return button is hidden, and "跳过" opens MainActivity without logging in, so isLogin
		// stays false.
		button1.setVisibility(View.GONE);
		button2.setText("跳过");
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				LoginActivity.this.finish();
			}
		});
		button2.setVisibility(View.VISIBLE);
	}

	// 执行自动登录
	public void autoLogin() {

		// The check repeats doLogin's because this method is also reached from ACTION_WAIT and
		// checkLogin.
		if (!txtUserName.getText().toString().trim().equals("")
				&& !"".equals(txtPassword.getText().toString().trim())) {

			pd = new MyProgressDialog(LoginActivity.this, "请稍后,正在登陆...",
					400, 400);
			// The dialog cannot be cancelled, so it stays until the ACTION_LOGIN_FINISH branch
			// dismisses it, which stops a second request while one is pending.
			pd.setCancelable(false);
			pd.show();

			// 执行请求
			String url = Request
					.buildRequestUrl(
							Request.REQUEST_LOGIN,
							new String[] { txtUserName.getText().toString()
									.trim(),
									txtPassword.getText().toString().trim() });
			// The reply is delivered to mHandler under ACTION_LOGIN_FINISH.
			RequestExecutor.getInstance().executorPost(url, mHandler,
					ACTION_LOGIN_FINISH);

		} else {

			Toast.makeText(LoginActivity.this, "用户名或密码不能为空",
					Toast.LENGTH_SHORT).show();
		}
	}

	// 登陆
	public void doLogin(View v) {

		// 用户名或密码为空。
		if (txtUserName.getText().toString().trim().equals("")
				|| txtPassword.getText().toString().trim().equals("")) {
			Toast.makeText(LoginActivity.this, "用户名或密码不能为空",
					Toast.LENGTH_SHORT).show();
		} else {
			autoLogin();
		}
	}

	public void doRegister(View v) {
		Intent i = new Intent();
		// Registration opens with type 100, and its result is handled in onActivityResult.
		i.putExtra("type", 100);
		i.setClass(LoginActivity.this, RegisterActivity.class);
		startActivityForResult(i, RequestCode.REQUEST_CODE_REGISTER);
	}

	/**
	 * 取回密码
	 * 
	 * @param v
	 */
	public void getBackPwd(View v) {
		Intent it = new Intent();
		it.setClass(this, GetBackPwdActivity.class);
		startActivity(it);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a finished registration is handled, and in that case data is read without a null
		// check.
		if (requestCode == RequestCode.REQUEST_CODE_REGISTER && resultCode == ResultCode.RESULT_CODE_REGISTER_FINISH) {
			String username = data.getStringExtra("username");
			String password = data.getStringExtra("password");
			txtUserName.setText(username);
			txtPassword.setText(password);
			// The 100 ms delay has the handler run autoLogin after the registered credentials are
			// in the fields.
			mHandler.sendEmptyMessageDelayed(ACTION_WAIT, 100);
		}
	}

	private class ExitReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the LOGIN_EXIT action closes the screen.
			if (LOGIN_EXIT.equals(action)) {
				LoginActivity.this.finish();
			}
		}
	}
}
