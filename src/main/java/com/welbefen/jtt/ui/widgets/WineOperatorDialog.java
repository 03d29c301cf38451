/*
 * Shows a popup for one wine item. From it the user can open the wine with a shelf life in days,
 * delete it, toggle liking it, or go to the detail, write-comment and read-comment screens.
 * setWineItem must be called before show, because onShow reads the item to fill in the name,
 * status and like label. Each network action shows a non-cancelable progress dialog and sends a
 * GET through RequestExecutor with mHandler and an action code. mHandler then parses the JSON
 * reply, updates the item and the views, and closes the progress dialog. A successful change sets
 * hasModified, so dismissing the popup broadcasts a refresh.
 */
package com.welbefen.jtt.ui.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.ui.BaseActivity;
import com.welbefen.jtt.ui.JGDetailZoomableActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.ReadWineCommentActivity;
import com.welbefen.jtt.ui.WineDetailActivity;
import com.welbefen.jtt.ui.WriteCommentActivity;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.SharedPref;
import com.welbefen.jtt.view.MyDialog;
import com.welbefen.jtt.view.MyInputDialog;
import com.welbefen.jtt.view.MyProgressDialog;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WineOperatorDialog extends Dialog implements DialogInterface.OnShowListener,
		DialogInterface.OnDismissListener {

	/**
	 * What-code for the delayed like/unlike messages posted to waitHandler. onDismiss removes
	 * messages with this code.
	 */
	private static final int WAIT = 4096;
	/**
	 * Action codes handed to executorGet together with mHandler. mHandler switches on msg.what
	 * against these values to pick the success branch.
	 */
	private static final int ACTION_DO_OPEN = 0x71;
	private static final int ACTION_DO_DELETE = 0x72;
	private static final int ACTION_DO_FAV_STATE = 0x73;

	private JGDetailZoomableActivity mContext;
	private DisplayMetrics dm;
	private WineItem wineItem;
	private TextView tvWineName;
	private TextView tvWinePaset;
	private TextView tvState;
	private ImageView imgWineState;

	private TextView tvBtnOpen;
	private TextView tvBtnFav;
	private TextView tvBtnRemove;
	private TextView tvBtnWriteComment;
	private TextView tvBtnReadComment;
	private TextView tvBtnWineDetail;

	/**
	 * Expiry date formatted with BaseActivity.sdf when the user confirms opening. It is sent in
	 * the open request and read again when the success reply arrives, to work out the new status
	 * color.
	 */
	private String overDueTime = "";
	private SharedPref spf;
	private MyProgressDialog pdlg;
	/**
	 * Set after any successful open, delete or like change, so that onDismiss knows whether to
	 * broadcast a refresh.
	 */
	private boolean hasModified = false;

	public WineOperatorDialog(JGDetailZoomableActivity context, DisplayMetrics dm) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.wine_operator_dlg);
		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.dlgContainer);
		// The popup is the screen width less 80 pixels, so a 1080-pixel-wide screen gives a
		// 1000-pixel container.
		layout.getLayoutParams().width = dm.widthPixels - 80;
		mContext = context;
		this.dm = dm;
		spf = new SharedPref(context);
		initView();
		this.setOnShowListener(this);
		this.setOnDismissListener(this);
	}

	/**
	 * Must be called before each show, since onShow dereferences the item and onDismiss resets it
	 * to null.
	 */
	public void setWineItem(WineItem wineItem) {
		this.wineItem = wineItem;

	}

	private void initView() {
		tvWineName = (TextView) this.findViewById(R.id.tvWineName);
		TextView tvClose = (TextView) this.findViewById(R.id.btnClose);
		tvClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WineOperatorDialog.this.dismiss();
			}
		});
		tvState = (TextView) this.findViewById(R.id.tvWineOpen);
		tvWinePaset = (TextView) this.findViewById(R.id.tvWinePast);

		imgWineState = (ImageView) this.findViewById(R.id.imgWineState);

		tvBtnOpen = (TextView) this.findViewById(R.id.tvBtnOpen);
		tvBtnFav = (TextView) this.findViewById(R.id.tvBtnFav);
		tvBtnRemove = (TextView) this.findViewById(R.id.tvBtnRemove);
		tvBtnWriteComment = (TextView) this
				.findViewById(R.id.tvBtnWriteComment);
		tvBtnReadComment = (TextView) this.findViewById(R.id.tvBtnReadComment);
		tvBtnWineDetail = (TextView) this.findViewById(R.id.tvBtnWineDetail);

		tvBtnOpen.setOnClickListener(listener);
		tvBtnRemove.setOnClickListener(listener);
		tvBtnFav.setOnClickListener(listener);
		tvBtnWriteComment.setOnClickListener(listener);
		tvBtnReadComment.setOnClickListener(listener);
		tvBtnWineDetail.setOnClickListener(listener);

	}

	/**
	 * The button label reflects the current state: the undo text when the item is liked, the like
	 * text otherwise.
	 */
	private void initFavState() {
		if (WineItem.IsLike.LIKE.value().equals(wineItem.getIsLike())) {
			tvBtnFav.setText("取消喜欢");
		} else {
			tvBtnFav.setText("喜欢");
		}
	}

	/**
	 * Maps statusColor to the views. 1 and 2 are both opened with remaining time shown and differ
	 * only in icon. 3 is expired. Any other value, including 0, counts as unopened and is the only
	 * case that enables the open button.
	 */
	private void initStatus() {
		if (wineItem.getStatusColor() == 1) {
			tvState.setText("已开启");
			imgWineState.setImageResource(R.mipmap.wine_state_ok);
			tvWinePaset.setText(caculateOverDueTime(wineItem.getOverdueTime()));
			tvBtnOpen.setEnabled(false);
		} else if (wineItem.getStatusColor() == 2) {
			tvState.setText("已开启");
			tvBtnOpen.setEnabled(false);
			tvWinePaset.setText(caculateOverDueTime(wineItem.getOverdueTime()));
			imgWineState.setImageResource(R.mipmap.wine_state_going_bad);
		} else if (wineItem.getStatusColor() == 3) {
			tvState.setText("已过期");
			tvWinePaset.setText("");
			tvBtnOpen.setEnabled(false);
			imgWineState.setImageResource(R.mipmap.wine_state_bad);
		} else {
			tvState.setText("未开启");
			tvWinePaset.setText("");
			tvBtnOpen.setEnabled(true);
			imgWineState.setImageResource(R.mipmap.wine_state_ok);
		}
	}

	/**
	 * Whole days from now until the given expiry. Returns Integer.MAX_VALUE when the string is
	 * empty, null or unparsable.
	 */
	private int caculateTimeDay(String overdueTime) {
		if (overdueTime == null || "".equals(overdueTime))
			return Integer.MAX_VALUE;
		try {
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c2.setTime(BaseActivity.sdf.parse(overdueTime));
			long l1 = c1.getTimeInMillis();
			long l2 = c2.getTimeInMillis();
			// Integer division truncates toward zero, so 36 hours left gives 1 and 12 hours past
			// gives 0.
			return (int) ((l2 - l1) / (3600 * 24 * 1000));
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Seconds from now until expiry, negative once past. Long.MAX_VALUE marks a missing or
	 * unparsable date, and mHandler maps it to status 0.
	 */
	private long caculateTimeSeconds(String overdueTime) {
		if (overdueTime == null || "".equals(overdueTime))
			return Long.MAX_VALUE;
		try {
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c2.setTime(BaseActivity.sdf.parse(overdueTime));
			long l1 = c1.getTimeInMillis();
			long l2 = c2.getTimeInMillis();
			return (l2-l1)/(1000);
		} catch (Exception e) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Builds the remaining-time text. It is empty for no date, a bad date or a negative day count,
	 * and switches from days to hours when fewer than 24 hours remain.
	 */
	private String caculateOverDueTime(String overdueTime) {
		if (overdueTime == null || "".equals(overdueTime))
			return "";
		try {
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c2.setTime(BaseActivity.sdf.parse(overdueTime));
			long l1 = c1.getTimeInMillis();
			long l2 = c2.getTimeInMillis();
			int t = (int) ((l2 - l1) / (3600 * 24 * 1000));
			if (t < 0)
				return "";
			if (t == 0) {
				// Example: 5 hours left gives a day count of 0, so this recomputes 18,000,000 ms /
				// 3,600,000 = 5 hours. With 30 hours left the day count is 1 and the text uses
				// days instead.
				t = (int) ((l2 - l1) / (3600  * 1000));
				return "距离过期还剩" + t + "小时";
			}
			return "距离过期还剩" + t + "天";
		} catch (Exception e) {
			return "";
		}
	}

	private long preClickMils = 0;
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Buttons are told apart by their view tag, compared with string resources, not by
			// view id. A tag matching no branch does nothing.
			String tag = (String) view.getTag();
			if (mContext.getResources().getString(R.string.op_tag_cancel)
					.equals(tag)) {
				// cancel: nothing to do
			} else if (mContext.getResources()
					.getString(R.string.op_tag_open).equals(tag)) {
				final MyInputDialog dlg = new MyInputDialog(mContext,
						dm.widthPixels - 100, dm.heightPixels / 3);
				dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
				dlg.setValueLength(2);
				dlg.setTextMessage("请填写有效期(天)")
						.setLeftButton("取消", null)
						.setRightButton("确定", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								int value = 0;
								try {
									// Empty or non-numeric input returns without feedback and
									// leaves the input dialog open. Zero goes on to the warning
									// toast below.
									value = Integer.parseInt(dlg.getValue());
								} catch (Exception e) {
									return;
								}
								if (value < 1) {
									Toast.makeText(mContext, "数据不合法",
											Toast.LENGTH_SHORT).show();
									return;
								}
								dlg.dismiss();

								pdlg = new MyProgressDialog(mContext, "正在处理...",
										400, 400);
								pdlg.setCancelable(false);
								pdlg.show();

								// Expiry is now plus the entered days: entering 7 gives the same
								// time a week from today, in the format the caculate methods parse
								// back.
								Calendar c = Calendar.getInstance();
								c.add(Calendar.DATE, value);
								Date d = c.getTime();
								try {
									overDueTime = BaseActivity.sdf.format(d);
								} catch (Exception e) {
								}
								// The saved token is sent as the user id. It is an empty string
								// when none is stored.
								String userId = new SharedPref(mContext)
										.getString("token", "");
								RequestExecutor
										.getInstance()
										.executorGet(
												Request.buildRequestUrl(
														Request.REQUEST_WINE_OPEN,
														new String[] {
																userId,
																wineItem.getWineId(),
																overDueTime }),
												mHandler, ACTION_DO_OPEN);

							}
						}).show();

			} else if (mContext.getResources().getString(R.string.op_tag_remove)
					.equals(tag)) {

				// Asks for confirmation first; only the right button sends the delete request.
				final MyDialog mdlg = new MyDialog(mContext,
						dm.widthPixels - 80, dm.heightPixels / 4);
				mdlg.setTextMessage("确认删除").setLeftButton("取消", null)
						.setRightButton("删除", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mdlg.dismiss();
								pdlg = new MyProgressDialog(mContext, "正在处理...",
										400, 400);
								pdlg.setCancelable(false);
								pdlg.show();
								RequestExecutor
										.getInstance()
										.executorGet(
												Request.buildRequestUrl(
														Request.REQUEST_WINE_DELETE,
														new String[] {
																spf.getString(
																		"token",
																		""),
																wineItem.getWineId() }),
												mHandler, ACTION_DO_DELETE);

							}
						}).show();
			} else if (mContext.getResources().getString(R.string.op_tag_fav)
					.equals(tag)) {
				String url = "";
				// Picks the request by the current like state, sending a different second value
				// for liked and unliked items.
				if (WineItem.IsLike.LIKE.value().equals(wineItem.getIsLike())) {
					pdlg = new MyProgressDialog(mContext, "正在处理...", 400, 400);
					pdlg.setCancelable(false);
					pdlg.show();
					url = Request
							.buildRequestUrl(
									Request.REQUEST_WINE_FAV_STATE,
									new String[] { spf.getString("token", ""),
											"8", wineItem.getWineId() });
				} else if (WineItem.IsLike.UNLIKE.value().equals(
						wineItem.getIsLike())) {
					pdlg = new MyProgressDialog(mContext, "正在处理...", 400, 400);
					pdlg.setCancelable(false);
					pdlg.show();
					url = Request
							.buildRequestUrl(
									Request.REQUEST_WINE_FAV_STATE,
									new String[] { spf.getString("token", ""),
											"7", wineItem.getWineId() });
				}
				// The request is not sent here but posted to waitHandler with a one-second delay,
				// with the action code in arg1. Dismissing the popup within that second removes
				// the message, so no request goes out.
				Message m = new Message();
				m.what = WAIT;
				m.obj = url;
				m.arg1 = ACTION_DO_FAV_STATE;
				waitHandler.sendMessageDelayed(m, 1000);
			} else if (mContext.getResources().getString(R.string.op_tag_detail)
					.equals(tag)) {
				// The detail screen gets the whole serialized item plus the show-detail type.
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("winebean", wineItem);
				b.putInt("type", WineDetailActivity.TYPE_SHOW_DETAIL);
				intent.setClass(mContext, WineDetailActivity.class);
				intent.putExtras(b);
				mContext.startActivity(intent);

			} else if (mContext.getResources()
					.getString(R.string.op_tag_write).equals(tag)) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("winebean", wineItem);
				intent.putExtras(b);
				intent.setClass(mContext, WriteCommentActivity.class);
				mContext.startActivity(intent);

			} else if (mContext.getResources().getString(R.string.op_tag_read)
					.equals(tag)) {
				// The comment list gets only the wine name, not the item.
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("winename", wineItem.getWineName());
				intent.putExtras(b);
				intent.setClass(mContext, ReadWineCommentActivity.class);
				mContext.startActivity(intent);

			}
		}
	};

	@Override
	public void onShow(DialogInterface dialog) {
		// Repopulated on every show, so the same dialog instance can be reused for different
		// items.
		tvWineName.setText(wineItem.getWineName());
		initStatus();
		initFavState();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		wineItem = null;
		// Cancels a like toggle that is still waiting in waitHandler.
		waitHandler.removeMessages(WAIT);
		if (hasModified) {
			// Tells listeners of this action to reload their data after an open, delete or like
			// change.
			Intent intent = new Intent("jgdetail.refresh");
			mContext.sendBroadcast(intent);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// A null reply is treated as a network failure.
			if (msg.obj == null) {
				Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
			}
			try {
				String ret = (String) msg.obj;
				JSONObject object = new JSONObject(ret);
				// Any result other than 1 is a failure. An expired session clears the stored token
				// and starts the login screen for a result. Other failures show the server
				// message.
				if (object.getInt("result") != 1) {
					if (ErrorCode.SESSION_EXPIRE.value().equals(
							object.getString("error_code"))) {
						Toast.makeText(mContext, "会话已过期，请重新登陆",
								Toast.LENGTH_SHORT).show();
						spf.setString("token", "");
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						mContext.startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);

					} else {
						Toast.makeText(mContext,
								"错误:" + object.get("message"),
								Toast.LENGTH_SHORT).show();
					}
				} else {

					switch (msg.what) {
					case ACTION_DO_OPEN:
						Toast.makeText(mContext, "红酒打开成功", Toast.LENGTH_SHORT)
								.show();
						
						/**
						 *  0:其他颜色
						 *	1:绿色
						 *	2:黄色
						 *	3:红
						 */
						long l = caculateTimeSeconds(overDueTime);
						Log.i("test", "--------------------------------"+l);
						// Status thresholds in seconds, with 3*24*3600 = 259,200. The sentinel
						// gives 0. Zero to 259,200 gives 2. More than 259,200 gives 1, so opening
						// for 7 days (about 604,800) gives 1 and for 2 days gives 2. Negative
						// values give 3.
						if(l == Long.MAX_VALUE){
							wineItem.setStatusColor(0);
						}
						else if (0<=l && l <= 3*24*3600){
							wineItem.setStatusColor(2);
						}
						else if(l > 3*24*3600){
							wineItem.setStatusColor(1);
						}else{
						    wineItem.setStatusColor(3);
						}
						
						// Stored so that initStatus can show the remaining-time text right away.
						wineItem.setOverdueTime(overDueTime);
						initStatus();
						hasModified = true;
						break;
					case ACTION_DO_DELETE:
						Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT)
								.show();
						// hasModified is set before dismiss, because dismiss runs onDismiss, which
						// checks it to send the refresh broadcast.
						hasModified = true;
						WineOperatorDialog.this.dismiss();
						break;
					case ACTION_DO_FAV_STATE:
						Toast.makeText(mContext, "设置成功", Toast.LENGTH_SHORT)
								.show();
						// Flips the local state only after the server confirms, then relabels the
						// button.
						if (WineItem.IsLike.LIKE.value().equals(
								wineItem.getIsLike())) {
							wineItem.setIsLike(WineItem.IsLike.UNLIKE.value());
						} else if (WineItem.IsLike.UNLIKE.value().equals(
								wineItem.getIsLike())) {
							wineItem.setIsLike(WineItem.IsLike.LIKE.value());
						}
						hasModified = true;
						initFavState();
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				// Parse failures show the network toast only when a reply existed, since the null
				// case already showed one above.
				if (msg.obj != null) {
					Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}
			// Runs after every outcome, so the progress dialog shown before the request is always
			// closed.
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
		}
	};

	private Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Forwards the delayed URL to RequestExecutor, with mHandler as the receiver and the
			// action code carried in arg1.
			RequestExecutor.getInstance().executorGet((String) msg.obj,
					mHandler, msg.arg1);
		}
	};
}
