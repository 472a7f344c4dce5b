/*
 * Builds the native layer around a page WebView: image overlays and a scrolling background parsed
 * from the page's markup, a map button, and JavaScript-driven "viewed" badges. It also sizes the
 * WebView and its container to the content height, because user scrolling inside the WebView is
 * turned off and the page must be shown at full height. monitorWebView registers a one-shot layout
 * listener; that listener and focusGained poll checkWebViewSize every 100 ms for a few seconds,
 * and newHeightCheck applies the height, stretched to bgScroll when that view exists. setupImages
 * should therefore run before the height checks, so that bgScroll is in place. CommonChromeClient
 * separately handles full-screen custom views such as video.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.oblavan.base.AppManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Strings;
import com.oblavan.furetutils.ViewUtils;
import com.oblavan.furetutils.components.BackgroundScrollView;
import com.oblavan.utils.Debug;
import com.oblavan.utils.JDPEventLogger;
import com.oblavan.utils.Misc;

import java.util.ArrayList;

public class WebviewOverlayManager {

/**
 * Number of size checks scheduled after layout or focus, one every 100 ms: 50 checks cover 5
 * seconds.
 */
public static int checkDurationTenthOfSeconds=50;
	
/**
 * Set once the first global layout has happened; focusGained does nothing until then.
 */
boolean layoutListenerCalledOnce = false;
public boolean overlay;
public boolean topOverlay;
/**
 * Tallest top overlay height in pixels; topOverlayHeaderHeight counts only full-width "top"
 * images.
 */
public float topOverlayHeight=0;
public float topOverlayHeaderHeight=0;
public boolean topCornerOverlay;
public boolean topRightOverlay;
public float bottomOverlayHeight=0;
ViewTreeObserver.OnGlobalLayoutListener layoutListener;
ViewTreeObserver.OnPreDrawListener preDrawListener;
boolean monitorWebViewCalledOnce;

/**
 * Ids of bag objects shown on the page; setBadges updates the badge classes for each one.
 */
public ArrayList<Integer> objectIds=new ArrayList<Integer>();

private boolean visualDebug=false;

ViewGroup rootView;
WebView webView;

Circuit circuit;
public BackgroundScrollView bgScroll;
ImageView bgImageView;

Context context;

/**
 * Routes WebView console messages to the debug log and shows full-screen custom views. The custom
 * view is shown either in a separate ShowViewActivity or directly on the activity's decor view,
 * chosen by inNewAcitivy. The system UI visibility and orientation are saved when the view is
 * shown and restored when it is hidden.
 */
public static class CommonChromeClient extends WebChromeClient implements ShowViewActivity.ActivityExitCallMe {

	protected FrameLayout mFullscreenContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private View mCustomView;
	private int mOriginalOrientation;
	private int mOriginalSystemUiVisibility;
	private Activity activity;
	boolean inNewAcitivy=true;

	public CommonChromeClient(Activity activity) {
		super();
		this.activity = activity;
}

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    	Debug.log("JDP console", consoleMessage.message() + " -- From line "
                 + consoleMessage.lineNumber() + " of "
                 + consoleMessage.sourceId() );
		return true;
    }
	
	    
	@Override
	public void onHideCustomView() {
	// Hiding is only done once per shown view; the null check makes repeated hide calls harmless.
	if (this.mCustomView == null) return;
	if (inNewAcitivy) {
		// The custom view was shown in its own activity: close that activity
		if (this.mCustomView.getParent() instanceof View) {
			Activity parentActivity = Misc.getActivity((View)this.mCustomView.getParent());
			if (parentActivity != null) {
				parentActivity.finish();
			}
		}
	} else {
		((FrameLayout)activity.getWindow().getDecorView()).removeView(this.mCustomView);
	}
	this.mCustomView = null;
	this.activity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
	this.activity.setRequestedOrientation(this.mOriginalOrientation);
	// The WebView is told the view is gone only after the UI state is restored; the callback is
	// then cleared, so it is not reused.
	this.mCustomViewCallback.onCustomViewHidden();
	this.mCustomViewCallback = null;
	}

	@Override
	public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
	// A show request while a view is already shown hides the current one instead, so the calls act
	// as a toggle.
	if (this.mCustomView != null)
	{
	onHideCustomView();
	return;
	}
	this.mCustomView = paramView;
	this.mOriginalSystemUiVisibility = this.activity.getWindow().getDecorView().getSystemUiVisibility();
	this.mOriginalOrientation = this.activity.getRequestedOrientation();
	this.mCustomViewCallback = paramCustomViewCallback;
	if (inNewAcitivy) {
		ShowViewActivity.showView(paramView, this.activity, true, this, false);
	} else {
		((FrameLayout)this.activity.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
		this.activity.getWindow().getDecorView().setSystemUiVisibility(5382);
		this.activity.setRequestedOrientation(4);
	}

	}
	
	@Override
	public void activityExit(Activity activity) {
		// Called when ShowViewActivity exits, for example on back, so the saved UI state is
		// restored there as well.
		this.onHideCustomView();
	}
}

