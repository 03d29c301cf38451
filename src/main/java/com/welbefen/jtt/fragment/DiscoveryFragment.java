/*
 * Hosts the discovery tab's four entries, each wired to open another screen once the host activity
 * exists. The comment, encyclopedia and scan entries always start their screens. The buy entry
 * checks the app-wide login flag: when logged in it builds a URL from the stored user name and
 * password and opens it in WebActivity, otherwise it opens LoginActivity for a result.
 */
package com.welbefen.jtt.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welbefen.jtt.R;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.MipcaActivityCapture;
import com.welbefen.jtt.ui.MyApp;
import com.welbefen.jtt.ui.ReadWineCommentActivity;
import com.welbefen.jtt.ui.WebActivity;
import com.welbefen.jtt.ui.WineBaiKeTypeActivity;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.SharedPref;

/**
 * 发现
 *
 */
public class DiscoveryFragment extends Fragment {
	private MainActivity mActivity;
	private View mView;
	private RelativeLayout squareLayout;
	private RelativeLayout baikeLayout;
	private RelativeLayout scanLayout;
	private RelativeLayout buyLayout;
	/**
	 * Views are looked up here rather than in onCreateView because getView() returns the inflated
	 * layout only after onCreateView has finished.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast means this fragment can only be hosted by MainActivity; any other host throws
		// ClassCastException here.
		mActivity = (MainActivity)getActivity();
		mView = getView();
		initView();
	}
	
	
	private void initView(){
		squareLayout = (RelativeLayout)mView.findViewById(R.id.squareLayout);
		baikeLayout = (RelativeLayout)mView.findViewById(R.id.baikeLayout);
		scanLayout = (RelativeLayout)mView.findViewById(R.id.scanLayout);
		buyLayout = (RelativeLayout)mView.findViewById(R.id.buyLayout);
		squareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ReadWineCommentActivity.class);
				startActivity(intent);
			}
		});
		
		
		baikeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, WineBaiKeTypeActivity.class);
				startActivity(intent);
			}
		});
		
		
		scanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// Passes the host's class name under "activity_name" so the scan screen receives
				// the caller's identity as an extra.
				b.putString("activity_name", mActivity.getClass().getName());
				intent.setClass(mActivity, MipcaActivityCapture.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		
		buyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MyApp.getInstance().isLogin) {
					SharedPref spf = new SharedPref(mActivity);
					Intent intent = new Intent();
					intent.setClass(mActivity, WebActivity.class);
					Bundle b = new Bundle();
					b.putString("url_type", "jtt");
					// Missing credentials fall back to empty strings, so the URL is still built
					// even when user_name or password was never stored.
					String url = Request.buildRequestUrl(Request.REQUEST_9TT_TEST,
							new String[] {spf.getString("user_name", ""), spf.getString("password", "")});
					b.putString("url", url);
					intent.putExtras(b);
					startActivity(intent);
				} else{
					Intent intent = new Intent();
					intent.setClass(mActivity, LoginActivity.class);
					// The login screen receives tab index 2 as an extra. Because
					// startActivityForResult is called on the fragment, the result is routed back
					// to this fragment.
					intent.putExtra("etra_mainactivity_fragment_index", 2);
					startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
				}
			}
		});
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_dicoverty, container, false);
		return view;
	}
}
