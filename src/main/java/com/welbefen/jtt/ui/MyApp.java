/*
 * Application subclass that stores itself in a static field, so other screens can reach it through
 * getInstance(). On startup it creates a shared location client and installs a crash handler. It
 * also configures the global image loader with a disk cache under SDCardUtils.BASE_DIR. The
 * location listener stops the client after each fix and rebroadcasts the result. Activities
 * registered through addActivity are kept in a list, so finishAllActivity can close them together.
 * Screens read the public login flag, the activity references and the QR bitmap from the shared
 * instance.
 */
package com.welbefen.jtt.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.welbefen.jtt.utils.SDCardUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {
	/**
	 * Filled only by addActivity and emptied only by finishAllActivity, so each registered
	 * activity stays referenced until that call.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	public LocationClient mLocationClient;
	public MainActivity mMainActivity;
	public SearchResultActivity mSearchResActivity;
	public boolean isLogin = false;
	/**
	 * Assigned in onCreate, so getInstance() returns null until the application object has been
	 * created.
	 */
	private static MyApp instance;
	private Bitmap qrCodeBmp;
	
	
	public Bitmap getQrCodeBmp() {
		return qrCodeBmp;
	}

	public void setQrCodeBmp(Bitmap qrCodeBmp) {
		this.qrCodeBmp = qrCodeBmp;
	}

	public static MyApp getInstance(){
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mLocationClient = new LocationClient(this);
		// The listener field is initialised when the object is constructed, before onCreate runs,
		// so it is non-null when registered here.
		mLocationClient.registerLocationListener(listener);

		CrashHandler crashHandler = new CrashHandler(this);
		crashHandler.init();


		File cacheDir = new File(SDCardUtils.BASE_DIR+File.separator+ "cache");
		// Memory cache is 2 MB with weak references, disk cache is 50 MB or 500 files with
		// MD5-hashed file names, and three loader threads are used.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.threadPoolSize(3)
				.threadPriority(8)
				.memoryCacheSize(2 * 1024 * 1024)
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(500)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.memoryCache(new WeakMemoryCache())
				.writeDebugLogs().build();

		ImageLoader.getInstance().init(config); // Do it on Application start
		CrashHandler ch = new CrashHandler(this);
		ch.init();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAllActivity() {
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		// Cleared after the loop, so a later call does not finish the same activities again.
		activities.clear();
	}

	private BDLocationListener listener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			Log.i("test", "location result = " + bdLocation.getLocType());
			// 停止定位，并把定位结果广播给 location.selector 的接收者
			mLocationClient.stop();
			Intent intent = new Intent("location.selector.receiver");
			Bundle b = new Bundle();
			b.putParcelable("location", bdLocation);
			intent.putExtras(b);
			sendBroadcast(intent);

		}
	};
}