public WebviewOverlayManager(Context context, ViewGroup rootView, WebView webView, Circuit circuit, ImageView bgImageView) {
	super();

	this.context=context;
	this.rootView=rootView;
	this.webView=webView;
	this.circuit=circuit;
	this.bgImageView=bgImageView;
}

/**
 * bgScroll is cleared first and is rebuilt only when all three pieces exist, so missing any part
 * means no scrolling background.
 */
protected void setBgScroll(Drawable top, Drawable img, Drawable bottom) {
	bgScroll=null;

	if (top==null) return;
	if (img==null) return;
	if (bottom==null) return;
	
	bgScroll=new BackgroundScrollView(context, top, img, bottom);
}

// extract images, load them and display them
public void setupImages(String content) {

	// Only these flags are reset per page; topOverlayHeaderHeight and bottomOverlayHeight keep
	// their largest values across calls.
	overlay=false;
	topOverlay=false;
	topOverlayHeight=0;

	// First pass to read the images and find a sample factor
	ArrayList<String> images=Settings.getInstance().drawableManager.extractImageFullPaths(content, "<img", "/>", circuit);
	ArrayList<String> extImages=Settings.getInstance().drawableManager.extractImageFullPaths(content, "<extimg", "</extimg>", circuit);

	long previsibleMemUsag=Settings.getInstance().drawableManager.getPrevisibleUsageInMemoryForImages(images, 1);
	
	// The sample factor for <extimg> images is picked from the memory left after the predicted use
	// of the plain <img> images, plus a 10 MB margin.
	int sampleSize=Settings.getInstance().drawableManager.getBestImageSampleFactorForRemainingMemory(extImages, previsibleMemUsag+10000000/* 10MB margin */);

	Drawable bgScrollTop=null;
	Drawable bgScrollImg=null;
	Drawable bgScrollBottom=null;

	String imagetag = "<extimg";
	int pos1 = 0;
	int pos2 = 0;
	while ((pos1 = content.indexOf(imagetag, pos1)) >= 0)
	{
		// Skips the seven characters of "<extimg" plus the next one, so img holds the tag's
		// attributes and body up to "</extimg>".
		pos1+=8;

		pos2 = content.indexOf("</extimg>", pos1);

	    String img = content.substring(pos1,pos2);

	    String src=Strings.extractParamFromString(img, "src");
		
	    Drawable dr=null;

	    String align;
	    if ((src!=null)&&(src.length()>0)) {
		    BitmapFactory.Options options=new BitmapFactory.Options();
		    options.inSampleSize=sampleSize;
    		options.inDensity=MeasureUtils.densityDpi();
		    Bitmap bmp=BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(circuit, src).getPath(), options);
    		
		                	
		    dr=new BitmapDrawable(bmp);
		    

			// Overlay sizes are based on the device's smaller side. For a 1080 px side, a front
			// corner image is 324 px wide, and a 200x100 image becomes 324x162.
			float scrWidth=MeasureUtils.getDeviceMinSize();

			float imgWidth=dr.getIntrinsicWidth();
			float imgHeight=dr.getIntrinsicHeight();

			String order=Strings.extractParamFromString(img, "order");	
			if ((order!=null)&&order.equals("back")) {
				bgImageView.setImageDrawable(dr);
			} else if ((order!=null)&&order.equals("front")) {
				// Sets the field before the local ImageView of the same name shadows it for the
				// rest of this branch.
				overlay=true;
				ImageView overlay=new ImageView(context);
				overlay.setImageDrawable(dr);
				overlay.setScaleType(ImageView.ScaleType.FIT_XY);
	
				FrameLayout.LayoutParams lparams=null; 
				float ovrwidth=scrWidth*0.3f;
				float ovrheight=ovrwidth*imgHeight/imgWidth;
				
				align=Strings.extractParamFromString(img, "align");
	
				if (align==null) align="";
				// Corner overlays mark a top overlay and which corner it is in. Full-width
				// "top"/"bottom" images use the full side width. An unknown align leaves lparams
				// null, so the image is not added.
				if (align.equals("topleft")) {
				    lparams=new FrameLayout.LayoutParams((int)ovrwidth, (int)ovrheight, Gravity.TOP|Gravity.LEFT);
				    topOverlay=true;
				    topCornerOverlay=true;
				    topRightOverlay=false;
					if (ovrheight>topOverlayHeight) topOverlayHeight=ovrheight;
				} else if (align.equals("topright")) {
				    lparams=new FrameLayout.LayoutParams((int)ovrwidth, (int)ovrheight, Gravity.TOP|Gravity.RIGHT);
				    topOverlay=true;
				    topCornerOverlay=true;
				    topRightOverlay=true;
					if (ovrheight>topOverlayHeight) topOverlayHeight=ovrheight;
				} else if (align.equals("bottomright")) {
				    lparams=new FrameLayout.LayoutParams((int)ovrwidth, (int)ovrheight, Gravity.BOTTOM|Gravity.RIGHT);
				} else if (align.equals("bottomleft")) {
				    lparams=new FrameLayout.LayoutParams((int)ovrwidth, (int)ovrheight, Gravity.BOTTOM|Gravity.LEFT);
				} else if (align.equals("top")) {
	
				    ovrheight=scrWidth*imgHeight/imgWidth;
				    lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)ovrheight, Gravity.TOP);
				    topOverlay=true;
					if (ovrheight>topOverlayHeight) topOverlayHeight=ovrheight;
					if (ovrheight>topOverlayHeaderHeight) topOverlayHeaderHeight=ovrheight;
				} else if (align.equals("bottom")) {
				    ovrheight=scrWidth*imgHeight/imgWidth;
				    lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)ovrheight, Gravity.BOTTOM);
					if (ovrheight>bottomOverlayHeight) bottomOverlayHeight=ovrheight;
				}
	
				if (lparams!=null) {
					overlay.setLayoutParams(lparams);
					rootView.addView(overlay);
				}
			} else {
				// Images with neither "back" nor "front" order, including those with no order, can
				// only serve as the three background scroll pieces.
				align=Strings.extractParamFromString(img, "align");
				
				if (align==null) align="";
				if (align.equals("bgscrolltop")) {
					bgScrollTop=dr;
				} else if (align.equals("bgscrollrepeat")) {
					bgScrollImg=dr;
				} else if (align.equals("bgscrollbottom")) {
					bgScrollBottom=dr;
				}			
				
			}
	    }
	}
	
	setBgScroll(bgScrollTop, bgScrollImg, bgScrollBottom);
}

