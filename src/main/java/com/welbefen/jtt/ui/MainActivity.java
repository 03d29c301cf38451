/*
 * Runs the app's main screen: a title bar, one fragment container and five bottom tabs, each a
 * TextView whose tag is parsed as an index from 0 to 4. Every tab click goes through onClick to
 * switchFragment. For indices 0–3 it swaps the container's fragment; for index 4 it opens
 * WebActivity. focusNavBg and disfocusNavBg restyle the tabs and the title, while currentNav and
 * lastNav track which tab is selected. Tabs 3 and 4 first pass checkLoginToFragment. When
 * WebActivity returns, onActivityResult re-clicks the previous tab so the highlighted tab matches
 * the visible fragment.
 */
package com.welbefen.jtt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.fragment.DiscoveryFragment;
import com.welbefen.jtt.fragment.PersonalFragment;
import com.welbefen.jtt.fragment.PropertyFragment;
import com.welbefen.jtt.fragment.ScanFragment;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.SharedPref;
import com.welbefen.jtt.view.MyDialog;
import com.mining.app.zxing.camera.CameraManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Intent extra read in onCreate and also passed on to LoginActivity; values 2, 3 and 4 pick
	 * those tabs, and any other value, including the missing-extra default -1, picks the property
	 * tab.
	 */
	public static final String ETRA_MAINACTIVITY_FRAGMENT_INDEX = "etra_mainactivity_fragment_index";
	private TextView tvTitle;
	public View topView;
	public View bottomView;
	private TextView navProperty;
	private TextView navScan;
	private TextView navDiscovery;
	private TextView navPersonal;
	private TextView navWinebuy;
	/**
	 * currentNav is the highlighted tab and stays null until the first click; lastNav is the tab
	 * before it, which onActivityResult uses to come back from the web page.
	 */
	private TextView currentNav;
	private TextView lastNav;
	public static int topHeight = 0;
	public static int bottomHeight = 0;
	/**
	 * Filled once in onCreate and reused by onKeyDown to size the exit dialog.
	 */
	public DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		
		dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    // Registered on the app singleton so other screens can finish this activity; onDestroy
	    // clears it.
	    MyApp.getInstance().mMainActivity = this;
	    
	    // The shorter screen side sets a square scan frame of w*3/5 pixels, for example 1080x1920
	    // gives 1080*3/5 = 648, and a negative width falls back to 320, giving 192; multiplying
	    // before dividing keeps the integer result from truncating to 0.
	    int w = dm.widthPixels<dm.heightPixels?dm.widthPixels:dm.heightPixels;
	    if(w<0)
	    	w = 320;
	    CameraManager.MIN_FRAME_WIDTH=w*3/5;
	    CameraManager.MAX_FRAME_WIDTH = w*3/5;
	    CameraManager.MIN_FRAME_HEIGHT=w*3/5;
	    CameraManager.MAX_FRAME_HEIGHT = w*3/5;
	    
		initView();
		initFragment();
	   
		// 判断从何处调用
	    int idx = getIntent().getIntExtra(ETRA_MAINACTIVITY_FRAGMENT_INDEX, -1);
	    // performClick routes through onClick and switchFragment, so the first tab gets the same
	    // fragment setup and highlighting as a user tap; because currentNav is still null, the
	    // same-tab check lets it through.
	    switch (idx) {
		case 2:
			navDiscovery.performClick();
			break;
		case 3:
			navPersonal.performClick();
			break;
		case 4:
			navWinebuy.performClick();
			break;
		default:
			navProperty.performClick();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the other tracked activities, frees cached images, unregisters this screen and
		// stops the shared request executor.
		MyApp.getInstance().finishAllActivity();
		ImageLoader.getInstance().clearMemoryCache();
		MyApp.getInstance().mMainActivity = null;
		RequestExecutor.getInstance().stop();
	}

	private void initView() {
		tvTitle = (TextView)findViewById(R.id.title);
		this.topView = findViewById(R.id.mainTop);
		this.bottomView = findViewById(R.id.mainNav);
		navProperty = (TextView)findViewById(R.id.navProperty);
		navScan = (TextView)findViewById(R.id.navScan);
		navDiscovery = (TextView)findViewById(R.id.navDiscovery);
		navPersonal = (TextView)findViewById(R.id.navPersonal);
		navWinebuy = (TextView)findViewById(R.id.navWinebuy);
		
		navProperty.setOnClickListener(this);
		navScan.setOnClickListener(this);
		navDiscovery.setOnClickListener(this);
		navPersonal.setOnClickListener(this);
		navWinebuy.setOnClickListener(this);
		
	}
	
	private void initFragment() {
	}
	
	private void setDefault() {
		getFragmentManager().beginTransaction().replace(R.id.fragmentContent, new PropertyFragment()).commit();
		currentNav = navProperty;
		navProperty.setTextColor(this.getResources().getColor(R.color.nav_focus_color));
		Drawable d = getResources().getDrawable(R.mipmap.nav1_2);
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        navProperty.setCompoundDrawables(null, d, null, null);
        
        tvTitle.setText(getText(R.string.text_nav1));
	}

	/**
	 * Tapping the already selected tab does nothing; the tag must hold an integer string, or
	 * parseInt throws.
	 */
	private void switchFragment(TextView nav) {
		 if (currentNav != nav) {
		     int index = Integer.parseInt((String) nav.getTag());
		     // Tab 4 shows no fragment: it highlights the tab, then opens WebActivity with a URL
		     // built from the saved user name and password, keeping the old tab in lastNav for the
		     // return trip.
		     if (index == 4) {
		         if (checkLoginToFragment(4)) {
		             disfocusNavBg(currentNav);
		             focusNavBg(nav);
		             lastNav = currentNav;
		             currentNav = nav;
		             SharedPref spf = new SharedPref(MainActivity.this);
		             Intent intent = new Intent();
		             intent.setClass(this, WebActivity.class);
		             Bundle b = new Bundle();
		             b.putString("url_type", "jtt");
		             b.putString("url", Request.buildRequestUrl(Request.REQUEST_9TT_TEST,
		        		 new String[]{spf.getString("user_name", ""), spf.getString("password", "")}));
		             intent.putExtras(b);
		             startActivityForResult(intent, START_ACTIVITY_MAIN_TO_WEB);
                 }
             } else {
                 // fragment stays null for tab 3 while logged out, or for an unknown index, and
                 // then the container and the highlighting are left untouched.
                 Fragment fragment = null;
                 switch (index) {
                     case 0:
                         fragment = new PropertyFragment();
                         break;

                     case 1:
                         fragment = new ScanFragment();
                         break;

                     case 2:
                         fragment = new DiscoveryFragment();
                         break;

                     case 3:
                         if (checkLoginToFragment(3)) {
                             fragment = new PersonalFragment();
                         }
                         break;

                 }

                 // The first selection adds into the empty container and later ones replace it;
                 // each switch builds a new fragment instance.
                 Fragment f = getFragmentManager().findFragmentById(R.id.fragmentContent);
                 if (fragment != null) {
                     if (f == null) {
                         getFragmentManager().beginTransaction().add(R.id.fragmentContent, fragment).commit();
                     } else {
                         getFragmentManager().beginTransaction().replace(R.id.fragmentContent, fragment).commit();
                     }
                     // On the first switch currentNav is null, which matches no tab, so
                     // disfocusNavBg does nothing.
                     disfocusNavBg(currentNav);
                     focusNavBg(nav);
                     lastNav = currentNav;
                     currentNav = nav;
                 }
             }
         }
     }
	
	/**
	 * Returns the login flag as it is now; when logged out it also starts LoginActivity, passing
	 * the wanted tab index, so the caller gets false and the tab is not switched.
	 */
	public boolean checkLoginToFragment(int index) {
		if (!MyApp.getInstance().isLogin) {
			Intent i = new Intent();
			i.setClass(MainActivity.this, LoginActivity.class);
			i.putExtra(ETRA_MAINACTIVITY_FRAGMENT_INDEX, index);
			startActivityForResult(i, RequestCode.REQUEST_CODE_LOGIN);
		}
		return MyApp.getInstance().isLogin;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the web page's return is handled here. Re-clicking lastNav works because currentNav
		// is now the web tab and differs from it; if the web tab was the first selection, lastNav
		// is null and the property tab is used.
		if (START_ACTIVITY_MAIN_TO_WEB == requestCode) {
			if (lastNav == null) {
				navProperty.performClick();
			} else {
				lastNav.performClick();
			}
		}
	}

	/**
	 * Selected style: the "_2" icon, the focus colour and the tab's title; setBounds is needed
	 * because setCompoundDrawables draws using the drawable's own bounds. A view that matches no
	 * tab is left unchanged.
	 */
	private void focusNavBg(TextView nav) {
		Drawable d = null;
		String text = "";
		if (nav == navProperty) {
			text = getString(R.string.text_nav1);
			d = getResources().getDrawable(R.mipmap.nav1_2);
		} else if (nav == navScan) {
			text = getString(R.string.text_nav2);
			d = getResources().getDrawable(R.mipmap.nav2_2);
		} else if (nav == navDiscovery) {
			text = getString(R.string.text_nav3);
			d = getResources().getDrawable(R.mipmap.nav3_2);
		} else if (nav == navPersonal) {
			text = getString(R.string.text_nav4);
			d = getResources().getDrawable(R.mipmap.nav4_2);
		} else if (nav == navWinebuy) {
			text = getString(R.string.text_nav5);
			d = getResources().getDrawable(R.mipmap.nav5_2);
		}
		if (d != null) {
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
	        nav.setCompoundDrawables(null, d, null, null);
	        nav.setTextColor(this.getResources().getColor(R.color.nav_focus_color));
	        tvTitle.setText(text);
	    }
	}
	
	/**
	 * Unselected style: the "_1" icon and the unfocused colour, with the title left unchanged.
	 */
	private void disfocusNavBg(TextView nav) {
		Drawable d = null;
		if (nav == navProperty) {
			d = getResources().getDrawable(R.mipmap.nav1_1);
		} else if (nav == navScan) {
			d = getResources().getDrawable(R.mipmap.nav2_1);
		} else if (nav == navDiscovery) {
			d = getResources().getDrawable(R.mipmap.nav3_1);
		} else if (nav == navPersonal) {
			d = getResources().getDrawable(R.mipmap.nav4_1);
		} else if (nav == navWinebuy) {
			d = getResources().getDrawable(R.mipmap.nav5_1);
		}
		if (d != null) {
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
	        nav.setTextColor(this.getResources().getColor(R.color.nav_disfocus_color));
	        nav.setCompoundDrawables(null, d, null, null);
	    }
	}
	/**
	 * Request code (256) for WebActivity, matched in onActivityResult.
	 */
	public static final int START_ACTIVITY_MAIN_TO_WEB  =0x100;
	
	@Override
	public void onClick(View v) {
		switchFragment((TextView)v);
	}
	
	/**
	 * The back key is consumed and opens a confirm dialog sized to the screen width minus 80 and a
	 * quarter of its height; the exit button finishes every tracked activity and this one, while
	 * the stay button just closes the dialog. Other keys go to the default handling.
	 */
	@Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean result=false;  
	    if(keyCode == KeyEvent.KEYCODE_BACK) {  
	    	new MyDialog(this, dm.widthPixels-80, dm.heightPixels/4).setTextMessage("确认退出?")
			    .setLeftButton("退出", new View.OnClickListener(){
			    	@Override
					public void onClick(View v) {
			    		MyApp.getInstance().finishAllActivity();
			    		MainActivity.this.finish();
					}
			    })
			    .setRightButton("留下", null)
			    .show();
	    	result = true;
	    } else {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	 };
}
