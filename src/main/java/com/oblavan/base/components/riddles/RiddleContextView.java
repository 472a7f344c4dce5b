package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.ScrollView;

import com.oblavan.base.AppManager;
import com.oblavan.base.RiddlesActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.components.VisibilityEventInterface;
import com.oblavan.base.components.WebviewOverlayManager;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.CircuitController;
import com.oblavan.def.R;
import com.oblavan.furetutils.M;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.utils.Misc;

import java.io.File;
import java.util.ArrayList;

public class RiddleContextView extends LinearLayout implements VisibilityEventInterface {
	
	public static final boolean NATIVE_BUTTONS = false;
	
	RiddlesActivity activity;
	CircuitRiddle riddle;
	WebView webView;
	
	protected FrameLayout rootView;		
	protected ImageView bgImageView;

	View jdp_contextwebviewover;
	
	ViewGroup webViewCont;
	ScrollView scrollView;
	
	WebviewOverlayManager overlayManager;

	ArrayList<Integer> buttonStates; 
	
	/**
	 * Adds a native next-riddle button inside the web view, centred horizontally. With a 720 px
	 * web view and M.d(162) at 243, x is (720 - 243) / 2 = 238; offset goes through M.d to give
	 * the top.
	 */
	public void showButton(int index, int offset) {
		Button b = new Button(getContext());
		b.setLayoutParams(new AbsoluteLayout.LayoutParams(M.d(162),M.d(42),
				(webView.getWidth()-M.d(162))/2, M.d(offset)));
		b.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		b.setText(Settings.getString("jdp_NextRiddle"));
		b.setTextColor(Color.WHITE);
		b.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
		b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();
			}
		});
		b.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Button b = (Button)view;
				switch (event.getAction() )
				{
				// ACTION_DOWN sets the pressed image and falls through to ACTION_MOVE's break. UP
				// and CANCEL restore the normal image and fall through to ACTION_OUTSIDE's break.
				case MotionEvent.ACTION_DOWN:
						b.setBackgroundDrawable(Settings.getInstance().getButtonPressedImage(riddle.circuit));
				case MotionEvent.ACTION_MOVE:
					break;    
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
						b.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));		
				case MotionEvent.ACTION_OUTSIDE:
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener still calls
				// next.
				return false;
			}
		});
		webView.addView(b);
	}
	
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems() {
		
		ArrayList<SideMenuTabActivity.DrawerMenuItem> items = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();

		// Skip is offered only for an unsolved riddle that is not compulsory.
		if (riddle.controller.solved == 0 &&
				riddle.compulsory == 0) {
			
			items.add(new SideMenuTabActivity.DrawerMenuItem("jdp_optionskip", Settings.getString("jdp_Skip"), AppManager.OPTIONS_ITEM_HEIGHT,
					new SideMenuTabActivity.DrawerAction() {
						@Override
						public void perform() {
							riddle.controller.skipDialog();
						}
					}
					));
			
		}
		
		// Next riddle appears only once the riddle is solved, so it never shows together with
		// Skip.
		if (riddle.controller.solved != 0) {
			items.add(new SideMenuTabActivity.DrawerMenuItem("jdp_optionnextriddle", Settings.getString("jdp_NextRiddle"), AppManager.OPTIONS_ITEM_HEIGHT,
					new SideMenuTabActivity.DrawerAction() {
						@Override
						public void perform() {
							riddle.controller.nextRiddle();
						}
					}
					));
		}

		// Buy needs an unsolved riddle with at least one opened tip.
		if (riddle.controller.solved == 0 && 
				riddle.controller.getOpenedTips().size() > 0) {
			items.add(new SideMenuTabActivity.DrawerMenuItem("jdp_optionbuyindoce", Settings.getString("jdp_Buy"), AppManager.OPTIONS_ITEM_HEIGHT,
					new SideMenuTabActivity.DrawerAction() {
						@Override
						public void perform() {
							riddle.controller.tipDialog();
						}
					}
					));
		}
		
		return items;
	}
	
	public void next() {
		riddle.controller.nextRiddle();
	}
		
	private class RiddleContextWebViewClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {    		    	
	    	 return Misc.shouldOverrideUrlLoading(Misc.getActivity(RiddleContextView.this), view, url);
	    }
	    
		@Override
		public void onPageFinished(WebView view,String url) {
			// Once the page has loaded, the overlay manager checks the web view's size against its
			// container.
			overlayManager.checkWebViewSize(webViewCont);
		}		
	}

	protected Activity getActivity() {
		return Misc.getActivity(this);
	}
	
	public RiddleContextView(Context context, CircuitRiddle riddle) {
		super(context);
		
		// equals compares exact classes, so a subclass of RiddlesActivity leaves activity null.
		if (context.getClass().equals(RiddlesActivity.class))
			activity = (RiddlesActivity)context;
		this.riddle = riddle;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(Settings.getLayoutId("jdp_riddlecontext"), this);

		webView = (WebView)findViewById(Settings.getResourceId("jdp_contextwebview"));
		webViewCont = (ViewGroup)findViewById(Settings.getResourceId("jdp_webviewcont"));
		scrollView = (ScrollView)findViewById(Settings.getResourceId("jdp_scrollroot"));
		rootView = (FrameLayout)findViewById(Settings.getResourceId("jdp_contextroot"));
		bgImageView = (ImageView)findViewById(R.id.jdp_bgimage);					
		
		jdp_contextwebviewover = findViewById(Settings.getResourceId("jdp_contextwebviewover"));
		// Returning false lets touches on the covering view pass on rather than being consumed.
		jdp_contextwebviewover.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// The answer HTML, reduced to plain text, becomes the covering view's content description
		// for accessibility services.
		jdp_contextwebviewover.setContentDescription(Html.fromHtml(riddle.htmlAnswer).toString());
		
		WebSettings settings = webView.getSettings();
		// JavaScript is needed for the page's touch handlers and for the JeuDePiste bridge added
		// below.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
    	
    	settings.setPluginState(WebSettings.PluginState.ON);        		
    		
	    settings.setAllowFileAccess(false);
	    settings.setAppCacheEnabled(false);
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	 
	    // Page scripts call JeuDePiste.next()
	     webView.addJavascriptInterface(new RiddleContextJavascriptInterface(this), "JeuDePiste");  

		webView.setWebChromeClient(new WebviewOverlayManager.CommonChromeClient(Settings.getInstance().topActivity()));    	

		File filesDir = Settings.getInstance().getFilesDirectory(riddle.circuit);

		overlayManager = new WebviewOverlayManager(getContext(), rootView, webView, riddle.circuit, bgImageView);

        String answerHtml = riddle.htmlAnswer;
        
        // Each controller step rewrites the previous step's output, and condition tags are
        // stripped before badges are handled.
        String newHtml = riddle.circuit.controller.replaceGoldTags(answerHtml);
        newHtml = riddle.circuit.controller.replaceSoundTags(newHtml);
        newHtml = riddle.circuit.controller.replaceTags(newHtml,riddle);
		newHtml = riddle.circuit.controller.fakeNewImagesForAvoidingCache(newHtml);
        newHtml = riddle.circuit.controller.stripConditionTags(newHtml);
        
        CircuitController.BadgesResult br = riddle.circuit.controller.manageBadges(newHtml);
        // When badges changed the HTML, the overlay manager's object ids are replaced by the new
        // ones, not added to.
        if( br.changed ) {
        	newHtml = br.html;
        	overlayManager.objectIds.clear();
        	overlayManager.objectIds.addAll(br.objectIds);
        }
        
        newHtml = riddle.circuit.controller.replaceVideoTags(newHtml);
        
        newHtml = riddle.circuit.controller.replaceAudioTags(newHtml);
        
        // The button is a div whose lang attribute holds the JeuDePiste.next() call; its touch
        // handlers call pressed, released and cancel with the element.
        String nextButtonHtml = "<div align='center' id=\"buttonnext\" class=\"activebutton\" lang=\"JeuDePiste.next();\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">"+Settings.getString("jdp_NextRiddle")+"</div>";
        
        // Hidden images so the pressed and disabled button images are preloaded
        newHtml = newHtml + "<img src=\"" + Settings.getInstance().getButtonPressedImageProviderUrl(riddle.circuit) + "\" style=\"display:none\"/>";
        newHtml = newHtml + "<img src=\"" + Settings.getInstance().getButtonDisabledImageProviderUrl(riddle.circuit) + "\" style=\"display:none\"/>";
                
		Drawable bgd = Settings.getInstance().getBackgroundScreen0(riddle.circuit);
		bgImageView.setImageDrawable(bgd);

		// setupImages gets the raw htmlAnswer, not the rewritten HTML.
		overlayManager.setupImages(riddle.htmlAnswer);
		
        // A background scroll, when the overlay manager made one, goes in at index 0 so it sits
        // behind the web view. It is device-high and pushed below the top header by a margin,
        // which a matching negative offsetHeight offsets.
        if( overlayManager.bgScroll != null ) {
        	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					MeasureUtils.getDeviceHeight());
			lp.setMargins(0, (int)overlayManager.topOverlayHeaderHeight,0,0);
			overlayManager.bgScroll.setLayoutParams(lp);
			overlayManager.bgScroll.offsetHeight = -(int)overlayManager.topOverlayHeaderHeight;
			webViewCont.addView(overlayManager.bgScroll,0);
        } 
				
		// A map button needs a circuit map and a page allowed to show it. With
		// showMapButtonOnlyOnAnnotatedItems set, only annotated riddles get one, and the riddle
		// itself is passed only when annotated.
		if (riddle.circuit.controller.map != null && riddle.controller.cantShowPageMap(riddle.circuit) == false) {
			if (riddle.circuit.showMapButtonOnlyOnAnnotatedItems == 0 || riddle.controller.isMapAnnotated()) {
				overlayManager.setMapButton(null, riddle.controller.isMapAnnotated() ? riddle : null);
        	}
        }
        
        
        // The title is shown inside the webview
        String titleHtml = "<br><center>" +
        		  		   "<b>" + 
        		  		   riddle.title +
        		  		   "</b>" +
        		  		   "</center><br>";
        
        String tmpNextRiddleHtml = "";
        // With an overlay the title is left out and a line break takes its place.
        if (overlayManager.overlay) tmpNextRiddleHtml = "<br>";
        else tmpNextRiddleHtml = titleHtml; 
        
        final int WEBVIEW_HEIGHT_LIMIT = 5;   
        
        int bottomOverlayHeightPx = MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight);
        int topOverlayHeightPx = MeasureUtils.pixelToDip(overlayManager.topOverlayHeight);

        // The converted overlay heights are raised to at least 5, so 0 to 5 become 5 while 40
        // stays 40. They become the top and bottom margins of the content div.
        if (bottomOverlayHeightPx <= WEBVIEW_HEIGHT_LIMIT) 
        	bottomOverlayHeightPx = WEBVIEW_HEIGHT_LIMIT;
        if (topOverlayHeightPx <= WEBVIEW_HEIGHT_LIMIT) 
        	topOverlayHeightPx = WEBVIEW_HEIGHT_LIMIT;                 

        // The next button replaces the first "%@", or is appended at the end
        int pos = newHtml.indexOf("%@");
        String nextButtonCenteredHtml = "<center>" + nextButtonHtml + "</center>";
        // Only the first "%@" is replaced, and pos + 2 skips its two characters, so "abc%@def"
        // becomes "abc<center>…</center>def".
        if (pos >= 0)
        	newHtml = newHtml.substring(0, pos) +  nextButtonCenteredHtml + newHtml.substring(pos+2);
	    else
        	newHtml = newHtml + "<br><br>" + nextButtonCenteredHtml;
      
        String aligna = "align:center";
        
        // This density ratio becomes the body's font-size percentage.
        int densityPercent = Misc.getDensityBitmapDisplayRatioPercent(getResources());
        
        String myHTML =
        	    "<body " +
        			"style=\"" +
        			"font-size:" + densityPercent + "%"+ ";" +
        			aligna +";" +
        			"margin:auto;" + 
        			"background-color:transparent;" +          	    		
        			"\"" +
        		    ">" + 
                    "<script type=\"text/javascript\">" +
        					"var elem;" +
        			"</script>" +
        			"<div align='right'></div>" +
        			tmpNextRiddleHtml +
        			"<div style=\"margin-top:" + topOverlayHeightPx + "px; margin-bottom:" + bottomOverlayHeightPx + "px;" + aligna + "\">" + 	
		    	newHtml +
				"</div><br><br><br>" + // end of margin container, keep margins out of the measurements of the resize
            "</body>";
	 	
	    newHtml = myHTML;
        
        // The circuit's head, with its CSS file URLs, is placed before the body.
        String pageHeadHtml = Settings.getInstance().getHtmlHead(riddle.circuit, false, riddle.circuit.controller.getCssFilesUrls());      
        newHtml = pageHeadHtml + newHtml;

        // Set before loading, so the first page already uses this client's link handling and load
        // hook.
        webView.setWebViewClient(new RiddleContextWebViewClient());

		overlayManager.monitorWebView(webViewCont);

		webView.loadDataWithBaseURL("content://" + AppManager.PACKAGE_BASE + filesDir.getPath() + "/", newHtml, "text/html", "utf-8", "");
		// A transparent web view lets bgImageView and any background scroll show through the page.
		webView.setBackgroundColor(0x00000000);
        
        // Reading is reported as started once the page is queued for loading.
        riddle.controller.readStarts();                 
	    
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Releases the overlay manager when the view leaves its window.
		if (overlayManager != null)
			overlayManager.destroy();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// Only focus gains are passed on, together with the container to act on.
			if (overlayManager != null && webViewCont != null)
				overlayManager.focusGained(webViewCont);
		}
	}
	
	  @Override
	  public void gotVisible() { 
	    	if (webView!=null && riddle!=null) {
	    		// Badges are set again each time the view becomes visible.
	    		overlayManager.setBadges(webView, riddle.circuit);
	    	}
	    }
	
	/**
	 * Runs as a javascript: URL, so it relies on the JavaScript enabled in the constructor.
	 */
	@Override
	public void gotInvisible() {
		// Pause every video and audio element of the page
		webView.loadUrl("javascript:var vids = document.getElementsByTagName('video'); for( var i = 0; i < vids.length; i++ ){vids.item(i).pause()};var audios = document.getElementsByTagName('audio'); for( var i = 0; i < audios.length; i++ ){audios.item(i).pause()};");
	}
}
