package com.oblavan.base.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.oblavan.base.Settings;
import com.oblavan.furetutils.ExtendedActivity;

/**
 * Shows a web page in the app (layout jdp_web), with a wait indicator until it is loaded.
 */
public class WebViewActivity extends ExtendedActivity {

	WebView webView;

	/**
	 * Started from the top activity when there is one. Otherwise the application context is used,
	 * which can start an activity only with FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void showUrl(String url) {
		Context context = Settings.getInstance().topActivity();
		Intent intent = new Intent();
		if (context == null) {
			context = Settings.getInstance().applicationContext;
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.setClass(context, WebViewActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_web"));
		webView = (WebView) findViewById(Settings.getResourceId("jdp_webview"));
		final ProgressBar wait = (ProgressBar) findViewById(Settings.getResourceId("jdp_webviewwait"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Hides the indicator when the first page finishes; later pages do not show it again.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				wait.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history before it closes the screen.
		if (webView.canGoBack()) webView.goBack();
		else super.onBackPressed();
	}
}
