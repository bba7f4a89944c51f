/*
 * Full-screen WebView that loads the URL passed in the "url" intent extra, with a progress bar
 * drawn over the page. The chrome client feeds the bar with load progress and hides it half a
 * second after it reaches 100. The view client shows both views again whenever a new page starts.
 */
package com.priravan.adssdk.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class BaseWebActivity extends MarketBaseActivity {
	private WebView mWebView ;
	private ProgressBar mBar;
	private RelativeLayout mRelativeLayout;
	private String url ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout rl = new RelativeLayout(this);
		mBar = new ProgressBar(this);
		mBar.setMinimumHeight(9);
		
		mWebView = new WebView(this);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mChromClient);
		rl.addView(mBar,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Put under the bar, so the loading bar is drawn on top of the page.
		rl.addView(mWebView,0,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(rl);
		WebSettings settings = mWebView.getSettings();
		settingWeb(settings);
		postWebView();
	}
	
	@Override
	protected void onDestroy() {
		((ViewGroup) mWebView.getParent()).removeView(mWebView);
		mWebView.destroy();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	protected void postWebView() {
		// With a missing or empty extra nothing is loaded, and the page stays blank.
		String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void settingWeb(WebSettings settings) {
		// JavaScript, DOM storage and script-opened windows are enabled, and the cache is skipped,
		// so each visit fetches the page again.
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
	}
	protected WebViewClient mWebViewClient = new WebViewClient(){

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mBar.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.VISIBLE);
		}
		
	};
	
	protected WebChromeClient mChromClient = new WebChromeClient(){

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress < 100) {
				mBar.setProgress(newProgress);
			}else {
				// The delay leaves the full bar visible briefly before it is hidden; postDelayed
				// is called on the enclosing activity.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mBar.setVisibility(View.GONE);
					}
				}, 500);
			}
		}

	};
}
