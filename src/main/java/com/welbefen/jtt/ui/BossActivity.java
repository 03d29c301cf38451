/*
 * Shows a VIP user's invite code, its QR image, and actions to copy the code, save the image or
 * open usage details. A delayed fake-success ACTION_WAIT message posted in initView makes mHandler
 * show a progress dialog and call refresh(). refresh() asks RequestExecutor for the invite-code
 * detail, which comes back to mHandler as ACTION_INVITE_CODE_DETAIL; a pull-down gesture also
 * calls refresh(). The reply fills agentId, inviteCode and downloadUrl and rebuilds qrBitmap.
 * copyInviteCode, downloadQrImage and showDetail read those fields, so before the first successful
 * reply they see the initial empty strings or a null bitmap.
 */
package com.welbefen.jtt.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.SDCardUtils;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyProgressDialog;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * VIP用户界面
 * 
 */
public class BossActivity extends BaseActivity {

	private static final int ACTION_INVITE_CODE_DETAIL = 0x600;// 剩余邀请码详情
	private static final int ACTION_WAIT = 0x601;// 制造邀请码开始过程需等待
	// 下拉刷新
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private Bitmap qrBitmap = null;
	private ImageView imgQR;
	private TextView tvInviteCode;
	private String inviteCode = ""; // 邀请码
	private String agentId = "";	// agentId
	private String downloadUrl = "";	// 下载网页的URL
	private MyProgressDialog pdlg;

