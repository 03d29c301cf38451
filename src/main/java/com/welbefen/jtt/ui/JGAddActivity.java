/*
 * Lets the user create a wine cabinet ("酒柜") entry from a server-provided template or from a
 * custom definition, then submits it to the server. Templates are cached in the local table
 * tb_jg_templet: loadTemplet fills jgTempMap and jgNames from it, and a GET_TEMPLET response
 * replaces the table and reloads it. Picking a name in the popup list sets mTemplete, and the save
 * button sends mTemplete's image URLs with the entered name, rows and columns. For a custom
 * template, a picked picture goes through ParseBitmap to picHandler, is uploaded, and the returned
 * URL is written into mTemplete. Every network reply comes back on mHandler, which dismisses the
 * shared progress dialog pdlg.
 */
package com.welbefen.jtt.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.JGTemplete;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.img.ParseBitmap;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.view.MyAlertDialog;
import com.welbefen.jtt.view.MyProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JGAddActivity extends BaseActivity {

	/**
	 * List entry that switches the form into custom mode: fields become editable and tapping the
	 * image opens the picture picker.
	 */
	private static final String PERSONAL_DEFINE = "自定义";
	/**
	 * The three values below are the msg.what codes that mHandler switches on to tell the replies
	 * apart.
	 */
	private final static int GET_TEMPLET = 48;
	private final static int UPLOAD_IMAGE = 49;
	private final static int ADD_JG = 50;
	/**
	 * Bitmaps recycled in onDestroy; only entries added to this list are freed there.
	 */
	private List<Bitmap> bmps = new ArrayList<Bitmap>();
	private TextView jgTempValue;
	private LinearLayout parent, container;
	private MyProgressDialog pdlg;
	private DisplayImageOptions options = ImageUtils
			.buildOption(R.mipmap.jg_default);

	private ListView mList;
	private MyAdapter myAdapter;
	private PopupWindow mPopWin;

	private PullToRefreshScrollView mRefreshView;
	private ScrollView mScrollView;
	private EditText txtTempName, txtTempRow, txtTempColumn;
	private ImageView imgTemp, imgTempPreview;
	private String type = "";
	/**
	 * Templates keyed by display name; jgNames keeps the list order and feeds MyAdapter.
	 */
	private HashMap<String, JGTemplete> jgTempMap = new HashMap<String, JGTemplete>();
	private List<String> jgNames = new ArrayList<String>();
	/**
	 * Template behind the current selection. It is a blank instance in custom mode, and its image
	 * fields are then filled by the upload reply.
	 */
	private JGTemplete mTemplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jg_add);
		setTitle("添加酒柜");
		// initPicSelector runs before initView so the picker exists before the image view's click
		// handler can use it.
		initPicSelector();
		initTopButton();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the picked picture's pixel memory. Its reference is cleared so a late picHandler
		// message cannot reuse a recycled bitmap.
		if (mBmp != null && !mBmp.isRecycled()) {
			mBmp.recycle();
			mBmp = null;
		}
		for (Bitmap bmp : bmps) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bmps.clear();
	}

	private void initView() {
		parent = (LinearLayout) findViewById(R.id.parent);
		mRefreshView = (PullToRefreshScrollView) findViewById(R.id.mScrollView);
		// The pull gesture is switched off here, but the listener below still defines what a
		// pull-down would do: fetch templates into mHandler as GET_TEMPLET.
		mRefreshView.setPullRefreshEnabled(false);
		mScrollView = mRefreshView.getRefreshableView();
		mRefreshView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// 刷新
						RequestExecutor
								.getInstance()
								.executorGet(
										Request.REQUEST_JG_TEMPLET,
										mHandler, GET_TEMPLET);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

					}

				});

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.jg_add_content, null);
		jgTempValue = (TextView) v.findViewById(R.id.jgTempValue);
		jgTempValue.setOnClickListener(listener);
		txtTempName = (EditText) v.findViewById(R.id.txtTempName);
		txtTempRow = (EditText) v.findViewById(R.id.txtTempRow);
		txtTempColumn = (EditText) v.findViewById(R.id.txtTempColumn);
		imgTemp = (ImageView) v.findViewById(R.id.tempImg);
		imgTempPreview = (ImageView) v.findViewById(R.id.tempPreImg);
		imgTemp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens only when the chosen template is the custom entry. An empty
				// selection or a server template leaves the image fixed.
				if (!jgTempValue.getText().toString().trim().equals("")) {
					if (PERSONAL_DEFINE.equals(jgTempValue.getText()
							.toString().trim())) {
						mPicSelector.showAtLocation(parent, Gravity.BOTTOM, 0,
								0);
					}
				}
			}
		});
		// All three fields stay read-only until a template is chosen in initTempSelectorValue.
		txtTempName.setEnabled(false);
		txtTempRow.setEnabled(false);
		txtTempColumn.setEnabled(false);
		mScrollView.addView(v);
		mScrollView.setBackgroundResource(R.color.bg);
		container = (LinearLayout) v.findViewById(R.id.addContainer);
		// initPopList must run before loadTemplet, because loadTemplet calls notifyDataSetChanged
		// on the adapter it creates.
		initPopList();
		loadTemplet();
	}

	/**
	 * Rebuilds both the map and the name list from the local cache. If two rows share a name, both
	 * names are listed but the map keeps only the later row, so both entries open that row. The
	 * custom entry is always appended last, so the list is never empty.
	 */
	private void loadTemplet() {
		DBHelper db = new DBHelper(this);
		String sql = "select * from tb_jg_templet";
		LinkedList<HashMap<String, String>> list = db.getList(sql);
		jgTempMap.clear();
		jgNames.clear();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			JGTemplete templete = new JGTemplete();
			templete.setTempID(map.get("temp_id"));
			templete.setTempName(map.get("temp_name"));
			templete.setTempRow(map.get("temp_row"));
			templete.setTempColumn(map.get("temp_column"));
			templete.setTempIMG(map.get("temp_img"));
			templete.setTempPreverIMG(map.get("temp_preview"));
			templete.setAddDate(map.get("temp_add_date"));
			templete.setUpdateDate(map.get("temp_update_date"));
			jgTempMap.put(templete.getTempName(), templete);
			jgNames.add(templete.getTempName());
		}
		jgNames.add(PERSONAL_DEFINE);
		myAdapter.notifyDataSetChanged();
	}

	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		button1.setText(getResources().getString(R.string._return));
		button2.setText("保存");
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(ResultCode.RESULT_CODE_CANCEL);
				JGAddActivity.this.finish();
			}
		});
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation order: any empty field shows a dialog, then the row and column counts
				// must parse as integers in 1..11. For example, "12" shows the over-11 toast, "0"
				// the must-be-positive toast, and "abc" throws NumberFormatException and shows the
				// must-be-numeric toast.
				if ("".equals(txtTempName.getText().toString().trim())
						|| "".equals(txtTempColumn.getText().toString().trim())
						|| "".equals(txtTempRow.getText().toString().trim())) {
					new MyAlertDialog(JGAddActivity.this, dm.widthPixels - 80,
							dm.heightPixels / 3).setTextMessage("名称或行列数不能为空")
							.show();
					return;
				} else {
					try {
						int r = Integer.parseInt(txtTempRow.getText()
								.toString().trim());
						int c = Integer.parseInt(txtTempColumn.getText()
								.toString().trim());
						if (r <= 0 || c <= 0) {
							Toast.makeText(JGAddActivity.this, "行、列数应大于0",
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							if (c > 11 || r > 11) {
								Toast.makeText(JGAddActivity.this,
										"行、列数不能超过11", Toast.LENGTH_SHORT)
										.show();
								return;
							}
						}
					} catch (Exception e) {
						Toast.makeText(JGAddActivity.this, "行、列数应为数字",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The dialog cannot be cancelled, so it stays up until mHandler dismisses it on
				// the ADD_JG reply.
				pdlg = new MyProgressDialog(JGAddActivity.this, "请稍后...", 400,
						400);
				pdlg.setCancelable(false);
				pdlg.show();
				// Parameters go in this fixed order: session token, name, row, column, then the
				// template's image and preview URLs. In custom mode those URLs are set only after
				// an upload succeeds.
				String url = Request
						.buildRequestUrl(
								Request.REQUEST_ADD_CAB,
								new String[] {
										spf.getString("token", ""),
										txtTempName.getText().toString().trim(),
										txtTempRow.getText().toString().trim(),
										txtTempColumn.getText().toString()
												.trim(), mTemplete.getTempIMG(),
										mTemplete.getTempPreverIMG() });
				RequestExecutor.getInstance().executorGet(url, mHandler,
						ADD_JG);
			}
		});
		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
	}

	public void refreshTemplet(View view) {
		pdlg = new MyProgressDialog(this, "请稍后", 400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		// The template request is posted 500 ms later on a new Handler, so the progress dialog is
		// shown before the fetch starts. The reply goes to mHandler as GET_TEMPLET, which
		// dismisses the dialog.
		new Handler() {
			public void handleMessage(Message msg) {
				RequestExecutor
						.getInstance()
						.executorGet(
								Request.REQUEST_JG_TEMPLET,
								mHandler, GET_TEMPLET);
			}
		}.sendEmptyMessageDelayed(-1, 500L);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is processed. ParseBitmap runs as a separate thread and reports
		// to picHandler, so pdlg stays open across decoding and the upload that follows.
		if (resultCode == RESULT_OK) {
			pdlg = new MyProgressDialog(this, "正在处理...", 400, 400);
			pdlg.setCancelable(false);
			pdlg.show();
			ParseBitmap pbt = new ParseBitmap(JGAddActivity.this, picHandler,
					-1, data, requestCode);
			pbt.start();
		}
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value fits inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil. A null stays null, and string concatenation then writes the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every reply, whatever its code, closes the progress dialog first, so no request path
			// leaves it showing.
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
			// A null payload means the request produced no response body, and it is reported as a
			// network error.
			if (msg.obj == null) {
				Toast.makeText(JGAddActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					// Template replies skip the result==1 check and go straight to parsing. Upload
					// and add replies need result 1; otherwise they fall through to the error_code
					// handling.
					if (msg.what == GET_TEMPLET
							|| object.getInt("result") == 1) {
						switch (msg.what) {
						// 上传图片，返回图片的url，添加酒柜时需要用到
						case UPLOAD_IMAGE:
							// The upload reply's first array element serves as both the cabinet
							// image and the preview.
							mTemplete.setTempIMG(object.getJSONArray("object")
									.getString(0));
							mTemplete.setTempPreverIMG(object
									.getJSONArray("object").getString(0));
							Toast.makeText(JGAddActivity.this, "上传成功",
									Toast.LENGTH_SHORT).show();
							break;
						case ADD_JG:
							Toast.makeText(JGAddActivity.this, "添加成功",
									Toast.LENGTH_SHORT).show();
							setResult(ResultCode.RESULT_CODE_ADD_JG_OK);
							JGAddActivity.this.finish();
							break;
						case GET_TEMPLET:
							DBHelper db = new DBHelper(JGAddActivity.this);
							String sql = "delete from tb_jg_templet";
							List<String> inserts = new ArrayList<String>();
							// Every insert statement is built before anything is deleted. If a
							// field is missing, the JSON exception reaches the catch below before
							// the delete, and the existing cache stays intact.
							JSONArray array = object
									.getJSONArray("TEMPLETE_Q_A");
							for (int i = 0; i < array.length(); i++) {
								JSONObject o = array.getJSONObject(i);
								JGTemplete temp = new JGTemplete();
								temp.setTempID(o.getString("TEMPLETE_ID"));
								temp.setTempName(o.getString("CAB_NAME"));
								temp.setAddDate(o.getString("ADD_TIME"));
								temp.setUpdateDate(o.getString("UPDATE_TIME"));
								temp.setTempColumn(o.getString("CAB_COLUMN"));
								temp.setTempRow(o.getString("CAB_ROW"));
								temp.setTempIMG(o.getString("IMAGE"));
								temp.setTempPreverIMG(o
										.getString("BACKGROUND"));
								inserts.add("insert into tb_jg_templet values('"
										+ escapeSql(temp.getTempID())
										+ "','"
										+ escapeSql(temp.getTempName())
										+ "','"
										+ escapeSql(temp.getTempRow())
										+ "','"
										+ escapeSql(temp.getTempColumn())
										+ "','"
										+ escapeSql(temp.getTempIMG())
										+ "','"
										+ escapeSql(temp.getTempPreverIMG())
										+ "','"
										+ escapeSql(temp.getAddDate())
										+ "','"
										+ escapeSql(temp.getUpdateDate()) + "')");
							}
							// 全部解析成功后再替换本地模板
							db.executeSQL(sql);
							for (String insert : inserts)
								db.executeSQL(insert);
							// Reloads the map and list from the freshly written table, so the
							// popup shows the new templates.
							loadTemplet();
							break;
						default:
							break;
						}
					} else {
						// An expired session clears the stored token and opens LoginActivity for a
						// result. Any other failure shows the server's message.
						if (ErrorCode.SESSION_EXPIRE.value().equals(
								object.getString("error_code"))) {
							Toast.makeText(JGAddActivity.this, "会话已过期，请重新登陆",
									Toast.LENGTH_SHORT).show();
							spf.setString("token", "");
							Intent intent = new Intent();
							intent.setClass(JGAddActivity.this,
									LoginActivity.class);
							startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
						} else {
							Toast.makeText(JGAddActivity.this,
									"错误:" + object.get("message"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(JGAddActivity.this,
							"exception:" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	};
	private Bitmap mBmp = null;
	private Handler picHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				pdlg.dismiss();
				pdlg = null;
				Toast.makeText(JGAddActivity.this, "图片处理失败", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Recycles the previous picture before replacing it, so repeated picks keep only
				// one decoded bitmap alive.
				if (mBmp != null && !mBmp.isRecycled()) {
					mBmp.recycle();
					mBmp = null;
				}
				mBmp = (Bitmap) msg.obj;
				imgTemp.setImageBitmap(mBmp);
				imgTempPreview.setImageBitmap(mBmp);
				// The same dialog is reused for the upload. The file name comes from the current
				// time formatted with sdf plus .png, and the reply returns to mHandler as
				// UPLOAD_IMAGE.
				pdlg.setMessage("正在上传...");
				RequestExecutor.getInstance().uploadBimap(
						sdf.format(new Date()) + ".png", mBmp, mHandler,
						UPLOAD_IMAGE);
			}
		}
	};

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles the dropdown when it exists. Otherwise it is built on demand, because an
			// item click discards it.
			if (mPopWin != null) {
				if (mPopWin.isShowing()) {
					mPopWin.dismiss();
				} else {
					mPopWin.showAsDropDown(jgTempValue, 0, -10);
				}
				return;
			}
			initPopUpWin();
			mPopWin.showAsDropDown(jgTempValue, 0, -10);
		}
	};

	private void initTempSelectorValue(String name) {
		// Custom mode starts a blank template with all fields editable and cleared. A server
		// template copies its values and locks rows and columns, leaving only the name editable.
		if (PERSONAL_DEFINE.equals(name)) {
			mTemplete = new JGTemplete();
			txtTempName.setEnabled(true);
			txtTempColumn.setEnabled(true);
			txtTempRow.setEnabled(true);
			txtTempColumn.setText("");
			txtTempName.setText("");
			txtTempRow.setText("");
			imgTemp.setImageResource(R.mipmap.add);
			imgTempPreview.setImageDrawable(getResources().getDrawable(
					R.drawable.transparent_bg));
		} else {
			// The name always comes from jgNames, which loadTemplet builds alongside the map, so
			// the lookup finds an entry.
			mTemplete = jgTempMap.get(name);
			txtTempName.setEnabled(true);
			txtTempColumn.setEnabled(false);
			txtTempRow.setEnabled(false);
			txtTempRow.setText("" + mTemplete.getTempRow());
			txtTempColumn.setText("" + mTemplete.getTempColumn());
			txtTempName.setText("" + mTemplete.getTempName());
			ImageLoader.getInstance().displayImage(mTemplete.getTempIMG(),
					imgTemp, options);
			ImageLoader.getInstance().displayImage(
					mTemplete.getTempPreverIMG(), imgTempPreview, options);
		}
	}

	private void initPopList() {
		mList = new ListView(this);
		myAdapter = new MyAdapter();
		mList.setAdapter(myAdapter);
		mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The popup is discarded after each pick, so the next open rebuilds it with
				// jgTempValue's current width.
				if (mPopWin != null) {
					mPopWin.dismiss();
					mPopWin = null;
				}
				// Selection is resolved by position in jgNames, because the adapter's getItem and
				// getItemId return no data.
				jgTempValue.setText(jgNames.get(position));
				initTempSelectorValue(jgNames.get(position));
			}
		});
	}

	private void initPopUpWin() {
		// The popup is as wide as the selector text and a quarter of the screen tall. The one
		// ListView is reused each time the popup is rebuilt.
		mPopWin = new PopupWindow(mList, jgTempValue.getWidth(),
				dm.heightPixels / 4);
		mPopWin.setFocusable(true);
		mPopWin.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_bg));
		// Returning false leaves every touch to the popup's normal handling, including the
		// dismissal on outside touches that the focusable popup with a background provides.
		mPopWin.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows jgNames, which always ends with the custom entry once loadTemplet
			// has run.
			return jgNames == null ? 0 : jgNames.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is passed in; otherwise it reuses the
			// TextView cached in the row's tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.jg_templet_list_name_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvName.setText(jgNames.get(position));
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
		}
	}
}
