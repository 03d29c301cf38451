/*
 * Shows a banner of ads and the user's list of wine cabinets, drawing first on rows stored in the
 * local database and then replacing them with server replies. onActivityCreated wires the list and
 * the add button and fills both views from storage through initAD and initJG. onResume asks the
 * server for fresh ads and, when logged in, fresh cabinets, but only while the shared
 * "is_need_fresh" flag is set. Replies arrive on mHandler, which rewrites the matching table and
 * redisplays. The adapter always reads the jgs field, which initJG replaces as a whole, so each
 * replacement must be followed by notifyDataSetChanged.
 */
package com.welbefen.jtt.fragment;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.ADBean;
import com.welbefen.jtt.bean.ADRspData;
import com.welbefen.jtt.bean.JGItem;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.db.TB;
import com.welbefen.jtt.db.TBColumn;
import com.welbefen.jtt.ui.JGAddActivity;
import com.welbefen.jtt.ui.JGDetailZoomableActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.SharedPref;
import com.welbefen.jtt.view.ADView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 酒柜：广告和用户的酒柜
 */
public class PropertyFragment extends Fragment {
	/**
	 * Message codes that tell the two replies apart on mHandler; any reply that is not
	 * ACTION_GET_AD is handled as the cabinet list.
	 */
	private static final int ACTION_GET_AD = 0x301;
	private static final int ACTION_GET_JG = 0x302;

