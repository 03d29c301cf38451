/*
 * Changes the password in two steps inside a ViewFlipper: page one checks the old password, and
 * page two takes an SMS check code and the new password. button2 moves forward by posting either
 * the user name with the old password, or the user name with the new password and the code;
 * button1 goes back or closes the screen. Every network reply arrives in mHandler with msg.what
 * set to the action constant and the response text in msg.obj. mHandler dismisses the progress
 * dialog and needs JSON "result" 1 before it acts. Code-resend countdowns run separately through
 * timeHandler, one message per second.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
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

public class ModifyPwdActivity extends BaseActivity {
	private static enum State {NONE, REQUEST_CHECKWORD, REGISTER}
	private State currentState = State.NONE;
	public static String QR_CODE = "qrCode";
	private static final int ACTION_REQUEST_CHECKWORD = 0x300;//请求得到手机验证码
	private static final int ACTION_MODIFY_FINISH = 0x301;	//完成修改
	private static final int ACTION_CHECK_CHECKWORD = 0x302;	//验证手机验证码
	private static final int ACTION_CHECK_OLD_PWD = 0x303;	//验证旧密码
	/**
	 * Message code used only by timeHandler, kept apart from the request actions that mHandler
	 * handles.
	 */
	private static final int ACTION_GETCHECKWORD_INTERVAL = 0x1000;	//时间间隔 
	private static final int GET_CHECKWORD_INTERVAL = 45;	//时间间隔
	private EditText txtCheckword;
	private EditText txtNewPwd;
	private EditText txtInviteCode;
	private Button btnGetCheckword;
	private Button btnRegister;
	private MyProgressDialog pdlg;
	/**
	 * A null obj is shown as a network error; otherwise the reply is parsed as JSON, and a
	 * "result" other than 1 shows the server's "message" without reaching the action switch.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
			if (msg.obj == null) {
				Toast.makeText(ModifyPwdActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String ret = (String)msg.obj;
					JSONObject object = new JSONObject(ret);
					if (object.getInt("result") != 1) {
						Toast.makeText(ModifyPwdActivity.this, "错误:"+object.get("message"), Toast.LENGTH_SHORT).show();
					} else {
						switch (msg.what) {
							case ACTION_REQUEST_CHECKWORD:
								// Starts the 45-second lockout: the button shows 45 with the
								// suffix and is disabled, and the first tick, carrying 45, fires
								// one second later.
								btnGetCheckword.setText(GET_CHECKWORD_INTERVAL+COUNTDOWN_SUFFIX);
								btnGetCheckword.setEnabled(false);
								Message m = new Message();
								m.what = ACTION_GETCHECKWORD_INTERVAL;
								m.obj = GET_CHECKWORD_INTERVAL;
								timeHandler.sendMessageDelayed(m, 1000);
								Toast.makeText(ModifyPwdActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
								break;
							case ACTION_MODIFY_FINISH:
								Toast.makeText(ModifyPwdActivity.this, "密码修改成功，请重新登陆", Toast.LENGTH_SHORT).show();
								// On success it finishes the tracked activities and the main
								// screen, blanks the saved "password" key (the one MainActivity
								// uses for the web URL), and opens login.
								MyApp.getInstance().finishAllActivity();
								if (MyApp.getInstance().mMainActivity != null)  {
									MyApp.getInstance().mMainActivity.finish();
									MyApp.getInstance().mMainActivity = null;
								}
								spf.setString("password", "");
								Intent intent = new Intent();
								intent.setClass(ModifyPwdActivity.this, LoginActivity.class);
								ModifyPwdActivity.this.startActivity(intent);
								ModifyPwdActivity.this.finish();
								break;
							// The old password was accepted: slide to the second page and relabel
							// the buttons as back and submit.
							case ACTION_CHECK_OLD_PWD:
								//将屏幕向左滚动,显示下一个子view
								mFlipper.setInAnimation(AnimationUtils.loadAnimation(ModifyPwdActivity.this, R.anim.in_right_left));  
								mFlipper.setOutAnimation(AnimationUtils.loadAnimation(ModifyPwdActivity.this, R.anim.out_right_left));
								mFlipper.showNext();
								button1.setText("上一步");
								button2.setText("提交");
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ModifyPwdActivity.this, "exception:"+e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};
	};
	private static final String COUNTDOWN_SUFFIX = "秒后重新获取";
	private Handler timeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Each tick carries the seconds left and decrements them: a tick with 45 shows 44, and
			// so on, until the tick with 1 reaches 0 and restores the label and the button.
			int time = (Integer) msg.obj;
			if (--time <= 0) {
				// Drops any tick still queued so the reset is not overwritten by a later tick.
				timeHandler.removeMessages(ACTION_GETCHECKWORD_INTERVAL);
				btnGetCheckword.setText(ModifyPwdActivity.this.getResources()
						.getString(R.string.register_get_checkword));
				btnGetCheckword.setEnabled(true);
            } else {
            	btnGetCheckword.setText(time + COUNTDOWN_SUFFIX);
            	Message m = new Message();
				m.what = ACTION_GETCHECKWORD_INTERVAL;
				m.obj = time;
				timeHandler.sendMessageDelayed(m, 1000);
            }
		};
	};
	
	private Button button1;
	private Button button2;
	
	private ViewFlipper mFlipper;
	private View oldPwd, newPwd;
	private EditText txtOldPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_view);
		this.setTitle("修改密码");
		
		initView();
		initTopButton();
	}

	private void initView() {
		mFlipper = (ViewFlipper)findViewById(R.id.mFlipper);
		// Pages are inflated without a parent and added in order, so the old-password page is
		// shown first.
		oldPwd = getLayoutInflater().inflate(R.layout.old_pwd, null);
		newPwd = getLayoutInflater().inflate(R.layout.new_pwd, null);
		mFlipper.addView(oldPwd);
		mFlipper.addView(newPwd);

		txtOldPwd = (EditText)oldPwd.findViewById(R.id.txtOldPwd);
		txtCheckword = (EditText)newPwd.findViewById(R.id.txtCheckword);
		txtNewPwd = (EditText)newPwd.findViewById(R.id.txtNewPwd);
		btnGetCheckword = (Button)newPwd.findViewById(R.id.btnGetCheckword);

		// Both password fields take the space and unicode filters and at most 16 characters; the
		// check-code field is not filtered.
		txtOldPwd.setFilters(new InputFilter[]{new EditeTextSpaceFilter(), new EditeTextUnicodeFilter(), new InputFilter.LengthFilter(16)});
		txtNewPwd.setFilters(new InputFilter[]{new EditeTextSpaceFilter(), new EditeTextUnicodeFilter(), new InputFilter.LengthFilter(16)});
	}
	
	private void initTopButton() {
		button1 = (Button)findViewById(R.id.button1);
		button2 = (Button)findViewById(R.id.button2);
		
		button1.setText(getResources().getString(R.string._return));
		button2.setText("下一步");
		
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On page one it closes the screen; on page two it slides back and restores the
				// first page's labels.
				if (mFlipper.getCurrentView() == oldPwd) {
					ModifyPwdActivity.this.finish();
				} else {
					//上一步操作
					//将屏幕向右滚动,显示上一个子view
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(ModifyPwdActivity.this, R.anim.in_left_right));  
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(ModifyPwdActivity.this, R.anim.out_left_right));
					mFlipper.showPrevious();
					button1.setText(getResources().getString(R.string._return));
					button2.setText("下一步");
					button2.setVisibility(View.VISIBLE);
				}
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFlipper.getCurrentView() == oldPwd) {
					// An empty old password is rejected here, before the format check in
					// checkOldPwd.
					if (txtOldPwd.getText().toString().trim().equals("")) {
						Toast.makeText(ModifyPwdActivity.this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					//下一步操作
					checkOldPwd();
				} else if (mFlipper.getCurrentView() == newPwd) {
					//完成
					if (txtNewPwd.getText().toString().trim().equals("") 
							|| "".equals(txtCheckword.getText().toString().trim())) {
						Toast.makeText(ModifyPwdActivity.this, "密码或验证不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					// Passwords that Utils.isPasswordAvaliable rejects get a toast stating the
					// rule: digits, letters and underscore, 6–16 characters.
					if (!Utils.isPasswordAvaliable(txtNewPwd.getText().toString().trim())) {
						Toast.makeText(ModifyPwdActivity.this, "密码只能由数字、字母及下划线组成长度为6-16位", Toast.LENGTH_SHORT).show();
						return;
					}
					// The dialog cannot be cancelled and stays up until mHandler dismisses it when
					// the reply arrives.
					pdlg = new MyProgressDialog(ModifyPwdActivity.this, "请稍后...",400,400);
					pdlg.setCancelable(false);
					pdlg.show();
					// Tagged ACTION_MODIFY_FINISH, so a successful reply takes the
					// logout-and-relogin branch.
					RequestExecutor.getInstance().executorPost(
						Request.buildRequestUrl(Request.REQUEST_MODIFY_PWD
							, new String[]{spf.getString("user_name", ""), 
								txtNewPwd.getText().toString().trim(), txtCheckword.getText().toString().trim()}),
						mHandler, ModifyPwdActivity.ACTION_MODIFY_FINISH);
				}
			}
		});
		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
	}

	private void checkOldPwd() {
		// Formats that fail this check never reach the server; a passing one is posted tagged
		// ACTION_CHECK_OLD_PWD, whose success flips to page two.
		if (!Utils.isPasswordAvaliable(txtOldPwd.getText().toString().trim())) {
			Toast.makeText(ModifyPwdActivity.this, "密码只能由数字、字母及下划线组成长度为6-16位", Toast.LENGTH_SHORT).show();
			return;
		}
		pdlg = new MyProgressDialog(ModifyPwdActivity.this, "请稍后...",400,400);
		pdlg.setCancelable(false);
		pdlg.show();
		RequestExecutor.getInstance().executorPost(
				Request.buildRequestUrl(Request.REQUEST_CHECK_PWD
					, new String[]{spf.getString("user_name", ""), txtOldPwd.getText().toString().trim()}),
				mHandler, ModifyPwdActivity.ACTION_CHECK_OLD_PWD);
	}
	
	/**
	 * 获取手机验证码
	 */
	public void getCheckword(View v) {
		// Clears any old code, then sends a GET with the user name and "0"; a successful reply
		// starts the countdown.
		txtCheckword.setText("");
		pdlg = new MyProgressDialog(ModifyPwdActivity.this, "请稍后...",400,400);
		pdlg.setCancelable(false);
		pdlg.show();
		RequestExecutor.getInstance().executorGet(
				Request.buildRequestUrl(Request.REQUEST_GET_CHECKWORD
					, new String[]{spf.getString("user_name", ""),"0"}),
				mHandler, ModifyPwdActivity.ACTION_REQUEST_CHECKWORD);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentState = State.NONE;
		// Removes pending ticks so timeHandler does not update the button after the screen is
		// gone.
		timeHandler.removeMessages(ACTION_GETCHECKWORD_INTERVAL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the QR scan returns OK, its "qrcode" extra is copied into the invite-code field.
		if (requestCode == RequestCode.REQUEST_CODE_REGISTER_QRCODE && resultCode == ResultCode.RESULT_CODE_REGISTER_QRCODE_OK) {
			txtInviteCode.setText(data.getExtras().getString("qrcode"));
		}
	}
}
