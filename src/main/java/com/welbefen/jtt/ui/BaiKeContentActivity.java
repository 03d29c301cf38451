/*
 * Lists the encyclopedia articles of one category passed in by the launching Intent and opens a
 * chosen article in BaiKeWebActivity. onCreate reads the type id and title, wires the
 * pull-to-refresh list and starts a refresh from code, whose listener calls refresh(). refresh()
 * sends a GET through RequestExecutor, and the reply comes back to mHandler tagged with
 * ACTION_GET_BAIKE_CONTENT. The handler parses the JSON into the articles list, which MyAdapter
 * and the click listener read by position, then ends the refresh state. An expired session clears
 * the stored token and sends the user to LoginActivity.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.BaiKeWebBean;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiKeContentActivity extends BaseActivity {
	/**
	 * Message code used both to tag the outgoing request and to select the parsing branch in
	 * mHandler.
	 */
	private static final int ACTION_GET_BAIKE_CONTENT = 129;
	private MyAdapter mAdapter;
	private List<BaiKeWebBean> articles = new ArrayList<BaiKeWebBean>();
	private PullToRefreshListView mPullView;
	private ListView mList;
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.baike_1);
	/**
	 * Category id from the extras; -1 stays when the key is missing and is then still sent in the
	 * request URL.
	 */
	private int typeId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baike_content);
		// Extras are required because the type id and title are both read from them.
		if(getIntent().getExtras() == null) throw new RuntimeException("参数错误");
		typeId = getIntent().getExtras().getInt("typeid", -1);
		setTitle(getIntent().getExtras().getString("name", "百科"));
		initTopButton();
		
		initView();
		mPullView.setLastUpdatedLabel(sdf.format(new Date()));
		// Nothing here calls refresh() directly; the first load depends on this programmatic pull
		// reaching onPullDownToRefresh, with 500 passed as the delay argument.
		mPullView.doPullRefreshing(true, 500);
	}

	private void initView() {
		mPullView = (PullToRefreshListView)findViewById(R.id.mPullListView);
		mList = mPullView.getRefreshableView();
		mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// There is no paging, so pulling up just ends the pull-up state at once.
				mPullView.onPullUpRefreshComplete();
			}
		});
		mAdapter = new MyAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An empty article id gives no URL to build, so only a toast is shown.
				if(articles.get(position).getArticleId().equals("")) {
					Toast.makeText(BaiKeContentActivity.this, "内容不存在", Toast.LENGTH_SHORT).show();
				}else {
					// The id fills the REQUEST_GET_BAIKE_WEB template; title and URL go to
					// BaiKeWebActivity as the 'name' and 'url' extras it reads.
					String url = Request.buildRequestUrl(Request.REQUEST_GET_BAIKE_WEB, new String[]{articles.get(position).getArticleId()});
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putString("name", articles.get(position).getTitle());
					b.putString("url", url);
					intent.putExtras(b);
					Log.e("test", "name:"+articles.get(position).getTitle()+"---url:"+url);
					intent.setClass(BaiKeContentActivity.this, BaiKeWebActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private void refresh() {
		// typeId becomes a string through +"", e.g. 12 becomes "12", and fills the article-list
		// template.
		RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_GET_BAIKE_ARTICLE, new String[]{typeId+""}), mHandler, ACTION_GET_BAIKE_CONTENT);
	}
	
	/**
	 * Adapter over the articles field; getItem and getItemId return placeholders, so click
	 * handling reads articles by position instead.
	 */
	private class MyAdapter extends BaseAdapter {
		private class WikiWebHolder {
			CircleImageView img;
			TextView tvTitle;
		}
		@Override
		public int getCount() {
			return articles.size();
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
			WikiWebHolder holder = null;
			// Recycled rows reuse the holder kept in the view's tag, avoiding new findViewById
			// calls; new rows inflate baike_web_item and attach a holder.
			if(convertView == null) {
				holder = new WikiWebHolder();
				convertView = getLayoutInflater().inflate(R.layout.baike_web_item, null);
				holder.img = (CircleImageView) convertView.findViewById(R.id.webImg);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			}else {
				holder = (WikiWebHolder)convertView.getTag();
			}
			BaiKeWebBean bean = articles.get(position);
			ImageLoader.getInstance().displayImage(bean.getCover(), holder.img, options);
			holder.tvTitle.setText(bean.getTitle());
			return convertView;
		}
		
	}
	
	private void initTopButton() {
		Button button1 = (Button)findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(9);
				BaiKeContentActivity.this.finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on the main thread; msg.obj is the response body as a String, or null on network
	 * failure.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.obj == null) {
				Toast.makeText(BaiKeContentActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				mPullView.setLastUpdatedLabel(sdf.format(new Date()));
				mPullView.onPullDownRefreshComplete();
			}else {
				try {
					String ret = (String)msg.obj;
					JSONObject object = new JSONObject(ret);
					// Any result other than 1 is an error; error_code and message are read from
					// the same object.
					if(object.getInt("result") != 1) {
						String errorCode = object.getString("error_code");
						if(ErrorCode.SESSION_EXPIRE.value().equals(errorCode)) {
							Toast.makeText(BaiKeContentActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
							// Clearing the token forces a new login; this activity then finishes
							// so it does not stay on the back stack.
							spf.setString("token", "");
							Intent intent = new Intent();
							intent.setClass(BaiKeContentActivity.this, LoginActivity.class);
							BaiKeContentActivity.this.startActivity(intent);
							BaiKeContentActivity.this.finish();
						}else {
							Toast.makeText(BaiKeContentActivity.this, "错误:"+object.getString("message"), Toast.LENGTH_SHORT).show();
						}
						mPullView.onPullDownRefreshComplete();
					}else {
						switch(msg.what) {
						case ACTION_GET_BAIKE_CONTENT:
							// The list is replaced, not appended, so a repeated refresh does not
							// duplicate rows.
							articles.clear();
							JSONArray array = object.getJSONArray("object");
							for(int i=0; i<array.length(); i++) {
								JSONObject o = array.getJSONObject(i);
								BaiKeWebBean bean = new BaiKeWebBean();
								// Each value is joined to "" before conversion, so a JSON null
								// reaches convertNullToString as the text "null"; a missing key
								// makes o.get throw into the catch below.
								bean.setCover(Utils.convertNullToString(""+o.get("cover")));
								bean.setTitle(Utils.convertNullToString(""+o.get("title")));
								bean.setArticleId(Utils.convertNullToString(""+o.get("article_id")));
								bean.setUpdateTime(Utils.convertNullToString(""+o.get("update_time")));
								bean.setAuthorName(Utils.convertNullToString(""+o.get("author_name")));
								bean.setAuthorId(Utils.convertNullToString(""+o.get("author_id")));
								bean.setAddTime(Utils.convertNullToString(""+o.get("add_time")));
								bean.setType(Utils.convertNullToString(""+o.get("type")));
								bean.setContentUrl(Utils.convertNullToString(""+o.get("content_url")));
								
								articles.add(bean);
							}
							mAdapter.notifyDataSetChanged();
							mPullView.setLastUpdatedLabel(sdf.format(new Date()));
							mPullView.onPullDownRefreshComplete();
							break;
						}
					}
				}catch(Exception e) {
					// Any parse error, including a reply that is not a JSON object, still ends the
					// pull-down refresh state.
					Toast.makeText(BaiKeContentActivity.this, "exception:"+e.getMessage(), Toast.LENGTH_SHORT).show();
					mPullView.onPullDownRefreshComplete();
				}
			}
		}
	};
}
