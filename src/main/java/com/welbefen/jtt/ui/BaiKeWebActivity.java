/*
 * Shows one web page in a WebView, titled and addressed by the 'name' and 'url' extras. A progress
 * bar tracks loading through a WebChromeClient, the back key walks the WebView's history before
 * leaving the screen, and pages marked with url_type jtt have their query string split off and
 * sent as a POST body.
 */
package com.welbefen.jtt.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.Utils;

public class BaiKeWebActivity extends BaseActivity {
	private WebView mWeb;
	private ProgressBar pb;
	String url = "";
	String name = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baike_web);
		// Extras are required because url, name and url_type are all read from them.
		if(getIntent().getExtras() == null) throw new RuntimeException("参数错误");
		url = getIntent().getExtras().getString("url");
		name = getIntent().getExtras().getString("name");
		setTitle(name);
		initTopButton();
		initView();
		initTopStyle();
	}
	
	private void initTopStyle() {
		TextView tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setPadding(Utils.dip2px(this, 80), 0, 0, 0);
		tvTitle.setTextSize(20);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first navigates inside the page history; only when there is none does the activity
        // handle it and close.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWeb.canGoBack()) {
                mWeb.goBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		mWeb = (WebView) findViewById(R.id.mWeb);
		pb = (ProgressBar) findViewById(R.id.progressBar2);
		pb.setProgress(0);
		mWeb.setVerticalScrollbarOverlay(true);
		WebSettings settings = mWeb.getSettings(); 
		settings.setLoadWithOverviewMode(true);
	    settings.setBuiltInZoomControls(true); //显示放大缩小 controler
	    settings.setDisplayZoomControls(false); //隐藏缩放按钮
	    settings.setSupportZoom(true); //支持缩放
	    mWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides; any lower value shows it again, so loading a later link
				// brings it back.
				if(newProgress == 100) {
					pb.setVisibility(View.GONE);
				}else {
					if(pb.getVisibility() != View.VISIBLE) {
						pb.setVisibility(View.VISIBLE);
					}
					pb.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});  
        // 商城（url_type 为 jtt）跳转页的参数里有账号和密码：以表单提交，不放进请求地址
        String form = null;
        int queryStart = url.indexOf('?');
        // For a jtt url "a/b?x=1&y=2" the page is posted to "a/b" with body "x=1&y=2"; queryStart
        // > 0 skips a URL with no '?' or one starting with it.
        if ("jtt".equals(getIntent().getExtras().getString("url_type")) && queryStart > 0) {
            form = url.substring(queryStart + 1);
            url = url.substring(0, queryStart);
        }
        Log.i("test", "url-"+url);
        // Without a form body the URL is loaded unchanged by GET.
        if (form != null)
            mWeb.postUrl(url, form.getBytes());
        else
            mWeb.loadUrl(url);
	}
	
	private void initTopButton() {
		Button button1 = (Button)findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns result code 9 to the caller, as the other screens' return buttons do.
				setResult(9);
				BaiKeWebActivity.this.finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}
}
