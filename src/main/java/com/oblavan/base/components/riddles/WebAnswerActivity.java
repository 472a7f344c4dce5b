package com.oblavan.base.components.riddles;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

/**
 * Answer type 8: a web page (first correct answer: an http URL or a file of the circuit) that
 * answers by calling JeuDePiste.webResult("OK"|"KO") or by opening furet://webresult/OK|KO.
 */
public class WebAnswerActivity extends BaseAnswerActivity {

	static final String RESULT_URL = "furet://webresult/";

	public static void launch(RiddleAnswer currentAnswer) {
		start(WebAnswerActivity.class, currentAnswer, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_webanswer"));
		WebView webView = (WebView) findViewById(Settings.getResourceId("jdp_webanswerview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.addJavascriptInterface(this, "JeuDePiste");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL, links included, loads in this view as usual.
				if (!url.startsWith(RESULT_URL))
					return false;
				result(url.substring(RESULT_URL.length()));
				return true;
			}
		});
		// With no correct answer the name is empty and goes to the file branch.
		String page = answer.correctAnswers.size() > 0 ? answer.correctAnswers.get(0) : "";
		// The "http" prefix also covers https URLs. Anything else is taken as a file of the
		// circuit.
		webView.loadUrl(page.startsWith("http") ? page : "file://" + PlayingManager.getInstance().getFilesDirectory(page).getPath());
	}

	@JavascriptInterface
	public void webResult(final String result) {
		// Bridge calls come off the UI thread, and result() may finish the activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				result(result);
			}
		});
	}

	/** The controller's message (and retry) shows on the engine, so this page closes on a result. */
	void result(String result) {
		if (answer.controller.webResult(result))
			finish();
	}
}
