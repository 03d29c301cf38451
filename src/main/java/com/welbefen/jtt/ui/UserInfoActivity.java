/*
 * Shows the signed-in user's profile from the local tb_user_info row and lets the user change the
 * head image and the display name through server requests. To change the avatar, onClick opens the
 * album picker and onActivityResult decodes the pick on a ParseBitmap thread. picHandler then
 * keeps the bitmap in tmpBmp and uploads it, and mHandler stores the returned URL and chains a
 * head-image edit request whose reply also comes back to mHandler. To change the name,
 * editUserName sends a GET request and mHandler writes the saved name locally. The shared pdlg
 * dialog is opened at the start of each flow and dismissed at its end, and a receiver registered
 * in onCreate and unregistered in onDestroy refreshes the invite code.
 */
package com.welbefen.jtt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.img.ParseBitmap;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.view.MyInputDialog;
import com.welbefen.jtt.view.MyProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Action that UpdateInfoReceiver listens for; the sender must put the new code in the
	 * "invitecode" extra, or the broadcast is ignored.
	 */
	public static final String UPDATE_INVITE_CODE = "userinfo.update.invitecode";
	/**
	 * These values are used as msg.what so that the single mHandler can tell apart the replies of
	 * the different requests it serves.
	 */
	private static final int ACTION_UPLOAD_IMAGE = 145;
	private static final int ACTION_EDITE_HEAD_IMAGE = 146;
	private static final int ACTION_EDITE_USERNAME = 147;
	private LinearLayout userTypeLayout;
	private UpdateInfoReceiver receiver;
	private TextView tvInviteCode ;
	private TextView tvUserName ;
	private CircleImageView headImg ;
	/**
	 * Progress dialog shared by both flows; every branch that ends a flow dismisses it and sets it
	 * to null, so the later null checks skip it.
	 */
	private MyProgressDialog pdlg;
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.head_default);
	/**
	 * Kept in a field because the server reply arrives later in mHandler, which writes this value
	 * to the database and to the label.
	 */
	private String username = "" ;
	/**
	 * Bitmap decoded from the album, held from picHandler until the upload reply; it is set to
	 * null once headImg shows it, so only an undisplayed bitmap is ever recycled.
	 */
	private Bitmap tmpBmp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		setTitle("个人信息");
		initTopButton();
		// Paired with unregisterReceiver in onDestroy.
		receiver = new UpdateInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_INVITE_CODE);
		registerReceiver(receiver, filter);
		initView();
	}

	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same result code is set when the back key is pressed, in onKeyDown.
				setResult(ResultCode.RESULT_CODE_USERINFO_FINISH);
				finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}

	private void initView() {
		userTypeLayout = (LinearLayout) findViewById(R.id.userTypeLayout) ;
		tvInviteCode = (TextView)findViewById(R.id.tvInviteCode) ;
		RelativeLayout inviteCodeLayout = (RelativeLayout)findViewById(R.id.l3) ;
		headImg = (CircleImageView) findViewById(R.id.imgHead) ;
		headImg.setOnClickListener(this);
		tvUserName = (TextView)findViewById(R.id.tvUserName) ;
		// Without the login flag or a stored token, the views keep their layout defaults and no
		// database lookup is made.
		if ( !MyApp.getInstance().isLogin || spf.getString("token", "").equals("")){
			return ;
		}
		DBHelper db = new DBHelper(this) ;
		// Single quotes in the account are doubled so that it fits inside the SQL string literal,
		// e.g. O'Neil becomes O''Neil.
		HashMap<String, String> map = db.getOneRecord("select * from tb_user_info where user_account='"+spf.getString("user_name","").replace("'", "''")+"'");
		if ( map != null && map.size() > 0){
			ImageLoader.getInstance().displayImage(map.get("head_image_url"), headImg, options);
		}
		tvUserName.setText(map.get("user_name"));
		tvInviteCode.setText(""+map.get("invite_code"));
		// A user_type of "1" hides the invite code row; any other value, including a missing one,
		// shows it.
		if ( "1".equals(map.get("user_type"))){
			inviteCodeLayout.setVisibility(View.GONE);
		}else{
			inviteCodeLayout.setVisibility(View.VISIBLE);
			tvInviteCode.setText(""+map.get("invite_code"));
		}
	}
	public void changePwd(View view) {
		Intent intent = new Intent();
		intent.setClass(this, ModifyPwdActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgHead:
			// Same login check as initView; a user who is not signed in gets the login dialog
			// instead of the picker.
			if ( !MyApp.getInstance().isLogin || spf.getString("token", "").equals("")){
				showLoginDialog();
			}else{
				Intent intent = new Intent(Intent.ACTION_PICK);  
				intent.setType("image/*");
				// The picked image arrives in onActivityResult under this request code.
				startActivityForResult(intent, RequestCode.REQUEST_CODE_PIC_FROM_ALBUM);
			}
			break;
		}
	}

	public void viewInviteCode(View view) {
		DBHelper db = new DBHelper(this);
		HashMap<String, String> map = db
				.getOneRecord("select * from tb_user_info where user_account='"
						+ spf.getString("user_name", "").replace("'", "''") + "'");
		Bundle b = new Bundle();
		// InviteCodeActivity reads the stored code under the key "invitecode".
		b.putString("invitecode", map.get("invite_code"));
		Intent intent = new Intent();
		intent.putExtras(b);
		intent.setClass(this, InviteCodeActivity.class);
		startActivity(intent);
	}

	public void editUserName(View view) {
		// The dialog is the screen width less 80 pixels wide and a third of the screen height
		// tall.
		final MyInputDialog inputDlg = new MyInputDialog(this, dm.widthPixels-80, dm.heightPixels/3);
		inputDlg.setTextMessage("请输入名字").setValueLength(5).setLeftButton("取消", new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				inputDlg.dismiss();
			}
		}).setRightButton("修改", new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				username = inputDlg.getValue();
				// Empty input keeps the dialog open with a toast; only a non-empty name dismisses
				// it and sends the request.
				if ( username.length() == 0 ){
					Toast.makeText(UserInfoActivity.this, "请输入名字", Toast.LENGTH_SHORT).show();
				}else{
					inputDlg.dismiss();
					pdlg = new MyProgressDialog(UserInfoActivity.this, "请稍后...", 400, 400);
					pdlg.setCancelable(false);
					pdlg.show();
					try {
						// The token and the new name fill the edit-name URL, and the reply reaches
						// mHandler as ACTION_EDITE_USERNAME.
						RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_EDITE_USER_NAME,
							new String[]{spf.getString("token", ""), username}), mHandler, ACTION_EDITE_USERNAME);	
					} catch (Exception e) {
						// If building or sending the request throws, the progress dialog is closed
						// here and a network error is shown.
						pdlg.dismiss();
						pdlg = null ;						
						Toast.makeText(UserInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}).show();
	}

	public void exit(View view) {
		// Finishes and clears the main activity held in MyApp before the stored credentials are
		// wiped.
		if ( MyApp.getInstance().mMainActivity != null ){
			MyApp.getInstance().mMainActivity.finish();
			MyApp.getInstance().mMainActivity = null ;
		}
		// A blank token makes the login checks in initView and onClick treat the user as signed
		// out; the isLogin flag is left unchanged here.
		spf.setString("password", "");
		spf.setString("token", "");
		// 清空本地用户数据库
		DBHelper db = new DBHelper(this);
		db.executeSQL("delete from tb_user_info");
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only album picks that return a content URI are processed; a cancelled pick carries no
		// data and does nothing.
		if ( requestCode == RequestCode.REQUEST_CODE_PIC_FROM_ALBUM && data != null && data.getData() != null ){
			pdlg = new MyProgressDialog(this, "正在处理...", 400, 400);
			pdlg.setCancelable(false);
			pdlg.show();
			// Decoding runs off the UI thread, and its result is posted to picHandler, which
			// treats a null obj as a failure.
			new ParseBitmap(this, picHandler, -1, data, requestCode).start();  
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any bitmap still held here was never displayed, because it is set to null once shown, so
		// recycling it frees its memory.
		if ( tmpBmp != null && !tmpBmp.isRecycled()){
			tmpBmp.recycle();
			tmpBmp = null ;
		}
		unregisterReceiver(receiver);
	}

	private class UpdateInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATE_INVITE_CODE.equals(action) && intent.getStringExtra("invitecode") != null) {
				String inviteCode = intent.getStringExtra("invitecode");
				Log.e("test", "invite code "+inviteCode);
				tvInviteCode.setText(inviteCode);
				// 更新数据库
				DBHelper db = new DBHelper(UserInfoActivity.this);
				// The code is bound as a parameter rather than quoted, and the statement has no
				// WHERE, so every row of tb_user_info changes, as the name update in mHandler also
				// does.
				db.getWritableDatabase().execSQL("update tb_user_info set invite_code=?", new Object[]{inviteCode});
				db.close();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(ResultCode.RESULT_CODE_USERINFO_FINISH);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Handles replies to all three actions: a null obj means the request failed, and a JSON
	 * "result" other than 1 means a server error described by "message". A successful upload
	 * chains the head-image request and leaves the dialog open until that second reply arrives.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				if (pdlg != null) {
					pdlg.dismiss();
					pdlg = null;
				}
				Toast.makeText(UserInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					if (object.getInt("result") != 1) {
						if (pdlg != null) {
							pdlg.dismiss();
							pdlg = null;
						}
						Toast.makeText(UserInfoActivity.this, "错误:" + object.get("message"), Toast.LENGTH_SHORT).show();
					} else {
						switch (msg.what) {
						case ACTION_UPLOAD_IMAGE:
							// The first element of the "object" array is the uploaded image URL;
							// it is saved locally and then sent to the server with the token as
							// the new head image.
							if ( object.getJSONArray("object").length() > 0 ){
								DBHelper db = new DBHelper(UserInfoActivity.this);
								db.executeSQL("update tb_user_info set head_image_url='"+object.getJSONArray("object").get(0)+"'");
								// Once the bitmap is given to the ImageView, tmpBmp is cleared so
								// that neither onDestroy nor the next pick recycles the displayed
								// image.
								headImg.setImageBitmap(tmpBmp);
								tmpBmp = null ; // 已显示的图不再回收
								RequestExecutor.getInstance().executorGet(
										Request.buildRequestUrl(Request.REQUEST_EDITE_USER_HEAD_IMAGE,
												new String[] {
														spf.getString("token", ""),
														""+object.getJSONArray("object").get(0)
														}), mHandler, ACTION_EDITE_HEAD_IMAGE);
							}else{
								if (pdlg != null) {
									pdlg.dismiss();
									pdlg = null;
								}
								Toast.makeText(UserInfoActivity.this, "图片处理失败", Toast.LENGTH_SHORT).show();
							}
							// Returns without dismissing, because the ACTION_EDITE_HEAD_IMAGE
							// reply closes the dialog.
							return;
						case ACTION_EDITE_HEAD_IMAGE:
						case ACTION_EDITE_USERNAME:
							// Both edit replies share the dismissal and the success toast; only
							// the name reply writes username to the database and the label.
							if ( msg.what == ACTION_EDITE_USERNAME ){
								// 数据库中添加新名字
								DBHelper db = new DBHelper(UserInfoActivity.this);
								db.executeSQL("update tb_user_info set user_name='"+username.replace("'", "''")+"'");
								tvUserName.setText(username);
							}
							if (pdlg != null) {
								pdlg.dismiss();
								pdlg = null;
							}
							Toast.makeText(UserInfoActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
							break;
						}
					}
				} catch (Exception e) {
					// Parse errors, missing keys and unexpected value types all end up here and
					// are reported as a network error.
					Log.e("test","error = "+e.getMessage());
					if (pdlg != null) {
						pdlg.dismiss();
						pdlg = null;
					}
					Toast.makeText(UserInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}
		};
	};
	
	// 处理从相册返回的图片
	private Handler picHandler = new Handler(){
		public void handleMessage(Message msg) {
			// A null obj means decoding failed; the dialog opened in onActivityResult is closed
			// here.
			if ( msg.obj == null ){
    			pdlg.dismiss();
    			pdlg = null ;
    			Toast.makeText(UserInfoActivity.this, "图片处理失败", Toast.LENGTH_SHORT).show();
			}else{
				// Recycles a bitmap from an earlier pick that was never displayed before it is
				// replaced.
				if ( tmpBmp != null && !tmpBmp.isRecycled()){
					tmpBmp.recycle();
					tmpBmp = null ;
				}
				tmpBmp = (Bitmap)msg.obj ;
				// The same dialog stays open with an upload message; the file is named from the
				// current time via sdf plus ".png", and the reply arrives as ACTION_UPLOAD_IMAGE.
				pdlg.setMessage("正在上传...");
				RequestExecutor.getInstance().uploadBimap(sdf.format(new Date())+".png", tmpBmp, mHandler, ACTION_UPLOAD_IMAGE);
			}
		};
	};
}
