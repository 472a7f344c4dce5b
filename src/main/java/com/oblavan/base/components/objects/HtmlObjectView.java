/*
 * Displays one bag object, either as its HTML content in a WebView or as its background image when
 * the object has no usable HTML. The constructor inflates the layout, finds the child views and
 * configures the WebView according to whether the object is zoomable, then calls refresh. refresh
 * rewrites the HTML through the circuit controller's tag passes, wraps it with margins and a head,
 * and creates a WebviewOverlayManager. That overlay manager is shared state for the focus,
 * page-finished, visibility and detach callbacks, and it stays null until refresh takes the HTML
 * branch. The save button starts a write-storage permission request, and the permission callback
 * saves the object's background bitmap.
 */
package com.oblavan.base.components.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.components.VisibilityEventInterface;
import com.oblavan.base.components.WebviewOverlayManager;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.gamelogic.CircuitController;
import com.oblavan.base.system.PermissionsManager;
import com.oblavan.base.system.PermissionsResultInterface;
import com.oblavan.def.R;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.utils.Misc;

import java.io.File;
import java.util.ArrayList;

public class HtmlObjectView extends LinearLayout implements PermissionsResultInterface, VisibilityEventInterface
{
	ArrayList<Button> buttons;
	/**
	 * Replaced by each refresh that takes the HTML branch, and null if no refresh has taken it,
	 * hence the null checks in the callbacks.
	 */
	WebviewOverlayManager overlayManager;
	ViewGroup webViewCont;
	ScrollView scrollView;
	FrameLayout rootView,noscrollContainer;
	WebView webView;
	ImageView backImage;
	Button savePicture;
	/**
	 * When true, refresh never adds the map button.
	 */
	protected boolean fullscreen = false;
	protected ImageView bgImageView;
	BagObject object;
	
	public BagObject getBagObject()
	{
		return object;
	}
	
