/*
 * Shows a grid of encyclopedia categories fetched from the server. onCreate sizes square cells at
 * half the screen width, wires the back button, then opens a non-cancellable progress dialog and
 * sends a GET request whose reply reaches mHandler as a string in msg.obj. The handler dismisses
 * the dialog, parses the JSON, and builds one BaiKeBean and one cell per entry through
 * initTypeItem. Each cell swaps its placeholder icon for a remotely loaded image and opens
 * BaiKeContentActivity when tapped. Loaded bitmaps are kept in bmps and recycled in onDestroy.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.BaiKeBean;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WineBaiKeTypeActivity extends BaseActivity {
    private final static int ACTION_GET_BAIKE_TYPE = 0x0101;
    /**
     * Shared by every cell; it must be built in onCreate before initView starts the request,
     * because the handler and image callbacks read its width and height.
     */
    private LinearLayout.LayoutParams lp=null;
    private GridLayout typeGrid;
    private MyProgressDialog pdl;

    /**
     * Every bitmap put into a cell is recorded here so onDestroy can recycle it.
     */
    private ArrayList<Bitmap> bmps=new ArrayList<Bitmap>();

    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            // The dialog is dismissed before any parsing, so it closes on failure as well as
            // success.
            if (pdl != null) {
                pdl.dismiss();
                pdl = null;
            }
            if (msg.obj == null) {
                Toast.makeText(WineBaiKeTypeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String ret = (String)msg.obj;
                    JSONObject object = new JSONObject(ret);
                    // Any result other than 1 shows the server's message and leaves the grid
                    // untouched.
                    if(object.getInt("result") != 1) {
                        Toast.makeText(WineBaiKeTypeActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The grid is cleared first so a repeated response does not append
                        // duplicate cells.
                        typeGrid.removeAllViews();
                        JSONArray array = object.getJSONArray("object");
                        for(int i=0; i<array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            BaiKeBean bean = new BaiKeBean();
                            bean.setId(o.getInt("id"));
                            bean.setOrderIndex(o.getInt("order_index"));
                            // The concatenation turns whatever value is stored, including a JSON
                            // null, into its string form before convertNullToString sees it.
                            bean.setName(Utils.convertNullToString("" + o.get("name")));
                            bean.setImage(Utils.convertNullToString("" + o.get("image")));
                            typeGrid.addView(initTypeItem(i, bean));
                        }
                    }
                } catch (Exception e){
                    // A missing key such as "id" throws here; cells added before the failing entry
                    // stay in the grid.
                    Toast.makeText(WineBaiKeTypeActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.baike_1,R.mipmap.baike_1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baike_type);
        this.setTitle("红酒百科");
        // For example, a 1080-pixel-wide screen gives 540 by 540 cells, two per row.
        int w = dm.widthPixels/2;
        int h = w;
        lp = new LinearLayout.LayoutParams(w,h);
        initTopButton();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for(Bitmap b:bmps){
            if(b!=null&&!b.isRecycled()){
                b.recycle();
            }
        }
    }

    private void initView(){
        typeGrid = (GridLayout)findViewById(R.id.typeGrid);
        pdl = new MyProgressDialog(this, "请稍后...",400,400);
        pdl.setCancelable(false);
        pdl.show();
        // The reply arrives on mHandler, and since the dialog is not cancellable the user waits
        // until the handler runs.
        RequestExecutor.getInstance().executorGet(Request.REQUEST_GET_BAIKE_TYPE,mHandler, ACTION_GET_BAIKE_TYPE);
    }

    private void initTopButton() {
        Button button1 = (Button)findViewById(R.id.button1);
        button1.setText(getResources().getString(R.string._return));
        button1.setOnClickListener(new Button.OnClickListener() {//返回
            public void onClick(View v){
                // The back button reports RESULT_CODE_CANCEL to the caller.
                setResult(ResultCode.RESULT_CODE_CANCEL);
                finish();
            }
        });
        button1.setVisibility(View.VISIBLE);
    }

    private View initTypeItem(final int index, final BaiKeBean bean){
        View v = getLayoutInflater().inflate(R.layout.baike_type_item,null);
        LinearLayout c = (LinearLayout)v.findViewById(R.id.c);
        final TextView tv = (TextView)v.findViewById(R.id.tvBaikeType);
        tv.setText(bean.getName());
        v.setLayoutParams(lp);
        // A placeholder icon is shown until the remote image arrives.
        Drawable d = getResources().getDrawable(R.mipmap.baike_1);
        // Icon size is two thirds of the cell less dip2px(20); with a 540-pixel cell and dip2px
        // returning 60, that is 360 minus 60, or 300 pixels square.
        d.setBounds(0, 0, lp.width*2/3-Utils.dip2px(this, 20), lp.height*2/3-Utils.dip2px(this,20));
        tv.setCompoundDrawables(null, d, null, null);
        ImageLoader.getInstance().loadImage(bean.getImage(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Only a non-null bitmap replaces the placeholder; failed or cancelled loads keep
                // it.
                if(bitmap != null) {
                    bmps.add(bitmap);
                    BitmapDrawable d = new BitmapDrawable(getResources(),bitmap);
                    // These bounds match the placeholder's, so the icon does not change size when
                    // swapped.
                    d.setBounds(0, 0, lp.width * 2 / 3 -Utils.dip2px(WineBaiKeTypeActivity.this,20), lp.height * 2 / 3 - Utils.dip2px(WineBaiKeTypeActivity.this,20));
                    tv.setCompoundDrawables(null, d, null, null);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });

        tv.setTag(bean);
        // The click listener is on container c rather than the label, and passes the category id
        // as "typeid" plus its name to the content screen.
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                    b.putInt("typeid",bean.getId());
                    b.putString("name",bean.getName());
                intent.putExtras(b);
                intent.setClass(WineBaiKeTypeActivity.this,BaiKeContentActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }
}
