/*
 * Runs network and upload calls off the caller's thread and reports their results through an
 * Android Handler. One shared instance, created on the first getInstance call, lazily builds a
 * pool of three threads that every submit method uses, so at most three requests run at once and
 * the rest wait in the queue. Each task calls WebRequest or ImageUtils, which block, then posts a
 * Message whose what is the caller's action code and whose obj is the result. stop() tears the
 * pool down, and the next submit builds a fresh one.
 */
package com.welbefen.jtt.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestExecutor {
	private ExecutorService mExecutor;

	private static RequestExecutor instance;

	private RequestExecutor() {

	}

	public static RequestExecutor getInstance() {
		if (instance == null) {
			instance = new RequestExecutor();
		}

		return instance;
	}

	// Drops the query string so credentials passed as parameters are not logged
	private static String stripQuery(String url) {
		if (url == null) {
			return null;
		}
		int pos = url.indexOf('?');
		return pos >= 0 ? url.substring(0, pos) : url;
	}

	/**
	 * shutdownNow interrupts running tasks and discards queued ones, so the handlers of discarded
	 * tasks never receive a message.
	 */
	public void stop() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
		}

		mExecutor = null;
	}

	/**
	 * A null handler still sends the request, but its result is dropped after logging.
	 */
	public void executorGet(final String url, final Handler h, final int action) {

		if (mExecutor == null)
			mExecutor = Executors.newFixedThreadPool(3);

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {

				Log.i("test", "url = " + stripQuery(url));
				String ret = WebRequest.sendGet(url);
				Log.i("test", "ret = " + ret);

				if (h != null) {
					Message msg = new Message();
					msg.what = action;
					msg.obj = ret;

					h.sendMessage(msg);
				}

			}
		});

	}

	public void executorGet(final String url, final Handler h,
			final int action, final int readTimeOut) {

		if (mExecutor == null)
			mExecutor = Executors.newFixedThreadPool(3);

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {

				Log.i("test", "url = " + stripQuery(url));
				String ret = WebRequest.sendGet(url, readTimeOut);
				Log.i("test", "ret = " + ret);

				if (h != null) {
					Message msg = new Message();
					msg.what = action;
					msg.obj = ret;

					h.sendMessage(msg);
				}

			}
		});
	}

	/** 和 executorGet 一样，但参数以表单提交：用于带密码的请求 */
	public void executorPost(final String url, final Handler h, final int action) {

		if (mExecutor == null)
			mExecutor = Executors.newFixedThreadPool(3);

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {

				Log.i("test", "url = " + stripQuery(url));
				String ret = WebRequest.sendPost(url);
				Log.i("test", "ret = " + ret);

				if (h != null) {
					// obtainMessage sets what and obj just as the explicit Message in executorGet
					// does, but takes the message from the pool.
					h.sendMessage(h.obtainMessage(action, ret));
				}

			}
		});
	}

	/**
	 * Posts a HashMap holding the local path under "path" and the server reply under "ret", so the
	 * handler can tell which file a reply belongs to; unlike the request methods, handler is not
	 * null-checked here.
	 */
	public void uploadImage(final String path, final Handler handler,
			final int action) {

		if (mExecutor == null)
			mExecutor = Executors.newFixedThreadPool(3);

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				String ret = ImageUtils.uploadPic(Request.REQUEST_UPLOAD_IMAGE,
						path);

				Log.i("test", "upload: " + ret);

				Message msg = new Message();
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("path", path);
				data.put("ret", ret);
				msg.what = action;
				msg.obj = data;
				handler.sendMessage(msg);

			}

		});
	}

	public void uploadImage(final String path, final Bitmap bmp,
			final Handler handler, final int action) {

		if (mExecutor == null)
			mExecutor = Executors.newFixedThreadPool(3);

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				String ret = ImageUtils.uploadPic(Request.REQUEST_UPLOAD_IMAGE,
						path, bmp);

				Log.i("test", "upload: " + ret);

				Message msg = new Message();
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("path", path);
				data.put("ret", ret);
				msg.what = action;
				msg.obj = data;
				handler.sendMessage(msg);

			}

		});
	}

	/**
	 * Uploads like the bitmap overload of uploadImage but posts only the reply string as obj,
	 * without the path map.
	 */
	public void uploadBimap(final String path, final Bitmap bmp,
			final Handler handler, final int action) {
		if (mExecutor == null)
			mExecutor = Executors.newFixedThreadPool(3);
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				String ret = ImageUtils.uploadPic(Request.REQUEST_UPLOAD_IMAGE,
						path, bmp);

				Log.i("test", "upload: " + ret);

				Message msg = new Message();

				msg.what = action;
				msg.obj = ret;
				handler.sendMessage(msg);

			}

		});
	}
}