BagObject _mapAnnotatedObject=null;
CircuitRiddle _mapAnnotatedRiddle=null;

public void setMapButton(BagObject object, CircuitRiddle riddle) {
	_mapAnnotatedObject=object;
	_mapAnnotatedRiddle=riddle;

	String mapi="jdp_pagemapbutton";
	// The pointer icon is used when an object or riddle is attached; that same pair is highlighted
	// on the map when the button is pressed.
	if ((object!=null)|(riddle!=null)) {
		mapi="jdp_pagemappointerbutton";
	}

	ImageButton btn=new ImageButton(context);

	btn.setImageDrawable(Settings.getDrawable(mapi));
    btn.setScaleType(ImageView.ScaleType.FIT_CENTER); // or center inside
    btn.setBackgroundColor(Color.TRANSPARENT);
	btn.setOnClickListener(new View.OnClickListener(){

	    @Override
		public void onClick(View v) {
			JDPEventLogger.getInstance().addEvent("Open map");
	    	viewOnMap();
	    }

	});

	int mapButtonWidth=MeasureUtils.dipToPixel(AppManager.GAME_PAGE_MAP_BUTTON_WIDTH);
	int mapButtonHeight=MeasureUtils.dipToPixel(AppManager.GAME_PAGE_MAP_BUTTON_HEIGHT);
	 
	FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(mapButtonWidth, mapButtonHeight);
	lparams.gravity=Gravity.BOTTOM|Gravity.RIGHT;
	lparams.setMargins(0, 0, 0, 0);
	
	btn.setPadding(0,0,0,0);
	btn.setLayoutParams(lparams);
	// Each call adds a new button to the bottom-right corner of rootView.
	rootView.addView(btn);
}