	private SharedPref sp;
	private ADView adView;
	/**
	 * Starts empty so the adapter can count rows before initJG runs; initJG later swaps in a new
	 * list rather than filling this one.
	 */
	private LinkedList<JGItem> jgs = new LinkedList<JGItem>();
	private MyAdapter adapter;
	/**
	 * Image options with jg_default as the placeholder, shared by every row.
	 */
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.jg_default);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_property, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sp = new SharedPref(getActivity());
		View view = getView();
		adView = (ADView) view.findViewById(R.id.adView);
		ListView jgList = (ListView) view.findViewById(R.id.jgList);
		adapter = new MyAdapter();
		jgList.setAdapter(adapter);
		jgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// Position indexes jgs directly, the same list the adapter draws from, so the
				// clicked row and the passed item match.
				b.putSerializable("jgbean", jgs.get(position));
				intent.putExtras(b);
				intent.setClass(getActivity(), JGDetailZoomableActivity.class);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.btnAddJG).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), JGAddActivity.class);
				// The reply comes back in onActivityResult, where only RESULT_CODE_ADD_JG_OK
				// triggers a reload.
				startActivityForResult(intent, RequestCode.REQUEST_CODE_ADDJG);
			}
		});
		// Stored rows are shown at once, before any network reply.
		initAD();
		initJG();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The default of true makes the first resume fetch; clearing the flag before the requests
		// means later resumes skip fetching until the flag is set to true again.
		if (sp.getBoolean("is_need_fresh", true)) {
			sp.setBoolean("is_need_fresh", false);
			RequestExecutor.getInstance().executorGet(Request.REQUEST_GET_AD, mHandler, ACTION_GET_AD);
			refreshJG();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adView.recycle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result code is ignored.
		if (requestCode == RequestCode.REQUEST_CODE_ADDJG && resultCode == ResultCode.RESULT_CODE_ADD_JG_OK) {
			refreshJG();
		}
	}

	private void refreshJG() {
		// When logged out no request is sent and the list keeps its stored rows.
		if (MyApp.getInstance().isLogin) {
			// The saved token is the only URL parameter; it is an empty string when none is
			// stored.
			RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_GET_WINE_CAB,
					new String[] { sp.getString("token", "") }), mHandler, ACTION_GET_JG);
		}
	}

	private void initAD() {
		List<ADBean> ads = new ArrayList<ADBean>();
		// Each row comes back as a map from column name to string value.
		for (HashMap<String, String> map : new DBHelper(getActivity()).getList("select * from " + TB.TB_AD)) {
			ADBean ad = new ADBean();
			ad.setId(map.get(TBColumn.AD.AD_ID));
			ad.setSrcUrl(map.get(TBColumn.AD.SRC_URL));
			ad.setLinkUrl(map.get(TBColumn.AD.LINK_URL));
			ad.setOperatortype(map.get(TBColumn.AD.AD_TYPE));
			ads.add(ad);
		}
		adView.setADInfo(ads);
	}

	private void initJG() {
		// Sorting by JG_ORDER, which saveJG sets from the server array index, keeps the server's
		// order.
		jgs = new DBHelper(getActivity()).getJGList("select * from " + TB.TB_JIUGUI + " order by " + TBColumn.JIUGUI.JG_ORDER);
		adapter.notifyDataSetChanged();
	}

	private void saveAD(List<ADBean> ads) {
		DBHelper db = new DBHelper(getActivity());
		// Delete-then-insert leaves the table holding only the latest server list.
		db.executeSQL("delete from " + TB.TB_AD);
		for (ADBean ad : ads) {
			ContentValues cv = new ContentValues();
			cv.put(TBColumn.AD.AD_ID, ad.getId());
			cv.put(TBColumn.AD.SRC_URL, ad.getSrcUrl());
			cv.put(TBColumn.AD.LINK_URL, ad.getLinkUrl());
			cv.put(TBColumn.AD.AD_TYPE, ad.getOperatortype());
			db.insert(TB.TB_AD, cv);
		}
	}

	private void saveJG(JSONArray array) throws Exception {
		DBHelper db = new DBHelper(getActivity());
		// If an entry lacks a field, getString or getInt throws part way through, after the
		// delete, and mHandler's catch shows a network error.
		db.executeSQL("delete from " + TB.TB_JIUGUI);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put(TBColumn.JIUGUI.JG_ID, o.getString("cab_id"));
			cv.put(TBColumn.JIUGUI.JG_NAME, o.getString("cab_name"));
			cv.put(TBColumn.JIUGUI.JG_PIC_URL, o.getString("image_url"));
			cv.put(TBColumn.JIUGUI.JG_ROW, o.getInt("cab_row"));
			cv.put(TBColumn.JIUGUI.JG_COLUMN, o.getInt("cab_column"));
			// The array index is the order, so the third entry gets 2.
			cv.put(TBColumn.JIUGUI.JG_ORDER, i);
			db.insert(TB.TB_JIUGUI, cv);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply can arrive after the fragment is detached, when getActivity would give no
			// activity to show anything in.
			if (!isAdded()) {
				return;
			}
			// A null reply is how a failed request is reported.
			if (msg.obj == null) {
				Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String ret = (String) msg.obj;
				if (msg.what == ACTION_GET_AD) {
					ADRspData data = new Gson().fromJson(ret, ADRspData.class);
					// Ad replies compare result as the string "1", while cabinet replies below
					// read it as an int.
					if ("1".equals(data.result) && data.object != null) {
						saveAD(data.object);
						adView.setADInfo(data.object);
					}
					return;
				}
				JSONObject object = new JSONObject(ret);
				if (object.getInt("result") == 1) {
					saveJG(object.getJSONArray("object"));
					initJG();
				} else if (ErrorCode.SESSION_EXPIRE.value().equals(object.getString("error_code"))) {
					Toast.makeText(getActivity(), "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
					sp.setString("token", "");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), "错误:" + object.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return jgs.size();
		}

		@Override
		public Object getItem(int position) {
			return jgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflation and hiding the remove control happen only for new views; a recycled
				// view keeps the control hidden.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.swip_listview_item, parent, false);
				convertView.findViewById(R.id.id_remove).setVisibility(View.GONE);
			}
			JGItem item = jgs.get(position);
			((TextView) convertView.findViewById(R.id.id_text)).setText(item.getJgName());
			ImageLoader.getInstance().displayImage(item.getJgImgUrl(),
					(CircleImageView) convertView.findViewById(R.id.id_image), options);
			return convertView;
		}
	}
}
