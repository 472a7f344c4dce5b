/*
 * Same full-screen WebView as the catalogue activity, but its start page is the player's games
 * list. A progress bar stays up until a page finishes. The Back key reloads the start page and
 * keeps the activity open. Menu creation, preparation and item handling all go to PlayingManager's
 * engine activity.
 */
package com.oblavan.townplayers;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;

public class Furet3MyGamesWebActivity extends Activity {
	
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Becomes true once any page has finished loading.
     */
    protected boolean firstPageDone = false;

    /**
     * Opened on create and reopened whenever Back is pressed.
     */
    protected static String START_URL = "https://www.games.example/mes-jeux?inapp=true";
    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed here by returning true; other keys keep their default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			webView.loadUrl(START_URL);
	    	return true;
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These three menu methods depend on PlayingManager's engineActivity being non-null when
		// called.
		return PlayingManager.getInstance().engineActivity.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return PlayingManager.getInstance().engineActivity.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return PlayingManager.getInstance().engineActivity.onOptionsItemSelected(item);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Settings.getLayoutId("jdp_web"));

        webView = (WebView) findViewById(Settings.getResourceId("jdp_webview"));
        // JavaScript, zoom with built-in controls, and a wide viewport are enabled before the
        // first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // Set before loadUrl so the initial page's completion reaches onPageFinished.
        webView.setWebViewClient(new TabWebViewClient());
        webView.loadUrl(START_URL);
        progressBar = (ProgressBar) findViewById(Settings.getResourceId("jdp_webviewwait"));
        progressBar.setVisibility(View.VISIBLE);
	}    

    private class TabWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// False lets the WebView follow every link itself rather than passing it to another
        	// app.
        	return false;
        }
        
        @Override
        public void onPageFinished (WebView view, String url) {
        	Furet3MyGamesWebActivity.this.firstPageDone = true;
        	// The bar is hidden after the first page finishes and never shown again here.
        	progressBar.setVisibility(View.GONE);
        }
    }
	
	
}
