/*
 * Shows the "my performance" screen. The layout is a pull-to-refresh scroll view holding a summary
 * header, previous/next buttons and twelve month rows, each first reading "无". onCreate sets the
 * layout, then initView inflates the content into the scroll view and builds the rows. initTop
 * then turns the shared top bar into a single return button. initData produces the same twelve
 * placeholder values as plain strings.
 */
package com.welbefen.jtt.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.zt.pullrefresh.ui.PullToRefreshBase;
import com.zt.pullrefresh.ui.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的业绩
 */
public class MyPerformanceActivity extends BaseActivity implements View.OnClickListener {
    private ScrollView mScrollView;
    private PullToRefreshScrollView mPullRefreshScrollView;

    private Button preBtn;
    private Button nextBtn;
    private TextView performanceListHeader;
    private TextView performanceTitle;
    private LinearLayout listLayout;

    /**
     * One TextView per month row, in the same order they were added to listLayout, so index 0 is
     * the first month.
     */
    List<TextView> listItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_performance_activity);
        setTitle("我的业绩");
        initView();
        initTop();
    }
    
    /**
     * Reuses the layout's shared top-bar buttons: button2 is hidden, and button1 becomes a return
     * button that finishes this activity.
     */
    protected void initTop() {
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		button2.setVisibility(View.GONE);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyPerformanceActivity.this.finish();

			}
		});
		button1.setVisibility(View.VISIBLE);
	}

    private void initView() {
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mScrollFreshView);
        mScrollView = mPullRefreshScrollView.getRefreshableView();

        // With attachToRoot true, inflate returns the root, mScrollView, so the lookups below
        // search the whole scroll view content.
        View view = getLayoutInflater().inflate(R.layout.vip_performance_content_view, mScrollView, true);
        performanceListHeader = (TextView) view.findViewById(R.id.vip_my_performance_total);
        performanceTitle = (TextView) view.findViewById(R.id.vip_my_performance_title);
        preBtn = (Button) view.findViewById(R.id.vip_my_performance_per_btn);
        nextBtn = (Button) view.findViewById(R.id.vip_my_performance_next_btn);
        // Looked up on the activity rather than on view; this works because the content was
        // attached to the window hierarchy just above.
        listLayout = (LinearLayout) findViewById(R.id.vip_my_performance_contianer);

        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
        
        LayoutInflater inflater = getLayoutInflater();
        listItems = new ArrayList<TextView>();
        for(int i=0;i<12;i++){
            // Inflated with no parent, so the item's root layout_ attributes are not applied, and
            // addView gives the row default LinearLayout params.
            View v = inflater.inflate(R.layout.vip_performances_list_item, null, false);
            TextView textView = (TextView) v.findViewById(R.id.vip_my_performance_list_item_text);
            // Evaluated left to right, i+1 is integer addition before string concatenation, so i=0
            // gives "1月：  无" and i=11 gives "12月：  无".
            textView.setText(i+1+"月：  无");
            listLayout.addView(v);
            listItems.add(textView);
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Builds twelve "无" strings, one per month, matching the initial row text.
     */
    private List<String> initData(){
        List<String> data = new ArrayList<String>();
        for(int i=0;i<12;i++){
            data.add("无");
        }
        return data;
    }
}
