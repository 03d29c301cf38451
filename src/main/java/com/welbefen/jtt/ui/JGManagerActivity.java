/*
 * Lists the wine cabinets stored in the local table tb_jiugui in a swipe list and lets each one be
 * removed. A remove tap records the cabinet in jgItem, shows a progress dialog and sends a delete
 * request with the token and cabinet id. mHandler then dismisses the dialog and, on success,
 * deletes the local row, drops the cabinet from the list and sets the "is_need_fresh" flag. Both
 * steps share jgItem, so the handler acts on the cabinet from the most recent removeItem call.
 */
package com.welbefen.jtt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.JGItem;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.view.MyProgressDialog;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JGManagerActivity extends BaseActivity {

	private SwipeListView mList;
	/**
	 * Filled once from the database in initView; after that, only successful removals change it.
	 */
	private List<JGItem> jgs = new ArrayList<JGItem>();
	private MyAdapter adapter;
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.jg_default);
	private MyProgressDialog pdlg;
	/**
	 * Message what code under which the delete reply is delivered to mHandler.
	 */
	private static final int ACTION_REMOVE_WINE_CAB=0x201;
	Context mcontext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.jg_mgr);
		setTitle("酒柜管理");
		initTopButton();
		initView();
		mcontext = this;
	}
	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				JGManagerActivity.this.setResult(9);
				finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}
	private void initView() {
		mList = (SwipeListView)findViewById(R.id.id_swipelistview);
		// Closing any opened items when the list changes keeps a row from staying swiped open
		// after the data changes.
		mList.setSwipeListViewListener(new BaseSwipeListViewListener(){
			@Override
			public void onListChanged() {
				mList.closeOpenedItems();
			}
		});
		// Loads every row of the local cabinet table; the server is not asked for the list.
		jgs = new DBHelper(this).getJGList("select * from tb_jiugui");
		adapter = new MyAdapter();
		mList.setAdapter(adapter);
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return jgs.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			SwipeItemHolder holder ;
			// Rows are reused through the holder tag. The remove listener is set again on each
			// bind, so it captures this position's cabinet and not the one the view showed before.
			if(convertView==null){
				holder = new SwipeItemHolder();
				convertView = getLayoutInflater().inflate(R.layout.swip_listview_item, null);
				holder.tvText=(TextView)convertView.findViewById(R.id.id_text);
				holder.img = (CircleImageView)convertView.findViewById(R.id.id_image);
				holder.btnRemove = (Button)convertView.findViewById(R.id.id_remove);
				holder.front=(LinearLayout)convertView.findViewById(R.id.id_front);
				convertView.setTag(holder);
			}else{
				holder = (SwipeItemHolder) convertView.getTag();
			}
			final JGItem item = jgs.get(position);
			holder.item=item;
			holder.tvText.setText(item.getJgName());
			
			holder.btnRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					removeItem(item);
				}
			});
			ImageLoader.getInstance().displayImage(item.getJgImgUrl(), holder.img, options);
			return convertView;
		}
	}
	/**
	 * Cabinet whose deletion is in progress; mHandler reads it when the reply arrives.
	 */
	private JGItem jgItem = null;
	private void removeItem(final JGItem item) {
		//先从网络上删除
		pdlg = new MyProgressDialog(this, "请稍后...", 400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		jgItem = item;
		RequestExecutor.getInstance().executorGet(Request.buildRequestUrl(Request.REQUEST_DELETE_CAB, new String[]{spf.getString("token", ""),item.getJgID()}), mHandler, ACTION_REMOVE_WINE_CAB);
	}
	
	class SwipeItemHolder{
		CircleImageView img;
		Button btnRemove;
		TextView tvText;
		LinearLayout front;
		JGItem item;
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the reply is examined, on success and failure alike.
			if(pdlg!=null){
				pdlg.dismiss();
				pdlg = null;
			}
			if(msg.obj==null){
				Toast.makeText(JGManagerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}else{
				try{
					String ret = (String)msg.obj;
					JSONObject object = new JSONObject(ret);
					// Result 1 means the server deleted the cabinet. An expired session clears the
					// token and opens the login screen, and any other error shows the server's
					// message.
					if(object.getInt("result")!=1){
						String errorCode = object.getString("error_code");
						if(ErrorCode.SESSION_EXPIRE.value().equals(errorCode)){
							Toast.makeText(JGManagerActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
							spf.setString("token", "");
							Intent intent = new Intent();
							intent.setClass(JGManagerActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}else
							Toast.makeText(JGManagerActivity.this, "错误:"+object.getString("message"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(JGManagerActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
						// Flag stored for other screens to read, saying that the cabinet data has
						// changed.
						spf.setBoolean("is_need_fresh", true);
						DBHelper db = new DBHelper(mcontext);
						// quotes are doubled so the id cannot break out of the SQL literal
						db.executeSQL("delete from tb_jiugui where jg_id='"+String.valueOf(jgItem.getJgID()).replace("'", "''")+"'");
						// The local list changes only after the server and database deletions, and
						// notifyDataSetChanged redraws the rows without the removed cabinet.
						jgs.remove(jgItem);
						adapter.notifyDataSetChanged();
					}
				}catch(Exception ex){
					// JSON parse failures are shown with the same message as a missing reply.
					Toast.makeText(JGManagerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}
			
		};
	};
}