	/**
	 * Receives both the locally posted ACTION_WAIT message and server replies; every message whose
	 * obj is non-null must be a JSON string with an integer "result".
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Ignores messages that arrive while the activity is closing, so no dialog or view is
			// touched then.
			if (isFinishing()) {
				return;
			}
			// Dismisses any open dialog first, so the dialog opened by ACTION_WAIT stays up until
			// the detail reply arrives.
			if (null != pdlg) {
				pdlg.dismiss();
				pdlg = null;
			}
			// A null payload is reported as a network error and is not parsed.
			if (null == msg.obj) {
				Toast.makeText(BossActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					int result = object.getInt("result");
					// Any result other than 1 is a failure; only the session-expired error code
					// clears the token and sends the user to log in again.
					if (1 != result) {
						if (ErrorCode.SESSION_EXPIRE.value().equals(
								object.getString("error_code"))) {// 会话过期
							Toast.makeText(BossActivity.this, "会话已过期，请重新登陆",
									Toast.LENGTH_SHORT).show();
							// 清空会话ID
							spf.setString("token", "");
							Intent intent = new Intent();
							intent.setClass(BossActivity.this,
									LoginActivity.class);
							startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
						} else {
							Toast.makeText(BossActivity.this,
									"错误:" + object.get("message"),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						switch (msg.what) {
						case ACTION_INVITE_CODE_DETAIL:
							// get() throws if a key is missing, and the catch below shows that as
							// a toast; a JSON null becomes the text "null" through String.valueOf
							// before conversion.
							JSONObject o = object.getJSONObject("object");
							agentId = Utils.convertNullToString(String
									.valueOf(o.get("agent_id")));
							inviteCode = Utils.convertNullToString(String
									.valueOf(o.get("invite_code")));
							downloadUrl = Utils.convertNullToString(String
									.valueOf(o.get("download_url")));
							tvInviteCode.setText(inviteCode);
							setQrBitmap(inviteCode);
							break;
						// The dialog is created after the dismiss step above, so it survives this
						// message and closes on the next one.
						case ACTION_WAIT:
							pdlg = new MyProgressDialog(BossActivity.this,
									"请稍后...", 300, 300);
							pdlg.setCancelable(false);
							pdlg.show();
							refresh();
							break;
						}
					}
				} catch (Exception e) {
					Toast.makeText(BossActivity.this,
							"exception:" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}
			}
			// Ends the pull-to-refresh animation on every outcome except the early return for a
			// finishing activity.
			mPullRefreshScrollView.onPullDownRefreshComplete();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boss_layout);
		setTitle("我是VIP客户");
		initTopButton();
		initView();
	}

	/**
	 * 初始化顶部按钮布局
	 */
	private void initTopButton() {
		Button btnReturn = (Button) findViewById(R.id.button1);
		Button btnRight = (Button) findViewById(R.id.button2);
		btnRight.setVisibility(View.GONE);
		// 初始化点击事件
		btnReturn.setText(getResources().getString(R.string._return));
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setResult(ResultCode.RESULT_CODE_CANCEL);
				finish();
			}
		});
		btnReturn.setVisibility(View.VISIBLE);
	}

	private void initView() {
		// 初始化下拉刷新
		mPullRefreshScrollView = (PullToRefreshScrollView) this
				.findViewById(R.id.mScrollFreshView);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		// 自定义ScrollView内容
		View view = getLayoutInflater().inflate(R.layout.boss_layout_item,
				mScrollView);
		// 初始化下拉刷新事件监听
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						refresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

					}
				});
		tvInviteCode = (TextView) view.findViewById(R.id.tvInviteCode);
		imgQR = (ImageView) view.findViewById(R.id.imgQRImage);
		// 延迟加载
		Message msg = new Message();
		msg.what = ACTION_WAIT;
		msg.obj = "{\"result\":1}";
		mHandler.sendMessageDelayed(msg, 500);
	}

	/**
	 * 设置二维码图
	 */
	private void setQrBitmap(String inviteCode) {
		// 释放二维码图
		if (null != qrBitmap && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
			qrBitmap = null;
		}
		// 二维码图显示的宽度（像素）
		int qrWidth = dm.widthPixels;
		// 计算代码，使得在不同平台二维码大小显示一致
		qrWidth = qrWidth - Utils.dip2px(this, 10) * 2;
		String qrStr = "http://www.appsite.example/appDownload.php?invite_code="
				+ inviteCode;
		qrBitmap = createQRImage(qrStr, qrWidth, qrWidth);
		// 邀请码显示
		TextView view = (TextView) findViewById(R.id.tvInviteCode);
		view.setText(inviteCode);
		// The image view is updated only when createQRImage returns a bitmap.
		if (null != qrBitmap) {
			imgQR.setImageBitmap(qrBitmap);
		}
	}

	/**
	 * 拷贝邀请码
	 * 
	 * @param view
	 */
	public void copyInviteCode(View view) {
		// 复制邀请码到粘贴板
		android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies whatever inviteCode holds now, which is an empty string before the first
		// successful load.
		ClipData clip = ClipData.newPlainText(null, inviteCode);
		cm.setPrimaryClip(clip);
		Toast.makeText(this, "邀请码已复制到粘贴板", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 下载二维码图片
	 * 
	 * @param view
	 */
	public void downloadQrImage(View view) {
		// Builds the path BASE_DIR/download/<user_name>.png, with "unknown" when no user name is
		// stored, and replaces any existing file.
		File f = new File(SDCardUtils.BASE_DIR + File.separator + "download"
				+ File.separator + spf.getString("user_name", "unknown")
				+ ".png");
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream fos = null;
		try {
			f.createNewFile();
			fos = new FileOutputStream(f);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			Toast.makeText(this, "文件已下载：" + f.getPath(), Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片下载失败", Toast.LENGTH_SHORT).show();
		} finally {
			// The stream is closed on success or failure, and an error while closing is ignored.
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	private void refresh() {
		String refershUrl = Request.REQUEST_INVITE_CODE_DETAIL;
		// The stored session token is the only URL parameter and is empty when none is saved.
		String[] params = { spf.getString("token", "") };
		refershUrl = Request.buildRequestUrl(refershUrl, params);
		// The reply is delivered to mHandler tagged ACTION_INVITE_CODE_DETAIL.
		RequestExecutor.getInstance().executorGet(refershUrl, mHandler,
				ACTION_INVITE_CODE_DETAIL);
	}
	
	/**
	 * 显示使用明细
	 * @param view
	 */
	public void showDetail(View view){
		Bundle b = new Bundle();
		// Sends agentId under the key "agentid"; it stays empty until a detail reply has been
		// parsed.
		b.putString("agentid", agentId);
		Intent intent = new Intent();
		intent.putExtras(b);
		intent.setClass(this, InviteCodeUsingActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 移除延迟加载
		mHandler.removeMessages(ACTION_WAIT);
		if (null != pdlg) {
			pdlg.dismiss();
			pdlg = null;
		}
		// 释放二维码图片
		if (null != qrBitmap && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
			qrBitmap = null;
		}
	}
}