protected void viewOnMap() {
	PlayingManager.getInstance().engineActivity.showMap(true, true);
	
	// The map is shown first, then the annotations are highlighted on the played circuit's map,
	// but only when something is attached.
	if ((_mapAnnotatedObject!=null)||(_mapAnnotatedRiddle!=null)) {
		PlayingManager.getInstance().playedCircuit.controller.highlightAnnotations(_mapAnnotatedObject, _mapAnnotatedRiddle);
	}
}

int currentWebviewHeight=0;

public void monitorWebView(final ViewGroup webViewCont) {
	// Runs once per manager, so listeners and polling are not registered twice.
	if (monitorWebViewCalledOnce) return;
	
	monitorWebViewCalledOnce=true;
	currentWebviewHeight=0;
	
	webView.setScrollContainer(false);

	
	// Disable user-triggered scroll
	webView.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event)  {
			// Consuming ACTION_MOVE stops finger scrolling inside the WebView, while taps still
			// get through; the container's height has to follow the content instead.
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
	});
	
	// Add global layout listener to monitor content size
	webView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	    @Override
	    public void onGlobalLayout() {
	    	layoutListenerCalledOnce=true;
	    	
	        // The listener removes itself on the first layout; after that, changes in height are
	        // caught by the timed checks that follow.
	        webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	        layoutListener=null;
	
	
	        // get last content height to quickly adjust the height of layouts and view
			checkWebViewSize(webViewCont);


			// Regularly check content size
			for (int i=1; i<=checkDurationTenthOfSeconds/*5 seconds*/; i++) {
				final int index=i;
				// Posts checks at 100, 200 … 5000 ms to follow content that keeps growing while
				// images and fonts load.
				webViewCont.postDelayed(new Runnable() {
					 public void run() {
						 checkWebViewSize(webViewCont);
					 }
					}, 100*index);
			}

	    }
	});

}

protected View getDebugView(ViewGroup forView, String tag) {
	// Returns the first child with the tag, or otherwise adds an untagged plain view to forView.
	ArrayList<View> vc = ViewUtils.getViewsByTag(forView, tag);
	if (vc.size()==0) {
		View v=new View(forView.getContext());
		forView.addView(v);
		vc.add(v);
	}
	
	return vc.get(0);
}


/*
 * Check requested webview size. 
 */
public void checkWebViewSize(final ViewGroup webViewCont) {
	float pdiBase=MeasureUtils.density();
	int h=webView.getContentHeight()/*in pixels*/;
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
	
		// Computes the page height in dp for the device's width: the offsetTop of the bottomPageId
		// marker is scaled from body width to the smaller side in dip. For example, 1200 CSS px on
		// an 800 px body with a 360 dp side gives 540.
		String jsgetContentHeight = "document.getElementById(\"bottomPageId\").offsetTop * "+MeasureUtils.pixelToDip(MeasureUtils.getDeviceMinSize())+" / document.body.clientWidth;";

		webView.evaluateJavascript(jsgetContentHeight, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
				try {
					// A missing marker or any value that is not a number throws here and is
					// ignored, which leaves the sizes unchanged.
					int jsh=(int)Float.parseFloat(s);
					
					newHeightCheck(webViewCont, jsh);
				
				} catch (Exception e) {
					
				}
			}
		});
	} else {

		newHeightCheck(webViewCont, h);
	}
}

/*
 * Resize the webview and its container to the new content height.
 * Small height variations are ignored to avoid endless resize loops.
 */