	/**
	 * Returns an empty list unless the object is map-annotated; in that case the single item
	 * highlights this object's annotations on the played circuit and then opens the map.
	 */
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems()
	{
		ArrayList<SideMenuTabActivity.DrawerMenuItem> items = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		
		if (object.controller.isMapAnnotated())
		{
			items.add(new SideMenuTabActivity.DrawerMenuItem("jdp_optionviewonmap", Settings.getString("jdp_NextRiddleOnMap"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction()
				{
					@Override
					public void perform()
					{
						PlayingManager.getInstance().playedCircuit.controller.highlightAnnotations(HtmlObjectView.this.object,null);
						PlayingManager.getInstance().engineActivity.showMap(true,true);
					}
				}));
		}
		
		return items;	
	}
	
	public void consumeConfirm()
	{
		// The object is consumed only if the current flipper fragment actually popped; otherwise
		// nothing changes and no event fires.
		if (PlayingManager.getInstance().engineActivity.getCurrentlyShownFlipperFragment().pop(true))
		{
			object.circuit.controller.consumeBagObject(object);
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
	}
	
	/**
	 * Cancel only closes the dialog; OK closes it and then runs consumeConfirm.
	 */
	public void consumeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
		
		builder.setTitle(Settings.getString("jdp_Warning"));
		builder.setMessage(Settings.getString("jdp_ConfirmConsume"));
		builder.setNegativeButton(Settings.getString("jdp_Cancel"),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				dialog.cancel();
			}
			});
		builder.setPositiveButton(Settings.getString("jdp_OK"),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				dialog.cancel();
				consumeConfirm();
			}
			});
		builder.show();
	}
	
	public HtmlObjectView(Context context, BagObject object,boolean fullscreen)
	{
		super(context);
		this.object = object;
		this.fullscreen = fullscreen;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as root attaches the layout's views to this view, so the
		// findViewById calls below can find them.
		inflater.inflate(Settings.getLayoutId("jdp_bagobjecthtml"), this);
		buttons = new ArrayList<Button>();
		backImage = (ImageView)findViewById(Settings.getResourceId("jdp_backimage"));
		savePicture = (Button)findViewById(Settings.getResourceId("jdp_savepicturebutton"));
		savePicture.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					savePictureToLibrary();
				}});
		webView = (WebView)findViewById(Settings.getResourceId("jdp_objectwebview"));
		webViewCont = (ViewGroup)findViewById(Settings.getResourceId("jdp_webviewcont"));
		scrollView = (ScrollView)findViewById(Settings.getResourceId("jdp_scrollroot"));
		rootView = (FrameLayout)findViewById(Settings.getResourceId("jdp_objectrootview"));
		bgImageView = (ImageView)findViewById(R.id.jdp_bgimage);
		noscrollContainer  = (FrameLayout)findViewById(Settings.getResourceId("jdp_noscroll"));
		webView.setBackgroundColor(0xFF000000);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// For zoomable objects the web view container is taken out of its scrolling parent and put
		// in the non-scrolling frame, so the page pans and zooms itself; removeView must come
		// first because a view that still has a parent cannot be added elsewhere.
		if (object.controller.isZoomable())
		{
			webSettings.setBuiltInZoomControls(true);
			noscrollContainer.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.INVISIBLE);
			webView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup)webViewCont.getParent()).removeView(webViewCont);
			noscrollContainer.addView(webViewCont,new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			// Overview mode with a wide viewport makes the page start zoomed out to fit the screen
			// width.
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
		}
		else
		{
			webSettings.setBuiltInZoomControls(false);
			noscrollContainer.setVisibility(View.INVISIBLE);
			scrollView.setVisibility(View.VISIBLE);			
		}
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page scripts reach HtmlObjectJavascriptInterface under the name JeuDePiste, which needs
		// the JavaScript setting enabled above.
		webView.addJavascriptInterface(new HtmlObjectJavascriptInterface(this), "JeuDePiste");
		webView.setWebChromeClient(new WebviewOverlayManager.CommonChromeClient(Settings.getInstance().topActivity()));
		webView.setWebViewClient(new HtmlObjectWebViewClient());
		webView.setBackgroundColor(Color.TRANSPARENT);
		bgImageView.setImageDrawable(Settings.getInstance().getBackgroundScreen0(object.circuit));

		refresh();
	}
	
	/**
	 * Takes the HTML branch only when the HTML is non-empty and lacks the marker no_html; an empty
	 * string, or text containing no_html, shows the object's background image instead.
	 */
	public void refresh()
	{
		File filesDir = Settings.getInstance().getFilesDirectory(object.circuit);
		String html = object.html;
		if ((html.length()>0)&&(html.indexOf("no_html")<0))
		{
			backImage.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			overlayManager = new WebviewOverlayManager(getContext(),rootView,webView,object.circuit,bgImageView);
			
			// The passes run in a fixed order: condition tags are stripped before badges are
			// handled, and video and audio tags are replaced last.
			html = object.circuit.controller.replaceGoldTags(html);
			html = object.circuit.controller.replaceSoundTags(html);
			html = object.circuit.controller.replaceConsumeTags(html);
			html = object.circuit.controller.replaceTags(html);			
			html = object.circuit.controller.fakeNewImagesForAvoidingCache(html);
			html = object.circuit.controller.stripConditionTags(html);
			CircuitController.BadgesResult badgerresult = object.circuit.controller.manageBadges(html);
			// When badges changed the page, their object ids replace the overlay manager's list.
			if (badgerresult.changed)
			{
				html = badgerresult.html;
				overlayManager.objectIds.clear();
				overlayManager.objectIds.addAll(badgerresult.objectIds);
			}
			
			html = object.circuit.controller.replaceVideoTags(html);
			html = object.circuit.controller.replaceAudioTags(html);

			// The pressed and disabled button image URLs are appended as hidden images, so the
			// page refers to them even though nothing on it shows them.
			html += "<img src=\""+Settings.getInstance().getButtonPressedImageProviderUrl(object.circuit)+"\" style=\"display:none\"/>";			
			html += "<img src=\""+Settings.getInstance().getButtonDisabledImageProviderUrl(object.circuit)+"\" style=\"display:none\"/>";
			
			// The overlay images are set up from the original object HTML, not from the rewritten
			// string.
			overlayManager.setupImages(object.html);

			// The scrolling background fills the device height, is pushed down by the header
			// height with a matching negative offset, and is inserted at index 0 so it sits
			// beneath the web view.
			if (overlayManager.bgScroll!= null)
			{
				FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,MeasureUtils.getDeviceHeight());
				fp.setMargins(0, (int)overlayManager.topOverlayHeaderHeight, 0, 0);
				overlayManager.bgScroll.setLayoutParams(fp);
				overlayManager.bgScroll.offsetHeight = -(int)overlayManager.topOverlayHeaderHeight;
				
				webViewCont.addView(overlayManager.bgScroll,0);
			}

			// The map button needs a circuit map, a page map that is allowed and a non-fullscreen
			// view; if the circuit flag is nonzero, the object must also be annotated, and only
			// annotated objects are passed for targeting.
			if ((object.circuit.controller.map != null)&&(!object.controller.cantShowPageMap(object.circuit))&&(!fullscreen)&&((object.circuit.showMapButtonOnlyOnAnnotatedItems==0) || (object.controller.isMapAnnotated())))
			{
				overlayManager.setMapButton(object.controller.isMapAnnotated() ?object: null,null);
			}

			String preparedBody;
			
			int margin = 5;
			
			// Overlay heights are turned into dips with a floor of 5; a bottom overlay of 40 dip
			// gives mt = 40, one of 3 dip gives 5. mt feeds the body's bottom margin, and mb,
			// taken from the top overlay, feeds its top margin.
			int mt = (MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight)>margin) ? MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight) : margin;			
			int mb = MeasureUtils.pixelToDip(overlayManager.topOverlayHeight)>margin ? MeasureUtils.pixelToDip(overlayManager.topOverlayHeight) : margin;
			// btm is the top margin of #rootpt: 15, or 95 when there is a top overlay; zoomable
			// pages set every margin to 0.
			int btm= 15;
			// leave room for the top overlay
			if (overlayManager.topOverlay)
				btm = 95;
			if (object.controller.isZoomable())
			{
				btm = mb = mt = margin = 0;
			}
			// The font-size percentage scales text by the display density ratio.
			preparedBody = "<style type=\"text/css\">#rootpt { margin:"+btm+"px "+margin+"px "+margin+"px "+margin+"px; }</style><body style=\"font-size:"+Misc.getDensityBitmapDisplayRatioPercent(getResources())+"%;margin-left:auto;margin-right:auto;margin-top:"+mb+"px; margin-bottom="+mt+"px;align:center;background-color:transparent;\"><div id=\"rootpt\" style=\"align:center\">" + html + "</div><div id=\"bottomPageId\"></div></body>";			
			html = preparedBody;
			
			WebSettings webSettings = webView.getSettings();			

			WebSettings.LayoutAlgorithm algo = WebSettings.LayoutAlgorithm.SINGLE_COLUMN;
			webSettings.setLayoutAlgorithm(algo);
			// On charge cette page
			html = Settings.getInstance().getHtmlHead(object.circuit,false,object.circuit.controller.getCssFilesUrls(),object.controller.isZoomable()) + html;
			
			// Only non-zoomable pages are monitored, which matches the checks in onPageFinished
			// and onWindowFocusChanged.
			if (!object.controller.isZoomable())
				overlayManager.monitorWebView(webViewCont);
			// Relative URLs in the page resolve against a content URI built from the package base
			// and the circuit files directory.
			webView.loadDataWithBaseURL("content://"  + AppManager.PACKAGE_BASE + filesDir.getPath()+"/", html, "text/html", "utf-8", "");
		}
		else
		{
			backImage.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			backImage.setImageDrawable(object.controller.getObjectBackground());
		}
		// In the HTML branch this tests the rewritten page; otherwise it tests the object's
		// original HTML.
		if (html.indexOf("can_be_saved")>=0)
		{
			savePicture.setVisibility(View.VISIBLE);
		}
		else
			savePicture.setVisibility(View.GONE);
	}

	@Override
    protected void onAttachedToWindow()
	{
          super.onAttachedToWindow();
      }
	
	 @Override
	    protected void onDetachedFromWindow()
	 {
	          super.onDetachedFromWindow();
	          // The overlay manager is destroyed on detach, but only if a refresh created one.
	          if (overlayManager!=null)
	        	  	overlayManager.destroy();
	      }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Focus handling runs only when the window gains focus, an overlay manager exists and the
		// page is not zoomable.
		if (hasFocus && (overlayManager!=null) && (webViewCont!=null)&&(!object.controller.isZoomable()))
			overlayManager.focusGained(webViewCont);
	}

	private class HtmlObjectWebViewClient extends WebViewClient
	{
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	if (!object.controller.isZoomable())
	    		overlayManager.checkWebViewSize(webViewCont);
	    }
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	// URL handling goes to Misc with the hosting activity; a true result stops the WebView
	    	// from loading the URL itself.
	    	return Misc.shouldOverrideUrlLoading(Misc.getActivity(HtmlObjectView.this),view,url);
	    }
	}
	
	protected void savePictureToLibrary()
	{
		// The result comes back later through permissionResult, which saves only for this request
		// code and only if permission was granted.
		PlayingManager.getInstance().engineActivity.permissionsManager.requestWriteExternalStoratePermission(PermissionsManager.HTML_OBJECT_PERMISSION_CODE, this);
	}
	
	@Override
	public void permissionResult(int requestCode, boolean granted)
	{
		if ((requestCode ==  PermissionsManager.HTML_OBJECT_PERMISSION_CODE)&&(granted))
			savePictureToLibraryOK();
	}
	
	protected void savePictureToLibraryOK()
	{
        // The object's background drawable is cast to BitmapDrawable, and its bitmap is saved
        // along with object.asset.
        Misc.savePictureToLibrary(getContext(),((BitmapDrawable)object.controller.getObjectBackground()).getBitmap(), object.asset, true);
	}

	protected Activity getActivity()
	{
		return(Misc.getActivity(this));
	}

	@Override
	public void gotVisible()
	{
		// Reapplies badges to the page each time the view becomes visible.
		if ((webView != null)&&(object!=null)&&(overlayManager!=null))
			overlayManager.setBadges(webView,object.circuit);
	}

	@Override
	public void gotInvisible()
	{
		// Pauses every video and audio element on the page through JavaScript, so media stops
		// playing while the view is hidden.
		webView.loadUrl("javascript:var vids = document.getElementsByTagName('video'); for( var i = 0; i < vids.length; i++ ){vids.item(i).pause()};var audios = document.getElementsByTagName('audio'); for( var i = 0; i < audios.length; i++ ){audios.item(i).pause()};");
	}
}
