/*
 * Shows one game's portal page: title, HTML description with tappable links, icon and header
 * image, an action button, and a map button tied to a bag object. The constructor wraps the
 * CircuitShort in CircuitActions and may ask the web service for an update check and fresh short
 * info. It then calls Inflate before updateUI, because updateUI writes into the views that Inflate
 * looks up. When short info arrives, circuitShortInfoResult swaps actions.circuit and reruns
 * updateUI. Play, update, restart and delete go through dialogs and end in CircuitActions or
 * Settings, and subclasses change the layout through getLayoutIdStr.
 */
package com.oblavan.base.components.portal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.PopupManager;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.components.BackgroundScrollView;
import com.oblavan.furetutils.components.ImageAndLegendView;
import com.oblavan.utils.JDPEventLogger;

import java.util.ArrayList;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class GameView extends LinearLayout implements WebSerivceManager.CircuitShortInfoResult {
	
	TextView title;
	TextView description;
	FetchableImageView header;
	FetchableImageView icon;
	ImageAndLegendView viewOnMapButton;
	ImageAndLegendView actionButton;	
	ViewGroup content;
	ViewGroup contentContainer;
	BackgroundScrollView bgScroll = null;
    /**
     * When set and its map is annotated, the Localize button highlights this object on the played
     * circuit's map; otherwise that button is hidden.
     */
    protected BagObject linkingBagObject = null;
    /**
     * When non-empty, clicking the action button first records this id against the circuit ID in
     * the played circuit's circuitJoinIds and saves progress.
     */
    protected String joinId = "";
    /**
     * A positive value marks the page as shown from a linked circuit, as read by
     * isInterruptedCircuitDescription.
     */
    protected int fromCircuitLinkId = -1;
    FlipperActivity activity;
	CircuitActions actions;
	protected SearchDownloader searchDownloader;
    /**
     * When true, clicking an owned, downloaded circuit first asks whether to play or update.
     */
    protected boolean playOrUpdate;
    protected int fromPlayerId;
	
	public GameView(Context context, CircuitShort circuit, boolean popupWarnings, int fromPlayerId, BagObject linkingBagObject, boolean isLoadingForNeedingRefresh, String joinId, int fromCircuitLinkId) {
		super(context);
        this.joinId = joinId;
        this.fromCircuitLinkId = fromCircuitLinkId;
		this.linkingBagObject = linkingBagObject;
		this.playOrUpdate = popupWarnings;
        this.playOrUpdate = false; // the play-or-update prompt is always disabled
        this.fromPlayerId = fromPlayerId;
		// activity stays null for any other context; delete then falls back to the engine
		// activity's current fragment.
		if (FlipperActivity.class.isAssignableFrom(context.getClass()))
		{
			activity = (FlipperActivity) context;
		}
		
		actions = new CircuitActions(circuit, this.fromPlayerId);
        
        if (actions.circuit != null)
		{
			// Only a circuit stored locally has a copy to check for updates; the check is started
			// with no result callback.
			if (Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID))
			{
				Circuit ownedCircuit = Settings.getInstance().loadCircuit(actions.circuit.ID);
                if (ownedCircuit != null)
				{
					WebSerivceManager.getInstance().circuitCheckUpdate(ownedCircuit, null);
				}
			}
			// request more info for this circuit:
            if (isLoadingForNeedingRefresh)
			{
				WebSerivceManager.getInstance().circuitGetShortInfo(actions.circuit.ID, this);
			}
		}	
		Inflate();
		updateUI();
	}
	
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems()
	{
		ArrayList<SideMenuTabActivity.DrawerMenuItem> items = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
        // A circuit not owned gets an empty list. Restart needs the circuit downloaded, update
        // only needs ownership, and delete also excludes the ID returned by
        // getSingleGameID(false).
        if (Settings.getInstance().isCircuitOwned(actions.circuit.ID))
		{
			if (Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID))
			{
				if (AppManager.SHOW_PORTAL_MENU_RESTART)
				{
					items.add(new SideMenuTabActivity.DrawerMenuItem("jdp_optionrestart", Settings.getString("jdp_Restart"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
						@Override
						public void perform() {
							restartDialog();
						}
					})); 
				}
			}
            if (AppManager.SHOW_PORTAL_MENU_UPDATE)
			{
				items.add(new SideMenuTabActivity.DrawerMenuItem("jdp_optionupdate", Settings.getString("jdp_Update"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
					@Override
					public void perform() {
						updateDialog();
					}
				})); 
			}
            if (Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID) && AppManager.SHOW_PORTAL_MENU_DELETE && AppManager.getInstance().getSingleGameID(false) != actions.circuit.ID)
			{
				items.add(new SideMenuTabActivity.DrawerMenuItem("jdp_optiondelete", Settings.getString("jdp_Delete"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
					@Override
					public void perform() {
						deleteDialog();
					}
				})); 
			}
		}
		return items;
	}
	
	protected void play()
	{
		Circuit playedCircuit =null;

		if( actions.circuit!=null)
		{ 
			playedCircuit =  Settings.getInstance().loadCircuit(actions.circuit.ID);		
		}else playedCircuit=null;
		
		// check if there is a potential update:
		if (playedCircuit != null && playedCircuit.controller.updateAvailable > 0 && !Settings.getInstance().isCircuitUpdateAlreadyShown(playedCircuit.ID))
		{
			// The circuit is marked as shown before the dialog opens, so even dismissing the
			// dialog counts as shown.
			Settings.getInstance().circuitUpdateShown(playedCircuit.ID);
			AlertDialog.Builder altBld = new AlertDialog.Builder(Settings.getInstance().topActivity());
			altBld.setTitle("");
			altBld.setMessage(Settings.getString("jdp_CircuitPlayUpdateAvailable"));
			altBld.setNegativeButton(Settings.getString("jdp_Play"), new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		        	 JDPEventLogger.getInstance().addEvent("Update refused, when play");
		        	 dialog.cancel();
		        	 playCircuit();
		         }
		      	});
			altBld.setPositiveButton(Settings.getString("jdp_Update"), new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		        	 JDPEventLogger.getInstance().addEvent("Update accepted, when play");
		        	 dialog.cancel();
		        	 update();
		         }
		      	});
			altBld.show();
		}
		else
			playCircuit();
	}
    
    protected void playCircuit() {
        actions.actionPlay();
    }

	
	protected void download()
	{
		actions.actionDownload();
	}
	
	
	public void restartDialog()
	{
		PopupManager.getInstance().showRestartWarning(Settings.getInstance().topActivity(), null, new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	 restart();
	         }
	      });	
	}
	
	protected void restart()
	{
        actions.actionRestart();
    }

	
	public void updateDialog()
	{
		// With this flag set, no warning dialog is shown and the update starts at once.
		if (!AppManager.KEEP_PROGRESS_CHECK_WHEN_UPDATE_CIRCUIT)
		{
			PopupManager.getInstance().showUpdateWarning(Settings.getInstance().topActivity(), null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					update();
				}
			});	
		}
		else
		{
			update();
		}
	}
	
	/**
	 * An update is just a new download through CircuitActions.
	 */
	protected void update()
	{
		download();
	}
	
	public void deleteDialog()
	{	
		PopupManager.getInstance().showDeleteWaning(Settings.getInstance().topActivity(), null, new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	delete();
	         }
	      });	
	}
	
	protected void delete()
	{
        JDPEventLogger.getInstance().addEvent("Ask for circuit " + actions.circuit.ID + "deletion");
        Settings.getInstance().deleteCircuit(actions.circuit.ID);
		
		// Notifications
		Intent it = new Intent();
		it.setAction("com.oblavan.base.LIBRARY_CHANGED");
        // With a FlipperActivity, the library-change broadcast is sent and the page pops; without
        // one, the engine's current fragment pops and OBJECT_CHANGED is fired instead.
        if (activity != null)
		{
			activity.sendBroadcast(it);
			activity.pop(true);
		}
		else
		{
            if (PlayingManager.getInstance().engineActivity != null)
			{
				PlayingManager.getInstance().engineActivity.getCurrentlyShownFlipperFragment().pop(true);
			}
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
	}
	
	/**
	 * Returns false and clears the image when the resource name is empty. A downloaded circuit
	 * takes the drawable from local storage; otherwise the image loads from the server base URL
	 * plus "/" plus the name, so "h.png" loads from base + "/h.png".
	 */
	protected boolean fetchImageView(FetchableImageView imgView, String circuitResourceName)
	{
		boolean result = false;
		if (!circuitResourceName.equals(""))
		{
            if (Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID))
			{
				imgView.setImageDrawable(Settings.getInstance().getCircuitDrawable(actions.circuit, circuitResourceName));							
			}
			else
			{
                String url = CircuitDownloader.serverBaseUrlString + "/" + circuitResourceName;
				imgView.setImage(url, null);
			}
			result = true;	
		}
		else
		{
			imgView.setImageDrawable(null);
		}
		return result;
	}

	/**
	 * Needs the views found by Inflate; it reruns each time fresh short info arrives.
	 */
	public void updateUI()
	{
		title.setText(actions.circuit.title);
		// keep HTML tags
		description.setText(Html.fromHtml(actions.circuit.description.replace("\n", "<br>")));
		BetterLinkMovementMethod.linkifyHtml(this.description);
		
		// Images
		fetchImageView(icon, actions.circuit.icon);
		
		boolean hasHeader = fetchImageView(header, actions.circuit.headerImage);
		// The header takes no space when the circuit has no header image name.
		header.setVisibility(hasHeader?View.VISIBLE:View.GONE);
		
		// Action button
		if (actionButton != null) 
		{
			actionButton.setLegendText(actions.getActionText());
		}
	}

    /**
     * With playOrUpdate false, this goes straight to play and its one-time update prompt.
     */
    protected void clickOwnedAndDownloadedcircuit() {
        if (playOrUpdate) {
            AlertDialog.Builder altBld = new AlertDialog.Builder(getContext());
            altBld.setMessage(Settings.getString("jdp_CircuitLinkPlayOrUpdate"));
            altBld.setNegativeButton(Settings.getString("jdp_Play"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    play();
                }
            });
            altBld.setPositiveButton(Settings.getString("jdp_Update"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    update();
                }
            });
            altBld.show();
        }
        else
            play();
    }

	/**
	 * This is the views containing:
	 * - Title
     * - Actions buttons
	 * - Description
	 * - Header viewer.
	 */

	public void Inflate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The layout name comes from getLayoutIdStr, so a subclass can supply its own design with
		// the same view ids.
		inflater.inflate(Settings.getLayoutId(getLayoutIdStr()), this);
		description = (TextView) this.findViewById(Settings.getResourceId("jdp_description"));
		description.setClickable(true);
        
		title = (TextView) this.findViewById(Settings.getResourceId("jdp_title"));
		icon = (FetchableImageView) this.findViewById(Settings.getResourceId("jdp_icon"));
		header = (FetchableImageView) this.findViewById(Settings.getResourceId("jdp_header"));
		viewOnMapButton = (ImageAndLegendView) this.findViewById(Settings.getResourceId("jdp_viewonmap"));
		actionButton = (ImageAndLegendView) this.findViewById(Settings.getResourceId("jdp_action"));
		contentContainer = (ViewGroup) this.findViewById(Settings.getResourceId("jdp_content_container"));
		content = (ViewGroup) this.findViewById(Settings.getResourceId("jdp_content"));
		int padding = MeasureUtils.dipToPixel(AppManager.GAME_PAGE_MARGIN);
		content.setPadding(padding, padding, padding, padding);
		// Hide the localize button if not annotated
		if (linkingBagObject != null)
		{
			if (linkingBagObject.controller.isMapAnnotated())
			{
				viewOnMapButton.setImageDrawable(Settings.getDrawable("jdp_circuitmapbutton"));
				viewOnMapButton.setLegendText(Settings.getString("jdp_Localize"));
                viewOnMapButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						PlayingManager.getInstance().playedCircuit.controller.highlightAnnotations(GameView.this.linkingBagObject,null);
                        PlayingManager.getInstance().engineActivity.showMap(true, true);
                    }
				});	
			}
			else
			{
				viewOnMapButton.setVisibility(View.GONE);
			}
		}
		else
		{
			viewOnMapButton.setVisibility(View.GONE);
		}
		
		// Action button
		actionButton.setImageDrawable(actions.getActionDrawable(false));
		actionButton.setLegendText(actions.getActionText());
        actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // The join id is saved before the play or download action starts, and only when a
                // circuit is being played.
                if (GameView.this.joinId != null && GameView.this.joinId.length()>0 && PlayingManager.getInstance().playedCircuit != null && GameView.this.actions != null && GameView.this.actions.circuit != null) {
                    PlayingManager.getInstance().playedCircuit.controller.circuitJoinIds.put(GameView.this.joinId, new Integer(GameView.this.actions.circuit.ID));
                    PlayingManager.getInstance().savePlayedCircuitProgress();
                }
				// Owned and downloaded circuits play or update; any other circuit runs the default
				// action, such as a download.
				if (Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID))
                    clickOwnedAndDownloadedcircuit();
				else
				{
					// download
					actions.defaultAction();
				}
			}
		});	
		
		bgScroll = new BackgroundScrollView(getContext(), Settings.getDrawable("jdp_bgscrolltop"), Settings.getDrawable("jdp_bgscrollmiddle"), Settings.getDrawable("jdp_bgscrollbottom"));
		
		// Index 0 puts the scroll background behind the other children of the container.
		contentContainer.addView(bgScroll, 0);
		
	    // The listener is never removed, so the header and background are resized on every layout
	    // pass.
	    content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	    { 
	      @Override 
	      public void onGlobalLayout()    
	      { 
				if (header.getDrawable() != null)
				{
					// set better height for header.
					int headerWidth = header.getDrawable().getIntrinsicWidth();
					int headerHeight = header.getDrawable().getIntrinsicHeight();
					int realWidth = header.getMeasuredWidth();
					
					ViewGroup.LayoutParams params = header.getLayoutParams();
					// The height keeps the image's aspect ratio at the measured width; for an
					// 800x400 drawable in a view 360 pixels wide, the height becomes 360 * 400 /
					// 800 = 180.
					params.height = (int) ((float) realWidth * headerHeight / headerWidth);
					header.setLayoutParams(params);
				}
	    	  int contentHeight = content.getMeasuredHeight();
	    	  
	    	  // size the scroll background to fit the content
	    	  if (bgScroll  != null)
	    	  {
	    		  // The background is asked for a height of at least the content height plus 50dp,
	    		  // matching the parent width.
	    		  int finalHeight = bgScroll.getBestHeightForMinHeight(contentHeight + MeasureUtils.dipToPixel(50), ViewGroup.LayoutParams.MATCH_PARENT);
		      		ViewGroup.LayoutParams params = bgScroll.getLayoutParams(); 
		      		params.height = finalHeight;   
		      		
		      		bgScroll.setLayoutParams(params);
	    	  }
	      } 
	    }); 
	}
	
	/**
	 * Returns true if the description is displayed for a linked circuit.
	 */
	public boolean isInterruptedCircuitDescription()
	{
		return fromCircuitLinkId > 0;
	}
	
	@Override
	public void circuitShortInfoResult(CircuitShort circuit) {
		if (circuit != null)
		{
			// just update actions circuit:
			actions.circuit = circuit;
			// only update UI
			updateUI();
		}
	}
	
	/**
	 * To overwrite in subclass to provide a new xml design
	 */
	protected String getLayoutIdStr()
	{
		// Base layout name, resolved through Settings.getLayoutId.
		return "jdp_game";
	}
}
