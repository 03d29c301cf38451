/*
 * Common base for the app's screens. onCreate creates the SharedPref wrapper, registers every
 * screen except LoginActivity with MyApp and caches display metrics, which the login dialog uses
 * for its size; onResume and onPause report to MobclickAgent analytics. Subclasses get helpers for
 * the shared title bar, a login prompt, a photo-source popup that starts album or camera requests
 * under the same request codes ParseBitmap handles, date parsing and QR-code bitmap rendering.
 */
package com.welbefen.jtt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.SharedPref;
import com.welbefen.jtt.view.MyDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;

public class BaseActivity extends Activity {
    /**
     * Created in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected SharedPref spf;
    public static final String ACTIVITY_NAME = "activity_name";
    protected PopupWindow mPicSelector;
    /**
     * Static formatter shared by every screen, for example for the list's last-updated label.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public DisplayMetrics dm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = new SharedPref(this);
        // LoginActivity is left out of MyApp's list; every other screen is added there.
        if(!(this instanceof LoginActivity)) MyApp.getInstance().addActivity(this);
        dm = new DisplayMetrics();
        // Metrics are read once here; dm stays null until onCreate has run.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }
    
    /**
     * Needs a layout with an R.id.title TextView, so call it after setContentView.
     */
    protected void setTitle(String title) {
        TextView tvTitle = (TextView)findViewById(R.id.title);
        tvTitle.setText(title);
    }
    
    protected void setTopBackgroud(int resId) {
    	LinearLayout top = (LinearLayout)findViewById(R.id.topLayout);
    	top.setBackgroundResource(resId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initWineCab(JSONArray array) {
    }
    
    public DisplayMetrics getDisplayMetrics() {
        return dm;
    }
    
    protected void showLoginDialog() {
        // The dialog is 80 px narrower than the screen and a third of its height, e.g. 1080x1920
        // gives 1000x640.
        final MyDialog dlg = new MyDialog(this, dm.widthPixels-80, dm.heightPixels/3);
        dlg.setTextMessage("未登陆")
            .setLeftButton("登陆", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(BaseActivity.this, LoginActivity.class);
                    // Started for a result with REQUEST_CODE_LOGIN so the subclass's
                    // onActivityResult can react to the login.
                    startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
                }
            })
            .setRightButton("暂不登陆", null)
            .show();
    }
    
    /**
     * Builds the popup but does not show it; callers display mPicSelector themselves once this has
     * run.
     */
    protected void initPicSelector() {
        View view = getLayoutInflater().inflate(R.layout.pic_selector, null);
        mPicSelector = new PopupWindow();
        mPicSelector.setWidth(LayoutParams.MATCH_PARENT);
        mPicSelector.setHeight(LayoutParams.MATCH_PARENT);
        mPicSelector.setContentView(view);
        mPicSelector.setFocusable(true);
        mPicSelector.setAnimationStyle(R.style.popwin_anim_style);
        mPicSelector.setOutsideTouchable(false);
        // The interceptor returns false, so touches still reach the popup's own views.
        mPicSelector.setTouchInterceptor(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        Button btnFromAlbum = (Button) view.findViewById(R.id.picSrcFromAlbum);
        Button btnFromCamera = (Button) view.findViewById(R.id.picSrcFromCamera);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        // Back on the popup's root view closes just the popup rather than the activity.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    mPicSelector.dismiss();
                    return true;
                }
                return false;
            }
        });
        btnFromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicSelector.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);    
                intent.setType("image/*");    
                // The chooser wraps the pick intent; the result arrives under
                // REQUEST_CODE_PIC_FROM_ALBUM with a content URI in getData.
                startActivityForResult(Intent.createChooser(intent, "选择图片"), RequestCode.REQUEST_CODE_PIC_FROM_ALBUM);
            }
        });
        btnFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicSelector.dismiss();
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
                // With no output URI the camera returns a small bitmap under the "data" extra,
                // which is what ParseBitmap reads for this code.
                startActivityForResult(intent, RequestCode.REQUEST_CODE_PIC_FROM_CAMERA);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicSelector.dismiss();
            }
        });
        // The root view fills the screen, so tapping anywhere outside the buttons closes the
        // popup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicSelector.dismiss();
            }
        });
    }
    
    /**
     * Uses the default locale; when parsing fails the error is logged and the current time is
     * returned instead.
     */
    public static Date strToDate(String style, String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        Date date1;
        try {
            date1 = formatter.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            date1 = new Date();
        }
        return date1;
    }
    
    public Bitmap createQRImage(String url, final int widthPix, final int heightPix) {        
        try {
            // Null or empty input returns null before any encoding.
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(url,BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            // Row-major ARGB array: module (x, y) goes to index y*widthPix + x, opaque black when
            // set and opaque white otherwise; with width 200, (5, 2) is index 405.
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * widthPix + x] = 0xff000000;
                    } else {
                        pixels[y * widthPix + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// MobclickAgent is told of each resume and pause of every subclass, so overrides must call
    	// super.
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
}
