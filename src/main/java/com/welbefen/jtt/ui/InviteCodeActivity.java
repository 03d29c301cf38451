/*
 * Lets the user change their invite code. The code is prefilled from the "invitecode" extra and
 * can be typed or scanned. Submitting sends the stored token and the code through RequestExecutor,
 * and mHandler handles the JSON reply. On success mHandler updates the local tb_user_info row and
 * broadcasts the new code; on a session-expiry error it clears the token and opens login.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.ui.filter.EditeTextSpaceFilter;
import com.welbefen.jtt.ui.filter.EditeTextUnicodeFilter;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.view.MyProgressDialog;

import org.json.JSONObject;

public class InviteCodeActivity extends BaseActivity {
	
	/**
	 * Passed to RequestExecutor and returned as msg.what in mHandler.
	 */
	private static final int ACTION_MODIFY_INVITE_CODE = 1024;
	private MyProgressDialog pdlg;
	
	private EditText txtInviteCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_code);
		
		// initView reads "invitecode" from the extras, so the screen refuses to start without
		// them.
		if(getIntent().getExtras()==null){
			throw new RuntimeException("参数错误");
		}
		setTitle("更换邀请码");
		initTopButton();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView(){
		String inviteCode=getIntent().getExtras().getString("invitecode");
		txtInviteCode=(EditText)findViewById(R.id.txtInviteCode);
		txtInviteCode.setText(inviteCode);
		// These filters replace any that the layout declares.
		txtInviteCode.setFilters(new InputFilter[]{new EditeTextSpaceFilter(),new EditeTextUnicodeFilter()});
	}
	
	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		button2.setText("提交");
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns result code 9 to the caller before closing.
				setResult(9);
				InviteCodeActivity.this.finish();
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank code after trimming is rejected before any request is sent.
				if(txtInviteCode.getText().toString().trim().equals("")){
					Toast.makeText(InviteCodeActivity.this, "邀请码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					pdlg=new MyProgressDialog(InviteCodeActivity.this, "请稍后...", 200, 200);
					pdlg.setCancelable(false);
					pdlg.show();
					RequestExecutor.getInstance().executorGet(Request
							.buildRequestUrl(Request.REQUEST_MODIFY_INVITE_CODE, 
											new String[]{spf.getString("token", ""),txtInviteCode.getText().toString().trim()}), 
									mHandler, ACTION_MODIFY_INVITE_CODE);
				}
			}
		});

		button2.setVisibility(View.VISIBLE);
		button1.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from the layout as an onClick handler; the scanned text is handled in
	 * onActivityResult.
	 */
	public void scan(View view){
		Intent intent=new Intent();
		Bundle b=new Bundle();
		b.putString("activity_name", RegisterActivity.class.getName());
		intent.putExtras(b);
		intent.setClass(InviteCodeActivity.this, MipcaActivityCapture.class);
		startActivityForResult(intent, RequestCode.REQUEST_CODE_REGISTER_QRCODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pulls the invite_code value out of the scanned text. For example,
		// "...?invite_code=AB12&x=1" becomes "AB12&x=1" after skipping "invite_code=", and is then
		// cut at "&" to "AB12". If "invite_code" is absent, the field is set to "".
		if(resultCode==ResultCode.RESULT_CODE_REGISTER_QRCODE_OK){
			String inviteCodeUrl=data.getExtras().getString("qrcode");
			String inviteCode="";
			if(inviteCodeUrl.indexOf("invite_code")!=-1){
				inviteCode=inviteCodeUrl.substring(inviteCodeUrl.indexOf("invite_code")+"invite_code=".length());
				if(inviteCode.indexOf("&")!=-1){
					inviteCode=inviteCode.substring(0, inviteCode.indexOf("&"));
				}
			}
			txtInviteCode.setText(inviteCode);
		}
	}
	
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first, so every reply path, including the error paths,
			// removes it.
			if(pdlg!=null){
				pdlg.dismiss();
				pdlg=null;
			}
			if(msg.obj==null){
				Toast.makeText(InviteCodeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String ret=(String)msg.obj;
				JSONObject object=new JSONObject(ret);
				if(object.getInt("result")!=1){
					// A session-expiry error_code clears the stored token and opens login for a
					// result; any other failure shows the server message.
					if(ErrorCode.SESSION_EXPIRE.value().equals(object.getString("error_code"))){
			    		Toast.makeText(InviteCodeActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
			    		spf.setString("token", "");
						Intent intent=new Intent();
						intent.setClass(InviteCodeActivity.this, LoginActivity.class);
						InviteCodeActivity.this.startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
			    	}else{
			    		Toast.makeText(InviteCodeActivity.this, "错误:"+object.get("message"), Toast.LENGTH_SHORT).show();
			    	}
				}else{
					switch (msg.what) {
					case ACTION_MODIFY_INVITE_CODE:
						Toast.makeText(InviteCodeActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						// Keeps the local user row in step with the server, keyed by the user_name
						// stored in preferences.
						DBHelper db=new DBHelper(InviteCodeActivity.this);
						//单引号转义，防止SQL注入
						String sql="update tb_user_info set invite_code='"+txtInviteCode.getText().toString().trim().replace("'", "''")+"' where user_account='"+spf.getString("user_name", "").replace("'", "''")+"'";
						db.executeSQL(sql);
						
						//发送广播通知邀请码已更新
						Intent i=new Intent("userinfo.update.invitecode");
						Bundle b=new Bundle();
						b.putString("invitecode",txtInviteCode.getText().toString().trim());
						i.putExtras(b);
						sendBroadcast(i);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				// Any parse or database exception is logged and shown to the user as a network
				// error.
				e.printStackTrace();
				Toast.makeText(InviteCodeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			
		}
	};
}
