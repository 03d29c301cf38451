/*
 * Creates the jtt folder with its cache and download subfolders on external storage when the class
 * loads, and keeps its absolute path.
 */
package com.welbefen.jtt.utils;

import android.os.Environment;

import java.io.File;

public class SDCardUtils {
	/** 应用在存储卡上的目录，其下有 cache（图片缓存）和 download（下载的文件） */
	public static final String BASE_DIR = createBaseDir();

	private static String createBaseDir() {
		File base = new File(Environment.getExternalStorageDirectory(), "jtt");
		new File(base, "cache").mkdirs();
		new File(base, "download").mkdirs();
		return base.getAbsolutePath();
	}
}
