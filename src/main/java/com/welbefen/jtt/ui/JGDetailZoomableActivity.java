/*
 * Shows one wine cabinet as a grid of cells, one for each row and column of the JGItem passed
 * under "jgbean", and fills the cells from a server request. onCreate registers a broadcast
 * receiver, builds the grid once in initView and then calls refreshData. refreshData, the receiver
 * and updateInfo all send the same GET, whose reply arrives in mHandler; the handler resets every
 * cell to its empty state and then fills the cells the reply names. The wineItems array, whose
 * views carry a WineHolder tag, is the state shared by grid building, the reply handler and the
 * click listeners. A top button toggles the row size between normal and doubled.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.JGItem;
import com.welbefen.jtt.bean.WineImage;
import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.ui.widgets.WineOperatorDialog;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyProgressDialog;


import org.json.JSONArray;
import org.json.JSONObject;

public class JGDetailZoomableActivity extends BaseActivity {

	/**
	 * Broadcast actions this screen listens for; the receiver answers each of the three with
	 * refreshData.
	 */
	public static final String ACTION_ADD_WINE = "jgdetail.addwine";
	public static final String ACTION_DELETE_WINE = "jgdetail.deletewine";
	public static final String ACTION_REFRESH= "jgdetail.refresh";
	/**
	 * Message what code that ties the request sent in refreshData to its branch in mHandler.
	 */
	private static final int ACTION_GET_DETAIL = 0x41;
	private LinearLayout parent;
	private LinearLayout mContainer;
	private MyProgressDialog pdlg;
	private WineOperatorDialog wineDoDlg;
	private MyReceiver receiver;
	/**
	 * Per-cell state stored as the cell view's tag. row and column are fixed when the grid is
	 * built, wineItem is replaced on each successful refresh and is read when the bottle is
	 * tapped.
	 */
	class WineHolder{
		int row;
		int column;
		TextView tvNickName;
		ImageView imgAdd;
		ImageView imgBottle;
		View parent;
		WineItem wineItem;
		LinearLayout bottleContainer;
		ImageView imgFav;
		ImageView imgStatus;
	}
	
	/**
	 * Indexed [row][column] and sized from the cabinet in initView, so the row and column sent by
	 * the server must stay below the cabinet's row and column counts.
	 */
	private View[][] wineItems = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.jg_detail_zoomable);
		// Without extras there is no cabinet to show, so creation stops here.
		Bundle bundle = getIntent().getExtras();
		if(bundle==null){
			throw new RuntimeException("缺少必要的参数");
		}
		// Paired with unregisterReceiver in onDestroy.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ADD_WINE);
		filter.addAction(ACTION_DELETE_WINE);
		filter.addAction(ACTION_REFRESH);
		registerReceiver(receiver, filter);
		// item must be set before setTitle, initView and refreshData, because all three read it.
		item = (JGItem)bundle.getSerializable("jgbean");
		this.setTopBackgroud(R.mipmap.top);
		this.setTitle(item.getJgName());
		initTopButton();
		initView();
		refreshData();
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * replies are handled on the thread that may touch views.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case ACTION_GET_DETAIL:
				try{
					String ret = (String)msg.obj;
					// A null body is treated as a network failure.
					if(ret==null){
						Toast.makeText(JGDetailZoomableActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					}else{
						JSONObject object = new JSONObject(ret);
						// Any result other than 1 is an error. An expired session clears the
						// stored token and replaces this screen with the login screen, and other
						// errors show the server's message.
						if(object.getInt("result")!=1){
							String errorCode = object.getString("error_code");
							if(ErrorCode.SESSION_EXPIRE.value().equals(errorCode)){
								Toast.makeText(JGDetailZoomableActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
								spf.setString("token", "");
								Intent intent = new Intent();
								intent.setClass(JGDetailZoomableActivity.this, LoginActivity.class);
								startActivity(intent);
								finish();
							}else
								Toast.makeText(JGDetailZoomableActivity.this, "获取酒框信息失败:"+object.getString("message"), Toast.LENGTH_SHORT).show();
						}else{
							//先初始化界面，然后填值
							for(int i=0;i<item.getJgRow();i++){
								for(int j=0;j<item.getJgColumn();j++){
									// Every cell is first reset to the empty state, with only the
									// add icon shown, so a cell whose wine is no longer in the
									// reply loses its old display.
									wineItems[i][j].setVisibility(View.VISIBLE);
									WineHolder holder = (WineHolder)wineItems[i][j].getTag();
									holder.bottleContainer.setVisibility(View.GONE);
									holder.imgAdd.setVisibility(View.VISIBLE);
									holder.imgFav.setVisibility(View.GONE);
									holder.imgStatus.setVisibility(View.GONE);
									holder.tvNickName.setVisibility(View.GONE);
								}
							}
							
							//先将网络上存在的酒信息分配至本地酒框
							JSONArray array = object.getJSONArray("object");
							// Each entry is placed by its own row and column fields. An index
							// outside the grid throws, the catch below reports it, and entries
							// after it are left unplaced.
							for(int k=0;k<array.length();k++){
								JSONObject object2 = array.getJSONObject(k);
								WineItem wi = new WineItem();
								wi.setFragrance(""+object2.getString("fragrance"));
								wi.setBuyAddress(""+object2.getString("buy_address"));
								wi.setType(""+object2.getString("type"));
								wi.setBrandName(""+object2.getString("brand_name"));
								wi.setOpenTime(""+object2.getString("open_time"));
								wi.setNickName(""+object2.getString("nick_name"));
								wi.setOverdueTime(""+object2.getString("overdue_time"));
								wi.setCapacity(""+object2.getString("capacity"));
								wi.setYear(""+object2.getString("year"));
								wi.setGrade(""+object2.getString("grade"));
								wi.setWineName(""+object2.getString("wine_name"));
								// Concatenating with "" turns a JSON number or null into its
								// string form, so these setters always receive a String.
								wi.setIsSale(""+object2.get("is_sale"));
								wi.setGoodsSn(""+object2.get("goods_sn"));
								wi.setIsDrunk(""+object2.get("is_drunk"));
								wi.setStatusColor(object2.getInt("status_color"));
								wi.setBarCode(""+object2.get("bar_code"));
								wi.setIsWantDrink(""+object2.get("is_want_drink"));
								wi.setStatus(""+object2.get("status"));
								wi.setIsLike(""+object2.get("is_like"));
								wi.setRow(object2.getInt("row"));
								wi.setGrapesVariery(""+object2.get("grapes_variety"));
								wi.setWineId(""+object2.get("wine_id"));
								wi.setUpdateTime(""+object2.get("update_time"));
								wi.setColor(""+object2.get("color"));
								wi.setProductArea(""+object2.get("product_area"));
								wi.setAlcohol(""+object2.get("alcohol"));
								wi.setColumn(object2.getInt("column"));
								wi.setWineNameEn(Utils.convertNullToString(""+object2.get("wine_name_en")));
								JSONArray array2 = object2.getJSONArray("images");
								
								for(int j=0;j<array2.length();j++){
									JSONObject object3 = array2.getJSONObject(j);
									WineImage imgObject = new WineImage();
									imgObject.setImageUrl(""+object3.get("image_url"));
									imgObject.setOrder(object3.getInt("order"));
									imgObject.setType(""+object3.get("type"));
									wi.getImages().add(imgObject);
								}
								// The reply, not the loop index, decides which cell this wine
								// fills.
								View view = wineItems[wi.getRow()][wi.getColumn()];
								WineHolder wh = (WineHolder)view.getTag();
								wh.wineItem = wi;
								wh.tvNickName.setVisibility(View.VISIBLE);
								wh.tvNickName.setText(wi.getNickName());
								wh.imgAdd.setVisibility(View.GONE);
								wh.bottleContainer.setVisibility(View.VISIBLE);
								// Any value other than LIKE, including an empty or "null" string,
								// shows the un-favourite icon.
								if(!WineItem.IsLike.LIKE.value().equals(wh.wineItem.getIsLike())){
									wh.imgFav.setVisibility(View.VISIBLE);
									wh.imgFav.setImageResource(R.mipmap.un_fav);
								}else{
									wh.imgFav.setVisibility(View.VISIBLE);
									wh.imgFav.setImageResource(R.mipmap.fav);
								}
								wh.imgStatus.setVisibility(View.VISIBLE);
								wh.imgStatus.setImageResource(WineItem.getDrawable(wh.wineItem.getStatusColor()));
							}
						}
					}
				}catch(Exception ex){
					Toast.makeText(JGDetailZoomableActivity.this, "exception:"+ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
				// Reached on success and on every error path, so the progress dialog is closed
				// once the reply has been handled.
				if(pdlg!=null){
					pdlg.dismiss();
					pdlg = null;
				}
				break;
			}
		}
	};
	/**
	 * Shows a non-cancelable progress dialog and starts the request. A dialog left from an earlier
	 * call is dismissed first, so repeated refreshes do not stack dialogs. The URL is built from
	 * the stored token and the cabinet id, and the reply comes back to mHandler as
	 * ACTION_GET_DETAIL.
	 */
	private void refreshData() {
		if(pdlg!=null){
			pdlg.dismiss();
		}
		pdlg = new MyProgressDialog(this, "请稍后..", 400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_JG_WINE, new String[]{spf.getString("token", ""),item.getJgID()}), mHandler, ACTION_GET_DETAIL);
	}
	
	private JGItem item = null;
	/**
	 * Factor applied by the next zoom click; it starts at 2.0, so the first click doubles the
	 * rows.
	 */
	private float scale=2.0f;
	private void initView(){
		mContainer = (LinearLayout)findViewById(R.id.jg_detail_container);
		parent = (LinearLayout)findViewById(R.id.parent);
		wineItems = new View[item.getJgRow()][item.getJgColumn()];
		// The screen height less 50dp is shared by the rows, but never by more than two. For
		// example, if 50dp is 150px on a 1920px screen, a 3-row cabinet gets (1920-150)/2 = 885px
		// per row.
		if(item.getJgRow()>=2){
			rowHeight = (dm.heightPixels-Utils.dip2px(this, 50))/2;
		}else{
			rowHeight = (dm.heightPixels-Utils.dip2px(this, 50))/item.getJgRow();
		}
		for(int i=0;i<item.getJgRow();i++){
			View view = getLayoutInflater().inflate(R.layout.jg_row_item, null);
			FrameLayout frame = (FrameLayout)view.findViewById(R.id.jg_row_item_container);
			LinearLayout con = (LinearLayout)view.findViewById(R.id.wineBottleContainer);
			// rowHeight stays -1 only if it was never computed; a positive value sizes the row
			// frame to the full screen width.
			if(rowHeight>0){
				ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(dm.widthPixels,rowHeight);
				frame.setLayoutParams(flp);
			}
			for(int j=0;j<item.getJgColumn();j++){
				final View view2 = getLayoutInflater().inflate(R.layout.wine_item, null);
				// Equal weights make the columns split the row width left over after their
				// content.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
				lp.weight=1.0f;
				view2.setLayoutParams(lp);
				con.addView(view2);
				WineHolder holder = new WineHolder();
				holder.row = i;
				holder.column = j;
				holder.tvNickName = (TextView)view2.findViewById(R.id.wine_nick_name);
				holder.imgAdd = (ImageView)view2.findViewById(R.id.imgAdd);
				holder.imgBottle = (ImageView)view2.findViewById(R.id.imgWineBottle);
				holder.bottleContainer = (LinearLayout)view2.findViewById(R.id.bottleContainer);
				holder.parent = view2;
				holder.imgFav = (ImageView)view2.findViewById(R.id.imgFav);
				holder.imgStatus = (ImageView)view2.findViewById(R.id.imgStatus);
				// The listener reads holder.wineItem at tap time, so the dialog shows whatever
				// wine the latest refresh put in this cell.
				holder.imgBottle.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						wineDoDlg = new WineOperatorDialog(JGDetailZoomableActivity.this,dm);
						wineDoDlg.getWindow().setWindowAnimations(R.style.wine_operator_pop_style);
						wineDoDlg.setWineItem(holder.wineItem);
						wineDoDlg.show();
					}
				});
				// Opens the scanner activity with this cell's row and column and the cabinet,
				// under the QR search request code.
				holder.imgAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("row",holder.row);
						bundle.putInt("column", holder.column);
						bundle.putSerializable("jgbean", item);
						intent.putExtras(bundle);
						intent.setClass(JGDetailZoomableActivity.this, MipcaActivityCapture.class);
						startActivityForResult(intent, RequestCode.REQUEST_CODE_QRCODE_SEARCH);
					}
				});
				view2.setTag(holder);
				wineItems[i][j] = view2;
			}
			mContainer.addView(view);
		}
		
		// The bottom strip is added last; the zoom button depends on it being the final child and
		// skips it.
		LinearLayout vi = new LinearLayout(this);
		vi.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		vi.setBackgroundResource(R.mipmap.bottom);
		mContainer.addView(vi);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private int rowHeight = -1;
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Sets up two buttons: the return button, which sets the cancel result code and closes the
	 * screen, and the zoom toggle.
	 */
	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		final Button button2 = (Button)findViewById(R.id.button2);
		button2.setText("放大");
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				JGDetailZoomableActivity.this.setResult(ResultCode.RESULT_CODE_CANCEL);
				finish();
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//得到所有的子控件进行修改
				Log.e("test", "*****"+mContainer.getChildCount());
				// Resizes every child except the last. With scale 2.0 and the 885px example, a
				// 1080px-wide row becomes 2160x1770.
				for(int i=0;i<mContainer.getChildCount()-1;i++){
					mContainer.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams((int)(dm.widthPixels*scale),(int)(rowHeight*scale)));
				}
				mContainer.postInvalidate();
				// After applying 2.0, the next click applies 1.0 to restore the size, and the
				// label is switched to the text for the opposite action.
				if(scale==2.0f){
					scale = 1.0f;
					button2.setText("缩小");
				}else{
					scale = 2.0f;
					button2.setText("放大");
				}
			}
		});
		button2.setVisibility(View.VISIBLE);
		button1.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only type 1 reloads the grid; other types do nothing, and wineItem is not used.
	 */
	public void updateInfo(final WineItem wineItem,int type) {
		Log.i("test", "------------update info--------------");
		if(type==1){
			refreshData();
		}
	}
	
	private class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(ACTION_ADD_WINE.equals(action)){
				refreshData();
			}else if(ACTION_DELETE_WINE.equals(action)){
				refreshData();
			}else if(ACTION_REFRESH.equals(action)){
				refreshData();
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		this.unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Closes the operator dialog first; the key still goes on to the default handling
			// afterwards.
			if(wineDoDlg!=null&&wineDoDlg.isShowing()){
				wineDoDlg.dismiss();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
