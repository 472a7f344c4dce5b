/*
 * Draws one circuit row in one of two modes: a full-width banner image fetched from the server, or
 * a classic layout with thumbnail, title, description and an action button. setCircuit picks the
 * mode and resets each child's visibility, so a recycled row keeps nothing from its previous
 * circuit; rebinding to the same circuit ID returns at once. The row height is kept in
 * wantedHeight and wantedWidthRatio and applied by setHeight on attach, after a width change, and
 * on each bind. An optional linking BagObject decides where the thumbnail comes from and drives
 * the map pointer and distance widget.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.oblavan.base.AppManager;
import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ReassembledImageFactory;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.def.R;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.components.ImageAndLegendView;
import com.oblavan.utils.Debug;

public class GameRowView extends RelativeLayout {
	
	/**
	 * When true, a trace of the bind steps builds up in debugTest and is written into the
	 * description text.
	 */
	static boolean DEBUG_LOAD_IMAGES = false;
	
    FetchableImageView thumbnail;
    FetchableImageView cellBanner;
    ProgressBar cellBannerWait;
    TextView title;
    TextView resume;
    ImageButton circuitAction;
    ImageAndLegendView viewOnMap;
    /**
     * Actions for the bound circuit; its circuit ID is also what setCircuit compares to skip
     * rebinding the same circuit.
     */
    CircuitActions actions;
    
    String debugTest = "";
    
    ButtonRow row = null;
    
    /**
     * In classic mode, a height in dip; in banner mode, the banner image's height, used together
     * with wantedWidthRatio.
     */
    int wantedHeight = AppManager.LIST_CIRCUIT_CELL_HEIGHT;
    /**
     * In banner mode, the banner image's width; -1 selects the fixed dip height of classic mode.
     */
    float wantedWidthRatio = -1;
	
	public GameRowView (Context context, AttributeSet attrs ) {
		super(context, attrs);
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Settings.getLayoutId(AppManager.CIRCUIT_CELL_LAYOUT), this,true);

        thumbnail = (FetchableImageView)findViewById(R.id.jdp_icon);
        cellBanner = (FetchableImageView)findViewById(R.id.jdp_cellbanner);
        cellBannerWait = (ProgressBar)findViewById(R.id.jdp_cellbannerwait);

        title = (TextView)findViewById(R.id.jdp_toptext);
        resume = (TextView)findViewById(R.id.jdp_bottomtext);
        circuitAction = (ImageButton)findViewById(R.id.jdp_actionbutton);
        viewOnMap = (ImageAndLegendView)findViewById(R.id.jdp_viewonmap);
	}
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setHeight does nothing while there are no layout params, which is common before attach,
        // so the stored height is applied here.
        setHeight(wantedHeight, wantedWidthRatio);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A banner row's height follows its width, which is known only once the row is laid out.
        // It is set after this layout pass, which would drop a layout request made within it.
        if (w != oldw && wantedWidthRatio > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    setHeight(wantedHeight, wantedWidthRatio);
                }
            });
        }
    }

	/**
	 * Stores both values first, so onAttachedToWindow and onSizeChanged can reapply them later.
	 * The layout params are reassigned only when the pixel height changes, which avoids a needless
	 * relayout.
	 */
	private void setHeight(int requestedHeight, float wantedWidthRatio) {
		this.wantedHeight = requestedHeight;
		this.wantedWidthRatio = wantedWidthRatio;
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp!=null) {

			int px = 0;
			if (wantedWidthRatio>0) {
				// Keeps the banner's aspect ratio: a 400x100 banner in a 1080 px wide row gives
				// 100 * 1080 / 400 = 270 px. Before the first layout getWidth() is 0, which gives
				// 0 until onSizeChanged recomputes the height with the real width.
				px = (int) ((float) wantedHeight * getWidth() / wantedWidthRatio);
			}
			else
			{
				px = MeasureUtils.dipToPixel(requestedHeight);
			}

			if (lp.height!=px) {
				lp.height = px; 
				setLayoutParams(lp);
			}
		}
	}
	
	public void setCircuit(final CircuitShort c, final BagObject linkingBagObject)
	{
		if (c==null) {
			if (Debug.isDebugBuild()) {
				Debug.log("ERROR", "Unexpected error c=null");
			}
			return;
		}
		
		if (DEBUG_LOAD_IMAGES) {
			debugTest = "c="+c.ID+" " + debugTest;
		}

		// The same circuit is already bound, for example when getView is called again for this
		// row, so nothing is redone and any image loads in progress keep running.
		if (actions!=null && actions.circuit.ID == c.ID) {
			if (DEBUG_LOAD_IMAGES) {
				debugTest = "xs "+debugTest;
				resume.setText(debugTest);
			}
			return;
		}
		
		actions = new CircuitActions(c, -1);
		
		// Cancels a pending thumbnail fetch from the previous circuit and shows the placeholder,
		// so a late result or an old image does not appear on this circuit.
		thumbnail.cancel();
		Settings.getInstance().drawableManager.setImageDrawable(thumbnail,getResources().getDrawable(R.drawable.jdp_nullimage));
		if (Debug.isDebugBuild()) {
			Debug.logDebugOnly("JDP_DYNLOADIMAGES", "circuit "+c.ID+" v="+this+" image="+thumbnail+" set to jdp_nullimage");
		}
		{
			// Both widgets start hidden; the classic branch shows them again when they apply.
			cellBannerWait.setVisibility(View.GONE);

			viewOnMap.setVisibility(View.INVISIBLE);
			circuitAction.setVisibility(View.INVISIBLE);
			
			// Banner mode needs both a known banner size and the parameter that enables banner
			// images.
			if (c.getPortalCellBannerSize()!=null && ParamsManager.getInstance().SHOW_PORTAL_CELL_BANNER_IMAGES_IF_AVAILABLE()) {
				setBackgroundDrawable(null);
				setBackgroundColor(0);

				cellBanner.setVisibility(View.VISIBLE);
				// In banner mode the banner covers the row, and the classic views are hidden but
				// still take up space.
				thumbnail.setVisibility(View.INVISIBLE);
				title.setVisibility(View.INVISIBLE);
				resume.setVisibility(View.INVISIBLE);
				cellBannerWait.setVisibility(View.VISIBLE);
				
				if (DEBUG_LOAD_IMAGES) {
					debugTest = "[b..="+c.portalCellBanner+"] "+debugTest;
				}

				cellBanner.setImage(CircuitDownloader.serverBaseUrlString + c.portalCellBanner, cellBannerWait);
				// The size's y is the banner height and x its width, which become wantedHeight and
				// wantedWidthRatio.
				setHeight((int) c.getPortalCellBannerSize().y, (float) c.getPortalCellBannerSize().x);
			}
			else
			{
				setBackgroundDrawable(new BitmapDrawable(ReassembledImageFactory.getInstance().getListCircuitCellBackgroundImage(null)));
				setHeight(AppManager.LIST_CIRCUIT_CELL_HEIGHT, -1);
				
				// Stops a banner load from an earlier binding so it cannot show up on this classic
				// row.
				cellBanner.cancelCurrentImageLoad();
				cellBanner.setVisibility(View.GONE);

				thumbnail.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				resume.setVisibility(View.VISIBLE);

				// The thumbnail source is chosen in order: a bundled drawable for special buttons,
				// the linking circuit's assets, the local assets of an owned and downloaded
				// circuit, or else a server fetch.
				if (!c.icon.equals(""))  {
					if (c.isSpecialButtonFakeCircuit()) { // only works for drawables 
						Drawable d = Settings.getDrawableOrNull(c.icon);
						if (DEBUG_LOAD_IMAGES) {
							debugTest = "[i="+c.icon+"] "+debugTest;
						}
						thumbnail.cancel();
						Settings.getInstance().drawableManager.setImageDrawable(thumbnail, d);
					}
					else if (linkingBagObject!=null) {
						// The icon is looked up in the linking object's circuit rather than in c;
						// if it is not found there, the image is fetched from the server.
						Drawable d = Settings.getInstance().getCircuitDrawable(linkingBagObject.circuit,c.icon);
						if (d!=null) {
							if (Debug.isDebugBuild()) {
								Debug.logDebugOnly("JDP_DYNLOADIMAGES", "circuit "+c.ID+" v="+this+" image="+thumbnail+" set to embedded drawable "+d);
							}
							if (DEBUG_LOAD_IMAGES) {
								debugTest = "[i="+c.icon+"] "+debugTest;
							}
							thumbnail.cancel();
							Settings.getInstance().drawableManager.setImageDrawable(thumbnail, d);
						}
						else
						{
							if (Debug.isDebugBuild()) {
								Debug.logDebugOnly("JDP_DYNLOADIMAGES", "circuit "+c.ID+" v="+this+" image="+thumbnail+" fetchDrawableOnThread "+c.icon);
							}
							if (DEBUG_LOAD_IMAGES) {
								debugTest = "[i..="+c.icon+"] "+debugTest;
							}
							thumbnail.setImage(CircuitDownloader.serverBaseUrlString + c.icon, null);
						}
					}
					else if (Settings.getInstance().isCircuitOwnedAndDownloaded(c.ID)) {
						// The circuit's own assets are used first; a null result falls back to the
						// server fetch.
						Drawable d = Settings.getInstance().getCircuitDrawable(c,c.icon);
						if (d!=null) {
							if (Debug.isDebugBuild()) {
								Debug.logDebugOnly("JDP_DYNLOADIMAGES", "circuit "+c.ID+" v="+this+" image="+thumbnail+" set to embedded drawable "+d);
							}
							if (DEBUG_LOAD_IMAGES) {
								debugTest = "[i="+c.icon+"] "+debugTest;
							}
							thumbnail.cancel();
							Settings.getInstance().drawableManager.setImageDrawable(thumbnail, d);
						}
						else
						{
							if (Debug.isDebugBuild()) {
								Debug.logDebugOnly("JDP_DYNLOADIMAGES", "(should never happen) circuit "+c.ID+" v="+this+" image="+thumbnail+" fetchDrawableOnThread "+c.icon);
							}
							if (DEBUG_LOAD_IMAGES) {
								debugTest = "[i..="+c.icon+"] "+debugTest;
							}
							thumbnail.setImage(CircuitDownloader.serverBaseUrlString + c.icon, null);
						}
					}
					else
					{
						if (Debug.isDebugBuild()) {
							Debug.logDebugOnly("JDP_DYNLOADIMAGES", "circuit "+c.ID+" v="+this+" image="+thumbnail+" fetchDrawableOnThread "+c.icon);
						}
						if (DEBUG_LOAD_IMAGES) {
							debugTest = "[i..="+c.icon+"] "+debugTest;
						}
						thumbnail.setImage(CircuitDownloader.serverBaseUrlString + c.icon, null);
					}
				}
				else
				{
					thumbnail.setVisibility(View.INVISIBLE);
				}

				title.setText(c.title);
				// Newlines become spaces and HTML markup is reduced to plain text before display.
				String s = Html.fromHtml(c.description.replace('\n', ' ')).toString();
				resume.setText(s);
				if (DEBUG_LOAD_IMAGES) {
					debugTest = "xe " + debugTest;
					resume.setText(debugTest);
				}

				{
					final TextView fResume = resume;
					fResume.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// Caps the line count to what fits in the current height, for example
							// 60 px / 20 px per line = 3 lines.
							int numMaxLines = fResume.getHeight() / fResume.getLineHeight();
							fResume.setMaxLines(numMaxLines);   // Layout is managed in the main thread, no need for code sync 
						}
					});
				}
				
				// Link and special button rows get neither the action button nor the map widget.
				if (c.isSpecialLinkCircuit() || c.isSpecialButtonFakeCircuit()) {
					viewOnMap.setVisibility(View.GONE);
					circuitAction.setVisibility(View.GONE);
				}
				else
				{

					viewOnMap.setVisibility(View.GONE);
					circuitAction.setVisibility(View.VISIBLE);
					
					// The map widget shows only when the linking object's controller marks the map
					// as annotated and can show either a pointer or a distance.
					if (linkingBagObject!=null && (linkingBagObject.controller.canShowMapPointer() || linkingBagObject.controller.canShowMapDistance()) && linkingBagObject.controller.isMapAnnotated()) {
						viewOnMap.setVisibility(View.VISIBLE);

						if (linkingBagObject.controller.canShowMapPointer()) {
							viewOnMap.setImageDrawable(getResources().getDrawable(R.drawable.jdp_viewonmap));
							viewOnMap.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// A tap highlights this object's annotations in the circuit
									// being played and then opens the map.
									PlayingManager.getInstance().playedCircuit.controller.highlightAnnotations(linkingBagObject, null);
									PlayingManager.getInstance().engineActivity.showMap(true, true);
								}
							});
						}
						else
						{
							viewOnMap.setImageDrawable(null);
							viewOnMap.setOnClickListener(null);
						}

						if (linkingBagObject.controller.canShowMapDistance()) {
							viewOnMap.setLegendText(linkingBagObject.circuit.controller.getDistanceText(linkingBagObject, null));
						}
						else
						{
							viewOnMap.setLegendText("");
						}

					}

					
					// The button's image and its click behaviour both come from the CircuitActions
					// built for this circuit at the start of the bind.
					circuitAction.setImageDrawable(actions.getActionDrawable(true));
					circuitAction.setOnClickListener(actions.getActionClickListener());
				}
			}
		}
	}
	
}
