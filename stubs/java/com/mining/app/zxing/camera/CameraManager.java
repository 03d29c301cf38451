/*
 * Stand-in for the phone's camera, as seen through the zxing scanner's CameraManager
 * (com.mining.app.zxing.camera). It keeps the scan frame size limits the app sets, and gives the
 * current preview frame as a Bitmap read from the image file named by the system property
 * "jtt.camera.frame" (null when the property is unset or the file cannot be decoded).
 */
package com.mining.app.zxing.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class CameraManager {

	/** System property naming the image file that plays the camera's preview frame. */
	public static final String FRAME_PROPERTY = "jtt.camera.frame";

	public static int MIN_FRAME_WIDTH = 240;
	public static int MIN_FRAME_HEIGHT = 240;
	public static int MAX_FRAME_WIDTH = 480;
	public static int MAX_FRAME_HEIGHT = 360;

	private CameraManager() {
	}

	public static Bitmap getPreviewFrame() {
		String path = System.getProperty(FRAME_PROPERTY);
		if (path == null || path.length() == 0) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(path);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
