/*
 * Shows the signed-in user's VIP invite code as text and as a QR image, and lets the user copy the
 * code or save the image as a PNG. The code and download URL come in the launching Intent. If
 * either is missing, a delayed fake success message makes the shared Handler show a progress
 * dialog and fetch them from the server. Pull-down refresh uses the same request. Every server
 * reply passes through mHandler, which updates inviteCode, downloadUrl and agentId, redraws the QR
 * bitmap and ends the pull-down animation. The bitmap is recycled before it is rebuilt and again
 * in onDestroy.
 */
package com.welbefen.jtt.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.ResultCode;
import com.welbefen.jtt.utils.SDCardUtils;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyProgressDialog;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * VIP会员码显示页面
 */
public class VipCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from the pull-to-refresh wrapper in initView; vip_code_content_view is inflated into it.
     */
    private ScrollView mScrollView;
    /*边框按钮*/
    private TextView downloadQrBtn,copyCodeBtn;
    /*用户码的TextView*/
    private TextView tvInviteCode;
    /*用户二维码图片*/
    private ImageView imgQR;
    /*二维码图片*/
    private Bitmap qrBitmap=null;
    /*进度条*/
    private MyProgressDialog pdlg ;
    /*后台返回邀请码*/
    private String inviteCode="";
    /*代理id*/
    private String agentId="";
    /*下载链接*/
    private String downloadUrl="";
    /**
     * Its pull-down listener triggers refresh(), and handleMessage calls onPullDownRefreshComplete
     * after each reply.
     */
    private PullToRefreshScrollView mPullRefreshScrollView;

    /**
     * Handler message code for the invite-code detail reply, passed to RequestExecutor as the
     * action.
     */
    private static final int ACTION_INVITE_CODE_DETAIL=1536;
    /**
     * Handler message code for a locally posted message that opens the progress dialog and then
     * starts the first fetch.
     */
    private static final int ACTION_WAIT=1537;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boss_layout);
        setTitle("我的VIP会员码");
        initTopButton();
        initView();
    }
    /**
     *初始化顶部的按钮
     */
    private void initTopButton() {
        Button button1 = (Button) findViewById(R.id.button1);
        Button button2 = (Button) findViewById(R.id.button2);
        button2.setVisibility(View.GONE);
        button1.setText(getResources().getString(R.string._return));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the cancel result code to the caller before closing, so the caller can
                // tell a back press from other outcomes.
                setResult(ResultCode.RESULT_CODE_CANCEL);
                finish();
            }
        });
        button1.setVisibility(View.VISIBLE);

    }

    /**
     * 初始化视图
     */
    private void initView()
    {
        // The layout must contain mScrollFreshView; the content layout is inflated into its inner
        // ScrollView.
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mScrollFreshView);
        mScrollView = mPullRefreshScrollView.getRefreshableView();
        View view=getLayoutInflater().inflate(R.layout.vip_code_content_view, mScrollView);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
            }
        });
        tvInviteCode=(TextView)view.findViewById(R.id.vip_code_show_text);
        imgQR=(ImageView)view.findViewById(R.id.vip_code_qr_image);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division runs before the multiply, so a 1080-pixel screen gives 360*2 = 720, and
        // a 1000-pixel screen gives 333*2 = 666 rather than 667.
        int width = dm.widthPixels / 3 * 2;
        imgQR.getLayoutParams().width=width;
        imgQR.getLayoutParams().height=width;
        // Both buttons are found on the activity after inflation, so they are resolved wherever
        // they sit in the view tree.
        downloadQrBtn=(TextView)findViewById(R.id.vip_code_qr_download_btn);
        copyCodeBtn=(TextView)findViewById(R.id.vip_code_copy_code_btn);
        downloadQrBtn.setOnClickListener(this);
        copyCodeBtn.setOnClickListener(this);
        //取出传入的参数
        Intent intent=this.getIntent();
        inviteCode=intent.getStringExtra("inviteCode");
        downloadUrl=intent.getStringExtra("downloadUrl");
        // Null and empty values are treated alike. If either extra is absent, no code is shown
        // yet. The fake {"result":1} payload passes the handler's result check, so it reaches the
        // ACTION_WAIT branch after 500 ms.
        if(inviteCode==null||"".equals(inviteCode)||downloadUrl==null||"".equals(downloadUrl)){
            Message msg=new Message();
            msg.what=ACTION_WAIT;
            msg.obj="{\"result\":1}";
            mHandler.sendMessageDelayed(msg,500);
        }else
        {
            tvInviteCode.setText(inviteCode);
            // Only the invite code goes into the QR content. downloadUrl is checked here but is
            // not used to draw the image.
            setQrBitmap(inviteCode);
        }
    }

    /**
     * 生成二维码图片
     * @param inviteCode
     */
    private void setQrBitmap(String inviteCode) {
        // Frees the previous bitmap before replacing it, so repeated refreshes do not keep old
        // pixel buffers alive.
        if(qrBitmap!=null&&!qrBitmap.isRecycled())
        {
            qrBitmap.recycle();
            qrBitmap=null;
        }
        // The bitmap spans the screen width minus 10 dp on each side. If dip2px returns 30 on a
        // 1080-pixel screen, that is 1080-60 = 1020 pixels square, scaled down into the smaller
        // ImageView.
        int width=dm.widthPixels- Utils.dip2px(this,10)*2;
        String content="http://www.shop.example/appDownload.php?invite_code="+inviteCode;
        qrBitmap=createQRImage(content,width,width);
        // createQRImage can return null, and the old image is then left on screen even though its
        // bitmap was recycled.
        if(qrBitmap!=null)
        imgQR.setImageBitmap(qrBitmap);
    }

    /**
     * 复制邀请码到剪贴板
     *
     */
    public void copyInviteCode() {
        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the current inviteCode field, which may be the Intent value or the latest server
        // value.
        cm.setPrimaryClip(ClipData.newPlainText(null, inviteCode));
        Toast.makeText(this,"邀请码已复制到粘贴板",Toast.LENGTH_SHORT).show();
    }

    /**
     * 下载二维码图片
     */
    public void downloadQrImage() {
        // The file name uses the stored user_name, or "unknown" when none is saved, so each save
        // overwrites that user's earlier PNG.
        File file=new File(SDCardUtils.BASE_DIR+File.separator+"download"+File.separator+spf.getString("user_name","unknown")+".png");
        if(file.exists())
           file.delete();
        FileOutputStream fos=null;
        try {
            // createNewFile throws an IOException when the download directory does not exist. That
            // failure shows the "image download failed" toast.
            file.createNewFile();
            fos=new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            Toast.makeText(this,"文件已下载："+file.getPath(),Toast.LENGTH_SHORT).show();
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"图片下载失败",Toast.LENGTH_SHORT).show();
        }finally {
            // Closing runs on both success and failure. A close error is swallowed, because the
            // result toast has already been shown.
            if(fos!=null)
            {
                try {
                    fos.close();
                } catch (Exception e) {
                    ;
                }
            }
        }
    }

    /**
     * 访问服务器，获取邀请码
     */
    private void refresh()
    {
        // The request is authorized with the stored token. An empty token is sent when none is
        // saved, and a session-expired reply is handled in mHandler.
        String url = Request.buildRequestUrl(Request.REQUEST_INVITE_CODE_DETAIL, new String[]{spf.getString("token","")});
        RequestExecutor.getInstance().executorGet(url, mHandler, ACTION_INVITE_CODE_DETAIL);
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any reply first dismisses the progress dialog left by an earlier ACTION_WAIT,
            // including the ACTION_WAIT message itself before it opens a new one.
            if(pdlg!=null)
            {
                pdlg.dismiss();
                pdlg=null;
            }
            if(msg.obj==null)
            {
                Toast.makeText(VipCodeActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    String ret=(String)msg.obj;
                    JSONObject object = new JSONObject(ret);
                    if(object.getInt("result")!=1)
                    {
                        // On session expiry the token is cleared and LoginActivity is opened for a
                        // result. Any other failure shows the server's message field.
                        if (ErrorCode.SESSION_EXPIRE.value().equals(object.getString("error_code"))) {
                            Toast.makeText(VipCodeActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
                            spf.setString("token","");
                            Intent intent=new Intent();
                            intent.setClass(VipCodeActivity.this, LoginActivity.class);
                            startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
                        } else {
                            Toast.makeText(VipCodeActivity.this, "错误:" + object.get("message"), Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        switch (msg.what) {
                            case ACTION_INVITE_CODE_DETAIL: {
                                JSONObject inviteObj=object.getJSONObject("object");
                                // JSONObject.get throws when a key is absent. The outer catch then
                                // shows the exception text, and fields assigned before the failing
                                // key keep their new values.
                                agentId=Utils.convertNullToString(String.valueOf(inviteObj.get("agent_id")));
                                inviteCode=Utils.convertNullToString(String.valueOf(inviteObj.get("invite_code")));
                                downloadUrl=Utils.convertNullToString(String.valueOf(inviteObj.get("download_url")));
                                tvInviteCode.setText(inviteCode);
                                setQrBitmap(inviteCode);
                            }
                            break;
                            case ACTION_WAIT:
                            {
                                // A non-cancelable dialog blocks interaction until the next
                                // handler call dismisses it.
                                pdlg = new MyProgressDialog(VipCodeActivity.this, "请稍后...", 300, 300);
                                pdlg.setCancelable(false);
                                pdlg.show();
                                refresh();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(VipCodeActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // Runs after every message, including ACTION_WAIT and failures, so the pull-down
            // indicator never stays spinning.
            mPullRefreshScrollView.onPullDownRefreshComplete();
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed ACTION_WAIT so it cannot open a dialog or start a request after
        // the activity is gone.
        mHandler.removeMessages(ACTION_WAIT);
        if(qrBitmap!=null&&!qrBitmap.isRecycled())
        {
            qrBitmap.recycle();
            qrBitmap=null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.vip_code_qr_download_btn:
            {
                downloadQrImage();
            }
            break;
            case R.id.vip_code_copy_code_btn:
            {
                copyInviteCode();
            }
            break;
        }
    }
}
