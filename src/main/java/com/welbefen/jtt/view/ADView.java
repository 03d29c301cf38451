/*
 * Shows a horizontally paged ad banner with a row of indicator dots laid over its bottom edge, and
 * moves forward one page every ten seconds. setADInfo takes the ads, rebuilds the dot row and a
 * fresh adapter, and then restarts a single-thread timer. The timer only posts a message, and
 * mHandler moves the pager on the thread whose looper it uses. The page-change listener keeps
 * currentIndex and oldIndex in step with the highlighted dot. Tapping a page opens WebActivity
 * with a URL taken from that ad.
 */
package com.welbefen.jtt.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.ADBean;
import com.welbefen.jtt.db.DBHelper;
import com.welbefen.jtt.ui.WebActivity;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ADView  extends FrameLayout{
	
	private Context mContext;
	private ViewPager mPager;
	private LinearLayout dotsContainer;
	/**
	 * Selected page. onPageSelected updates it, and setADInfo resets it to 0 when the new list is
	 * too short: index 4 with a 3-item list restarts at 0.
	 */
	private int currentIndex=0;
	/**
	 * Dot that onPageSelected resets to normal. It is set equal to currentIndex each time the
	 * adapter is rebuilt.
	 */
	private int oldIndex=0;//前一次索引号
	/**
	 * Number of placeholder pages used when the local ad table reports no record or a count of 0.
	 */
	private static final int AD_COUNT=6;
	private List<ADBean> ads=new ArrayList<ADBean>();
	private List<View> dots=new ArrayList<View>(); 
	private ADAdapter mAdapter;
	/**
	 * Timer that drives auto-advance. Each setADInfo with a non-empty list replaces it, and
	 * recycle shuts it down; it is null while stopped.
	 */
	private ScheduledExecutorService executor=null;
	/**
	 * While true, timer ticks still arrive but the handler ignores them, so callers can freeze
	 * rotation without stopping the timer. setADInfo also sets it during a rebuild.
	 */
	private boolean isPause=false;
	private PagerChanger pageChangeListener=null;

	public ADView(Context context, AttributeSet attrs){
		super(context,attrs);
		mContext=context;
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The pager fills the frame. The dot strip is added after it, so it is drawn on top along
		// the bottom 20 dp.
		mPager=new ViewPager(context);
		mPager.setLayoutParams(lp);
		this.addView(mPager);
		
		lp=new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				Utils.dip2px(context, 20));
		lp.gravity=Gravity.BOTTOM;
		dotsContainer=new LinearLayout(context);
		dotsContainer.setOrientation(LinearLayout.HORIZONTAL);
		dotsContainer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		dotsContainer.setBackgroundColor(Color.parseColor("#333333"));
		dotsContainer.setAlpha(0.5f);
		this.addView(dotsContainer,lp);
		
		// mHandler and options are field initializers, which Java runs before this body, so both
		// already exist when initDefault reaches setADInfo.
		initDefault();	
	}
	
	
	public boolean isPause(){
		return this.isPause;
	}
	
	public void setIsPause(boolean isPause){
		 this.isPause=isPause;
	}
	
	/**
	 * Stops rotation; only a later setADInfo call with a non-empty list starts a new timer.
	 */
	public void recycle(){
		if(executor!=null && !executor.isShutdown()){
			executor.shutdownNow();
		}
		executor=null;
	}
 
	private void initDefault(){
		DBHelper dbHelper=new DBHelper(mContext);
		HashMap<String, String> one=dbHelper.getOneRecord(
				"select count(1) ad_num from tb_ad");
		// The page count is the row count of tb_ad. A missing record or a count of 0 falls back to
		// AD_COUNT, so 3 rows give 3 placeholders and 0 rows give 6.
		int ad_num=0;
		if(one!=null && one.size()>0){
			ad_num=Integer.parseInt(one.get("ad_num"));
		}
		if(ad_num==0){
			ad_num=AD_COUNT;
		}
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(20, 20);
		lp.leftMargin=5;
		lp.rightMargin=5;
		List<ADBean> ads=new ArrayList<ADBean>();
		// Each placeholder gets only an id here; real ads replace them through setADInfo.
		for(int i=0;i<ad_num;i++){
			ADBean ad=new ADBean();
			ad.setId("1");
			ads.add(ad);
		}
		pageChangeListener=new PagerChanger();
		mAdapter=new ADAdapter();
		mPager.setAdapter(mAdapter);
        mPager.setOffscreenPageLimit(3);
        mPager.addOnPageChangeListener(pageChangeListener);	
        setADInfo(ads); // 轮播的定时任务由 setADInfo 启动
	}
	
	public void setADInfo(List<ADBean> ads){
		// The old timer is stopped first, so two timers never post ticks at the same time.
		if(executor!=null && !executor.isShutdown()){
			executor.shutdownNow();
			executor=null;
		}
		
		// With a null or empty list the method ends after this step, with no timer running and no
		// listener attached, and the previous pages stay in place.
		if(pageChangeListener!=null){
			mPager.removeOnPageChangeListener(pageChangeListener);
		}
		
		if(ads!=null && ads.size()>0){
			this.ads.clear();
			this.dots.clear();
			dotsContainer.removeAllViews();
			this.isPause=true;
			
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(20, 20);
			lp.leftMargin=5;
			lp.rightMargin=5;
			// Keeps the selection in range of the new list before dots and pager are built.
			if(currentIndex>=ads.size()){
				currentIndex=0;
			}
			
			for(int i=0;i<ads.size();i++){
				this.ads.add(ads.get(i));
				//dot部分
				View v=new View(mContext);
				// Only the dot at currentIndex starts focused, matching the page selected below.
				if(i==currentIndex){
					v.setBackgroundResource(R.mipmap.dot_focus);
				}else{
					v.setBackgroundResource(R.mipmap.dot_normal);
				}
				this.dots.add(v);
				dotsContainer.addView(v,lp);
			}	
			pageChangeListener=new PagerChanger();
	        mPager.setOffscreenPageLimit(3);
	        mPager.addOnPageChangeListener(pageChangeListener);
			// A new adapter instance makes the pager drop and recreate every page for the new
			// list.
			mAdapter=new ADAdapter();
	        mPager.setAdapter(mAdapter);	
	        mPager.setCurrentItem(currentIndex);	 
	        // Synced so that the next onPageSelected resets the dot that is actually focused.
	        this.oldIndex=currentIndex;
			
	        isPause=false;
	        executor=Executors.newSingleThreadScheduledExecutor();
			// The first tick comes after 10 s and then every 10 s. The runnable runs on the
			// executor thread, so it only sends message -1 and leaves the view work to mHandler.
			executor.scheduleAtFixedRate(new Runnable(){
				@Override
				public void run() {
					mHandler.sendEmptyMessage(-1);
				}	         
	        },10000,10000,TimeUnit.MILLISECONDS);   
			
		}
	}
	
	/**
	 * Each tick moves one page forward and wraps around: with 6 pages, index 5 goes to 0. The
	 * resulting page change updates currentIndex through onPageSelected.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			if(!isPause && mAdapter.getCount()>0){
			    int index=(currentIndex+1)%mAdapter.getCount();
				mPager.setCurrentItem(index);
			}
		}
	};
	
	
	DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.ad_default);	
	/**
	 * Builds one full-size ImageView for each position from the outer ads list. The view itself
	 * serves as the page key, which is why isViewFromObject compares by identity.
	 */
	private class ADAdapter extends PagerAdapter{
		private ViewGroup.LayoutParams imgLp
		   =new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		@Override
		public int getCount() {
			return ads==null?0:ads.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v==o;
		}	

		@Override
		public Object instantiateItem(ViewGroup container,final int position) {
			ImageView iv=new ImageView(mContext);
			iv.setLayoutParams(imgLp);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					String url=null;
					// operatortype "2" opens the ad's linkUrl, and "1" with a non-empty ad_id
					// opens REQUEST_AD_DETAIL followed by that id. Any other case leaves url null,
					// so nothing is launched.
					ADBean adBean=ads.get(position);
					if("2".equals(adBean.getOperatortype())){
					    url=adBean.getLinkUrl();
					}else if("1".equals(adBean.getOperatortype())
							 && !"".equals(adBean.ad_id) 
							 && adBean.ad_id!=null){
						url=Request.REQUEST_AD_DETAIL
							 +adBean.ad_id;
					}

					Log.i("test","ad url: " +url);
					if(!"".equals(url) && url!=null){
						// The URL reaches WebActivity as the "url" extra.
						Intent intent=new Intent();
						Bundle b=new Bundle();
						b.putString("url", url);
						intent.putExtras(b);
						intent.setClass(mContext, WebActivity.class);
						mContext.startActivity(intent);
					}					
				}		
			});
			String imgUrl=ads.get(position).getSrcUrl();		
			// Loads the ad image into the page asynchronously, using the options shared by all
			// pages.
			ImageLoader.getInstance().displayImage(imgUrl,iv,options);
			((ViewPager) container).addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,Object o) {
			((ViewPager) container).removeView((View)o);	
		}

		/**
		 * No adapter state is saved or restored, so after recreation the pages come only from the
		 * current ads list.
		 */
		@Override
		public void restoreState(Parcelable p, ClassLoader c) {}

		@Override
		public Parcelable saveState() { return null;}		
	}
	
	private class PagerChanger implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrolled(int position, float offset,
				int offsetPixels) {}
		@Override
		public void onPageScrollStateChanged(int state) {}		
		@Override
		public void onPageSelected(int position) {
			// currentIndex is updated first, so the next tick counts from the page just landed on;
			// oldIndex then records which dot to reset next time.
			currentIndex=position;
			dots.get(currentIndex).setBackgroundResource(R.mipmap.dot_focus);
			dots.get(oldIndex).setBackgroundResource(R.mipmap.dot_normal);
			oldIndex=currentIndex;
		}		
	}  	
    

}
