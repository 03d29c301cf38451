/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a positioning service that is not part of
 * this build: the callback that receives a location from LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
