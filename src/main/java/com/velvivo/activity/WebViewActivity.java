/*
 * Shows a web page in an in-app WebView, with the URL and title taken from the launching Intent.
 * Links load in the same view, a progress bar follows page loading, and Back steps through the
 * page history before it closes the screen. The WebView is destroyed together with the activity.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.view.ActionBarView;

/**
 * 网页：显示 extra "url"，标题为 extra "title"（String 或其他 CharSequence）。
 */
public class WebViewActivity extends BaseActivity {

	private ActionBarView titleBar;
	private WebView webView;
	private ProgressBar progress;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		String url = getIntent().getStringExtra("url");
		CharSequence title = getIntent().getCharSequenceExtra("title");

		titleBar = (ActionBarView) findViewById(R.id.title_bar);
		titleBar.setLeftIcon(R.drawable.back);
		// A missing title extra shows an empty title instead of failing on toString.
		titleBar.setTitleText(title == null ? "" : title.toString());
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});

		progress = (ProgressBar) findViewById(R.id.web_progress);
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// links open in this page rather than in a browser
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in this view and returning true keeps the system from handing
				// the link to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// The bar hides at 100 and shows again as soon as a new page reports lower
				// progress.
				progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first. Only when no earlier page is left does the key fall
		// through to the default, which closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView before the activity itself is torn down.
		webView.destroy();
		super.onDestroy();
	}
}
