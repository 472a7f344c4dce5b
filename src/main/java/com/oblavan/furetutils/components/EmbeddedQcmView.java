/*
 * Shows a multiple-choice question as an HTML page in a WebView and reports the chosen answer
 * through a DialogInterface.OnClickListener. The constructor inflates the layout, configures the
 * WebView, builds the page from the title, CSS, font, text size and button labels, and loads it
 * under the given base path. Each answer link calls answerQCM(i) on a JavaScript object registered
 * as "JeuDePiste". That bridge posts the call to the hosting Activity's UI thread, which passes
 * the index as the listener's which argument with a null dialog.
 */
package com.oblavan.furetutils.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.oblavan.furetutils.R;

import java.util.ArrayList;

public class EmbeddedQcmView extends RelativeLayout {

    String qcmTitle = "";
    String qcmStyle = "";
    String basePath = "/";
    String customFont = "";
    /**
     * Iterated in the constructor, so it must be non-null when passed in. Its order gives the
     * answer indexes.
     */
    ArrayList<String> buttons = null;

    DialogInterface.OnClickListener returnAction = null;

    WebView webView = null;

    public EmbeddedQcmView(Context c, String title,
                           String style, String font, int textSize, String path, ArrayList<String> btns,
                           DialogInterface.OnClickListener returnAction) {
        super(c, null);

        this.returnAction = returnAction;

        this.qcmTitle = title;
        this.qcmStyle = style;
        this.customFont = font;
        this.basePath = path;
        this.buttons = btns;

        setGravity(Gravity.CENTER);

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.jdp_embeddedqcm, this, true);

        webView = (WebView)findViewById(R.id.jdp_webview);

        // Webview initialization
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The name "JeuDePiste" must match the javascript: URLs built for the answer links below.
        webView.addJavascriptInterface(new JavascriptInterface(this), "JeuDePiste");

        // Sends page console messages to Logcat under the tag "JDP console". Returning true marks
        // them as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("JDP console", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return true;

            }
        });

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setFocusableInTouchMode(false);

        // A transparent background, matching the body style below, lets the views behind this
        // layout show through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        String content = "<header>"
                + "<style type=\"text/css\">";

        content += qcmStyle;

        content += "</style>";
        content += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />";
        content += "</header>";

        // textSize is a percentage of the default size, for example 120 gives font-size:120%.
        content += "<body style=\"font-size:" + textSize + "%;background-color:transparent;\">";
        if (customFont != null && customFont.length()>0)
            content += "<div style=\"font-family:"+customFont+";\">";
        else
            content += "<div>";

        // For buttons ["Yes","No"], this builds two links calling answerQCM(0) and answerQCM(1).
        int i = 0;
        String btnstring = "";
        for (String txt : buttons) {
            btnstring += "<a href=\"javascript:JeuDePiste.answerQCM("+i+");\">"+txt+"</a>";
            i ++;
        }

        // The title and labels are inserted as-is, so any markup they contain is rendered as HTML.
        content += "<div id=\"jdp_qcm\" class=\"qcmwidget\"><p class=\"qcmtitle\">" + qcmTitle + "</p>"
                + btnstring
                + "</div>";

        content += "</div>"; // Ending "content div"
        content += "</body>";

        // basePath resolves relative URLs in the style and content, such as images or fonts.
        webView.loadDataWithBaseURL(basePath, content, "text/html", "utf-8", "");

    }

    protected void customLayout() {

    }

    protected void onSizeChanged (int w, int h, int oldw, int oldh) {

    }

    protected void answerQCM(int btnidx) {
        // The dialog argument is always null here, so the listener must rely only on the index.
        returnAction.onClick(null, btnidx);
    }


    // ------------------------------------------------------------------------------------

    public class JavascriptInterface {
        EmbeddedQcmView view;

        public JavascriptInterface(EmbeddedQcmView view) {
            super();
            this.view = view;
        }

        @android.webkit.JavascriptInterface
        public void answerQCM(final int choiceIndex) {
            // Bridge methods are called on a WebView background thread, so the answer is posted to
            // the UI thread. If the context is not an Activity, the answer is dropped.
            if(view.getContext() != null && view.getContext() instanceof Activity) {
                ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.answerQCM(choiceIndex);
                    }
                });
            }
        }

        @android.webkit.JavascriptInterface
        public void Log(String message) {
            // Lets page scripts write to Logcat under the tag "JAVASCRIPT" by calling
            // JeuDePiste.Log.
            Log.d("JAVASCRIPT", message);
        }

    }
}
