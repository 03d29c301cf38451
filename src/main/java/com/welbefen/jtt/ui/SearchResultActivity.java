/*
 * Shows the wines that match a scanned code and lets the user pick one. onCreate registers a
 * receiver that closes this screen on ACTION_FINISH, then builds the footer and empty-list views
 * before initView attaches them. initView reads the launch extras and calls refresh(1), which
 * sends a GET through RequestExecutor with mHandler as the callback. mHandler parses the JSON
 * reply into wines, and MyAdapter draws that list. The activity_name extra decides whether the
 * footer shows and what a row tap does; onDestroy unregisters the receiver and recycles the shared
 * QR bitmap.
 */
package com.welbefen.jtt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.WineImage;
import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.view.MyProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {
	private MyAdapter mAdapter;
	/**
	 * Backing list for MyAdapter; each successful reply clears and rebuilds it rather than
	 * appending.
	 */
	private List<WineItem> wines = new ArrayList<WineItem>();
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private ImageView mQrCodeBmp;
	private FinishReceiver receiver;
	private DisplayImageOptions options;
	/**
	 * Read from the "qrcode" extra and sent as the only argument of the scan-search request URL.
	 */
	private String qrCode;
	private MyProgressDialog pdlg;
	private View footView;
	private TextView noneView;

	/**
	 * Message code that links the request sent in refresh to its case in mHandler.
	 */
	private final static int ACTION_QRCODE_SEARCH=81;
	/**
	 * Broadcast action that makes FinishReceiver close this screen.
	 */
	public static final String ACTION_FINISH="searchresult.finis";
	/**
	 * Value of the activity_name extra, or empty when absent; it is compared against the class
	 * names of MainActivity and WriteCommentActivity.
	 */
	private String activityName;

	/**
	 * Receives RequestExecutor's reply with the response string in obj, or null when the request
	 * failed.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_QRCODE_SEARCH:
				// Only the first load (type 1) opens a dialog, so a pull-down refresh arrives here
				// with pdlg null.
				if (pdlg != null) {
					pdlg.dismiss();
					pdlg = null;
				}
				// Ends the pull animation whether or not the reply is usable.
				mPullListView.onPullDownRefreshComplete();
				try {
					// A null reply keeps the current list and only shows a network-error toast.
					if (msg.obj == null) {
						Toast.makeText(SearchResultActivity.this, "网络异常", Toast.LENGTH_SHORT)
								.show();
						return;
					}

					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					// A result of 1 means success; any other value shows the server's message
					// field.
					if (object.getInt("result") == 1) {
						wines.clear();
						// The footer is removed before the rebuild and re-added below so it stays
						// after the rows and is never attached twice.
						mListView.removeFooterView(footView);
						JSONArray array = object.getJSONArray("object");
						for (int k = 0; k < array.length(); k++) {
							JSONObject o = array.getJSONObject(k);
							WineItem item = new WineItem();
							// A missing key or a value of the wrong type throws JSONException,
							// which the catch below turns into an "error:" toast.
							item.setFragrance("" + o.getString("fragrance"));
							item.setBuyAddress("" + o.getString("buy_address"));
							item.setType("" + o.getString("type"));
							item.setBrandName("" + o.getString("brand_name"));
							item.setOpenTime("" + o.getString("open_time"));
							item.setNickName("" + o.getString("nick_name"));
							item.setOverdueTime("" + o.getString("overdue_time"));
							item.setCapacity("" + o.getString("capacity"));
							item.setYear("" + o.getString("year"));
							item.setGrade("" + o.getString("grade"));
							item.setWineName("" + o.getString("wine_name"));
							item.setIsSale("" + o.get("is_sale"));
							item.setGoodsSn("" + o.get("goods_sn"));
							item.setIsDrunk("" + o.get("is_drunk"));
							item.setStatusColor(o.getInt("status_color"));
							item.setBarCode("" + o.get("bar_code"));
							item.setIsWantDrink("" + o.get("is_want_drink"));
							item.setStatus("" + o.get("status"));
							item.setIsLike("" + o.get("is_like"));
							item.setRow(o.getInt("row"));
							item.setGrapesVariery("" + o.get("grapes_variety"));
							item.setWineId("" + o.get("wine_id"));
							item.setUpdateTime("" + o.get("update_time"));
							item.setColor("" + o.get("color"));
							item.setProductArea("" + o.get("product_area"));
							item.setAlcohol("" + o.get("alcohol"));
							item.setColumn(o.getInt("column"));

							// Images are kept in server order; getView shows the first one whose
							// type is "1".
							JSONArray arr = o.getJSONArray("images");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o2 = arr.getJSONObject(i);
								WineImage img = new WineImage();
								img.setImageUrl("" + o2.get("image_url"));
								img.setOrder(o2.getInt("order"));
								img.setType("" + o2.get("type"));
								item.getImages().add(img);
							}
							wines.add(item);
						}

						mAdapter.notifyDataSetChanged();

						// Same rule as in initView: the custom-wine footer appears only when the
						// caller is neither MainActivity nor WriteCommentActivity.
						if(!(MainActivity.class.getName().equals(activityName) ||
								WriteCommentActivity.class.getName().equals(activityName)))
							mListView.addFooterView(footView);
						mPullListView.setLastUpdatedLabel(BaseActivity.sdf
								.format(new Date()));

						// An empty result adds the "no data" text as a list header;
						// onPullDownToRefresh removes it first so it never stacks.
						if (wines.size() <= 0)
							mListView.addHeaderView(noneView);
						else
							mListView.removeHeaderView(noneView);

						Toast.makeText(SearchResultActivity.this, "刷新成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SearchResultActivity.this,
								"获取失败：" + object.get("message"),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(SearchResultActivity.this,
							"error:" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		// Registers this instance in the app singleton so other code can reach it.
		MyApp.getInstance().mSearchResActivity = this;
		setTitle("查找结果");
		options = ImageUtils.buildOption(R.mipmap.wine_pic_default);

		// Lets other screens close this one by broadcasting ACTION_FINISH; onDestroy unregisters
		// it.
		receiver = new FinishReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SearchResultActivity.ACTION_FINISH);
		registerReceiver(receiver, filter);
		initTopButton();
		initFootView();
		initNoneView();
		initView();
	}

	private void initView() {
		mPullListView = (PullToRefreshListView) findViewById(R.id.mPullListView);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mListView.removeHeaderView(noneView);
				// Passes -1 so no blocking dialog opens, because the pull header already shows
				// progress.
				refresh(-1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		Bundle b = getIntent().getExtras();
		// Extras are required; without them the activity throws during startup.
		if(b == null)
			throw new RuntimeException("参数异常");
		activityName = b.getString("activity_name","");
		Log.i("test","activity name = "+activityName+", "+MainActivity.class.getName());
		mListView = mPullListView.getRefreshableView();
		mListView.setBackgroundColor(Color.parseColor("#00000000"));

		if(!(MainActivity.class.getName().equals(activityName) ||
				WriteCommentActivity.class.getName().equals(activityName)))
			mListView.addFooterView(footView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and footer taps are ignored. The none header only exists when wines is
				// empty, so for real rows the position matches the wines index directly.
				if(view == noneView || view == footView)
					return;

				// When the caller is WriteCommentActivity, the chosen wine goes back by broadcast
				// under "writecomment.update.winename" and this screen closes.
				if(WriteCommentActivity.class.getName().equals(getIntent().getExtras().getString("activity_name"))){
					Bundle b = new Bundle();
					b.putSerializable("winebean", wines.get(position));
					Intent intent = new Intent("writecomment.update.winename");
					intent.putExtras(b);
					sendBroadcast(intent);
					finish();
				}else{
					Intent intent = new Intent();
					intent.setClass(SearchResultActivity.this,WineDetailActivity.class);
					Bundle b = getIntent().getExtras();
					// Callers other than MainActivity open the detail screen in add mode;
					// MainActivity opens it in show-detail mode.
					if(!MainActivity.class.getName().equals(activityName))
						b.putInt("type", WineDetailActivity.TYPE_ADD_WINE);
					else
						b.putInt("type", WineDetailActivity.TYPE_SHOW_DETAIL);
					b.putSerializable("winebean", wines.get(position));
					intent.putExtras(b);
					startActivity(intent);
				}
			}
		});

		mQrCodeBmp = (ImageView) findViewById(R.id.qrCodeBmp);

		// Shows the bitmap held in MyApp, if one was stored there.
		if (MyApp.getInstance().getQrCodeBmp() != null)
			mQrCodeBmp.setImageBitmap(MyApp.getInstance().getQrCodeBmp());

		qrCode = b.getString("qrcode");

		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);

		// A type of 1 shows a non-cancelable progress dialog for the first load.
		refresh(1);

	}
	
	private void initNoneView() {
		noneView = new TextView(this);
		noneView.setTextSize(18);
		noneView.setPadding(0, 10, 0, 10);
		noneView.setGravity(Gravity.CENTER_HORIZONTAL);
		noneView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		noneView.setText("没有数据，下拉试试");
	}

	private void initFootView() {
		// Its button opens WineDetailActivity in self-define mode, carrying the launch extras.
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btn = (Button) footView.findViewById(R.id.btnLoadMore);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SearchResultActivity.this,WineDetailActivity.class);
				Bundle b = getIntent().getExtras();
				b.putInt("type", WineDetailActivity.TYPE_SELF_DEFINE_WINE);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
	}

	private class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * With type 1, any earlier dialog is dismissed before a new modal one opens, so two never
	 * stack; any other type only relabels and sends the request.
	 */
	private void refresh(int type) {
		if (type == 1) {
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
			pdlg = new MyProgressDialog(this, "请稍后...", 400, 400);
			pdlg.setCancelable(false);
			pdlg.show();
		}

		// The label is set when the request is sent and again when a reply succeeds.
		mPullListView.setLastUpdatedLabel(sdf.format(new Date()));
		RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(
				Request.REQUEST_SCAN_CODE_SEARCH, new String[] { qrCode }), mHandler,
				ACTION_QRCODE_SEARCH);
	}

	/**
	 * getItem returns null and getItemId returns 0; the click handler reads wines by position
	 * instead.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return wines.size();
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.wine_search_list_item, null);
				holder.wineImg = (ImageView) convertView
						.findViewById(R.id.wineImg);
				holder.wineDesc = (TextView) convertView
						.findViewById(R.id.wineDesc);
				holder.wineName = (TextView) convertView
						.findViewById(R.id.wineName);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			WineItem item = wines.get(position);

			holder.wineName.setText(item.getWineName());
			holder.wineDesc.setText(item.getProductArea() + "       "
					+ item.getYear());

			List<WineImage> list = item.getImages();
			// Resets the image because convertView may be recycled from another row. If no image
			// has type "1" the default stays; with types "2" then "1", the second URL is loaded.
			holder.wineImg.setImageResource(R.mipmap.wine_pic_default);
			for (int i = 0; i < list.size(); i++) {
				WineImage w = list.get(i);
				if ("1".equals(w.getType())) {
					ImageLoader.getInstance().displayImage(w.getImageUrl(),
							holder.wineImg, options);
					break;
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView wineImg;
			TextView wineName;
			TextView wineDesc;
		}

	}
	
	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(ResultCode.RESULT_CODE_CANCEL);
				finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		// Recycles the shared bitmap once and clears the reference, so later screens do not find a
		// recycled bitmap in MyApp.
		if(MyApp.getInstance().getQrCodeBmp()!=null && !MyApp.getInstance().getQrCodeBmp().isRecycled())
			MyApp.getInstance().getQrCodeBmp().recycle();
		MyApp.getInstance().setQrCodeBmp(null);
	}

}
