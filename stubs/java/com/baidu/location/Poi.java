/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a positioning service that is not part of
 * this build: a point of interest near the location.
 */
package com.baidu.location;

public class Poi {

	private final String mName;

	public Poi(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
