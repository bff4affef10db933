/*
 * Shows the page whose address arrives in the starting intent's "URL" extra, filling the screen
 * with one WebView that runs JavaScript and keeps link navigation inside itself.
 */
package com.midator.sAnalyzor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //全屏WebView显示仪器网页
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        //页面在WebView内打开
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
