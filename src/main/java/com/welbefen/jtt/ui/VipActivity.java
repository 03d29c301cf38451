/*
 * Shows the VIP menu and, on creation, fetches the user's invite-code details with the stored
 * token. mHandler copies agentId, inviteCode and downloadUrl from the reply into fields that the
 * row-click methods pass on to the next screens. Until the reply arrives those fields stay empty
 * strings, so rows tapped earlier pass empty values. A session-expired reply clears the token and
 * opens the login screen.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyProgressDialog;

import org.json.JSONObject;

public class VipActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code used when starting VipCodeActivity for a result.
	 */
	public static final int START_ACTIVITY_VIP_TO_VIPCODE = 0x100;
	private RelativeLayout 
		codeLayout, customerLayout, performanceLayout, descriptionLayout;
	
	/**
	 * Tags the invite-code detail reply in mHandler.
	 */
	private static final int ACTION_INVITE_CODE_DETAIL	= 0x600;
	private static final int ACTION_WAIT			= 0x601;
	
	private MyProgressDialog pdlg ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_activity_layout);
		initView();
		setTitle("我是VIP客户");
		initTopButton();
		
		// Sent once per creation; the reply is handled by mHandler as ACTION_INVITE_CODE_DETAIL.
		RequestExecutor.getInstance().executorGet(
				Request.buildRequestUrl(Request.REQUEST_INVITE_CODE_DETAIL,
						new String[]{spf.getString("token", "")}), mHandler, ACTION_INVITE_CODE_DETAIL);
	}
	
	private void initView() {
		codeLayout = (RelativeLayout)findViewById(R.id.vip_code_layout) ;
		customerLayout = (RelativeLayout)findViewById(R.id.vip_my_customer_layout) ;
		performanceLayout = (RelativeLayout)findViewById(R.id.vip_my_performance_layout) ;
		descriptionLayout = (RelativeLayout)findViewById(R.id.vip_description_layout) ;
		codeLayout.setOnClickListener(this);
		customerLayout.setOnClickListener(this);
		performanceLayout.setOnClickListener(this);
		descriptionLayout.setOnClickListener(this);
	}
	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		button2.setVisibility(View.GONE);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The top-left button returns RESULT_CODE_CANCEL to the caller.
				setResult(ResultCode.RESULT_CODE_CANCEL);
				finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.vip_code_layout:
			toMyVipCode();
			break;
		case R.id.vip_my_customer_layout:
			toMyCustomer() ;
			break;
		case R.id.vip_my_performance_layout:
			toPerformance() ;
			break;
		case R.id.vip_description_layout:
			toVIPDescription() ;
			break;
		}
	}

	/**
	 * Filled from the detail reply and read by toMyVipCode and toMyCustomer; they are empty until
	 * that reply is parsed.
	 */
	String agentId="", inviteCode="", downloadUrl="" ;
	protected void toMyVipCode() {
		Intent intent = new Intent(this, VipCodeActivity.class);
		intent.putExtra("inviteCode", inviteCode);
		intent.putExtra("downloadUrl", downloadUrl);
		// VipCodeActivity gets the code and the download URL as the extras "inviteCode" and
		// "downloadUrl".
		startActivityForResult(intent, START_ACTIVITY_VIP_TO_VIPCODE);
	}

	protected void toMyCustomer() {
		Bundle b = new Bundle();
		// InviteCodeUsingActivity reads the agent id under the key "agentid".
		b.putString("agentid", agentId);
		Intent intent = new Intent();
		intent.putExtras(b);
		intent.setClass(this, InviteCodeUsingActivity.class);
		startActivity(intent);
	}

	protected void toPerformance() {
		Intent intent = new Intent(this, MyPerformanceActivity.class);
		startActivity(intent);
	}

	protected void toVIPDescription() {
		Intent intent = new Intent();
		intent.setClass(this, WebActivity.class);
		Bundle b = new Bundle();
		// Opens a fixed description page in WebActivity, passed under the "url" key.
		b.putString("url", "http://v.xiumi.us/board/v3/1ZpWM/4972467");
		intent.putExtras(b);
		startActivity(intent);
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is dismissed first, whatever the outcome of the reply.
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
			if (msg.obj == null) {
				Toast.makeText(VipActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					if (object.getInt("result") != 1) {
						// Expiry is detected by comparing error_code with SESSION_EXPIRE; the
						// token is cleared and LoginActivity is started under REQUEST_CODE_LOGIN.
						if (ErrorCode.SESSION_EXPIRE.value().equals( object.getString("error_code") )) {
							Toast.makeText(VipActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
							spf.setString("token", "");
							Intent intent = new Intent();
							intent.setClass(VipActivity.this, LoginActivity.class);

							startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
						} else {
							Toast.makeText(VipActivity.this, "错误:" + object.get("message"), Toast.LENGTH_SHORT).show();
						}
					} else {
						switch (msg.what) {
						case ACTION_INVITE_CODE_DETAIL:
							JSONObject inviteObj = object.getJSONObject("object");
							// Each value is turned into text with String.valueOf and passed
							// through Utils.convertNullToString before it is stored for the
							// navigation methods.
							agentId = Utils.convertNullToString(String.valueOf(inviteObj.get("agent_id")));
							inviteCode = Utils.convertNullToString(String .valueOf(inviteObj.get("invite_code")));
							downloadUrl = Utils.convertNullToString(String .valueOf(inviteObj.get("download_url")));
							break;
						}
					}
				} catch (Exception e) {
					// Parse failures show the raw exception message in a toast.
					Toast.makeText(VipActivity.this, "exception:"+e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		};
	};
}