protected void newHeightCheck(ViewGroup webViewCont, int h) {
	float pdiBase = MeasureUtils.density();
	
	// If the difference is <= 40 then we do nothing
	// There are little ichanges in the content automatically made by webview such as
	// underline of links segments
	int checkH = (currentWebviewHeight + 40); //pixels
	// Heights within 40 of the last accepted value are ignored, unless the container has no set
	// height yet. With 500 stored, values from 460 to 540 are skipped.
	if ( !((h <= checkH ) && (h >= checkH - 80 ) ) || (webViewCont.getLayoutParams().height <= 0) ) {
		
		// Store current content height
		currentWebviewHeight=h;
		
		// Computed parent height 
		int httph=(int)((h)*pdiBase);
		
		if (httph>0) {
			
			if (visualDebug) {
				webViewCont.setBackgroundColor(0xffff0000);
				View v=getDebugView(webViewCont,"dbg");
				v.setBackgroundColor(0x8800ffff);
				FrameLayout.LayoutParams lpsv = new FrameLayout.LayoutParams(10, (int)(httph));
				v.setLayoutParams(lpsv);
			}
			
	        
			if (bgScroll!=null) {
				int bgscrollh = bgScroll.getBestHeightForMinHeight(httph, -1);
				// Resetting the stored height forces the next check to resize once the background
				// can cover the content.
				if (bgscrollh<httph) /*too small. We wait background being set, then recheck the size*/ {
					currentWebviewHeight=0;
					return;
				}
				
				ViewGroup.LayoutParams lpsv = bgScroll.getLayoutParams();
				lpsv.height = bgscrollh; 
				bgScroll.setLayoutParams(lpsv);
	
				if (visualDebug) {
					bgScroll.setBackgroundColor(0xff00ff00);
	
					// One view corresponds to the available size for repetition
					View v=getDebugView(webViewCont,"scrldbg");
					v.setBackgroundColor(0x880000ff);
					
					FrameLayout.LayoutParams lpsv1 = new FrameLayout.LayoutParams(20, (int)(bgscrollh));
					v.setLayoutParams(lpsv1);
					
					// View corresponding to fixed height (taken at image drawable computation size)
					v=getDebugView(webViewCont,"offh");
					v.setBackgroundColor(0x8800ff00);
					FrameLayout.LayoutParams lpsv2 = new FrameLayout.LayoutParams(600, (int)(-bgScroll.offsetHeight));
					v.setLayoutParams(lpsv2);
				}
				
				// When there is a scrolling background, the WebView and its container take its
				// height, so the background covers them exactly.
				httph=bgscrollh;
			}
			
            // Set webview & parent height
            ViewGroup.LayoutParams lpwv=webView.getLayoutParams();
            
            lpwv.height=(int)httph; // h is in pixels. webheight param is supposed to be in pixels or dip
            webView.setLayoutParams(lpwv);
                        
			ViewGroup.LayoutParams lpsv=webViewCont.getLayoutParams();
			lpsv.height=httph; // h is in pixels. webheight param is supposed to be in pixels or dip
            
			webViewCont.setLayoutParams(lpsv);
			
		}
	}
}


public void focusGained(final ViewGroup webViewCont) {
	// Re-runs the 5-second polling when focus returns, but only after the first layout has
	// happened.
	if (layoutListenerCalledOnce) {
		for (int i=1; i<=checkDurationTenthOfSeconds/*5 seconds*/; i++) {
			final int index=i;
			webViewCont.postDelayed(new Runnable() {
				 public void run() {
					 checkWebViewSize(webViewCont);
				 }
				}, 100*index);
		}

		webViewCont.invalidate();
	}

}

/*
 * Show a badge on page elements of objects not viewed yet
 */

public void setBadges(WebView wv, Circuit circuit) {
	for (int i : objectIds) {
		String js;
		
		boolean badge=false;
		// An object that is not found, or one already viewed, gets "nobadge"; only objects with
		// viewed == 0 get "badge".
		BagObject toBadge=circuit.controller.getObjectWithId(i);
		if (toBadge!=null)  {
			if (toBadge.controller.viewed==0) {
				badge=true;
			}
		}
		String idclass="badge-objectid-"+i;
		
		if (badge) {
			// Both scripts clear both classes and then add one, so every element with the object's
			// class ends up with exactly one of them.
			js="var bobjs=document.getElementsByClassName('"+idclass+"'); "+
					"if (bobjs.length>0) { "+
					" for (var i = 0; i < bobjs.length; i++) { "+
					"var boelem=bobjs[i]; "+
					"boelem.classList.remove('badge'); "+
					"boelem.classList.remove('nobadge'); "+
					"boelem.classList.add('badge');"+
					"  } }";
		} else {
			js="var bobjs=document.getElementsByClassName('"+idclass+"'); "+
					"if (bobjs.length>0) { "+
					" for (var i = 0; i < bobjs.length; i++) { "+
					"var boelem=bobjs[i]; "+
					"boelem.classList.remove('badge'); "+
					"boelem.classList.remove('nobadge'); "+
					"boelem.classList.add('nobadge');"+
					"  } }";
		}
		
		// evaluateJavascript needs API 19, so on older devices the badges are not updated.
		if (Build.VERSION.SDK_INT >= 19) {  
			wv.evaluateJavascript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					
				}
			});
		}

	}
}
	
public void destroy() {
	// The layout listener is usually already gone after the first layout; this removes it when
	// that layout never happened.
	if (layoutListener!=null) {
		webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		layoutListener=null;
	}

	if (preDrawListener!=null) {
		webView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		preDrawListener=null;
	}
}

}
