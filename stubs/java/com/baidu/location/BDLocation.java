/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a positioning service that is not part of
 * this build: a location result with its type, address and nearby POIs. It is Parcelable so it can
 * travel in a Bundle.
 */
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BDLocation implements Parcelable {

	/** locType of a successful network location */
	static final int TYPE_NETWORK_LOCATION = 161;
	/** locType of a failed location */
	static final int TYPE_FAILED = 62;

	private final int mLocType;
	private final String mAddrStr;
	private final List<Poi> mPoiList;

	BDLocation(int locType, String addrStr, List<Poi> poiList) {
		mLocType = locType;
		mAddrStr = addrStr;
		mPoiList = poiList;
	}

	public int getLocType() {
		return mLocType;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	/** The POIs near the location, or null when the location failed. */
	public List<Poi> getPoiList() {
		return mPoiList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLocType);
		dest.writeString(mAddrStr);
		if (mPoiList == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(mPoiList.size());
			for (Poi poi : mPoiList) {
				dest.writeString(poi.getName());
			}
		}
	}

	public static final Parcelable.Creator<BDLocation> CREATOR = new Parcelable.Creator<BDLocation>() {
		@Override
		public BDLocation createFromParcel(Parcel in) {
			int locType = in.readInt();
			String addr = in.readString();
			int count = in.readInt();
			List<Poi> pois = null;
			if (count >= 0) {
				pois = new ArrayList<Poi>(count);
				for (int i = 0; i < count; i++) {
					pois.add(new Poi(in.readString()));
				}
			}
			return new BDLocation(locType, addr, pois);
		}

		@Override
		public BDLocation[] newArray(int size) {
			return new BDLocation[size];
		}
	};
}
