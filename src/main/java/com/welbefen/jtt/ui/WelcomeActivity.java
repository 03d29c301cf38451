/*
 * Launcher screen that checks for an update, then chooses where to go next. onCreate asks the
 * server for update info. Its reply stores is_need_update and related values in preferences, then
 * calls doChoice. doChoice exits through a dialog when there is no network. On a new app version
 * or with no saved credentials, it posts a delayed message to open the guide or the login screen.
 * Otherwise a background thread logs in with the saved credentials, and the reply opens either the
 * main screen or login. All navigation happens on mHandler, which ignores messages once the
 * activity is finishing.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyAlertDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 程序入口
 */
public class WelcomeActivity extends BaseActivity {

    private LinearLayout loadingLayout;

    /**
     * Runs doChoice when received, though no code here sends it.
     */
    private static final int ACTION_WAIT = 16;
    private static final int ACTION_START_GUIDE = 17;
    private static final int ACTION_START_LOGIN = 18;

    private static final int ACTION_LOGIN_RESPONSE = 19;
    /**
     * Reply code for the update check, the first request made on launch.
     */
    private static final int ACTION_GET_UPDATE        = 20;

    /** 等待时间 */
    private static final int TIME_WAIT = 3000;

    /**
     * Single-thread executor that is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops a late reply or delayed message from starting another screen after this
            // activity has begun finishing.
            if (isFinishing()) return;
            switch (msg.what) {
                case ACTION_WAIT: {
                    doChoice();
                }break;
                case ACTION_START_GUIDE: {
                    Intent intent=new Intent();
                    intent.setClass(WelcomeActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
                case ACTION_START_LOGIN: {
                    Intent intent=new Intent();
                    intent.setClass(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
                case ACTION_LOGIN_RESPONSE:
                {
                    if(msg.obj != null)
                    {
                        try {
                            String ret=(String)msg.obj;
                            JSONObject object = new JSONObject(ret);
                            if(object.getInt("result")==1)
                            {
                                MyApp.getInstance().isLogin=true;
                                // The "object" field is saved as the session token that other
                                // screens send with their requests.
                                spf.setString("token", object.getString("object"));
                            }else
                            {
                                MyApp.getInstance().isLogin=false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else
                    {
                        MyApp.getInstance().isLogin=false;
                    }
                    // isLogin was reset to false in onCreate, so a parse error or a failed reply
                    // both lead to the login screen.
                    Intent intent = new Intent();
                    if(MyApp.getInstance().isLogin) {
                        intent.setClass(WelcomeActivity.this, MainActivity.class);
                    }
                    else {
                        intent.setClass(WelcomeActivity.this, LoginActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
                break;
                case ACTION_GET_UPDATE:
                {
                    if (msg.obj != null) {
                        try {
                            String ret = (String) msg.obj;
                            JSONObject object = new JSONObject(ret);
                            if (object.getInt("result") == 1) {
                                JSONObject obj = object.getJSONObject("object");
                                String version = obj.getString("android");
                                String url = obj.getString("url");
                                // Any successful reply marks an update as needed. No version
                                // comparison is done here; the reply's version name and URL are
                                // stored for later use.
                                spf.setBoolean("is_need_update", true);
                                spf.setString("new_version_name",version);
                                spf.setString("down_load_url",url);
                            }else {
                                spf.setBoolean("is_need_update", false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            spf.setBoolean("is_need_update", false);
                        }
                    } else {
                        spf.setBoolean("is_need_update", false);
                    }
                    // Navigation runs only after the update reply, whether it succeeded, failed or
                    // threw.
                    doChoice();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Reset on every launch, before any network request.
        spf.setBoolean("is_need_fresh",true);
        // Cleared so a stale login state from an earlier session cannot send the user to the main
        // screen.
        MyApp.getInstance().isLogin = false;
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        getUpdateInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending delayed navigation messages and any late replies queued for this
        // Handler.
        mHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    private void getUpdateInfo(){
        String url = Request.buildRequestUrl(Request.REQUEST_CHECK_UPDATE,
                new String[]{Utils.getVersionName(this)+""});
        RequestExecutor.getInstance().executorGet(url,mHandler,ACTION_GET_UPDATE);
    }
    private void doChoice()
    {
        // Defaults to "" on first launch, so the version check below always fails the first time
        // and the guide is shown.
        String savedVersion = spf.getString("version_name", "");
        String currentVersion = Utils.getVersionName(this);
        if(!Utils.isNetworkAvaliable(this))
        {
            /*没有网络时提示并退出*/
            new MyAlertDialog(this,dm.widthPixels-80,dm.heightPixels/4).setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }).setTextMessage("请检查网络后重新登陆").show();
        }
        else if(!currentVersion.equals(savedVersion))
        {
            /*新版本*/
            spf.setString("version_name",currentVersion);
            mHandler.sendEmptyMessageDelayed(ACTION_START_GUIDE, TIME_WAIT);
        }else
        {
            // Both user_name and password must be saved to try an automatic login. If either is
            // empty, the login screen opens after 3 seconds.
            if(spf.getString("user_name", "").equals("") ||
                    spf.getString("password", "").equals(""))
                mHandler.sendEmptyMessageDelayed(ACTION_START_LOGIN, TIME_WAIT);
            else
            {
                // Runs on a new thread so the 500 ms pause does not block the UI. The reply
                // arrives on mHandler as ACTION_LOGIN_RESPONSE.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            /*do nothing*/
                        }
                        String url = Request.buildRequestUrl(Request.REQUEST_LOGIN,
                                new String[]{spf.getString("user_name", ""),
                                        spf.getString("password", "")});
                        RequestExecutor.getInstance().executorPost(url, mHandler, ACTION_LOGIN_RESPONSE);
                    }
                }).start();
            }
        }

    }

}
