/*
 * Shows the signed-in user's profile and counters on the personal tab, and links to settings,
 * about, VIP, history and followed-item screens. The displayed values always come from the local
 * tb_user_info table via initValue. The server is only used to refresh that table: a user-info
 * request, sent when logged in with a token, and an update check both deliver their replies to
 * mHandler. mHandler tells them apart by msg.what, writes user info back to the database and calls
 * initValue again, so the screen follows the database rather than the raw response. Returning from
 * any started-for-result screen also reruns initValue.
 */
package com.welbefen.jtt.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.ui.AboutActivity;
import com.welbefen.jtt.ui.JGManagerActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.ui.ReadWineCommentActivity;
import com.welbefen.jtt.ui.SystemSetting;
import com.welbefen.jtt.ui.UserInfoActivity;
import com.welbefen.jtt.ui.VipActivity;
import com.welbefen.jtt.ui.WebActivity;
import com.welbefen.jtt.ui.WineHistoryAndFocusActivity;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.SharedPref;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyDialog;
import com.welbefen.jtt.view.MyProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.json.JSONObject;

public class PersonalFragment extends Fragment {
	private MainActivity mActivity;
	private View mView;
	private RelativeLayout headLayout;
	private RelativeLayout sysNoticeLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout sysSetting;
	private RelativeLayout jgMgrLayout;
	private RelativeLayout checkUpdate;
	private RelativeLayout myVip;
	private CircleImageView headImg;
	private TextView tvUserName;
	private TextView tvAccount;
	private TextView tvCountDoc;
	private TextView tvCountFocus;
	private TextView tvCountFav;
	/**
	 * Shared image options whose placeholder is the default head image, used whenever the head
	 * image URL is missing or still loading.
	 */
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.head_default);
	/**
	 * Held in a field so mHandler can dismiss it when the update-check reply arrives; null means
	 * no dialog is showing.
	 */
	private MyProgressDialog pdlg;
	private TextView tvInviteCode;
	private SharedPref sp;
	private RelativeLayout userL;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainActivity)getActivity();
		mView = getView();
		// Must be created before initView, because initValue and the token check read it.
		sp = new SharedPref(mActivity);
		initView();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_personal, container, false);
		return view;
	}
	
	
	private void initView(){
		headImg = (CircleImageView)mView.findViewById(R.id.userHeadImg);
		tvUserName = (TextView)mView.findViewById(R.id.userName);
		tvAccount = (TextView)mView.findViewById(R.id.userAccount);
		tvCountDoc = (TextView)mView.findViewById(R.id.tvWineDoc);
		tvCountFav = (TextView)mView.findViewById(R.id.tvFav);
		tvCountFocus = (TextView)mView.findViewById(R.id.tvFocus);
		headLayout = (RelativeLayout)mView.findViewById(R.id.headLayout);
		sysNoticeLayout = (RelativeLayout)mView.findViewById(R.id.sysNotice);
		sysSetting = (RelativeLayout)mView.findViewById(R.id.sys_set);
		jgMgrLayout = (RelativeLayout)mView.findViewById(R.id.jgManager);
		checkUpdate = (RelativeLayout)mView.findViewById(R.id.checkUpdate);
		myVip = (RelativeLayout)mView.findViewById(R.id.myvip);
		// Hidden by default; initValue makes it visible only for user_type "1".
		myVip.setVisibility(View.GONE);
		myVip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, VipActivity.class);
				startActivity(intent);
			}
		});
		
		checkUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Made non-cancelable so it stays up until mHandler receives the reply and
				// dismisses it.
				pdlg = new MyProgressDialog(mActivity, "请稍后...", 400, 400);
				pdlg.setCancelable(false);
				pdlg.show();
				// The action code passed here must match a case in mHandler, which branches on
				// msg.what.
				RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_CHECK_UPDATE,
						new String[] {Utils.getVersionName(mActivity)+""}), mHandler, ACTION_CHECK_UPDATE);
			}
		});
		headLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!MyApp.getInstance().isLogin) {
					showLoginDialog();
				} else{
					Intent intent = new Intent();
					intent.setClass(mActivity, UserInfoActivity.class);
					// Started for a result so onActivityResult reloads the profile after the user
					// edits it.
					startActivityForResult(intent, RequestCode.REQUEST_CODE_USER_INFO);
				}
			}
		});
		
		sysNoticeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		jgMgrLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MyApp.getInstance().isLogin) {
					Intent intent = new Intent();
					intent.setClass(mActivity, JGManagerActivity.class);
					startActivity(intent);
				} else{
					showLoginDialog();
				}
			}
		});
		
		sysSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, SystemSetting.class);
				startActivity(intent);
			}
		});
		
		aboutLayout = (RelativeLayout)mView.findViewById(R.id.aboutUs);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, AboutActivity.class);
				startActivity(intent);
			}
		});
		
		
		// Fills the header from the cached database row before any network reply arrives.
		initValue();
		
		LinearLayout commentLayout = (LinearLayout)mView.findViewById(R.id.commentLayout);
		commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ReadWineCommentActivity.class);
				startActivity(intent);
			}
		});
		LinearLayout favLayout = (LinearLayout)mView.findViewById(R.id.favLayout);
		favLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// The "type" extra chooses which list WineHistoryAndFocusActivity shows; the focus
				// entry below sends TYPE_WINE_FOCUS instead.
				b.putInt("type", Request.RequestWineType.TYPE_WINE_DRUNK.value());
				intent.setClass(mActivity, WineHistoryAndFocusActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		LinearLayout focusLayout = (LinearLayout)mView.findViewById(R.id.focusLayout);
		focusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putInt("type", Request.RequestWineType.TYPE_WINE_FOCUS.value());
				intent.setClass(mActivity, WineHistoryAndFocusActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		// Skips the request when logged out or when no token is stored, so the header then shows
		// only cached values.
		if(MyApp.getInstance().isLogin && !sp.getString("token", "").equals("")) {
			RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_USER_INFO,
					new String[] {sp.getString("token", "")}), mHandler,
						ACTION_GET_USER_INFO);
		}
	}
	
	
	/**
	 * Looks up the row whose user_account equals the stored user_name. If user_name is empty or no
	 * row matches, nothing changes and the views keep their previous text.
	 */
	private void initValue(){
		DBHelper db = new DBHelper(mActivity);
		if(!sp.getString("user_name", "").equals("")) {
			// The account is escaped because it is concatenated into the SQL string.
			HashMap<String, String> map = db.getOneRecord("select * from tb_user_info where user_account='"
					+escapeSql(sp.getString("user_name", ""))+"'");
			if(map!=null && map.size()>0) {
				tvUserName.setText(map.get("user_name"));
				tvAccount.setText("帐号:"+map.get("user_account"));
				ImageLoader.getInstance().displayImage(map.get("head_image_url"), headImg, options);
				tvCountDoc.setText(""+map.get("count_document"));
				tvCountFocus.setText(""+map.get("count_focus"));
				tvCountFav.setText(""+map.get("count_fav"));
				if("1".equals(map.get("user_type"))) {
					myVip.setVisibility(View.VISIBLE);
				} else{
					myVip.setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value){
		// Null is returned unchanged; for example O'Neil becomes O''Neil.
		if(value == null) {
			return value;
		}
		return value.replace("'", "''");
	}
	
	
	private void showLoginDialog(){
		// The dialog width is the screen width minus 80 pixels and its height is a quarter of the
		// screen height, both taken from the host's display metrics.
		final MyDialog dlg = new MyDialog(mActivity, mActivity.dm.widthPixels-80, mActivity.dm.heightPixels/4);
		dlg.setTextMessage("未登陆").setLeftButton("登陆", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				Intent intent = new Intent();
				intent.setClass(mActivity, LoginActivity.class);
				startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
			}
		}).setRightButton("暂不登陆", null).show();
	}
	
	
	/**
	 * These values are passed to executorGet and come back as msg.what, which is how one handler
	 * serves both requests.
	 */
	private static final int ACTION_GET_USER_INFO = 129;
	private static final int ACTION_CHECK_UPDATE = 130;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so UI
	 * updates here run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Dismissed before any branch, so the spinner is cleared whether the reply succeeds,
			// fails or throws.
			if(pdlg!=null) {
				pdlg.dismiss();
				pdlg = null;
			}
			
			// A null reply body is reported as a network error, and no JSON is parsed.
			if(msg.obj==null) {
				Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
			} else{
				try {
					String ret = (String)msg.obj;
					JSONObject object = new JSONObject(ret);
					// A result of 1 means success. Any other value falls through to the message
					// toast below.
					if(object.getInt("result") == 1) {
						
						switch (msg.what) {
						case ACTION_GET_USER_INFO:
							JSONObject o = object.getJSONObject("object");
							// Numeric counters are inserted unquoted, while the text fields are
							// escaped and quoted. For example, a user_name of O'Neil is written as
							// 'O''Neil'.
							String sql = "update tb_user_info set count_fav="
									+o.get("collection_num")+",user_name='"
									+escapeSql(Utils.convertNullToString(o.get("user_name")+""))+"',count_focus="
									+o.get("foucs_num")+",head_image_url='"
									+escapeSql(Utils.convertNullToString(o.get("image_url")+""))+"',user_type='"
									+escapeSql(Utils.convertNullToString(o.get("user_type")+""))+"',user_account='"
									+escapeSql(Utils.convertNullToString(o.get("login_name")+""))+"',invite_code='"
									+escapeSql(Utils.convertNullToString(o.get("invite_code")+""))+"',count_document="
									+o.get("comment_num")+"";
							DBHelper db = new DBHelper(mActivity);
							db.executeSQL(sql);
							// Re-reads the row just written. The lookup uses the stored user_name
							// against user_account, which this update has just set from
							// login_name.
							initValue();
							break;
						case ACTION_CHECK_UPDATE:
							JSONObject o1 = object.getJSONObject("object");
							// The "android" field holds the version text shown in the prompt, and
							// "url" holds the page opened when the user accepts.
							String newVer = o1.getString("android");
							final MyDialog dlg = new MyDialog(mActivity, 
									mActivity.dm.widthPixels-80, mActivity.dm.heightPixels/4);
							dlg.setTextMessage("发现新版本"+newVer+", 立即去更新?");
							final String url = o1.getString("url");
							dlg.setLeftButton("残忍拒绝", null).setRightButton("马上更新", new View.OnClickListener() {
								public void onClick(View v) {
									Bundle b = new Bundle();
									b.putString("url", url);
									Intent intent = new Intent();
									intent.putExtras(b);
									intent.setClass(mActivity, WebActivity.class);
									mActivity.startActivity(intent);
									dlg.dismiss();
								}
							}).show();
							break;
						}
					} else{
						
						// For the update check, a non-success result is read as "already up to
						// date" rather than as an error.
						if(msg.what==ACTION_CHECK_UPDATE) 
							Toast.makeText(mActivity, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(mActivity, "错误:"+object.get("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e("test", "error:"+e.getMessage());
					Toast.makeText(mActivity, "发生异常:"+e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores the request and result codes and simply reloads from the database, so returning
		// from login or user info both refresh the header.
		initValue();
	}
}
