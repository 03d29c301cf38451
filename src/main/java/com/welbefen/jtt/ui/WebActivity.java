package com.welbefen.jtt.ui;

/**
 * 网页：显示 "url" 指向的页面，和百科文章页是同一种页面
 */
public class WebActivity extends BaiKeWebActivity {
}
