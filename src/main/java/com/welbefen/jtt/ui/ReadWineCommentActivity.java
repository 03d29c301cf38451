/*
 * Lists wine comments page by page in a pull-to-refresh scroll view. When a "winename" extra is
 * passed it shows comments for that wine; otherwise it shows the comments tied to the stored
 * token. Pull-down resets paging and asks for the first page, and pull-up asks for the next one.
 * refresh sends the GET with an action code, and mHandler parses the JSON reply into CommentBean
 * objects and appends them to comments. mHandler then calls initCommentList, which inflates rows
 * only for entries past currentIndex. An ACTION_UPDATE broadcast starts a new pull-down, and the
 * top bar offers return and a write-comment action that requires the login flag.
 */
package com.welbefen.jtt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.emoji.ParseEmojiMsgUtil;
import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.CommentBean;
import com.welbefen.jtt.share.ShareUtils;
import com.welbefen.jtt.ui.widgets.ImageListPopupView;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadWineCommentActivity extends BaseActivity {
	/**
	 * Handed to the request executor by refresh; the handler switches on it to choose between
	 * replacing the list and appending to it.
	 */
	private static final int ACTION_GET_COMMENT = 129;
	private static final int ACTION_LOAD_MORE = 130;
	/**
	 * Items requested per page; a reply with fewer items than this disables pull-up loading.
	 */
	private static final int PAGE_SIZE = 10;

	private ScrollView mScrollView;
	private PullToRefreshScrollView mScrollFreshView;
	private LinearLayout commentContainer;
	private LinearLayout parent;
	private String wineName = "";
	/**
	 * Pages already loaded; refresh always asks for pageNum + 1. Pull-down sets it to 0, so the
	 * first request asks for page 1. Each successful reply increments it, so the next pull-up asks
	 * for page 2, and so on.
	 */
	private int pageNum = 1;
	private List<CommentBean> comments = new ArrayList<CommentBean>();
	/**
	 * Position in comments of the first entry that has no row yet; initCommentList renders from
	 * here to the end, then moves it to the list size.
	 */
	private int currentIndex = 0;
    /**
     * One size shared by every image cell; set in onCreate before the first load starts.
     */
    private ViewGroup.LayoutParams imgLp;
	private ShareUtils share;
	private UpdateReceiver receiver;
	/**
	 * Any component broadcasting this action makes UpdateReceiver reload the list from the first
	 * page.
	 */
	public final static String ACTION_UPDATE = "readcomment.update";

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A null payload is reported to the user as a network error, and nothing is parsed.
			if (msg.obj == null) {
				Toast.makeText(ReadWineCommentActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					// A result of 1 means success; any other value is expected to carry error_code
					// and message.
					if (object.getInt("result") != 1) {
						String errorCode = object.getString("error_code");
						// An expired session clears the stored token, opens LoginActivity and
						// closes this screen.
						if (ErrorCode.SESSION_EXPIRE.value().equals(errorCode)) {
							Toast.makeText(ReadWineCommentActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
							spf.setString("token", "");
							Intent intent = new Intent();
							intent.setClass(ReadWineCommentActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(ReadWineCommentActivity.this, "错误:" + object.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// 只有request码与提交的一样时才更新页面
						switch (msg.what) {
						// There is no break here. A first-page reply clears the old rows, data and
						// render index, then falls through into ACTION_LOAD_MORE, so both actions
						// share the parsing and append code below.
						case ACTION_GET_COMMENT:
							commentContainer.removeAllViews();
							comments.clear();
							currentIndex = 0;
							mScrollFreshView.setLastUpdatedLabel(sdf.format(new Date()));
						case ACTION_LOAD_MORE:
							JSONArray array = object.getJSONArray("object");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								CommentBean bean = new CommentBean();
								bean.setCommentId(item.getString("comment_id"));
								bean.setContent(item.getString("content"));
								bean.setUsername(item.getString("user_name"));
								bean.setScore(item.getString("score"));
								bean.setAddTime(item.getString("add_time"));
								bean.setHeadImgUrl(item.getString("user_image"));
								bean.setWineName(item.getString("wine_name"));
								// For a JSON null, get returns JSONObject.NULL, and concatenating
								// it gives the text "null"; that text then goes through
								// Utils.convertNullToString.
								bean.setYear(Utils.convertNullToString("" + item.get("year")));
								bean.setPrice(Utils.convertNullToString("" + item.get("price")));
								bean.setLocation(Utils.convertNullToString(""+item.get("location")));

								// getJSONArray throws if "images" is missing; the whole reply then
								// ends in the catch below, and no rows are added.
								JSONArray images = item.getJSONArray("images");
								for (int j = 0; j < images.length(); j++) {
									JSONObject image = images.getJSONObject(j);
									bean.getImageUrl().add(image.getString("image_url"));
								}
								comments.add(bean);
							}
							// Incremented once per successful reply, whatever the number of items,
							// so an empty page still advances the counter.
							pageNum++;
							// A short page is taken as the last one: 10 items keep pull-up
							// enabled, while 7 items disable it.
							if(array.length()<PAGE_SIZE)
								mScrollFreshView.setPullLoadEnabled(false);
							else
								mScrollFreshView.setPullLoadEnabled(true);
							if (msg.what == ACTION_LOAD_MORE) {
                                mScrollFreshView.onPullUpRefreshComplete();
                            } else {
                                mScrollFreshView.onPullDownRefreshComplete();
                            }
							// Renders only the comments appended since the previous call, because
							// currentIndex marks what is already shown.
							initCommentList();
							break;
						}
					}
				} catch (Exception e) {
					// Covers missing keys, bad JSON and a non-numeric score raised inside
					// initCommentList; each is shown as a toast with the exception message.
					Toast.makeText(ReadWineCommentActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}

			}
			// 失败的应答也结束刷新
			if (msg.what == ACTION_LOAD_MORE)
				mScrollFreshView.onPullUpRefreshComplete();
			else
				mScrollFreshView.onPullDownRefreshComplete();
		}
	};
	/**
	 * options shows loading and failure placeholders for comment photos, and headOptions shows a
	 * default avatar for user heads.
	 */
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.loading, R.mipmap.img_loading_failed);
	private DisplayImageOptions headOptions = ImageUtils.buildOption(R.mipmap.head_default);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_wine_comment);
		setTitle("酒评");
		share = new ShareUtils(this);
		receiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE);
		registerReceiver(receiver, filter);
		// Without extras, wineName stays empty, which makes refresh use the token-based comment
		// request.
		if (getIntent().getExtras() != null)
			wineName = getIntent().getExtras().getString("winename");
		initTopButton();
		initView();
		// Four square image cells per row: screen width minus 68 dp, divided by 4. For example, on
		// a 1080 px screen where 68 dp is 204 px, each cell is (1080 - 204) / 4 = 219 px.
		int w = (dm.widthPixels - Utils.dip2px(this, 68)) / 4;
        int h = w;
        imgLp = new ViewGroup.LayoutParams(w, h);
        mScrollFreshView.setLastUpdatedLabel(sdf.format(new Date()));
		// Starts the pull-down refresh, whose listener resets paging and loads the first page.
		mScrollFreshView.doPullRefreshing(true,500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, so the receiver is only active while
		// this activity exists.
		unregisterReceiver(receiver);
	}

	/**
	 * Expects v's tag to be the CommentBean that initCommentList stored on each row's imgShare
	 * view, and shares that comment's wine name, head image and share URL.
	 */
	public void onShare(View v) {
		CommentBean cb = (CommentBean) v.getTag();
		Log.i("test", "url = http://wine-share.example:8080/ajbwine/jf/comment/" + cb.getCommentId());
		share.addCustomPlatforms(cb.getHeadImgUrl(),
				"我用红酒窝App分享了一篇酒评:" + cb.getWineName(),"我用红酒窝App分享了一篇酒评:" + cb.getWineName(),
				Request.REQUEST_SHARE_COMMENT_URL + cb.getCommentId()
				);
	}

	private void initView() {
		
		parent = (LinearLayout) findViewById(R.id.parent);
		
		mScrollFreshView = (PullToRefreshScrollView) findViewById(R.id.mScrollFreshView);
		mScrollView = mScrollFreshView.getRefreshableView();
		// Created in code because a ScrollView takes a single direct child; every comment row is
		// added to this container.
		commentContainer = new LinearLayout(this);
		commentContainer.setOrientation(LinearLayout.VERTICAL);
		mScrollView.addView(commentContainer);
        mScrollFreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Reset to 0 so the request asks for page 1; the old rows stay visible until the
				// reply arrives and the handler clears them.
				pageNum = 0;
				refresh(ACTION_GET_COMMENT);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refresh(ACTION_LOAD_MORE);
			}
		});

	}
	
	private void initCommentList() {
		for (int j = currentIndex; j < comments.size(); j++) {
			
			// Each comment gets a freshly inflated row with no recycling; the holder is stored as
			// the row's tag and only groups its views.
			View convertView = getLayoutInflater().inflate(R.layout.comment_item, null);
			final CommentViewHolder holder = new CommentViewHolder();
			holder.imgHead = (CircleImageView) convertView.findViewById(R.id.imgHead);
			holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.score = (RatingBar) convertView.findViewById(R.id.ratingBar);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.imgGrid = (GridLayout) convertView.findViewById(R.id.imgGrid);
			holder.imgUrl = new ArrayList<String>();
			holder.imgShare = (ImageView) convertView.findViewById(R.id.imgShare);
			holder.tvWineName = (TextView) convertView.findViewById(R.id.tvWineName);
			holder.tvYearAndPrice = (TextView) convertView.findViewById(R.id.yearAndPrice);
			holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
			convertView.setTag(holder);
			holder.imgGrid.removeAllViews();
			final CommentBean cb = comments.get(j);
			ImageLoader.getInstance().displayImage(cb.getHeadImgUrl(), holder.imgHead, headOptions);
			holder.tvUsername.setText(Utils.convertNullToString(cb.getUsername()));
			holder.tvTime.setText(caculateTime(cb.getAddTime()));
			// An empty score is shown as 0 stars; any other non-numeric text throws, and the
			// handler's catch reports it.
			holder.score.setRating(Float.valueOf(("".equals(cb.getScore()) ? "0" : cb.getScore())));
			// Disabled so the rating bar only displays the score and cannot be changed by touch.
			holder.score.setEnabled(false);
			holder.tvWineName.setText(cb.getWineName());
			
			// Tapping anywhere on the row opens the comment's share URL in WebActivity.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Bundle b = new Bundle();
					b.putString("url", Request.REQUEST_SHARE_COMMENT_URL + cb.getCommentId());
					Intent intent = new Intent();
					intent.putExtras(b);
					intent.setClass(ReadWineCommentActivity.this, WebActivity.class);
					ReadWineCommentActivity.this.startActivity(intent);
				}
			});

			if (cb.getLocation()!= null &&!"".equals(cb.getLocation()))
				holder.tvLocation.setText(cb.getLocation());
			else {
				holder.tvLocation.setText("未知");
			}
			holder.tvYearAndPrice.setText("年份：" + cb.getYear() + "      价格：" + cb.getPrice());

			holder.tvContent.setText(ParseEmojiMsgUtil.getExpressionString(this, cb.getContent()));

			holder.imgShare.setTag(cb);

			// list is the same object as holder.imgUrl, so after the loop below fills it, each
			// image's click listener sees all of this comment's URLs.
			final List<String> list = holder.imgUrl;
			holder.imgUrl.clear();
			
			if (cb.getImageUrl().size() <= 0) {
				holder.imgGrid.setVisibility(View.GONE);
			} else {
				holder.imgGrid.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < cb.getImageUrl().size(); i++) {
				View v = getLayoutInflater().inflate(R.layout.wine_detail_img_item,null);
                v.setLayoutParams(imgLp);
                ImageView iv = (ImageView) v.findViewById(R.id.wineDetailImage);
                
                final String url = cb.getImageUrl().get(i);
                holder.imgUrl.add(url);
                ImageLoader.getInstance().displayImage(url, iv, options);
                holder.imgGrid.addView(v);
                iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup covers the parent layout at full screen size, gets this
						// comment's whole URL list, and opens on the tapped image.
						ImageListPopupView p = new ImageListPopupView(ReadWineCommentActivity.this, parent, dm.widthPixels, dm.heightPixels);
						p.setList(list, 0);
						p.show(url);
					}
				});

			}
			commentContainer.addView(convertView);
			
		}
		// Marks every comment as rendered, so the next page's call starts right after these rows.
		currentIndex = comments.size();
	}

	/**
	 * Turns a time string parsed with sdf into a relative label. Up to 300 s, including future
	 * times, gives "刚刚"; under an hour gives minutes, under a day gives hours, and otherwise days.
	 * For example, 7500 s gives 7500 / 3600 = 2, so "2小时前". Null, empty or unparsable input
	 * returns "".
	 */
	private String caculateTime(String beginTime) {
		String s = "";
		if (beginTime == null || "".equals(beginTime))
			return s;

		try {
			Calendar begin = Calendar.getInstance();
			begin.setTime(sdf.parse(beginTime));

			Calendar end = Calendar.getInstance();
			long t = (end.getTimeInMillis() - begin.getTimeInMillis()) / 1000;
			if (t > 0 && t > 300) {
				if (t < 3600)
					s = t / 60 + "分钟前";
				else if (t < 24 * 3600)
					s = t / 3600 + "小时前";
				else
					s = t / (24 * 3600) + "天前";
			} else
				s = "刚刚";
		} catch (Exception e) {

		}
		return s;

	}
	
	/**
	 * Picks the per-wine request when wineName is set, otherwise the token request; both ask for
	 * page pageNum + 1 with PAGE_SIZE items. The action is passed with mHandler, whose switch
	 * expects it back as msg.what.
	 */
	private void refresh(int action) {
		if (!"".equals(wineName)) {
			try {
				RequestExecutor.getInstance().executorGet(
						Request.buildRequestUrl(Request.REQUEST_GET_WINE_COMMENT,
								new String[] { wineName, (pageNum + 1) + "", PAGE_SIZE + "" }),
						mHandler, action, getResources().getInteger(R.integer.comment_read_timeout));
			} catch (Exception e) {
				
			}
		} else
			RequestExecutor.getInstance().executorGet(
					Request.buildRequestUrl(Request.REQUEST_GET_COMMENT,
							new String[] { spf.getString("token", ""), (pageNum + 1) + "", PAGE_SIZE + "" }),
					mHandler, action, getResources().getInteger(R.integer.comment_read_timeout));
	}

	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		final Button button2 = (Button) findViewById(R.id.button2);

		button1.setText(getResources().getString(R.string._return));
		button2.setText("写酒评");
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result code 9 reaches the calling activity if it started this screen for a
				// result.
				setResult(9);
				ReadWineCommentActivity.this.finish();

			}
		});

		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 判定登录
				if (!MyApp.getInstance().isLogin) {
					// Not logged in: the dialog's login button opens LoginActivity for a result
					// with REQUEST_CODE_LOGIN, and "暂不登陆" passes a null listener.
					final MyDialog dlg = new MyDialog(ReadWineCommentActivity.this, dm.widthPixels - 80,
							dm.heightPixels / 4);
					dlg.setTextMessage("未登陆").setLeftButton("登陆", new View.OnClickListener() {
						public void onClick(View v) {
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setClass(ReadWineCommentActivity.this, LoginActivity.class);
							ReadWineCommentActivity.this.startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
						}
					}).setRightButton("暂不登陆", null).show();
				} else {
					Bundle b = new Bundle();
					// Passes this class's name as "activity_name" so WriteCommentActivity can tell
					// which screen opened it.
					b.putString("activity_name", ReadWineCommentActivity.class.getName());
					// 跳转到写酒评页面
					Intent intent = new Intent();
					intent.putExtras(b);
					intent.setClass(ReadWineCommentActivity.this, WriteCommentActivity.class);
					startActivity(intent);

				}

			}
		});
		button2.setVisibility(View.VISIBLE);
		button1.setVisibility(View.VISIBLE);

	}

	/**
	 * Groups one row's views and its image URLs; a new holder is built for every row.
	 */
	private class CommentViewHolder {
		CircleImageView imgHead;
		TextView tvUsername;
		TextView tvTime;
		RatingBar score;
		TextView tvContent;
		GridLayout imgGrid;
		List<String> imgUrl;
		ImageView imgShare;
		TextView tvWineName;
		TextView tvYearAndPrice;
		TextView tvLocation;
	}

	/**
	 * 实现类，接收广播：刷新布局
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Other actions are ignored; a matching broadcast reloads the list from the first page
			// through the pull-down listener.
			if (ACTION_UPDATE.equals(action)) {
				// 刷新列表
				mScrollFreshView.doPullRefreshing(true, 500);
			}
		}
	}

}
