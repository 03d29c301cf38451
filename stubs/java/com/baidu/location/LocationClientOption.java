/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a positioning service that is not part of
 * this build: the request options. They are kept but do not change the stand-in's result.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	private LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	private String mCoorType;
	private String mAddrType;
	private int mScanSpan;
	private boolean mOpenGps;
	private boolean mLocationNotify;
	private boolean mIgnoreKillProcess;
	private boolean mEnableSimulateGps;
	private boolean mNeedLocationDescribe;
	private boolean mNeedLocationPoiList;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	public void setScanSpan(int millis) {
		mScanSpan = millis;
	}

	public void setOpenGps(boolean open) {
		mOpenGps = open;
	}

	public void setLocationNotify(boolean notify) {
		mLocationNotify = notify;
	}

	public void setIgnoreKillProcess(boolean ignore) {
		mIgnoreKillProcess = ignore;
	}

	public void setEnableSimulateGps(boolean enable) {
		mEnableSimulateGps = enable;
	}

	public void setIsNeedLocationDescribe(boolean need) {
		mNeedLocationDescribe = need;
	}

	public void setIsNeedLocationPoiList(boolean need) {
		mNeedLocationPoiList = need;
	}
}
