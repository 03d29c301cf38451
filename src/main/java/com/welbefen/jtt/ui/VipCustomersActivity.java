/*
 * Lists how an agent's invite code has been used, one row per record with a message and a time,
 * with pages of 10 fetched from the server. onCreate requires an "agentid" extra and posts a fake
 * success message, which opens a progress dialog and requests the first page. Pull-down resets
 * pageNum and rebuilds the list. Pull-up requests the next page and appends it. Every reply goes
 * through mHandler, which checks the result field, handles session expiry and ends the matching
 * pull animation.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.view.MyProgressDialog;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面：显示邀请码使用情况列表
 */
public class VipCustomersActivity extends BaseActivity {
    /**
     * A vertical LinearLayout created in code and added to the scroll view. Each record's row is
     * appended here.
     */
    private LinearLayout container;
    private PullToRefreshScrollView mPullRefresh;
    private ScrollView mScroll;
    /** 请稍后 */
    private MyProgressDialog pdlg=null;
    /*代理id*/
    private String agentId="";
    /*页码*/
    private int pageNum=0;
    /*页大小*/
    private static final int PAGE_SIZE=10;

    /**
     * Posted locally with a fake success payload to start the first load behind a progress dialog.
     */
    private static final int ACTION_WAIT = 1280;
    /**
     * Reply code for a full reload. Its handler branch clears the list and then falls through to
     * the append branch.
     */
    private static final int ACTION_REFRESH_USING_DETAIL = 1282;
    /**
     * Reply code for loading the next page, which is appended without clearing.
     */
    private static final int ACTION_LOAD_MORE_USING_DETAIL = 1283;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitecode_detail);
        setTitle("邀请码使用情况");
        Bundle b=getIntent().getExtras();
        if(b==null)
        {
            // Launching without any extras is treated as a programming error and crashes at once.
            // A missing "agentid" key alone falls back to "".
            throw  new RuntimeException("参数错误");
        }
        agentId=b.getString("agentid","");
        initTopButton();
        initView();
        Message msg=new Message();
        msg.what=ACTION_WAIT;
        msg.obj="{\"result\":1}";
        // Sent without delay. The {"result":1} payload passes the result check so the ACTION_WAIT
        // branch runs.
        mHandler.sendMessage(msg);
    }

    private void initTopButton() {
        Button button1 = (Button) findViewById(R.id.button1);
        Button button2 = (Button) findViewById(R.id.button2);
        // Only the label is set. Visibility and click handling for this button are left as the
        // layout defines them.
        button2.setText("提交");
        button1.setText(getResources().getString(R.string._return));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(9);
                finish();
            }
        });
        button1.setVisibility(View.VISIBLE);
    }

    private void initView()
    {
        mPullRefresh = (PullToRefreshScrollView) findViewById(R.id.mPullRefresh);
        // Enables pull-up loading, which the refresh listener maps to appending the next page.
        mPullRefresh.setPullLoadEnabled(true);
        mScroll = mPullRefresh.getRefreshableView();
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        mScroll.addView(container);
        mPullRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                // Resets paging before the request, so a pull-down always fetches page 1.
                pageNum=0;
                refresh(ACTION_REFRESH_USING_DETAIL);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                refresh(ACTION_LOAD_MORE_USING_DETAIL);
            }
        });
    }

    private void refresh(int action)
    {
        // The expression is evaluated left to right, so pageNum 0 gives "1" and pageNum 2 gives
        // "3". pageNum is not changed here, so two pull-ups sent before a reply request the same
        // page.
        String url = Request.buildRequestUrl(Request.REQUEST_INVITE_CODE_USING_DETAIL, 
        		new String[]{agentId, pageNum+1+"", PAGE_SIZE+""});
        RequestExecutor.getInstance().executorGet(url, mHandler, action);
    }

    private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        if(pdlg!=null)
        {
            pdlg.dismiss();
            pdlg=null;
        }
        if(msg.obj==null)
            {
                Toast.makeText(VipCustomersActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
            }
            else {
            try {
                String ret=(String)msg.obj;
                JSONObject object = new JSONObject(ret);
                if(object.getInt("result")!=1)
                {
                    if (ErrorCode.SESSION_EXPIRE.value().equals(object.getString("error_code"))) {
                        Toast.makeText(VipCustomersActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
                        spf.setString("token","");
                        Intent intent=new Intent();
                        intent.setClass(VipCustomersActivity.this, LoginActivity.class);
                        startActivityForResult(intent, RequestCode.REQUEST_CODE_LOGIN);
                    } else {
                        Toast.makeText(VipCustomersActivity.this, "错误:" + object.get("message"), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    switch (msg.what) {
                        case ACTION_WAIT: {
                            pdlg = new MyProgressDialog(VipCustomersActivity.this, "获取邀请码信息", 300, 300);
                            pdlg.setCancelable(false);
                            pdlg.show();
                            refresh(ACTION_REFRESH_USING_DETAIL);
                        }
                        break;
                        case ACTION_REFRESH_USING_DETAIL:
                        {
                            mPullRefresh.setLastUpdatedLabel(sdf.format(new Date()));
                            container.removeAllViews();
                        }
                        // 刷新时清空列表后继续追加数据
                        case ACTION_LOAD_MORE_USING_DETAIL:
                        {
                            // The success toast appears before the array is parsed, so it shows
                            // even if parsing then throws.
                            Toast.makeText(VipCustomersActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                            // If "object" is missing or not an array, the catch shows the
                            // exception and pageNum is not advanced.
                            JSONArray arrayObj=object.getJSONArray("object");
                            for(int i=0;i<arrayObj.length();i++)
                            {
                                JSONObject inviteDetailItem=arrayObj.getJSONObject(i);
                                // Inflating with a null parent drops the row root's layout params,
                                // so the LinearLayout uses its default params for each row.
                                View v=getLayoutInflater().inflate(R.layout.invite_code_using_detail_item, null);
                                TextView tvContent=(TextView)v.findViewById(R.id.detailContent);
                                TextView tvTime=(TextView)v.findViewById(R.id.detailTime);
                                tvContent.setText(inviteDetailItem.getString("msg"));
                                tvTime.setText(inviteDetailItem.getString("add_time"));
                                container.addView(v);
                            }
                            // Advances only after a page is fully added, even when it was empty.
                            // Example: after the first load pageNum is 1, so the next pull-up asks
                            // for page 2.
                            pageNum++;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Toast.makeText(VipCustomersActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        // Every code other than a full reload, including ACTION_WAIT and failed replies, ends the
        // pull-up indicator instead.
        if(msg.what==ACTION_REFRESH_USING_DETAIL)
            mPullRefresh.onPullDownRefreshComplete();
        else
            mPullRefresh.onPullUpRefreshComplete();
        }
    };

}
