/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a positioning service that is not part of
 * this build. start() hands every registered listener one BDLocation, posted on the main thread.
 * The location comes from the system property "jtt.location", written "address|poi1|poi2|..."
 * (e.g. "Century Avenue, Pudong, Shanghai|Super Brand Mall|Oriental Pearl Tower": an address and two
 * POI names). Unset or empty, the location fails: locType 62, empty address, no POI list.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	/** System property giving the stand-in's location: "address|poi1|poi2|..." */
	public static final String LOCATION_PROPERTY = "jtt.location";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private Runnable mPending;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		cancelPending();
		final BDLocation location = readLocation();
		mPending = new Runnable() {
			@Override
			public void run() {
				mPending = null;
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
					l.onReceiveLocation(location);
				}
			}
		};
		mHandler.post(mPending);
	}

	/** Stops locating: a location not yet handed out is dropped. */
	public void stop() {
		cancelPending();
	}

	private void cancelPending() {
		if (mPending != null) {
			mHandler.removeCallbacks(mPending);
			mPending = null;
		}
	}

	private static BDLocation readLocation() {
		String setting = System.getProperty(LOCATION_PROPERTY);
		if (setting == null || setting.trim().length() == 0) {
			return new BDLocation(BDLocation.TYPE_FAILED, "", null);
		}
		String[] parts = setting.split("\\|");
		List<Poi> pois = new ArrayList<Poi>();
		for (int i = 1; i < parts.length; i++) {
			String name = parts[i].trim();
			if (name.length() > 0) {
				pois.add(new Poi(name));
			}
		}
		return new BDLocation(BDLocation.TYPE_NETWORK_LOCATION, parts[0].trim(), pois);
	}
}
