/*
 * Image helpers: Universal Image Loader display options, shrinking a bitmap to at most 800 pixels
 * per side, and a multipart POST of a bitmap as PNG whose reply is read by WebRequest.readBody.
 */
package com.welbefen.jtt.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {
	/** 上传图片的最大边长 */
	private static final int MAX_SIZE = 800;
	/**
	 * Set once when the class loads, so every upload uses the same boundary, in the header and the
	 * body alike.
	 */
	private static final String BOUNDARY = "----jtt" + System.currentTimeMillis();

	public static DisplayImageOptions buildOption(int res) {
		return buildOption(res, res);
	}

	/**
	 * loadingRes shows while loading, and failRes for an empty URI or a failure; images are cached
	 * in memory and on disk and decoded as RGB_565, two bytes per pixel.
	 */
	public static DisplayImageOptions buildOption(int loadingRes, int failRes) {
		return new DisplayImageOptions.Builder().showImageOnLoading(loadingRes)
				.showImageForEmptyUri(failRes).showImageOnFail(failRes)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/** 缩小图片用于上传，总是返回新的图片 */
	public static Bitmap scaleBitmap(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		// A 1600x1200 bitmap gives scale 0.5 and 800x600; a 400x300 one keeps scale 1.
		float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
		int w = Math.max(1, Math.round(bmp.getWidth() * scale));
		int h = Math.max(1, Math.round(bmp.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
		// createScaledBitmap can hand back the source itself when the size is unchanged, so that
		// case is copied to keep the promise of a new bitmap.
		return scaled == bmp ? bmp.copy(bmp.getConfig(), false) : scaled;
	}

	public static String uploadPic(String url, String path) {
		// decodeFile gives null for a file it cannot decode, and the overload below then returns
		// null.
		return uploadPic(url, path, BitmapFactory.decodeFile(path));
	}

	/** 以 multipart 方式上传图片，返回应答内容，失败返回 null */
	public static String uploadPic(String url, String path, Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// The whole PNG is built in memory before connecting; path supplies only the file name
			// in the form part.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ new File(path).getName() + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("utf-8"));
			out.write(png.toByteArray());
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
			out.close();
			return WebRequest.readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
