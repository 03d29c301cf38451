/*
 * Shows a pull-to-refresh list of nearby place names from a location fix and returns the one the
 * user taps to the calling screen. Pulling down sets options on the location client held by the
 * application and starts it. A RECEIVER_LOCATE_FINISHED broadcast carrying a BDLocation under
 * "location" ends the refresh and rebuilds the list as DO_NOT_DISPLAY followed by each POI name. A
 * tapped row comes back as the "value" extra with RESULT_OK, and the return button gives
 * RESULT_CODE_CANCEL. onCreate starts a refresh as soon as setup is done, and onDestroy
 * unregisters the receiver and stops the client.
 */
package com.welbefen.jtt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ResultCode;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationSelectorActivity extends BaseActivity {
	/**
	 * Action LocatedReceiver listens for; the broadcast's extras must hold a BDLocation under
	 * "location" or onReceive throws.
	 */
	public static final String RECEIVER_LOCATE_FINISHED = "location.selector.receiver";
	/**
	 * Always the first row, so the user can pick it before any fix arrives or when a fix lists no
	 * places.
	 */
	public static final String DO_NOT_DISPLAY = "不显示";

	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private LocatedReceiver receiver;

	/**
	 * Backing list for MyAdapter; a row's position is its index here.
	 */
	private ArrayList<String> datas = new ArrayList<String>();

	private PullToRefreshListView mPullScroll;
	private ListView mListView;
	private View headView;
	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_list);
		setTitle("定位");
		initTopButton();
		initView();

		// Seeds the list so it shows one choice while the first request runs.
		datas.add(DO_NOT_DISPLAY);

		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);

		receiver = new LocatedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(RECEIVER_LOCATE_FINISHED);
		// Registered here and unregistered in onDestroy; the two must stay paired, since
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(receiver, filter);

		mPullScroll.setLastUpdatedLabel(sdf.format(new Date()));
		// Puts the list into the refreshing state on open so that loading starts without the user
		// pulling.
		mPullScroll.doPullRefreshing(true, 500);
	}

	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		button1.setVisibility(View.VISIBLE);
		button1.setText(getResources().getString(R.string._return));
		button2.setVisibility(View.GONE);

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(ResultCode.RESULT_CODE_CANCEL);
				finish();
			}
		});
	}

	private void initView() {
		mPullScroll = (PullToRefreshListView) findViewById(R.id.pullScroll);

		mListView = mPullScroll.getRefreshableView();

		mPullScroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Options are applied before start so the client's first request already uses
				// them.
				initLocationOptions();
				((MyApp) getApplication()).mLocationClient.start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client lives on the application object rather than this screen, so it is stopped
		// here when the screen goes away.
		unregisterReceiver(receiver);
		((MyApp) getApplication()).mLocationClient.stop();
	}

	private void initLocationOptions() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 设置返回值的坐标类型。
		option.setAddrType("all");// 设置地址信息，仅设置为“all”时有地址信息，默认无地址信息
		// With a 5000 ms scan span the client asks for a fix every five seconds, so later
		// broadcasts can rebuild the list again while it is open.
		int span = 5000;
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为5000ms
		option.setOpenGps(true);// 使用gps
		option.setLocationNotify(true);// 可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
		option.setIgnoreKillProcess(true);// 可选，默认false，设置定位时是否忽略killprocess
		option.setEnableSimulateGps(false);// 可选，默认false，设置是否需要过滤
		option.setIsNeedLocationDescribe(true);

		// Needed because LocatedReceiver builds the rows from getPoiList.
		option.setIsNeedLocationPoiList(true);
		((MyApp) getApplication()).mLocationClient.setLocOption(option);
	}

	/**
	 * Returns the given text the same way a row click does: "value" extra, RESULT_OK, then finish.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private String value;

		public ItemClickListener(String value) {
			super();
			this.value = value;
		}

		@Override
		public void onClick(View v) {
			Log.i("test", "click.....................");
			Intent intent = new Intent();
			intent.putExtra("value", value);
			setResult(RESULT_OK, intent);
			LocationSelectorActivity.this.finish();
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		/**
		 * getItem and getItemId return placeholders, so anything that needs a row's text must read
		 * datas directly.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LocationHolder holder;
			// Views are recycled, and the holder kept in the tag saves repeating the findViewById
			// lookups on reuse.
			if (convertView == null) {
				holder = new LocationHolder();
				convertView = getLayoutInflater().inflate(R.layout.location_item, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.address1);
				holder.top = (LinearLayout) convertView.findViewById(R.id.itemTop);

				convertView.setTag(holder);
			} else {
				holder = (LocationHolder) convertView.getTag();
			}

			holder.tvName.setText(datas.get(position));
			// A fresh listener is set on each bind because a recycled view now shows a different
			// position; the text is read from datas when the click happens.
			holder.top.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("value", datas.get(position));
					setResult(RESULT_OK, intent);
					LocationSelectorActivity.this.finish();
				}
			});

			return convertView;
		}

		class LocationHolder {
			TextView tvName;
			LinearLayout top;
		}
	}

	private class LocatedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The refresh is ended before the extras check, so the list stops refreshing even when
			// the broadcast is rejected.
			mPullScroll.onPullDownRefreshComplete();
			mPullScroll.setLastUpdatedLabel(sdf.format(new Date()));
			if (intent.getExtras() == null) {
				throw new RuntimeException("参数错误:缺少定位信息");
			}
			BDLocation location = (BDLocation) intent.getExtras().getParcelable("location");

			List<Poi> list = location.getPoiList();
			Log.i("test", "addr = " + location.getAddrStr());
			// A null POI list keeps the current rows; otherwise the list is rebuilt, so three POIs
			// give four rows with DO_NOT_DISPLAY first.
			if (list != null) {
				datas.clear();
				datas.add(DO_NOT_DISPLAY);
				for (int i = 0; i < list.size(); i++) {
					Poi p = list.get(i);
					datas.add(p.getName());
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
