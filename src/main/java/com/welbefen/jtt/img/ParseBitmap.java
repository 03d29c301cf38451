/*
 * Decodes a picked or captured photo off the UI thread and hands a scaled copy back to the
 * caller's Handler. The constructor captures the activity, handler, reply code and the result
 * Intent with its request code. run() picks the decoding path by request code, scales the bitmap
 * through ImageUtils, recycles the source and posts a Message whose what is the action and whose
 * obj is the scaled bitmap or null.
 */
package com.welbefen.jtt.img;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.RequestCode;

public class ParseBitmap extends Thread {
    private Intent data;
    private Handler mHandler;
    private int action;
    private int requestCode;
    private Activity mActivity;

    public ParseBitmap(Activity activity, Handler h, int action, Intent data, int requestCode) {
        mHandler = h;
        this.action = action;
        this.data = data;
        this.requestCode = requestCode;
        mActivity = activity;
    }

    public void run() {
        // With no result Intent nothing is posted, so the handler gets no reply at all.
        if (data != null) {
            Bitmap tmp = null;
            Message msg = new Message();
            msg.what = action;
            switch (requestCode) {
            case RequestCode.REQUEST_CODE_PIC_FROM_ALBUM:
                Uri uri = data.getData();
                try {
                    tmp = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), uri);
                    msg.obj = ImageUtils.scaleBitmap(tmp);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case RequestCode.REQUEST_CODE_PIC_FROM_CAMERA:
                Bundle b = data.getExtras();
                if(b != null) {
                    tmp = (Bitmap)b.get("data");
                    msg.obj = ImageUtils.scaleBitmap(tmp);
                }
                break;
            }
            // Only the unscaled source is recycled; msg.obj stays null when decoding failed or the
            // request code matched neither case.
            if(tmp != null && !tmp.isRecycled()) {
                tmp.recycle();
            }
            mHandler.sendMessage(msg);
        }
    }
}
