/*
 * Shows a two-column grid of wines fetched from the server for one list type, either drunk or
 * focus, chosen by the "type" extra, with pull-to-refresh, per-item detail, buy and long-press
 * delete. A pull-down refresh is started in onCreate and again on each update broadcast; it calls
 * refresh, whose response reaches mHandler, which parses the JSON into wines and has initItem
 * rebuild the grid. A delete goes through a popup and a confirmation dialog, and its response also
 * lands in mHandler, which removes mCurrentView. The fields mCurrentView, pdlg and deletePop are
 * shared between these callbacks, and noneView is moved in and out of container as the list
 * empties or a refresh starts.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.WineImage;
import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyDialog;
import com.welbefen.jtt.view.MyProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WineHistoryAndFocusActivity extends BaseActivity {
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private ScrollView mScrollView;
	private GridLayout mGrid;
	private RelativeLayout container;
	private TextView noneView;
	private UpdateReceiver receiver;
	
	/**
	 * Replaced wholesale on each successful list response; initItem reads it by index, so grid
	 * order matches server order.
	 */
	private List<WineItem> wines = new ArrayList<WineItem>();
	/**
	 * Placeholder until onCreate sets it to half the display width; e.g. a 1080px screen gives
	 * 540px square cells and a 135px delete popup.
	 */
	private int itemWidth = 100;
	/**
	 * List type from the extras; sent as the second URL argument of the list request and forwarded
	 * as subType when adding.
	 */
	private int type = -1;
	/**
	 * Set only while a delete request is pending; the handler dismisses and clears it on any
	 * response.
	 */
	private MyProgressDialog pdlg;
	/**
	 * Codes passed with each request and switched on in mHandler, reached only when the server
	 * reports result 1.
	 */
	private static final int ACTION_REQUEST_WINE_LIST = 0X0301;
	private static final int ACTION_DELETE = 0X0302;
	private static final int ACTION_UPDATE_LIST = 0X0303;
	private PopupWindow deletePop;
	/**
	 * Grid cell last long-pressed; the handler removes it from mGrid when the delete succeeds.
	 */
	private View mCurrentView = null;
	
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.bottle);
	/**
	 * Any broadcast with this action starts a pull refresh through UpdateReceiver.
	 */
	public static final String RECEIVER_ACTION_UPDATE="com.welbefen.winehistoryandfocus.update.receiver";
	/**
	 * Created on the main thread as a field, so every response is handled there and may touch
	 * views directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Ends the progress dialog before anything else, so an error response does not leave
			// it on screen.
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
			// A null payload counts as a network failure; control still reaches the end, which
			// closes the pull-refresh state.
			if (msg.obj == null) {
				Toast.makeText(WineHistoryAndFocusActivity.this,
						"网络异常", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String ret = (String) msg.obj;
					JSONObject object = new JSONObject(ret);
					// Any result other than 1 is an error; an expired session empties the saved
					// token, opens login and finishes this screen.
					if (object.getInt("result") != 1) {
						String errorCode = object.getString("error_code");
						if (ErrorCode.SESSION_EXPIRE.value().equals(errorCode)) {
							Toast.makeText(WineHistoryAndFocusActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
							spf.setString("token", "");
							Intent intent = new Intent();
							intent.setClass(WineHistoryAndFocusActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(WineHistoryAndFocusActivity.this,
									"错误:" + object.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} else {
						switch (msg.what) {
						case ACTION_REQUEST_WINE_LIST:
							// Cleared before parsing; an exception midway skips initItem, so the
							// grid keeps its old cells while wines holds only part of the list.
							wines.clear();
							JSONArray array = object.getJSONArray("object");
							for (int k = 0; k < array.length(); k++) {
								JSONObject o = array.getJSONObject(k);
								WineItem item = new WineItem();
								// Concatenating with "" turns the value into its string form, so a
								// JSON null read with get becomes the text "null"; a missing key
								// or non-numeric getInt field throws into the catch below.
								item.setFragrance( "" + o.getString("fragrance"));
								item.setBuyAddress( "" + o.getString("buy_address"));
								item.setType( "" + o.getString("type"));
								item.setBrandName( "" + o.getString("brand_name"));
								item.setOpenTime( "" + o.getString("open_time"));
								item.setNickName( "" +o.getString("nick_name"));
								item.setOverdueTime(""+ o.getString("overdue_time"));
								item.setCapacity( "" + o.getString("capacity"));
								item.setYear( "" + o.getString("year"));
								item.setGrade( "" + o.getString("grade"));
								item.setWineName( "" + o.getString("wine_name"));
								item.setIsSale( "" + o.get("is_sale"));
								item.setGoodsSn( "" + o.get("goods_sn"));
								item.setIsDrunk( "" + o.get("is_drunk"));
								item.setStatusColor(o.getInt("status_color"));
								item.setBarCode( "" +o.get("bar_code"));
								item.setIsWantDrink("" + o.get("is_want_drink"));
								item.setStatus( "" + o.get("status"));
								item.setIsLike( "" + o.get("is_like"));
								item.setRow( o.getInt("row"));
								item.setGrapesVariery( "" + o.get("grapes_variety"));
								item.setWineId( "" + o.get("wine_id"));
								item.setUpdateTime( "" + o.get("update_time"));
								item.setColor( "" + o.get("color"));
								item.setProductArea( "" + o.get("product_area"));
								item.setAlcohol( "" + o .get("alcohol"));
								item.setColumn( o.getInt("column"));
								// Each wine must carry an images array; images are appended in the
								// order the server sends them.
								JSONArray arr = o.getJSONArray("images");
								for (int i = 0; i < arr.length(); i++) {
									JSONObject o2 = arr.getJSONObject(i);
									WineImage img = new WineImage();
									img.setImageUrl( "" + o2.get("image_url"));
									img.setOrder( o2.getInt("order"));
									img.setType( "" + o2.get("type"));
									item.getImages().add(img);
								}
								wines.add(item);
							}
							// An empty list adds the placeholder; otherwise the placeholder is
							// removed and the grid rebuilt from wines.
							if(wines.size()<=0){
								container.addView(noneView);
							}else{
								container.removeView(noneView);
								initItem();
							}
							Toast.makeText(WineHistoryAndFocusActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
							break;
						// Removes only the remembered cell; when it was the last one, the
						// placeholder comes back.
						case ACTION_DELETE:
							if(mCurrentView != null){
								mGrid.removeView(mCurrentView);
							}
							Toast.makeText(WineHistoryAndFocusActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							if(mGrid.getChildCount()<=0){
								container.addView(noneView);
							}
							break;
						case ACTION_UPDATE_LIST:
							mPullToRefreshScrollView.doPullRefreshing(true, 5000);
							break;
						default:break;
						}
					}
				} catch (Exception e) {
					// Any missing key or malformed JSON is reported with the same message as a
					// network failure.
					Toast.makeText(WineHistoryAndFocusActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}
			// 加载完后结束下拉刷新状态
			mPullToRefreshScrollView.onPullDownRefreshComplete();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wine_history);
		// The screen cannot start without extras, because the list type comes from them.
		if(getIntent().getExtras() == null ){
			throw new RuntimeException("参数错误");
		}
		receiver = new UpdateReceiver();		
		IntentFilter filter = new IntentFilter();
		filter.addAction(RECEIVER_ACTION_UPDATE);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the
        // activity's whole lifetime.
        registerReceiver(receiver, filter);
        
		type = getIntent().getExtras().getInt("type", -1);
		// Any type other than the drunk type gets the focus title.
		if(type==Request.RequestWineType.TYPE_WINE_DRUNK.value()){
			setTitle("喝过的");
		}else{
			setTitle("关注");
		}
		initTopButton();
		initView();
		initNoneView();
		// Must be set before the first response arrives, because initItem sizes cells and the
		// popup from it.
		itemWidth = dm.widthPixels/2;
		// 更新下拉时间
		mPullToRefreshScrollView.setLastUpdatedLabel(sdf.format(new Date()));
		// 自动请求网络
		mPullToRefreshScrollView.doPullRefreshing(true, 500);
	}
	/**
	 * Built once and reused; only its membership in container changes afterwards.
	 */
	private void initNoneView(){
		noneView = new TextView(this);
		noneView.setText("空空如也，请点击右上方“添加”按钮");
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		noneView.setLayoutParams(rl);
		noneView.setTextColor(Color.BLACK);
		noneView.setTextSize(16);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}

	private void initTopButton(){
		Button button1 = (Button)findViewById(R.id.button1);
		Button button2 = (Button)findViewById(R.id.button2);
		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
		button2.setText(getResources().getString(R.string.special_add));
		button2.setTextSize(14);
		button1.setText(getResources().getString(R.string._return));
		
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back reports a cancel result to the caller.
				setResult(ResultCode.RESULT_CODE_CANCEL);
				finish();
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the capture screen in add mode, passing this list's type as subType so the
				// new wine lands in the same list.
				Bundle b = new Bundle();
				Intent intent = new Intent();
				b.putString("activity_name", WineHistoryAndFocusActivity.class.getName());
				b.putInt("type", WineDetailActivity.TYPE_ADD_WINE_FOCUS_DRUNK);
				b.putInt("subType", type);
				intent.setClass(WineHistoryAndFocusActivity.this, MipcaActivityCapture.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
	 }
	/**
	 * The view tree is scroll view, then container, then grid; noneView is later added to
	 * container, centred over the grid.
	 */
	private void initView() {
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToFreshScrollView);
		mScrollView = mPullToRefreshScrollView.getRefreshableView();
		container = new RelativeLayout(this);
		mGrid = new GridLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mGrid.setLayoutParams(lp);
		
		mGrid.setColumnCount(2);
		container.addView(mGrid);
		mScrollView.addView(container);

		// 设置下拉刷新事件
		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Removing the placeholder first lets the response decide whether to show it;
				// otherwise an empty result would add noneView again while it still has a parent,
				// and addView would throw.
				container.removeView(noneView);
				refresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
	}

	private class UpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores any intent whose action differs.
			if(RECEIVER_ACTION_UPDATE.equals(intent.getAction())){
				mPullToRefreshScrollView.doPullRefreshing(true, 500);
			}
		}
	}
	/**
	 * Rebuilds every cell from wines; each cell's listeners capture its own item and itemView.
	 */
	private void initItem() {
		mGrid.removeAllViews();
		for (int i = 0; i < wines.size(); i++) {
			ItemHolder holder = new ItemHolder();
			final WineItem item = wines.get(i);
			final View itemView = getLayoutInflater().inflate(R.layout.drunk_and_want, null);
			// Cells are square, itemWidth on each side, so two fill a row.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itemWidth, itemWidth);
			itemView.setLayoutParams(lp);
			holder.imgBottle = (ImageView) itemView.findViewById(R.id.wineBottle);
			holder.btnBuy = (TextView) itemView.findViewById(R.id.btnBuy);
			holder.tvName = (TextView) itemView.findViewById(R.id.wineName);
			holder.contentLayout = (RelativeLayout)itemView.findViewById(R.id.contentLayout);
			
			holder.contentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putSerializable("winebean", item);
					b.putInt("type", WineDetailActivity.TYPE_SHOW_DETAIL);
					intent.setClass(WineHistoryAndFocusActivity.this,WineDetailActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			
			List<WineImage> imgs = item.getImages();
			String imgUrl = "";
			if (imgs != null) {
				for (int k = 0; k < imgs.size(); k++) {
					WineImage img = imgs.get(k);
					// Uses the first image whose type is "1"; without one imgUrl stays empty and
					// no load is started.
					if ("1".equals(img.getType())) {
						imgUrl = img.getImageUrl();
						break;
					}
				}
			}
			
			if (!"".equals(imgUrl)) {
				ImageLoader.getInstance().displayImage(imgUrl, holder.imgBottle, options);
			}			
			
			//购买链接
			String buyAddr = item.getBuyAddress();
			// A missing or empty buy address hides the button but keeps its space, since INVISIBLE
			// is used.
			if(buyAddr != null && !"".equals(buyAddr)){
				holder.btnBuy.setVisibility(View.VISIBLE);
			}else{
				holder.btnBuy.setVisibility(View.INVISIBLE);
			}
			holder.btnBuy.setOnClickListener(new View.OnClickListener() {  
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(WineHistoryAndFocusActivity.this, WebActivity.class);
					Bundle b = new Bundle();
					b.putString("url_type", "jtt");
					// The product page URL is built from the stored user name, password and this
					// wine's buy address.
					b.putString("url", Request.buildRequestUrl(Request.REQUEST_9TT_PRODUCT_TEST, new String[]{spf.getString("user_name", ""),spf.getString("password", ""),item.getBuyAddress()}));
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			
			holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {					
					// Remembered so the delete response knows which cell to remove.
					mCurrentView = itemView;
					initDeletePop(item.getWineId());
					int xOffset = Utils.dip2px(WineHistoryAndFocusActivity.this,5);
					// showAsDropDown places the popup below the anchor; subtracting itemWidth
					// lifts it back to the cell's top. E.g. with itemWidth 540 and 5dp converting
					// to 15px, yOffset is -525, so the popup sits 15px inside the top-left corner.
					int yOffset = -itemWidth+Utils.dip2px(WineHistoryAndFocusActivity.this,5);
					deletePop.showAsDropDown(itemView,xOffset,yOffset);
					return true;
				}
			});
			
			holder.tvName.setText(item.getWineName());
			mGrid.addView(itemView);
		}
		
	}

	private void refresh() {
		// Sends the saved token and the list type; the answer returns to mHandler as
		// ACTION_REQUEST_WINE_LIST.
		RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_WINE_HISTORY,new String[]{spf.getString("token", ""),String.valueOf(type)}), 
				mHandler, ACTION_REQUEST_WINE_LIST,15000);
	}
	
	/**
	 * Holds one cell's views while initItem wires them up; it is not kept afterwards.
	 */
	protected class ItemHolder{
		ImageView imgBottle;
		TextView btnBuy;
		RelativeLayout contentLayout;
		TextView tvName; 
	}
	/**
	 * Rebuilt on each long press so the click handler captures the current wineId; any earlier
	 * popup is dismissed first.
	 */
	private void initDeletePop(final String wineId){
		if(deletePop!= null){
			deletePop.dismiss();
			deletePop = null;
		}
		LinearLayout divider = new LinearLayout(this);
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,10));
		divider.setBackgroundColor(Color.WHITE);
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		l.setBackgroundResource(R.drawable.delete_pop_bg);
		l.setPadding(10, 0, 10, 0);
		l.setGravity(Gravity.CENTER);
		l.addView(divider);
		// Tapping anywhere in the popup closes it and asks for confirmation before deleting.
		l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(deletePop != null){
					deletePop.dismiss();
					deletePop=null;
				}
				final MyDialog mdlg = new MyDialog(WineHistoryAndFocusActivity.this,dm.widthPixels-100,dm.heightPixels/4);
				mdlg.setTextMessage("确认删除?").setLeftButton("取消", null).setRightButton("删除", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mdlg.dismiss();
						// Stays on screen until mHandler dismisses it when the delete response
						// arrives.
						pdlg = new MyProgressDialog(WineHistoryAndFocusActivity.this, "请稍后...", 400, 400);
						pdlg.show();
						// The result comes back as ACTION_DELETE, and the handler then removes
						// mCurrentView.
						RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_WINE_DELETE,new String[]{spf.getString("token", ""),wineId}), 
								mHandler, ACTION_DELETE);
					}
				}).show();
			}
		});
		deletePop = new PopupWindow(this);
		deletePop.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_bg));
		// Focusable and outside-touchable, so a tap outside the popup closes it.
		deletePop.setFocusable(true);
		deletePop.setOutsideTouchable(true);
		deletePop.setContentView(l);
		// The popup is a square a quarter of a cell wide.
		deletePop.setWidth(itemWidth/4);
		deletePop.setHeight(itemWidth/4);
	}
}
