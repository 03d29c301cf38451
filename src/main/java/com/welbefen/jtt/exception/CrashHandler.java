/*
 * Installs itself as the process-wide default uncaught-exception handler, logs each crash's stack
 * trace with a timestamp, then passes the exception on to whatever default handler was set when
 * init() ran.
 */
package com.welbefen.jtt.exception;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler { 
 
private Context mContext; 
private Thread.UncaughtExceptionHandler handler;
private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
public CrashHandler(Context ctx) {  
	mContext = ctx;  
} 

/**
 * Call once after construction: it saves the current default handler before replacing it, because
 * uncaughtException forwards every crash to that saved handler.
 */
public void init() {
	handler = Thread.getDefaultUncaughtExceptionHandler();
	Thread.setDefaultUncaughtExceptionHandler(this);
}

@Override
public void uncaughtException(Thread thread, Throwable ex) {
	try {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw) ;
		String msg = sw.toString() ;
		pw.close();
		StringBuffer sb = new StringBuffer();
		sb.append(sdf2.format(new Date()) + " ");
		sb.append(msg);
		sb.append("\n");
		
		Log.i("test", "-----"+sb.toString());
	} catch (Exception e) {
	}
	// Sits outside the try so the saved handler still gets the crash even if building or logging
	// the message throws.
	handler.uncaughtException(thread, ex);
}
}
