/*
 * Runs a two-page phone registration inside a ViewFlipper. The first page takes a phone number and
 * an SMS check word, and the second takes a password and an optional invite code. Each network
 * step shows a progress dialog that cannot be cancelled, then passes a URL, mHandler and an action
 * code to RequestExecutor. mHandler parses the JSON reply and, on result 1, uses msg.what to start
 * the resend countdown, move to the password page, or save the credentials and finish. timeHandler
 * runs the once-per-second countdown, and isStoped links it to the text watcher that enables the
 * get-check-word button.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welbefen.jtt.R;
import com.welbefen.jtt.ui.filter.EditeTextSpaceFilter;
import com.welbefen.jtt.ui.filter.EditeTextUnicodeFilter;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyProgressDialog;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements TextWatcher {
	public static String QR_CODE = "qrCode";
	/**
	 * Action codes come back as Message.what, so mHandler can tell which request a reply belongs
	 * to.
	 */
	private static final int ACTION_REQUEST_CHECKWORD = 16;
	private static final int ACTION_REGISTER = 17;
	private static final int ACTION_CHECK_CHECKWORD = 18;
	
	// 45秒后重新获取验证码
	private static final int GET_CHECKWORD_INTERVAL = 45;
	/**
	 * Shown after the remaining seconds, so the button reads, for example, 45 followed by this
	 * text.
	 */
	private static final String RESEND_CHECKWORD_TEXT = "秒后重新获取";
	/**
	 * Used as the what of countdown ticks, so pending ticks can be removed with removeMessages.
	 */
	private static final int ACTION_GETCHECKWORD_INTERVAL = 4096;
	/**
	 * True while no countdown is running; onTextChanged enables the get-check-word button only
	 * when this is true.
	 */
	private boolean isStoped = true;
	private Button btnGetCheckword;
	private EditText txtCheckword;
	private EditText txtPassword;
	private EditText txtPhoneNumber;
	private EditText txtInviteCode;
	private Button btnRegister;
	private View phoneView,pwdView;
	private MyProgressDialog pdlg;
	// 当前状态
	private enum State {
		NONE, REQUEST_CHECKWORD, REGISTER
	}

	private State currentState = State.NONE;
	private ViewFlipper mFlipper;
	private Button button1,button2;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view);
		setTitle("注册");
		initView();
		initTopButton();
	}

	/**
	 * Both pages are added in order, so phoneView shows first and showNext/showPrevious move
	 * between the two.
	 */
	private void initView() {
		mFlipper = (ViewFlipper) findViewById(R.id.mFlipper);
		phoneView = getLayoutInflater().inflate(R.layout.register_phone_view, null);
		pwdView = getLayoutInflater().inflate(R.layout.register_password_view, null);
		mFlipper.addView(phoneView);
		mFlipper.addView(pwdView);
		txtPhoneNumber = (EditText) phoneView.findViewById(R.id.txtPhoneNumber);
		txtCheckword = (EditText) phoneView.findViewById(R.id.txtCheckword);
		txtPassword = (EditText) pwdView.findViewById(R.id.txtPassword);
		txtInviteCode = (EditText) pwdView.findViewById(R.id.txtInviteCode);
		btnRegister = (Button) pwdView
				.findViewById(R.id.btnRegister);
		btnGetCheckword = (Button) phoneView
				.findViewById(R.id.btnGetCheckword);

		txtPhoneNumber.addTextChangedListener(this);
		txtPassword.addTextChangedListener(this);
		txtInviteCode.setFilters(new InputFilter[]{new EditeTextUnicodeFilter()});
		// The 16-character cap matches the 6-16 range in the message that register shows when
		// Utils.isPasswordAvaliable rejects the password.
		txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16),new EditeTextSpaceFilter(),new EditeTextUnicodeFilter()});
		txtPhoneNumber.setFilters(new InputFilter[]{new EditeTextSpaceFilter(),new EditeTextUnicodeFilter()});
		
		
	}

	private void initTopButton() {
		
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button1.setText(getResources().getString(R.string._return));
		button2.setText("下一步");
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the first page this closes the activity. On the second it slides back and
				// restores the label and the next button that the check-word success changed.
				if(mFlipper.getCurrentView()==phoneView) {
					RegisterActivity.this.finish();
				}else{
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(RegisterActivity.this,
							R.anim.in_left_right));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(RegisterActivity.this,
							R.anim.out_left_right));
					mFlipper.showPrevious();
					button1.setText(getResources().getString(R.string._return));
					button2.setVisibility(View.VISIBLE);
				}
				
			}
		});
		button2
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The check word is only verified by the server here; the page advances
						// only after mHandler gets result 1 for ACTION_CHECK_CHECKWORD.
						if(mFlipper.getCurrentView()==phoneView) {
							if(txtCheckword.getText().toString().trim().length() <=0 
									|| txtPhoneNumber.getText().toString().trim().length() <= 0) {
								Toast.makeText(RegisterActivity.this, "请完善信息", Toast.LENGTH_SHORT).show();
								return;
							}
							
							pdlg = new MyProgressDialog(RegisterActivity.this,
									"请稍后...", 400, 400);
							pdlg.setCancelable(false);
							pdlg.show();
							RequestExecutor
									.getInstance()
									.executorGet(
											Request.buildRequestUrl(Request.REQUEST_CHECK_CHECKWORD,
													new String[] { txtPhoneNumber.getText().toString().trim(),txtCheckword.getText().toString().trim() }),
											mHandler, ACTION_CHECK_CHECKWORD);
						}
					}

				});

		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取验证码
	 * 
	 * @param v
	 */
	public void getCheckword(View v) {
		// 清空已输入的验证码
		txtCheckword.setText("");
		pdlg = new MyProgressDialog(RegisterActivity.this, "请稍后...",
				400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		// Sends the trimmed phone number and the literal "1" as URL parameters; a successful reply
		// starts the 45-second countdown.
		RequestExecutor.getInstance().executorGet(
				Request.buildRequestUrl(Request.REQUEST_GET_CHECKWORD,
						new String[] { txtPhoneNumber.getText().toString().trim(),"1" }), mHandler,
				ACTION_REQUEST_CHECKWORD);
	}
	
	/**
	 * Opens the QR scanner with this class name in the extras; the scanned text comes back through
	 * onActivityResult.
	 */
	public void getInviteCode(View view) {
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("activity_name",RegisterActivity.class.getName());
		intent.putExtras(bundle);
		intent.setClass(this, MipcaActivityCapture.class);
		startActivityForResult(intent, RequestCode.REQUEST_CODE_REGISTER_QRCODE);
		
	}
	/**
	 * 注册按钮处理
	 * 
	 * @param view
	 */
	public void register(View view) {
		if(!Utils.isPasswordAvaliable(txtPassword.getText().toString().trim())) {
			Toast.makeText(this, "密码只能由数字、字母及下划线组成长度为6-16位", Toast.LENGTH_SHORT).show();
			return;
		}
		pdlg = new MyProgressDialog(RegisterActivity.this, "请稍后...",
				400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		// The phone number, password, invite code and check word are passed to buildRequestUrl in
		// that order and sent as a POST.
		RequestExecutor
				.getInstance()
				.executorPost(
						Request.buildRequestUrl(Request.REQUEST_REGISTER, new String[] {txtPhoneNumber.getText().toString().trim(),txtPassword.getText().toString().trim(),txtInviteCode.getText().toString().trim(),txtCheckword.getText().toString().trim() }),
						mHandler, ACTION_REGISTER);
	}

	/**
	 * Each tick carries the remaining seconds in msg.obj, subtracts one and posts itself again
	 * after 1000 ms. Starting from 45, the button first shows 44, and it is re-enabled when the
	 * value reaches 0, about 45 seconds after sending.
	 */
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int t = (Integer) msg.obj;
			--t;
			if (t <= 0) {
				timeHandler.removeMessages(ACTION_GETCHECKWORD_INTERVAL);
				
				btnGetCheckword.setText(getResources().getString(
						R.string.register_get_checkword));
				btnGetCheckword.setEnabled(true);
				// With isStoped true again, the next edit of the phone field lets onTextChanged
				// recheck the number.
				isStoped = true;
			} else {
				btnGetCheckword.setText(t
						+ RESEND_CHECKWORD_TEXT);
				Message msg2 = new Message();
				msg2.what = ACTION_GETCHECKWORD_INTERVAL;
				msg2.obj = t;
				timeHandler.sendMessageDelayed(msg2, 1000);
			}
		}
	};

	// 获取数据
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first, so every reply clears it, including failures.
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
			// A null obj counts as a network failure. Otherwise the reply must be JSON with an
			// integer "result"; any value other than 1 shows its "message", and a parse error
			// falls into the catch toast.
			if (msg.obj == null) {
				Toast.makeText(RegisterActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					if (object.getInt("result") != 1) {
						Toast.makeText(RegisterActivity.this,
								"错误:" + object.get("message"),
								Toast.LENGTH_SHORT).show();
					} else {
						switch (msg.what) {
						case ACTION_REQUEST_CHECKWORD:
							// Clearing isStoped keeps onTextChanged from re-enabling the button
							// while the countdown runs.
							isStoped = false;
							btnGetCheckword.setText(GET_CHECKWORD_INTERVAL
									+ RESEND_CHECKWORD_TEXT);
							btnGetCheckword.setEnabled(false);
							Message msg3 = new Message();
							msg3.what = ACTION_GETCHECKWORD_INTERVAL;
							msg3.obj = GET_CHECKWORD_INTERVAL;
							timeHandler.sendMessageDelayed(msg3, 1000);
							Toast.makeText(RegisterActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
							break;
						case ACTION_REGISTER:
							// The trimmed phone number and password are stored in spf and also
							// returned to the caller with RESULT_CODE_REGISTER_FINISH.
							spf.setString("user_name", txtPhoneNumber.getText().toString().trim());
							spf.setString("password", txtPassword.getText().toString().trim());
							Intent intent = new Intent();
							intent.putExtra("username", txtPhoneNumber.getText().toString().trim());
							intent.putExtra("password", txtPassword.getText().toString().trim());
							RegisterActivity.this.setResult(ResultCode.RESULT_CODE_REGISTER_FINISH, intent);
							RegisterActivity.this.finish();
							break;
						case ACTION_CHECK_CHECKWORD:
							mFlipper.setInAnimation(AnimationUtils.loadAnimation(RegisterActivity.this,
									R.anim.in_right_left));
							mFlipper.setOutAnimation(AnimationUtils.loadAnimation(RegisterActivity.this,
									R.anim.out_right_left));
							mFlipper.showNext();
							button1.setText("上一步");
							// The next button is hidden because the password page submits through
							// btnRegister.
							button2.setVisibility(View.GONE);
							break;
						}
					}

				} catch (Exception e) {
					Toast.makeText(RegisterActivity.this,
							"exception:" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}
	};

	protected void onDestroy() {
		super.onDestroy();
		currentState = State.NONE;
		isStoped = true;
		// Removing pending ticks stops timeHandler from updating the button after the activity is
		// destroyed.
		timeHandler.removeMessages(ACTION_GETCHECKWORD_INTERVAL);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Takes the text after "invite_code=" up to the next "&" or to the end. For example,
		// "x?invite_code=AB12&y=1" gives "AB12". If the key is missing, the field is set to empty.
		if (requestCode == RequestCode.REQUEST_CODE_REGISTER_QRCODE && resultCode == ResultCode.RESULT_CODE_REGISTER_QRCODE_OK) {
			String rslt = data.getExtras().getString("qrcode");
			String inviteCode = "";
			if (rslt.indexOf("invite_code") != -1) {
				inviteCode = rslt.substring(rslt.indexOf("invite_code")
						+ "invite_code=".length());
				if (inviteCode.indexOf("&") != -1) {
					inviteCode = inviteCode.substring(0, inviteCode.indexOf("&"));
				}
			}
			txtInviteCode.setText(inviteCode);

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both watched fields call this, and it checks whichever page is showing. The register
		// button needs only a non-empty password; the full password rule is applied in register.
		if(phoneView == mFlipper.getCurrentView()) {
			if(Utils.isPhoneNumber(txtPhoneNumber.getText().toString().trim()) && isStoped) {
				btnGetCheckword.setEnabled(true);
			}else{
				btnGetCheckword.setEnabled(false);
			}
		}else if(pwdView == mFlipper.getCurrentView()) {
			if(txtPassword.getText().length() > 0) {
				btnRegister.setEnabled(true);
			}else{
				btnRegister.setEnabled(false);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
