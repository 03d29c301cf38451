/*
 * Runs a two-step password reset in a ViewFlipper: a phone page where the user requests a check
 * code and submits it for verification, then a password page where the new password is posted.
 * Every server call goes through RequestExecutor with mHandler as the callback and an ACTION_ code
 * as msg.what, and mHandler parses the JSON reply and moves the flow forward by that code. A
 * successful code request starts timeHandler, which reposts itself once a second to run the resend
 * countdown. onTextChanged checks whether a countdown message is pending before it enables the
 * request button. A successful password change asks MyApp to finish all activities and then opens
 * the login screen.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class GetBackPwdActivity extends BaseActivity  implements TextWatcher{
	private ViewFlipper mFlipper;    
    private View phoneView;
    private View pwdView;
    
    /**
     * button1 and button2 are the top bar buttons; button1 acts as return or previous step, and
     * button2 acts as next step only on the phone page.
     */
    private Button button1;
    private Button button2;
    private Button btnRegister;
    
    private EditText txtPhoneNumber;
    private EditText txtCheckword;
    private EditText txtPassword;
    private EditText txtInviteCode;
    
    /**
     * Enabled only when the phone number passes Utils.isPhoneNumber and no countdown tick is
     * pending.
     */
    private Button btnGetCheckword;
    
    //获取验证码
   	private static final int ACTION_REQUEST_CHECKWORD = 16;
   	//提交新密码
   	private static final int ACTION_REGISTER = 17;
   	//检测验证码
   	private static final int ACTION_CHECK_CHECKWORD=18;
   	//验证码倒计时
   	private static final int ACTION_GETCHECKWORD_INTERVAL=0x1000;
   	
   	/**
   	 * Appended to the remaining seconds, so the first display is "45" followed by this suffix.
   	 */
   	private static final String COUNTDOWN_SUFFIX = "秒后重新获取";
    
    private State currentState=State.NONE;//当前状态
    
    /**
     * Holds one progress dialog at a time; mHandler dismisses it and sets it to null on every
     * reply.
     */
    private MyProgressDialog pdlg;
    
    //获取验证码间隔，秒
   	private static final int GET_CHECKWORD_INTERVAL=45;
   	
   	 public static String QR_CODE="qrCode";//邀请码统一字符串
	
	/**
	 * Receives the reply for every request, with msg.what set to the ACTION_ code; a null msg.obj
	 * is reported as a network error.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A reply can arrive after the user has left, so it is ignored once the activity is
			// finishing.
			if(isFinishing()){
				return;
			}
			// The dialog is dismissed before any other check, so error paths also remove it.
			if(pdlg!=null){
				pdlg.dismiss();
				pdlg=null;
			}
			if(msg.obj==null){
				Toast.makeText(GetBackPwdActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String ret=(String)msg.obj;
				JSONObject object=new JSONObject(ret);
				// Any result other than 1 is a failure and shows the server's message; only result
				// 1 reaches the switch.
				if(object.getInt("result")!=1){
					Toast.makeText(GetBackPwdActivity.this, "错误:"+object.get("message"), Toast.LENGTH_SHORT).show();
				}else{
					switch (msg.what) {
					case ACTION_REQUEST_CHECKWORD:
						//发送验证码成功，开始倒计时
						btnGetCheckword.setText(GET_CHECKWORD_INTERVAL+COUNTDOWN_SUFFIX);
						btnGetCheckword.setEnabled(false);
						Message m=new Message();
						m.what=ACTION_GETCHECKWORD_INTERVAL;
						m.obj=GET_CHECKWORD_INTERVAL;
						timeHandler.sendMessageDelayed(m, 1000);
						Toast.makeText(GetBackPwdActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
						break;
					case ACTION_CHECK_CHECKWORD:
						//检测验证码成功
						mFlipper.setInAnimation(AnimationUtils.loadAnimation(GetBackPwdActivity.this, R.anim.in_right_left));
			            mFlipper.setOutAnimation(AnimationUtils.loadAnimation(GetBackPwdActivity.this, R.anim.out_right_left));
			            mFlipper.showNext();
			            button1.setText("上一步");
			            button2.setVisibility(View.GONE);
						break;
					case ACTION_REGISTER:
						//密码修改成功
						Toast.makeText(GetBackPwdActivity.this, "密码修改成功，请重新登陆", Toast.LENGTH_SHORT).show();
						// The saved password no longer matches after the change, so it is cleared
						// before the login screen opens.
						Intent i=new Intent("login.exit");
						sendBroadcast(i);
						MyApp.getInstance().finishAllActivity();
						if(MyApp.getInstance().mMainActivity!=null){
							MyApp.getInstance().mMainActivity.finish();
							MyApp.getInstance().mMainActivity=null;
						}
						spf.setString("password", "");
						Intent intent=new Intent();
						intent.setClass(GetBackPwdActivity.this, LoginActivity.class);
						startActivity(intent);
						
						GetBackPwdActivity.this.finish();
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				// A parse error, a missing key or a failed cast all end here and are shown with
				// the exception message.
				Toast.makeText(GetBackPwdActivity.this, "exception:"+e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
		}
	};
    
	/**
	 * Counts down once per second, carrying the remaining seconds as an Integer in msg.obj. A
	 * message holding 45 shows 44, and the message holding 1 drops to 0 and resets the button, 45
	 * seconds after the countdown starts.
	 */
	private Handler timeHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int t=(Integer)msg.obj;
			t--;
			if(t<=0){
				// Removes any pending tick so that hasMessages in onTextChanged returns false and
				// the button can be enabled again.
				timeHandler.removeMessages(ACTION_GETCHECKWORD_INTERVAL);
				btnGetCheckword.setText(getResources().getString(R.string.register_get_checkword));
				btnGetCheckword.setEnabled(true);
			}else{
				btnGetCheckword.setText(t+COUNTDOWN_SUFFIX);
				Message m=new Message();
				m.what=ACTION_GETCHECKWORD_INTERVAL;
				m.obj=t;
				timeHandler.sendMessageDelayed(m, 1000);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view);
		setTitle("找回密码");
		initView();
		initTopButton();
	}

	/**
	 * Both pages are added to the flipper, and the phone page is added first, so it is shown
	 * first. The invite code row and its scan icon on the password page are hidden.
	 */
	private void initView(){
		mFlipper = (ViewFlipper) findViewById(R.id.mFlipper);
		
        phoneView=getLayoutInflater().inflate(R.layout.register_phone_view, null);
        pwdView=getLayoutInflater().inflate(R.layout.register_password_view, null);
        
        mFlipper.addView(phoneView);
        mFlipper.addView(pwdView);
        
        txtPhoneNumber=(EditText)phoneView.findViewById(R.id.txtPhoneNumber);
        txtCheckword=(EditText)phoneView.findViewById(R.id.txtCheckword);
        txtPassword=(EditText)pwdView.findViewById(R.id.txtPassword);
        txtInviteCode=(EditText)pwdView.findViewById(R.id.txtInviteCode);
        btnRegister=(Button)pwdView.findViewById(R.id.btnRegister);
        
        btnGetCheckword=(Button)phoneView.findViewById(R.id.btnGetCheckword);
        
        ImageView imgInviteCodeScan = (ImageView)pwdView.findViewById(R.id.imgInviteCodeScan);
        RelativeLayout l2 =(RelativeLayout)pwdView.findViewById(R.id.l2);
        
        l2.setVisibility(View.GONE);
        txtInviteCode.setVisibility(View.GONE);
        imgInviteCodeScan.setVisibility(View.GONE);
        
        // One watcher serves both fields, and onTextChanged picks the rule by the page that is
        // currently shown.
        txtPhoneNumber.addTextChangedListener(this);
        txtPassword.addTextChangedListener(this);
        
        //禁止输入异常字符
        txtInviteCode.setFilters(new InputFilter[]{new EditeTextUnicodeFilter()});
        
        // setFilters replaces any filters declared in the layout; input is capped at 16
        // characters.
        txtPassword.setFilters(new InputFilter[]{new EditeTextSpaceFilter(),new EditeTextUnicodeFilter(),new InputFilter.LengthFilter(16)});
        
        txtPhoneNumber.setFilters(new InputFilter[]{new EditeTextSpaceFilter(),new EditeTextUnicodeFilter(),new InputFilter.LengthFilter(16)});
	}
	
	private void initTopButton() {
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button1.setText(getResources().getString(R.string._return));
		button2.setText("下一步");
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the phone page this button leaves the screen. On the password page it slides
				// back with the reversed animations and restores the labels and the next button.
				if(mFlipper.getCurrentView()==phoneView){
					//返回
					finish();
				}else{
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(GetBackPwdActivity.this, R.anim.in_left_right));
                    mFlipper.setOutAnimation(AnimationUtils.loadAnimation(GetBackPwdActivity.this, R.anim.out_left_right));
                    mFlipper.showPrevious();
                    button1.setText(getResources().getString(R.string._return));
                    button2.setVisibility(View.VISIBLE);
				}
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only on the phone page; on the password page the button is hidden.
				if(mFlipper.getCurrentView()==phoneView){
					//检测验证码
					if(txtCheckword.getText().toString().trim().length()>0&&txtPhoneNumber.getText().toString().trim().length()>0){
						// A non-cancelable dialog blocks input until mHandler dismisses it.
						pdlg=new MyProgressDialog(GetBackPwdActivity.this, "请稍后...", 400, 400);
						pdlg.setCancelable(false);
						pdlg.show();
						RequestExecutor.getInstance().executorGet(Request
								.buildRequestUrl(Request.REQUEST_CHECK_CHECKWORD, 
												new String[]{txtPhoneNumber.getText().toString().trim(),txtCheckword.getText().toString().trim()}), 
										mHandler, ACTION_CHECK_CHECKWORD);
					}else{
						Toast.makeText(GetBackPwdActivity.this, "请完善信息", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from the layout as an onClick handler. It clears any old code and sends the trimmed
	 * phone number with "0" as the second argument.
	 */
	public void getCheckword(View v){
		txtCheckword.setText("");
		pdlg=new MyProgressDialog(GetBackPwdActivity.this, "请稍后...", 400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		RequestExecutor.getInstance().executorGet(Request
				.buildRequestUrl(Request.REQUEST_GET_CHECKWORD, 
								new String[]{txtPhoneNumber.getText().toString().trim(),"0"}), 
						mHandler, ACTION_REQUEST_CHECKWORD);
	}
	
	/**
	 * Opens the scanner for a result; onActivityResult writes the returned text into
	 * txtInviteCode.
	 */
	public void getInviteCode(View view){
		Intent intent=new Intent();
		Bundle b=new Bundle();
		b.putString("activity_name", RegisterActivity.class.getName());
		intent.putExtras(b);
		intent.setClass(GetBackPwdActivity.this, MipcaActivityCapture.class);
		startActivityForResult(intent, RequestCode.REQUEST_CODE_REGISTER_QRCODE);
	}
	
	/**
	 * Checks the password with Utils.isPasswordAvaliable first, then posts the phone number, the
	 * new password and the check code verified earlier.
	 */
	public void register(View view){
		if(!Utils.isPasswordAvaliable(txtPassword.getText().toString().trim())){
			Toast.makeText(this, "密码只能由数字、字母及下划线组成长度为6-16位", Toast.LENGTH_SHORT).show();
			return;
		}
		pdlg=new MyProgressDialog(GetBackPwdActivity.this, "请稍后...", 400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		RequestExecutor.getInstance().executorPost(Request
				.buildRequestUrl(Request.REQUEST_MODIFY_PWD, 
								new String[]{txtPhoneNumber.getText().toString().trim(),
												txtPassword.getText().toString().trim(),
												txtCheckword.getText().toString().trim()}), 
						mHandler, ACTION_REGISTER);
		
	}
	
	/**
	 * Removing pending ticks stops timeHandler from touching views after the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentState=State.NONE;
		timeHandler.removeMessages(ACTION_GETCHECKWORD_INTERVAL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the scanner's request code together with its OK result code is accepted; the extras
		// are read without a null check.
		if(requestCode==RequestCode.REQUEST_CODE_REGISTER_QRCODE&&resultCode==ResultCode.RESULT_CODE_REGISTER_QRCODE_OK){
			String qrcode=data.getExtras().getString("qrcode");
			txtInviteCode.setText(qrcode);
		}
	}

	/**
	 * afterTextChanged and beforeTextChanged are empty and exist only to satisfy TextWatcher.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// While a countdown is running, typing a valid number keeps the button disabled, because a
		// tick is pending.
		if(phoneView==mFlipper.getCurrentView()){
			if(Utils.isPhoneNumber(txtPhoneNumber.getText().toString().trim())&&!timeHandler.hasMessages(ACTION_GETCHECKWORD_INTERVAL)){
				btnGetCheckword.setEnabled(true);
			}else{
				btnGetCheckword.setEnabled(false);
			}
		}else if(pwdView==mFlipper.getCurrentView()){
			// Any character enables register; the real password rules are checked in register().
			if(txtPassword.getText().length()>0){
				btnRegister.setEnabled(true);
			}else{
				btnRegister.setEnabled(false);
			}
		}
	}
	
	private enum State{NONE,REQUEST_CHECKWORD,REGISTER}
}
