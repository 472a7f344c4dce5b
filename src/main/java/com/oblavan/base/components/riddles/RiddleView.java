/*
 * Builds and runs the on-screen view of one riddle. The constructor turns the riddle's question
 * and answers into an HTML page, passes it through the circuit controller's tag rewriters, and
 * loads it into a WebView that calls back into this view through a JavaScript bridge. Native views
 * laid over the WebView show the coin count and a countdown or chrono, and updateChronoCoinSide
 * can swap their positions. The list buttonStates keeps each visible answer's active state, and
 * refresh compares it with the controller to patch the page through injected JavaScript instead of
 * reloading it. A countdown runnable posts itself again every 100 ms until the riddle is
 * concluded, and byeBye, also run on detach, stops the tick sound and destroys the overlay
 * manager.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.components.VisibilityEventInterface;
import com.oblavan.base.components.WebviewOverlayManager;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.CircuitController;
import com.oblavan.def.R;
import com.oblavan.furetutils.CircuitSounds;
import com.oblavan.furetutils.M;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Strings;
import com.oblavan.furetutils.animation.AnimationHelper;
import com.oblavan.utils.Debug;
import com.oblavan.utils.JDPEventLogger;
import com.oblavan.utils.Misc;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.acra.ErrorReporter;

/**
 * La vue graphique affichant une énigme. Elle contient un webview pour afficher le titre, la question
 * et les boutons de réponse, ainsi que différentes vues fixées au dessus du webview pour afficher le
 * coin, le chrono, les overlays, etc.
 *
 * La méthode byeBye() doit obligatoirement être appelée quand la vue est retirée de l'activité
 *
 * Le comportement est contrôlé par la classe associée CircuitRiddle.controller
 */

public class RiddleView extends LinearLayout implements VisibilityEventInterface {
    /**
     * The riddle on display. Its controller decides the concluded and opened states, and its
     * circuit supplies the files directory, gold, coin image and styling flags.
     */
    CircuitRiddle riddle;

    /**
     * Root frame of the inflated layout, handed to the overlay manager so it can place overlay
     * views above the WebView.
     */
    protected FrameLayout rootView;

    int riddleAnswerButtonState = 1;

    public static final boolean NATIVE_BUTTONS = false;

    /**
     * Checked by getLatestActiveChrono before it queries the circuit controller. The lookup runs
     * on every call while this flag is false.
     */
    private boolean _latestActiveChronoCacheDone = false;

    protected ImageView bgImageView;
    /**
     * Cancelled and purged by both showNavBar and hideNavBar. Only hideNavBar also sets the
     * reference back to null.
     */
    Timer navBarTimer = null;
    /**
     * Tracks whether the nav bar counts as faded in, so each fade animation runs only when this
     * flag changes.
     */
    protected boolean navBarShown = true;
    View riddleBar = null;
    View riddleBarLeft = null;
    View riddleBarRight = null;
    ImageView coin = null;
    /**
     * The actual* fields point at whichever view pair currently shows the coin and whichever shows
     * the chrono. They start on the fixed coin and clock views, and updateChronoCoinSide swaps
     * them. Code that writes coin or chrono values must go through these aliases, not the fixed
     * fields.
     */
    ImageView actualCoinImage = null;
    TextView coinCount = null;
    TextView actualCoinLabel = null;
    TextView countdown = null;
    TextView actualChronoLabel = null;
    ImageView clock = null;
    ImageView actualChronoImage = null;
    View jdp_webviewover = null;
    View riddleNavBar = null;
    /**
     * Native buttons made by showButton that are not yet children of the WebView.
     * addPendingButtons attaches them and empties this list.
     */
    ArrayList<Button> pendingButtons = null;
    /**
     * Every native button made by showButton, in creation order. updateButton reads this list at
     * the same index as buttonStates and the answers.
     */
    ArrayList<Button> buttons = null;
    WebView webView = null;
    ViewGroup webViewCont = null;
    ScrollView scrollView = null;
    /**
     * One entry per visible answer, in answer order: 0 means inactive and 1 means active. Hidden
     * answers get no slot, so a slot's position can be lower than its answer index. For example,
     * if answer 0 is a click-image-zone, answer 1 sits at slot 0.
     */
    ArrayList<Integer> buttonStates = null;
    /**
     * Null means the question has not yet been searched for a tick sound. An empty string means it
     * was searched and has none, so the search runs at most once per view.
     */
    String ticTacSoundPath = null;
    /**
     * Looping tick player. It is created on the first countdown update that finds a sound, and
     * stopped when the countdown expires or in byeBye.
     */
    MediaPlayer mpTicTac = null;
    /**
     * Owns the overlays, badges, background scroll and map button drawn over the WebView. It also
     * supplies the overlay heights used for the page margins.
     */
    WebviewOverlayManager overlayManager = null;
    /**
     * Holds the last value returned by the circuit controller's getLatestActiveChrono.
     */
    private BagObject _latestActiveChronoCache = null;

    public CircuitRiddle getRiddle() {
        return riddle;
    }

    /**
     * Builds the whole page in one pass: inflate and look up the views, configure the WebView,
     * write one HTML fragment per visible answer, rewrite tags, add progress, skip and preload
     * extras, wrap everything in a body with overlay-based margins, put the head first, and load
     * it. Answer fragments fill "%@" placeholders in the question in order. For example, with
     * question "A %@ B" and two visible answers, the first answer replaces the placeholder and the
     * second is appended after a break.
     */
    public RiddleView(Context context, CircuitRiddle riddle) {
        super(context);

        this.riddle = riddle;

        // These class names must match the CSS supplied by getHtmlHead and the literal class names
        // that refresh writes into the page.
        final String activebutton = "activebutton";
        final String unactivebutton = "unactivebutton";
        final String qcmwidget = "qcmwidget";
        final String qcmwidgetover = "qcmwidgetover";

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children directly to this
        // LinearLayout.
        inflater.inflate(Settings.getLayoutId("jdp_riddle"), this);

        rootView = (FrameLayout)findViewById(Settings.getResourceId("jdp_riddleroot"));

        bgImageView = (ImageView) findViewById(R.id.jdp_bgimage);

        riddleBar = findViewById(Settings.getResourceId("jdp_riddlebar"));
        riddleBarLeft = findViewById(Settings.getResourceId("jdp_riddlebarleft"));
        riddleBarRight = findViewById(Settings.getResourceId("jdp_riddlebarright"));

        actualCoinImage = coin = (ImageView)findViewById(Settings.getResourceId("jdp_riddlecoinicon"));
        actualCoinLabel = coinCount = (TextView)findViewById(Settings.getResourceId("jdp_riddlecoincount"));
        actualChronoLabel = countdown = (TextView)findViewById(Settings.getResourceId("jdp_riddlecountdown"));
        actualChronoImage = clock = (ImageView)findViewById(Settings.getResourceId("jdp_riddleclock"));

        jdp_webviewover = findViewById(Settings.getResourceId("jdp_webviewover"));
        // Returning false leaves the touch unconsumed, so it reaches the views underneath this
        // overlay view.
        jdp_webviewover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // let touches pass through
                return false;
            }
        });
        // The content description is the question with its HTML markup removed, giving
        // accessibility services readable text.
        jdp_webviewover.setContentDescription(Html.fromHtml(riddle.htmlQuestion).toString());

        riddleBarLeft.setBackgroundColor(0x00000000);
        riddleBarRight.setBackgroundColor(0x00000000);

        riddleNavBar = findViewById(Settings.getResourceId("jdp_riddlenavbar"));
        riddleNavBar.setVisibility(View.GONE);

        pendingButtons = new ArrayList<Button>();
        buttons = new ArrayList<Button>();

        webView = (WebView)findViewById(Settings.getResourceId("jdp_riddlewebview"));

        webViewCont = (ViewGroup)findViewById(Settings.getResourceId("jdp_webviewcont"));
        scrollView = (ScrollView)findViewById(Settings.getResourceId("jdp_scrollroot"));

        // JavaScript is required for the bridge and the touch handlers written into the buttons.
        // Caching is disabled so each load reads the circuit files again.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setLightTouchEnabled(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The touch-handler attribute names are kept in locals and joined into the button markup
        // below.
        final String ontouchstart = "ontouchstart";
        final String ontouchend = "ontouchend";

        // The generated links and lang attributes call JeuDePiste.answer, JeuDePiste.answerQCM and
        // JeuDePiste.next, so this bridge name must stay the same as in the markup.
        webView.addJavascriptInterface(new RiddleJavascriptInterface(this), "JeuDePiste");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Created here but installed only after the page is built, just before
        // loadDataWithBaseURL.
        WebViewClient myWebViewClient = new RiddleWebViewClient();
        webView.setWebChromeClient(new WebviewOverlayManager.CommonChromeClient(Settings.getInstance().topActivity()));

        File filesDir = Settings.getInstance().getFilesDirectory(riddle.circuit);

        String html = riddle.htmlQuestion;

        // Counts every answer, hidden ones included. Besides bounding the loop, it gives the id of
        // the Next button, which then cannot clash with any answer id from 0 to answersCount−1.
        int answersCount = riddle.answers.size();
        boolean hasInlineQcm = false;

        buttonStates = new ArrayList<Integer>();
        for( int answerIdx = 0; answerIdx < answersCount; answerIdx++ ) {

            RiddleAnswer answer = riddle.answers.get(answerIdx);

            if (! isAnswerButtonVisible(answer)) {
                continue;
            }

            // Looked up again for each visible answer, so every fragment takes the first
            // placeholder still left in the HTML.
            int htmlButtonIdx = html.indexOf("%@");

            String answerHtml;
            // 25: inline QCM
            if( answer.type == RiddleAnswer.ANSWER_TYPE_EMBEDDED_QCM ) {
                String classType;

                // An embedded QCM is greyed out when the riddle is concluded with no retry left,
                // or when its own answer is not opened.
                if( (riddle.controller.isConcluded() && riddle.possibleRetry == 0 ) || !answer.controller.isOpened() ) {
                    buttonStates.add(0);
                    classType = qcmwidgetover;
                }
                else {
                    buttonStates.add(1);
                    classType = qcmwidget;
                }

                // Ids use the raw answer index, not the visible slot, so refresh can find the same
                // element with getElementById("qcm" + answerIndex). Each choice link passes the
                // answer and choice indexes to answerQCM.
                answerHtml = "<div id=\"qcm" + answerIdx + "\" class=\"" + classType +"\"><p class=\"qcmTitle\">" + answer.title + "</p>";
                for( int j = 0; j < answer.choices.size(); j++ ) {
                    answerHtml+= "<a href=\"javascript:JeuDePiste.answerQCM(" + answerIdx + "," + j + ");\">" + answer.choices.get(j) + "</a>";
                }
                answerHtml+= "<br><br></div>";

                hasInlineQcm = true;
            }
            else if( answer.type == RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE || answer.type == RiddleAnswer.ANSWER_TYPE_PARAMETER ) {
                // Simple clues and parameter answers are always active, even on a concluded
                // riddle.
                buttonStates.add(1);
                // The bridge call is stored in the lang attribute rather than in an href.
                answerHtml = "<center><br><div id=\"button" + answerIdx + "\" class=\"" + activebutton + "\" lang=\"JeuDePiste.answer(" + answerIdx + ");\" " + ontouchstart + "=\"javascript:pressed(this); return true;\" " + ontouchend + "=\"javascript:released(this); return false;\" " + "ontouchcancel=\"javascript:cancel(this); return true;\"" + " ontouchmove=\"javascript:cancel(this); return true;\">" + answer.title + "</div><br></center>";
            }
            else if( (riddle.controller.isConcluded() && riddle.possibleRetry == 0 ) || !answer.controller.isOpened() ) {
                // Any other answer type is rendered inactive under the same rule as an embedded
                // QCM: riddle concluded with no retry, or answer not opened.
                buttonStates.add(0);
                answerHtml = "<center><br><div id=\"button" + answerIdx + "\" class=\"" + unactivebutton + "\">" + answer.title + "</div><br></center>";
            }
            else {
                buttonStates.add(1);
                answerHtml = "<center><br><div id=\"button" + answerIdx + "\" class=\"" + activebutton + "\" lang=\"JeuDePiste.answer(" + answerIdx + ");\" " + ontouchstart + "=\"javascript:pressed(this); return true;\" " + ontouchend + "=\"javascript:released(this); return false;\" " + "ontouchcancel=\"javascript:cancel(this); return true;\"" + " ontouchmove=\"javascript:cancel(this); return true;\">" + answer.title + "</div><br></center>";
            }

            if( htmlButtonIdx >= 0 ) {
                // Adding 2 skips the two characters of the "%@" placeholder, so it is replaced
                // rather than kept.
                html = html.substring(0, htmlButtonIdx) + answerHtml + html.substring(htmlButtonIdx + 2);
            }
            else {
                // With no placeholder left, the fragment goes after the existing HTML, preceded by
                // a line break.
                html += "<br>" + answerHtml;
            }
        }

        // When the riddle is concluded with no retry left, a Next button is appended that calls
        // JeuDePiste.next through the bridge.
        if( riddle.controller.isConcluded() && riddle.possibleRetry == 0 ) {

            html+= "<br><center><br><div id=\"button" + answersCount + "\" class=\"" + activebutton + "\" lang=\"JeuDePiste.next();\" " + ontouchstart + "=\"javascript:pressed(this); return true;\" " + ontouchend + "=\"javascript:released(this); return false;\" " + "ontouchcancel=\"javascript:cancel(this); return true;\"" + " ontouchmove=\"javascript:cancel(this); return true;\">" + Settings.getString("jdp_NextRiddle") + "</div><br></center>";
        }

        // Created before the tag rewriting because the badge step below replaces its objectIds.
        overlayManager = new WebviewOverlayManager(getContext(), rootView, webView, riddle.circuit, bgImageView);

        // Each rewrite takes the output of the step before it, so the order decides which tags are
        // still present at each step.
        html = riddle.circuit.controller.replaceGoldTags(html) ;

        html = riddle.circuit.controller.replaceSoundTags(html);

        html = riddle.circuit.controller.replaceTags(html, riddle);

        //add html to ensure no image is already in cache
        html = riddle.circuit.controller.fakeNewImagesForAvoidingCache(html);

        html = riddle.circuit.controller.stripConditionTags(html);

        // The rewritten HTML and object ids are used only when the controller reports a change.
        // The manager's id list is then replaced in full, not merged.
        CircuitController.BadgesResult manageBadgesResult = riddle.circuit.controller.manageBadges(html);
        if (manageBadgesResult.changed) {
            html = manageBadgesResult.html;
            overlayManager.objectIds.clear();
            overlayManager.objectIds.addAll(manageBadgesResult.objectIds);
        }

        html = riddle.circuit.controller.replaceVideoTags(html);

        html = riddle.circuit.controller.replaceYoutubeTags(html);

        html = riddle.circuit.controller.replaceAudioTags(html);

        // A null gold means the circuit has no coin counter, so the whole top bar is hidden.
        // updateCountDown may make it visible again for a countdown or chrono.
        if( riddle.circuit.controller.gold != null ) {
            // The default coin icon is replaced only when the circuit names a coin image. The file
            // is read from the circuit's files directory.
            if( riddle.circuit.coinImage.length() > 0 ) {
                coin.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(riddle.circuit,riddle.circuit.coinImage).getPath()));
            }

            actualCoinLabel.setText("" + riddle.circuit.controller.gold.value );
        }
        else {
            riddleBar.setVisibility(GONE);
        }

        if( riddle.circuit.showRiddleProgressbarInRiddles == 1 ) {
            // The progress index is shifted to be 1-based. For example, index 2 of 12 visible
            // questions gives progressIdx 3 and percent 3*100/12 = 25, shown as "3 / 12" and
            // "25%". Integer division truncates, and questionCount must be non-zero or the
            // division throws.
            int progressIdx = riddle.controller.getProgressIndex() + 1;

            int questionCount = riddle.circuit.controller.getVisibleQuestionsCount();

            int percent = ( progressIdx * 100 ) / questionCount;

            html += String.format( Settings.getString("jdp_ProgressHtmlTemplate"),( progressIdx + " / " + questionCount ), (percent + "%" ) );
        }

        if( riddle.compulsory == 0 ) {
            String hilite = riddle.controller.getHighlightSkip();
            if( hilite != null ) {
                html += "<div class=\"highlight_skip\"><a href=\"furet://skip\">" + hilite + "</a></div>";
            }
        }

        // pre-load images of the new-styled button
        html += "<img src=\"" + Settings.getInstance().getButtonPressedImageProviderUrl(riddle.circuit) + "\" style=\"display:none\"/>";
        html += "<img src=\"" + Settings.getInstance().getButtonDisabledImageProviderUrl(riddle.circuit) + "\" style=\"display:none\"/>";

        riddle.controller.readStarts();

        bgImageView.setImageDrawable(Settings.getInstance().getBackgroundScreen0(riddle.circuit));

        // Receives the original question, not the rewritten HTML, so overlay images are detected
        // from the source tags.
        setupImages(riddle.htmlQuestion);

        String pageContent = "";
        // riddleHtml keeps the built riddle body, and html is reused below for the title header.
        String riddleHtml = html;

        html = "<br><center><b>" + riddle.title + "</b></center><br>";
        // When an overlay or a top-corner overlay covers the top, the bold title is dropped and
        // only a line break is kept. Otherwise an empty spacer div goes before the title.
        if( overlayManager.overlay || overlayManager.topCornerOverlay ) {
            html = "<br>";
        }
        else {
            pageContent += "<div><br><br></div>";
        }

        // Each margin is at least 5, and the overlay height converted by pixelToDip is used only
        // when it is above 5. For example, a bottom overlay converting to 3 gives 5, and one
        // converting to 60 gives 60.
        int botSize = 5;
        if (MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight) > 5) {
            botSize = MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight);
        }

        // top margin

        int topSize = 5;
        if (MeasureUtils.pixelToDip(overlayManager.topOverlayHeight) > 5) {
            topSize = MeasureUtils.pixelToDip(overlayManager.topOverlayHeight);
        }

        String bottommargin = "<div style=\"height:" + botSize + "px;\"> &nbsp; </div>";

        // Final body: the font size is a percentage from the display density ratio, the top margin
        // is topSize, and then come the spacer, the title, the riddle inside the #rootpt div, a
        // bottom spacer of botSize, and an empty bottomPageId div at the end.
        html = "<style type=\"text/css\">#rootpt { margin:5px; }</style>" + "<body style=\"font-size:" + Misc.getDensityBitmapDisplayRatioPercent(getResources()) + "%;margin-left:auto;margin-right:auto;margin-top:" + topSize + "px; margin-bottom=" + botSize + "px;align:center;background-color:transparent;\"><script type=\"text/javascript\">var elem;</script>" + pageContent + html + "<div id=\"rootpt\" style=\"align:center\">" + riddleHtml + "</div>" + bottommargin + "<br><br><div id=\"bottomPageId\"></div></body>";
        WebSettings ws = webView.getSettings();
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The head goes first, last of all, because it depends on whether an inline QCM was
        // written and on the circuit's CSS file URLs.
        html = Settings.getInstance().getHtmlHead(riddle.circuit, hasInlineQcm, riddle.circuit.controller.getCssFilesUrls()) + html;

        // Installed before loading so onPageFinished can trigger the overlay manager's size check
        // for this load.
        webView.setWebViewClient(myWebViewClient);
        webView.setFocusableInTouchMode(false);

        // The container is watched before the page loads, so the overlays can follow its size from
        // the first layout onward.
        overlayManager.monitorWebView(webViewCont);

        // The base URL points at the circuit's files directory, so relative src and href values in
        // the riddle resolve against the circuit's files.
        webView.loadDataWithBaseURL("content://" + AppManager.PACKAGE_BASE + filesDir.getPath() + "/", html, "text/html", "utf-8", "");

        // The chrono starts empty and hidden. updateCountDown shows it only when a countdown is
        // running or a chrono is active.
        actualChronoLabel.setText("");
        actualChronoImage.setVisibility(GONE);


        // Concluded riddles never start the countdown loop.
        if( !riddle.controller.isConcluded() ) {
            updateCountDown();
        }

        // A transparent WebView background lets the background image view behind it show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        JDPEventLogger.getInstance().addEvent("Entering riddle " + riddle.ID);

    }

    /**
     * Cancels any scheduled nav-bar timer, then fades the bar in only if it is marked hidden.
     */
    public void showNavBar() {
        if( navBarTimer != null ) {
            navBarTimer.cancel();
            navBarTimer.purge();
        }

        if( !navBarShown ) {
            navBarShown = true;
            AnimationHelper.fadeIn(riddleNavBar);
        }
    }

    /**
     * The fade-out is posted with runOnUiThread, so this method can be called off the UI thread.
     * When no activity is found, the flag still becomes false but no animation runs.
     */
    public void hideNavBar() {
        if( navBarTimer != null ) {
            navBarTimer.cancel();
            navBarTimer.purge();
            navBarTimer = null;
        }

        if( navBarShown ) {
            navBarShown = false;
            Activity activity = getActivity();
            if( activity != null ) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AnimationHelper.fadeOut(riddleNavBar);
                    }
                });
            }

        }
    }

    /**
     * Styles one native button from its state. State 0 shows grey text, the disabled background
     * and no click action. State 1 calls answer(index) and switches between the pressed and normal
     * backgrounds on touch. State 2 shows the Next label and calls next(). The index must be valid
     * for buttons, buttonStates and riddle.answers.
     */
    private void updateButton( final int index ) {

        Button button = buttons.get(index);
        int buttonState = buttonStates.get(index);
        RiddleAnswer answer = riddle.answers.get(index);

        // The riddle is captured in a final local so the listeners below can read its circuit.
        final CircuitRiddle r = riddle;

        button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        if( buttonState == 0 ) {
            button.setText(answer.title);
            button.setTextColor(0xFF999999);
            button.setBackgroundDrawable(Settings.getInstance().getButtonDisabledImage(r.circuit));
            button.setOnClickListener(null);
        }
        else if( buttonState == 1 ) {
            button.setText(answer.title);
            button.setTextColor(0xFFFFFFFF);
            button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(r.circuit));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(index);
                }
            });
            // The listener returns false, so the event is not consumed and the click listener
            // still fires after the background changes.
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Button button = (Button)view;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            button.setBackgroundDrawable(Settings.getInstance().getButtonPressedImage(r.circuit));
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(r.circuit));
                            break;
                    }
                    return false;
                }
            });
        }
        else if( buttonState == 2 ) {
            button.setText(Settings.getString("jdp_NextRiddle"));
            button.setTextColor(0xFFFFFFFF);
            button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(r.circuit));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    next();
                }
            });
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Button button = (Button)view;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            button.setBackgroundDrawable(Settings.getInstance().getButtonPressedImage(r.circuit));
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(r.circuit));
                            break;
                    }
                    return false;
                }
            });
        }
    }

    public void showButton(int index, int nyth) {

        Button button = new Button(getContext());
        // Sizes and offsets go through M.d. The x offset centres the button as (WebView width −
        // M.d(162)) / 2, and the y offset is M.d(nyth).
        button.setLayoutParams(new AbsoluteLayout.LayoutParams(M.d(162), M.d(42), (webView.getWidth() - M.d(162)) / 2, M.d(nyth)));

        // updateButton reads buttons.get(index), so showButton must be called with indexes in
        // order from 0, keeping each button's list position equal to its index.
        buttons.add(button);

        updateButton(index);

        pendingButtons.add(button);

        addPendingButtons();
    }

    public void next() {
        riddle.controller.nextRiddle();
    }

    /**
     * Called from the embedded QCM links with the raw answer index written into the page and the
     * position of the chosen item.
     */
    public void answerQCM( int answerIdx, int choiceIdx ) {
        JDPEventLogger.getInstance().addEvent("Clicked embedded QCM index " + choiceIdx);
        riddle.answers.get(answerIdx).controller.answerQCMItem(choiceIdx);
    }

    /**
     * Builds the drawer entries from the riddle state. A concluded riddle offers Next, plus
     * Information when the answer text is not blank. An unconcluded riddle offers Skip when it is
     * not compulsory and Buy when there are opened tips. Information pushes the riddle context
     * onto the flipper fragment of whichever supported activity hosts the view.
     */
    public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems()
    {
        ArrayList<SideMenuTabActivity.DrawerMenuItem> menuItems = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();

        if( riddle.controller.isConcluded() ) {
            SideMenuTabActivity.DrawerMenuItem next = new SideMenuTabActivity.DrawerMenuItem("jdp_optionnextriddle", Settings.getString("jdp_NextRiddle"), AppManager.OPTIONS_ITEM_HEIGHT,new  SideMenuTabActivity.DrawerAction() {
                @Override
                public void perform() {
                    riddle.controller.nextRiddle();
                }
            });
            menuItems.add(next);
        }

        // The answer text must be non-null here, since trim is called on it before the concluded
        // check.
        if( riddle.htmlAnswer.trim().length() > 0 && riddle.controller.isConcluded() ) {
            SideMenuTabActivity.DrawerMenuItem answer = new SideMenuTabActivity.DrawerMenuItem(null,Settings.getString("jdp_Information"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
                @Override
                public void perform() {
                    Activity activity = getActivity();
                    if( activity != null ) {
                        if( activity instanceof EngineActivity ) {
                            ((EngineActivity)activity).getCurrentlyShownFlipperFragment().pushRiddleContext(riddle);
                        }
                        else if( activity instanceof JDPActivity ) {
                            ((JDPActivity)activity).getEngineFlipperFragment().pushRiddleContext(riddle);
                        }
                    }
                }
            });
            menuItems.add(answer);
        }

        if( !riddle.controller.isConcluded() && riddle.compulsory == 0 ) {
            SideMenuTabActivity.DrawerMenuItem skip = new SideMenuTabActivity.DrawerMenuItem("jdp_optionskip", Settings.getString("jdp_Skip"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
                @Override
                public void perform() {
                    riddle.controller.skipDialog();
                }
            });
            menuItems.add(skip);
        }

        if( !riddle.controller.isConcluded() && riddle.controller.getOpenedTips().size() > 0 ) {
            SideMenuTabActivity.DrawerMenuItem buy = new SideMenuTabActivity.DrawerMenuItem("jdp_optionbuyindice", Settings.getString("jdp_Buy"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
                @Override
                public void perform() {
                    riddle.controller.tipDialog();
                }
            });
            menuItems.add(buy);
        }

        return menuItems;

    }

    /**
     * Attaches each pending button as a WebView child, then clears the list so a later call does
     * not add the same button again.
     */
    public void addPendingButtons() {
        for (int i = 0, len = pendingButtons.size(); i < len; i++) {
            Button button = pendingButtons.get(i);
            webView.addView(button);
        }
        pendingButtons.clear();
    }

    /**
     * answerIdx >= 0: answer button, -1: skip, -2: next, -3: help
     */
    public void answer(int answerIdx) {
        switch( answerIdx ) {
            case -1:
                JDPEventLogger.getInstance().addEvent("Clicked button : skip");
                break;
            case -2:
                JDPEventLogger.getInstance().addEvent("Clicked button : next");
                break;
            case -3:
                JDPEventLogger.getInstance().addEvent("Clicked button : help");
                break;
            default:
                JDPEventLogger.getInstance().addEvent("Clicked button : answer");
                break;
        }

        // After logging, non-negative indexes go to that answer's controller and negative codes go
        // to the riddle controller or to the choice dialog.
        if( answerIdx >= 0 ) {
            riddle.answers.get(answerIdx).controller.answerButtonClicked();
        }
        else if( answerIdx == -1 ) {
            riddle.controller.skipDialog();
        }
        else if( answerIdx == -2 ) {
            next();
        }
        else if( answerIdx == -3 ) {
            // Dialog rows are given indexes in the fixed order skip, buy, next, and Cancel always
            // comes last. For example, an unconcluded, non-compulsory riddle with opened tips has
            // iCount 2 and rows [Skip, Buy, Cancel], with skipIndex 0, buyIndex 1 and nextIndex
            // −1.
            int iSkip = -1, iBuy = -1, iNext = -1;
            int iLast = -1;

            int iCount = 0;
            int nextCount = 0;
            int skipCount = 0;
            int buyCount = 0;

            if( !riddle.controller.isConcluded() && riddle.compulsory == 0 ) {
                skipCount++;
                iCount++;
            }

            if( !riddle.controller.isConcluded() && riddle.controller.getOpenedTips().size() > 0 ) {
                buyCount++;
                iCount++;
            }

            if( riddle.controller.isConcluded() ) {
                nextCount++;
                iCount++;
            }

            // One extra row for Cancel.
            final CharSequence PossibleChoices[] = new CharSequence[iCount + 1];

            if( skipCount > 0 ) {
                iSkip = ++iLast;
                PossibleChoices[iSkip] = Settings.getString("jdp_Skip");
            }

            if( buyCount > 0 ) {
                iBuy = ++iLast;
                PossibleChoices[iBuy] = Settings.getString("jdp_BuyIndice");
            }

            if( nextCount > 0 ) {
                iNext = ++iLast;
                PossibleChoices[iNext] = Settings.getString("jdp_NextRiddle");
            }
            PossibleChoices[iLast + 1] = Settings.getString("jdp_Cancel");

            final int nbFinal = iCount;
            final int skipIndex = iSkip;
            final int buyIndex = iBuy;
            final int nextIndex = iNext;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(Settings.getString("jdp_MakeChoice"));
            // An index equal to nbFinal is the Cancel row and does nothing after the dialog
            // closes. Options that were not offered keep index −1 and never match a tapped row.
            builder.setItems(PossibleChoices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    dialog.cancel();
                    if( index < nbFinal ) {
                        if( index == skipIndex ) {
                            riddle.controller.skipDialog();
                        }

                        if( index == buyIndex ) {
                            riddle.controller.tipDialog();
                        }

                        if( index == nextIndex ) {
                            riddle.controller.nextRiddle();
                        }
                    }
                }
            });
            builder.show();

        }

    }


    @Override
    public void gotVisible() {
        // Each time the view becomes visible, the reward items are shown again and the badges are
        // re-applied to the WebView.
        riddle.controller.showCurrentlyActiveRewardItems(getContext());
        if (webView != null && riddle != null) {
            overlayManager.setBadges(webView, riddle.circuit);
        }
    }

    @Override
    public void gotInvisible() {
        // Pauses every video and audio element in the page through injected JavaScript, so media
        // stops when the view is hidden.
        webView.loadUrl("javascript:var vids = document.getElementsByTagName('video'); for( var i = 0; i < vids.length; i++ ){vids.item(i).pause()};var audios = document.getElementsByTagName('audio'); for( var i = 0; i < audios.length; i++ ){audios.item(i).pause()};");

    }

    /**
     * Must run when the view is removed; onDetachedFromWindow calls it too. Clearing mpTicTac
     * after stopping it means a later call does not stop the same player again.
     */
    public void byeBye() {
        if( mpTicTac != null ) {
            mpTicTac.stop();
            mpTicTac = null;
        }

        if( overlayManager != null ) {
            overlayManager.destroy();
        }

    }

    private class RiddleWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load, the overlay manager checks the WebView container size, so
            // overlays match the rendered height.
            overlayManager.checkWebViewSize(webViewCont);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return Misc.shouldOverrideUrlLoading(Misc.getActivity(RiddleView.this), view, url);
        }
    }

    /**
     * Decides which answers get a button and a buttonStates slot. Click-image-zone answers never
     * do. In chain-answer mode, only the answer that is the very object returned by getChainAnswer
     * does. The constructor and refresh both call this, so their slot numbering matches only while
     * its result does not change.
     */
    protected boolean isAnswerButtonVisible(RiddleAnswer answer) {

        if (answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE) {
            return false;
        }

        if (riddle.controller.isInChainAnswerMode()) {
            if (answer == riddle.controller.getChainAnswer()) {
                return true;
            }

            return false;
        }

        return true;
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * Recomputes the state of each visible answer, compares it with its stored slot, and collects
     * JavaScript that restyles only the elements whose state changed. All patches run in one
     * injected function. The fast flag is not read here.
     */
    public void refresh(boolean fast) {
        int answerCount = riddle.answers.size();
        int buttonIndex = 0;
        String js = "";

        for (int answerIndex = 0; answerIndex < answerCount; answerIndex++) {
            RiddleAnswer answer = riddle.answers.get(answerIndex);

            if (!isAnswerButtonVisible(answer)) {
                continue;
            }

            int previousState = buttonStates.get(buttonIndex);
            int newState;

            if (answer.type == RiddleAnswer.ANSWER_TYPE_EMBEDDED_QCM) {
                // The same rule as in the constructor. Because && binds tighter than ||, this
                // reads (concluded and no retry) or not opened.
                newState = riddle.controller.isConcluded() && riddle.possibleRetry == 0 || !answer.controller.isOpened() ? 0 : 1;
                if (previousState != newState) {
                    buttonStates.set(buttonIndex, newState);
                    if (newState == 0) {
                        js += "elem=(document.getElementById(\"qcm" + answerIndex+"\")); if (elem) { elem.className='qcmwidgetover'; } ";
                    }
                    else {
                        js += "elem=(document.getElementById(\"qcm" + answerIndex +"\")); if (elem) { elem.className='qcmwidget'; } ";
                    }
                }

            }
            else {
                // Simple clues and parameters always come out as 1. For example, a standard answer
                // on a concluded riddle with possibleRetry 0 comes out as 0.
                newState = answer.type != RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE && answer.type != RiddleAnswer.ANSWER_TYPE_PARAMETER && (riddle.controller.isConcluded() && riddle.possibleRetry == 0 || !answer.controller.isOpened()) ? 0 : 1;
                if (previousState != newState){
                    buttonStates.set(buttonIndex, newState);
                    if (newState == 0) {
                        // Disabling switches the class and replaces ontouchstart with an empty
                        // function, so touching no longer highlights the button.
                        js += "elem=(document.getElementById(\"button" + answerIndex +"\")); if (elem) { elem.ontouchstart=function(){}; elem.className='unactivebutton'; } ";
                    }
                    else if (newState == 1) {
                        // Re-enabling restores the lang call and all four touch handlers, matching
                        // the markup the constructor writes for an active button.
                        js += "elem=(document.getElementById(\"button" + answerIndex +"\")); if (elem) { elem.lang='JeuDePiste.answer(" + answerIndex + ");'; elem.ontouchstart=function(){pressed(this); return true;}; elem.ontouchend=function(){released(this); return false;}; elem.ontouchcancel=function(){cancel(this); return true;}; elem.ontouchmove=function(){cancel(this); return true;}; elem.className='activebutton'; } ";
                    }
                    else if (newState == 2) {
                        js += "elem=(document.getElementById(\"button" + answerIndex +"\")); if (elem) { elem.innerHTML='"+Settings.getString("jdp_NextRiddle")+"'; elem.lang='JeuDePiste.next();'; elem.ontouchstart=function(){pressed(this); return true;}; elem.className='activeButton'; } ";
                    }
                }
            }

            buttonIndex++;
        }

        // The coin count is refreshed on every call, even when no button changed.
        if (riddle.circuit.controller.gold != null) {
            actualCoinLabel.setText(""+riddle.circuit.controller.gold.value);
        }

        // JavaScript is injected only when at least one element changed.
        if (js.length() > 0) {
            webView.loadUrl("javascript:(function() {"+ js +"})()");
        }

    }

    /**
     * Lets the overlay manager scan the question for overlay images, then adds the optional
     * background scroll, the map button and the top-bar sizing. The nav bar and then the riddle
     * bar are brought forward last, so the riddle bar ends up above the nav bar.
     */
    protected void setupImages(String html) {

        overlayManager.setupImages(html);

        if (overlayManager.bgScroll != null) {
            // The background scroll is as tall as the device and starts below the top header. Its
            // offsetHeight is the negative header height, offsetting that margin, and inserting it
            // at index 0 places it behind the WebView container's other children.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, MeasureUtils.getDeviceHeight());
            fl.setMargins(0, (int) overlayManager.topOverlayHeaderHeight, 0, 0);
            overlayManager.bgScroll.setLayoutParams(fl);
            overlayManager.bgScroll.offsetHeight = -(int) overlayManager.topOverlayHeaderHeight;
            webViewCont.addView(overlayManager.bgScroll, 0);
        }

        if (riddle.circuit.controller.map != null) {

            // The map button needs a circuit map, a page that allows the map, and either a circuit
            // that shows the button everywhere or an annotated item. The riddle is passed only
            // when the item is annotated.
            if (! riddle.controller.cantShowPageMap(riddle.circuit)) { //show map if should show map

                if (riddle.circuit.showMapButtonOnlyOnAnnotatedItems == 0
                        || riddle.controller.isMapAnnotated()
                        ) { //if item is annotated or if always show map

                    overlayManager.setMapButton(null, riddle.controller.isMapAnnotated()?riddle:null);

                }

            }

        }

        if (overlayManager.topOverlay) {
            resizeTopBarAccordingToScreenSize();
        }

        riddleNavBar.bringToFront();

        updateChronoCoinSide();
        riddleBar.bringToFront();
    }

    protected boolean mustShowChrono() {
        long t = new Date().getTime();

        // A chrono is needed while the countdown reports a remaining time of 0 or more, or while
        // the circuit has an active chrono object.
        return riddle.controller.getCountDownRemainingTime(t) >= 0 || getLatestActiveChrono() != null;
    }

    /**
     * With a top corner covered, only one view pair stays visible. That pair shows the chrono when
     * one must be shown and the coin otherwise. For example, with the top-right covered and a
     * countdown running, chronoToLeft is false, so the chrono moves into the coin views and their
     * contents are swapped. Swapping happens only when the mapping changes, so calling this again
     * is harmless.
     */
    protected void updateChronoCoinSide() {

        boolean showChrono = mustShowChrono();
        boolean chronoToLeft = true;

        if (overlayManager.topCornerOverlay) {
            riddleBar.setBackgroundColor(Color.alpha(0));

            if (overlayManager.topRightOverlay) {
                countdown.setVisibility(View.INVISIBLE);
                clock.setVisibility(View.INVISIBLE);
                coinCount.setVisibility(View.VISIBLE);
                coin.setVisibility(View.VISIBLE);

                riddleBarLeft.setBackgroundColor(0x88FFFFFF); // semi-transparent white
                riddleBarRight.setBackgroundColor(Color.alpha(0));

                chronoToLeft = !showChrono;
            }
            else {
                countdown.setVisibility(View.VISIBLE);
                clock.setVisibility(View.VISIBLE);
                coinCount.setVisibility(View.INVISIBLE);
                coin.setVisibility(View.INVISIBLE);
                riddleBarLeft.setBackgroundColor(Color.alpha(0));

                riddleBarRight.setBackgroundColor(0x88FFFFFF);

                chronoToLeft = showChrono;
            }
        }

        // A top header overrides the semi-transparent backgrounds set above and clears all bar
        // backgrounds.
        if (overlayManager.topOverlayHeaderHeight > 0) {
            riddleBar.setBackgroundColor(0x00000000);
            riddleBarLeft.setBackgroundColor(0x00000000);
            riddleBarRight.setBackgroundColor(0x00000000);
        }


        if (chronoToLeft) {
            if (actualChronoImage != clock) {
                actualChronoImage = clock;
                actualChronoLabel = countdown;
                actualCoinImage = coin;
                actualCoinLabel = coinCount;
                reverseChronoCoinPos();
            }
        }
        else {
            if (actualChronoImage != coin) {
                actualChronoImage = coin;
                actualChronoLabel = coinCount;
                actualCoinImage = clock;
                actualCoinLabel = countdown;
                reverseChronoCoinPos();
            }
        }

        // Without gold, whichever pair currently plays the coin role is blanked, and the
        // background on the coin's side is cleared.
        if (riddle.circuit.controller.gold == null) {
            actualCoinImage.setVisibility(View.INVISIBLE);
            actualCoinLabel.setText("");
            if (chronoToLeft) {
                riddleBarLeft.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                riddleBarRight.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Called right after the actual* fields are reassigned. It swaps the text and drawables
     * between the two pairs, so the content shown follows its new role instead of staying in the
     * old views.
     */
    protected void reverseChronoCoinPos() {
        CharSequence mem2 = actualChronoLabel.getText();
        actualChronoLabel.setText(actualCoinLabel.getText());
        Drawable mem = actualChronoImage.getDrawable();
        actualChronoImage.setImageDrawable(actualCoinImage.getDrawable());

        actualCoinLabel.setText(mem2);
        actualCoinImage.setImageDrawable(mem);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Debug.log("WEBVIEW", "Is harware accelerated ? " + webView.isHardwareAccelerated());
    }

     protected void resizeTopBarAccordingToScreenSize() {

         // Every size is a base value times getScreenWidthRatio320: top 2, height 34, icon 29 and
         // font 20. For example, a ratio of 1.5 gives 3, 51 and 43.5 before dipToPixel, and a font
         // of 30. The int casts truncate.
         float top = MeasureUtils.dipToPixel(2 * MeasureUtils.getScreenWidthRatio320());
        float height = MeasureUtils.dipToPixel(34 * MeasureUtils.getScreenWidthRatio320());
        float coinSize = MeasureUtils.dipToPixel(29 * MeasureUtils.getScreenWidthRatio320());
        float fontSize = 20 * MeasureUtils.getScreenWidthRatio320();

        // Each cast must match the parent layout type of that view in the inflated layout, or a
        // ClassCastException is thrown.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) riddleBar.getLayoutParams();
        flp.setMargins(0, (int) top, 0, 0);
        flp.height = (int) height;
        riddleBar.setLayoutParams(flp);

         RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) riddleBarLeft.getLayoutParams();
         rlp.height = (int) height;
         riddleBarLeft.setLayoutParams(rlp);

         rlp = (RelativeLayout.LayoutParams) coin.getLayoutParams();
         rlp.width = (int) coinSize;
         rlp.height = (int) coinSize;
         coin.setLayoutParams(rlp);

         LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) clock.getLayoutParams();
         llp.width = (int) coinSize;
         llp.height = (int) coinSize;
        clock.setLayoutParams(llp);

         rlp = (RelativeLayout.LayoutParams) riddleBarRight.getLayoutParams();
         rlp.height = (int) height;
         riddleBarRight.setLayoutParams(rlp);

         rlp = (RelativeLayout.LayoutParams) coinCount.getLayoutParams();
         rlp.height = (int) height;
         coinCount.setLayoutParams(rlp);

         llp = (LinearLayout.LayoutParams) countdown.getLayoutParams();
         llp.height = (int) height;
         countdown.setLayoutParams(llp);

         // TextView.setTextSize(float) reads the value as scaled pixels.
         coinCount.setTextSize(fontSize);
         countdown.setTextSize(fontSize);
    }

    protected Activity getActivity() {
        return Misc.getActivity(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the view from its window always runs the cleanup in byeBye.
        byeBye();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // When focus returns, the overlay manager gets the container again so it can update the
        // overlays.
        if (hasWindowFocus && overlayManager != null && webViewCont != null) {
            overlayManager.focusGained(webViewCont);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void dismissAnswersUI() {
        // Closes any answer popups before timerOver runs on timeout.
        riddle.controller.closePopups();
    }


    /**
     * Returns the circuit controller's latest active chrono object, or null when there is none.
     * The result is also stored in the cache field.
     */
    BagObject getLatestActiveChrono() {
        if (_latestActiveChronoCacheDone == false) {
            _latestActiveChronoCacheDone = false;
            _latestActiveChronoCache = riddle.circuit.controller.getLatestActiveChrono();
        }
        return _latestActiveChronoCache;
    }

    /**
     * Runs every 100 ms while the riddle is not concluded. When the view is shown, it calls
     * updateCountDown, which schedules the next run itself. When hidden, it only posts itself
     * again and waits without updating. Once the riddle is concluded, nothing is posted and the
     * loop ends.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (!riddle.controller.isConcluded()) {
                if (isShown()) {
                    updateCountDown();
                }
                else {
                    postDelayed(countdownRunnable, 100);
                }
            }
        }
    };

    /**
     * Three cases, chosen by the controller's remaining time in milliseconds. A value of 0 or more
     * shows whole seconds rounded up, so 2300 gives ceil(2.3) = 3. A value of −1 marks expiry. Any
     * other value falls back to the circuit's active chrono.
     */
    private void updateCountDown() {
        long t = new Date().getTime();

        long remaining = riddle.controller.getCountDownRemainingTime(t);

        if (remaining >= 0) {
            actualChronoLabel.setText(""+ (int) Math.ceil((double)remaining / 1000.0));
            riddleBar.setVisibility(VISIBLE);
            actualChronoImage.setVisibility(VISIBLE);

            // Keeps the loop running while time remains.
            postDelayed(countdownRunnable, 100);

            if (ticTacSoundPath == null) {
                ticTacSoundPath = Strings.findTagSrcAttributeInHtml(riddle.htmlQuestion, "chronotictac");
                if (ticTacSoundPath == null) {
                    ticTacSoundPath = "";
                }

            }

            if (ticTacSoundPath.length() > 0) {
                // The player is created only once, loops until stopped, and is reused on later
                // ticks.
                if (mpTicTac == null) {
                    try {
                        FileInputStream fileIs = new FileInputStream(PlayingManager.getInstance().getFilesDirectory(ticTacSoundPath));
                        FileDescriptor fd = fileIs.getFD();

                        mpTicTac = new MediaPlayer();
                        mpTicTac.setDataSource(fd);
                        mpTicTac.setLooping(true);
                        mpTicTac.start();

                        fileIs.close();
                    }
                    catch(Exception e) {
                        // A failure to open or start the sound is reported without a crash, and
                        // the countdown keeps running.
                        e.printStackTrace();
                        ErrorReporter.getInstance().handleSilentException(e);
                    }
                }
            }

            return;
        }
        else if (remaining == -1) {
            actualChronoLabel.setText("0");
            riddleBar.setVisibility(VISIBLE);
            actualChronoImage.setVisibility(VISIBLE);

            dismissAnswersUI();

            riddle.controller.timerOver(getContext(), t);

            if (mpTicTac != null) {
                mpTicTac.stop();
                mpTicTac = null;
            }

            String chronoGongAttr = Strings.findTagSrcAttributeInHtml(riddle.htmlQuestion, "chronogong");
            if (chronoGongAttr != null && chronoGongAttr.length() > 0) {
                CircuitSounds.playSound(Settings.getInstance().getCircuitBaseDirectory(riddle.circuit), chronoGongAttr, false);
            }

            return;
        }

        // Other negative values: the active chrono is shown as H:MM:SS from its three components,
        // so [1, 5, 9] gives "1:05:09". The loop continues only while such a chrono exists.
        BagObject cache = getLatestActiveChrono();

        if (cache != null) {
            ArrayList<Long> comps = cache.controller.getChronoComponents(cache.controller.getChronoTime());
            actualChronoLabel.setText(String.format("%d:%02d:%02d", comps.get(0), comps.get(1), comps.get(2)));
            riddleBar.setVisibility(VISIBLE);
            actualChronoImage.setVisibility(VISIBLE);
            postDelayed(countdownRunnable, 100);
        }
    }
}
