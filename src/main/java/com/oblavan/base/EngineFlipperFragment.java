/*
 * Keeps a stack of riddle, riddle-context, HTML object and game views in the inherited flipper,
 * and keeps a NavBarView's buttons in step with whichever view is on top. Navigation goes through
 * the base class's push, pop and backToIndex: showRiddle unwinds to index 0 before pushing, while
 * showObject returns to an object's view if it is already in the stack. activityVisible and
 * riddleToShow let a riddle requested while paused be shown on the next onResume. _visibleView
 * records which top view was last sent gotVisible, so each change of top view sends one
 * gotInvisible/gotVisible pair. Most methods read playedCircuit and engineActivity from the
 * PlayingManager singleton.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblavan.base.components.VisibilityEventInterface;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.riddles.RiddleContextView;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.DynamicListManager;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.utils.Debug;

import java.util.ArrayList;

public class EngineFlipperFragment extends FlipperFragment implements ApplicationNotifiable
{	
	/**
	 * Kind ids for fragments; the base getFragmentId returns 0, which none of these use, and the
	 * id is passed to a riddle controller's played call.
	 */
	public static int BAG_FRAGMENT_ID = 2;
	public static int MAP_FRAGMENT_ID = 3;
	
	public static int RIDDLE_FRAGMENT_ID=1;
	public static int OFFLINE_MAP_FRAGMENT_ID=4;
	/**
	 * Unregistered in onDestroyView only when non-null; the empty registerReceiver here leaves it
	 * null unless an override assigns it.
	 */
	protected ActivityReceiver receiver;
	
	/**
	 * True between onResume and onPause; while false, showRiddle stores the riddle instead of
	 * showing it.
	 */
	protected boolean activityVisible=false;
	/**
	 * Only the latest riddle requested while paused is kept; onResume shows it and then clears it.
	 */
	protected CircuitRiddle riddleToShow=null;
	
	/**
	 * Hook run by onActivityCreated before the base class's setup; it does nothing here.
	 */
	protected void registerReceiver()
	{
	}
	
	@Override
	public void initNavBar(NavBarView navBar)
	{
		super.initNavBar(navBar);
		
		Settings.initEngineNavBar(navBar);
		
		// The riddles-list button is added only when the played circuit's showRiddlesList is
		// positive; a null circuit only logs an error and adds nothing.
		if(canShowNavBarRiddlesList())
		{
			if(PlayingManager.getInstance().playedCircuit==null)
			{
				Debug.error("WTF", "playedCircuit=null");
			}
			else
			{
				if(PlayingManager.getInstance().playedCircuit.showRiddlesList>0)
				{
					navBar.addImageButton(Settings.getDrawable("jdp_navbarriddlesbutton"), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							PlayingManager.getInstance().engineActivity.showRiddlesMenu();
						}

					}, false, false, "riddlesbutton");				
				}
			}
		}
		
		if(!canShowNavBarOptions())
			navBar.hideMenuButton();
	}
	
	public void updateNavBarBackButtonFirstTab(NavBarView navBar)
	{
		// Chooses between the back button, a starting-circuit button and a portal button. For
		// example, when canPop() is true, both flags end false, so the back button stays and only
		// the portal rule below can add a button.
		boolean canShowStartingCircuitButton=true;
		boolean canShowPortalButton=false;
		
		navBar.showBackButton();
		// Hidden first so a button from an earlier call does not stay; it is added again below
		// only if still wanted.
		navBar.showButtonWithTag("backtostartingcircuit", false);		

		// Off the first tab with BACK_GAME_PASS_THROUGH_FIRST_TAB set, back must lead toward the
		// first tab, so neither replacement button is offered.
		if(canPop() || (!PlayingManager.getInstance().engineActivity.isFragmentThefirstTab(EngineFlipperFragment.this) && AppManager.BACK_GAME_PASS_THROUGH_FIRST_TAB))
		{
			canShowStartingCircuitButton=false;
			canShowPortalButton=false;
		}
		else
		{
			// Any one of the three flags turns the portal flag on. The starting-circuit flag
			// follows it unless DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED is set, in which case
			// it stays true.
			canShowPortalButton=ParamsManager.getInstance().DONT_GO_BACK_TO_PORTAL();
			
			if(ParamsManager.getInstance().DONT_SHOW_EXIT_TO_PORTAL_BUTTON_IN_NAVBAR())
				canShowPortalButton=true;
			
			if(ParamsManager.getInstance().ALWAYS_SHOW_BACK_TO_PORTAL_BUTTON())
				canShowPortalButton=true;
			
			if(!ParamsManager.getInstance().DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED())
				canShowStartingCircuitButton=canShowPortalButton;
		}
				
		if(ParamsManager.getInstance().ALWAYS_SHOW_BACK_TO_PORTAL_BUTTON() && !ParamsManager.getInstance().DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED())
		{
			// When no starting-circuit button will be shown and
			// SHOW_EXIT_TO_PORTAL_BUTTON_WHEN_BACK_BUTTON_SHOWN_IN_NAVBAR is off, the portal
			// button is hidden instead of added.
			if(canShowStartingCircuitButton==false && !ParamsManager.getInstance().SHOW_EXIT_TO_PORTAL_BUTTON_WHEN_BACK_BUTTON_SHOWN_IN_NAVBAR())
				navBar.showButtonWithTag("backtoportal", false);
			else
				navBar.addImageButton(Settings.getDrawable("jdp_navbarbacktoportal"), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppManager.getInstance().exitGame();
					}
				
				}, true, false, "backtoportal");
		}
		
		// The starting-circuit button replaces the back button. It is offered only when the single
		// game id is positive and differs from the played circuit: id 5 while playing circuit 7
		// adds it, but id 0 or playing circuit 5 hides the back button and adds nothing.
		if(canShowStartingCircuitButton)
		{
			navBar.hideBackButton();
			final int singleGameID = AppManager.getInstance().getSingleGameID();
			
			if(singleGameID>0 && PlayingManager.getInstance().playedCircuit.ID!=singleGameID)
			{
				navBar.addImageButton(Settings.getDrawable("jdp_navbarbackstartingcircuitbutton"), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PlayingManager.getInstance().launchGame(singleGameID,null,false);
					}

				}, true, false, "backtostartingcircuit");				
			}			
		}
		updateNavBarShowMapButton(navBar);
	}
	
	public void updateNavBarShowMapButton(NavBarView navBar)
	{
		if(CanShowNavBarShowMapButton())
		{
			// An existing "gomap" button is shown again; a new one is created only when showing by
			// tag fails.
			if(!navBar.showButtonWithTag("gomap", true))
				navBar.addImageButton(Settings.getDrawable("jdp_navbargomapbutton"), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PlayingManager.getInstance().engineActivity.showMap(true,true);
					}
					
				}, true, false, "gomap");
		}
		else
			navBar.showButtonWithTag("gomap", false);
	}
	
	protected void updateMapBackButton(NavBarView navBar)
	{
		Circuit c=PlayingManager.getInstance().playedCircuit;
		
		if(c==null)
			return;
		
		// Only circuits with a positive showNavbarMapButton change the back image: the plain back
		// image when a child above index 0 is displayed, the map-back image at the root.
		if(c.showNavbarMapButton>0)
		{
			if(flipper!=null && flipper.getDisplayedChild()>0)
				navBar.updateBackImage(Settings.getDrawable("jdp_navbarback"));
			else
				navBar.updateBackImage(Settings.getDrawable("jdp_navbarmapbackbutton"));
		}
	}
	
	public void navBarCheckShowHomeButton(NavBarView navBar)
	{
		// The circuit must be non-null here, since homeObjectId is read without a check.
		final Circuit c=PlayingManager.getInstance().playedCircuit;
		
		boolean isHome=false;
		
		// Hidden first; it is re-added only when the current view is neither a GameView nor the
		// home object's view.
		navBar.showButtonWithTag("homebutton", false);
		
		if(c.homeObjectId>0)
		{
			View currentView=flipper.getCurrentView();
			if(!(currentView instanceof GameView))
			{
				// Exact class match, so subclasses of HtmlObjectView never count as home here,
				// while the view below is matched with instanceof.
				if(currentView.getClass().equals(HtmlObjectView.class))
				{
					isHome=((HtmlObjectView)currentView).getBagObject().ID==c.homeObjectId;
				}
				if(!isHome)
				{
					int currentChildIndex=flipper.indexOfChild(flipper.getCurrentView());
					boolean topViewIsHome=false;
					if(currentChildIndex>0)
					{
						View top=flipper.getChildAt(currentChildIndex-1);
						if(top instanceof HtmlObjectView)
						{
							topViewIsHome=((HtmlObjectView)top).getBagObject().ID==c.homeObjectId;
						}
					}
					
					// When the view right below is the home object, the back button already leads
					// there, so no home button is added.
					if(topViewIsHome)
					{
						navBar.showBackButton();
					}
					else
					{
						navBar.addImageButton(Settings.getDrawable("jdp_navbarhomebutton"), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								showObject(c.controller.getObjectWithId(c.homeObjectId), true);
							}
						}, true, true, "homebutton");
					}
				}
			}
		}
	}

	protected void addDynamicListsButtons(final NavBarView navBar, final BagObject list, final BagObject o)
	{
		// One toggle button for each list, tagged "dynamiclist" plus the list id. After a click
		// changes membership, the icon is looked up again by tag and redrawn, because the drawable
		// depends on the object's current state.
		navBar.addImageButton(list.controller.getDynamicListButtonDrawable(o,true), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DynamicListManager.getInstance().toggleObject(o, list);
				
				((ImageButton)navBar.getFirstButtonWithTag("dynamiclist"+list.ID)).setImageDrawable(list.controller.getDynamicListButtonDrawable(o,true));
			}
		}, false, false, "dynamiclist"+list.ID);		
	}
	
	protected void removeDynamicListsButtons(NavBarView navBar, final BagObject list)
	{
		navBar.showButtonWithTag("dynamiclist"+list.ID, false);
	}

	public void navBarCheckDynamicLists(NavBarView navBar)
	{
		ArrayList<BagObject> dynamicLists=PlayingManager.getInstance().playedCircuit.controller.getDynamicLists();
		// With an HtmlObjectView on top, each list gets a button for that object; any other top
		// view hides the list buttons.
		if(dynamicLists.size()>0)
		{
			View currentView=flipper.getCurrentView();
			if(currentView instanceof HtmlObjectView)
			{
				for (BagObject list : dynamicLists)
				{
					addDynamicListsButtons(navBar, list,((HtmlObjectView)currentView).getBagObject());
				}
			}
			else
			{
				for (BagObject list : dynamicLists)
				{
					removeDynamicListsButtons(navBar,  list);
				}
			}
		}
	}
	
	public void navBarCheckEmptyMenu(NavBarView navBar)
	{
		// The menu button follows whether the engine activity has any menu items; when options are
		// disabled it is left as initNavBar set it.
		if(canShowNavBarOptions())
		{
			if(PlayingManager.getInstance().engineActivity.getMenuItems().size()==0)
			{
				navBar.hideMenuButton();
			}
			else
			{
				navBar.showMenuButton();
			}
		}
	}

	public void navBarCheckShowHomeButtonOnMap(NavBarView navBar)
	{
		final Circuit c=PlayingManager.getInstance().playedCircuit;
		
		if(c.homeObjectId>0)
		{
			// A displayed index above 0 means something sits above the first view. The click hides
			// the map, shows the home object in the bag activity's fragment, then selects the bag
			// tab.
			if(flipper.getDisplayedChild()>0)
			{
				navBar.addImageButton(Settings.getDrawable("jdp_navbarhomebutton"), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PlayingManager.getInstance().engineActivity.hideMap(false);
						PlayingManager.getInstance().bagActivity.getEngineFlipperFragment().showObject(c.controller.getObjectWithId(c.homeObjectId),true);
						PlayingManager.getInstance().engineActivity.selectBag(false);
					}
				}, true, true, "homebutton");
			}
			else
			{
				navBar.showButtonWithTag("homebutton", false);
			}
		}
	}

	public void showObject(BagObject bo,boolean animated)
	{
		// Does nothing unless isStable(). A view already in the stack for an object with the same
		// ID is reached with backToIndex instead of being pushed twice.
		if(isStable())
		{
			for (int i = 0; i < flipper.getChildCount(); i++)
			{
				View child=flipper.getChildAt(i);
				if(child instanceof HtmlObjectView && ((HtmlObjectView)child).getBagObject().ID==bo.ID)
				{
					backToIndex(i,animated);
					return;
				}
			}
			
			// The controller may start an activity itself and return null, in which case nothing
			// is pushed.
			View view=bo.controller.launchActivityOrGetViewToPush(getActivity());
			
			if(view!=null)
			{
				push(view,animated);
			}
		}
	}
	
	protected boolean CanShowNavBarShowMapButton()
	{
		// Hook that defaults to false, so the base fragment always hides "gomap".
		return false;
	}
	
	public boolean back()
	{
		return pop(true);
	}

	@Override
	public boolean backPressed()
	{
		return back();
	}

	@Override
	public boolean menuPressed()
	{
		return false;
	}

	@Override
	public void onDestroyView()
	{
		if(receiver!=null)
			this.getActivity().unregisterReceiver(receiver);

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		registerReceiver();
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Takes menu items from the top view only: riddle, context and HTML views must match the exact
	 * class, while GameView subclasses also match. Any other view gives an empty list.
	 */
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems()
	{
		ArrayList<SideMenuTabActivity.DrawerMenuItem> menuItems=new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		
		View child=flipper.getCurrentView();

		if(child.getClass().equals(RiddleView.class))
		{
			RiddleView rview = (RiddleView)child;
			
			menuItems.addAll(rview.getMenuItems());
		}
		else if(child.getClass().equals(RiddleContextView.class))
		{
			RiddleContextView rview = (RiddleContextView)child;
			
			menuItems.addAll(rview.getMenuItems());
		}
		else if(child.getClass().equals(HtmlObjectView.class))
		{
			HtmlObjectView hview = (HtmlObjectView)child;
			
			menuItems.addAll(hview.getMenuItems());
		}
		else if(child instanceof GameView)
		{
			GameView gview=(GameView)child;
			menuItems.addAll(gview.getMenuItems());
		}

		return menuItems;
	}
	
	public boolean canShowNavBarOptions()
	{
		return true;
	}
	
	public boolean canShowNavBarRiddlesList()
	{
		return true;
	}
	
	public boolean isShowingCircuit()
	{
		return flipper.getCurrentView() instanceof GameView;
	}
	
	public int getFragmentId()
	{
		return 0; //baseclass
	}
	
	public void showRiddleAnimated(CircuitRiddle circuitRiddle)
	{
		showRiddleAnimated(circuitRiddle, false,false);
	}
	public void showRiddleAnimated(CircuitRiddle circuitRiddle, boolean success, boolean localKnowledge)
	{
		// A locked riddle only shows the dialog. Otherwise it is marked played before the
		// duplicate check, so asking for the riddle already on top still counts as a play.
		if(checkRiddleLocked(circuitRiddle))
		{
			return;
		}
		
		circuitRiddle.controller.played(getFragmentId());
		
		// With localKnowledge set, the same-riddle check is skipped and the riddle view is
		// rebuilt.
		if(localKnowledge==false)
		{
			View currentView=flipper.getCurrentView();
			if(currentView!=null && currentView instanceof RiddleView)
			{
				RiddleView rv=(RiddleView)currentView;
				if(rv.getRiddle().ID==circuitRiddle.ID)
					return;
			}
		}

		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		
		// Keeps only the first child: with three children, indices 1 and 2 are removed, and the
		// new RiddleView becomes index 1.
		flipper.removeViews(1, flipper.getChildCount()-1);
		flipper.addView(new RiddleView(getActivity(), circuitRiddle));
		flipper.setDisplayedChild(1);
		// Also sends the visibility callbacks for the new top view.
		updateTopLevel();
	}
	
	/**
	 * The view last sent gotVisible; gotInvisible clears it on pause.
	 */
	protected View _visibleView=null;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		activityVisible=true;
		
		if(riddleToShow!=null)
		{
			// Runs after activityVisible is set, because showRiddle would otherwise store the
			// riddle again.
			this.showRiddle(riddleToShow);
			riddleToShow=null;
		}
		
		gotVisible();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		activityVisible=false;
		
		gotInvisible();
	}

	public Boolean showRiddle(CircuitRiddle circuitRiddle)
	{
		return showRiddle(circuitRiddle, true);
	}
	/**
	 * Returns false when the riddle is stored for later or is locked, and true when a view was
	 * pushed. Both the unwind to index 0 and the push are unanimated.
	 */
	public Boolean showRiddle(CircuitRiddle circuitRiddle, boolean markAsPlayed)
	{
		if(!activityVisible)
		{
			riddleToShow=circuitRiddle;
			return Boolean.valueOf(false);
		}

		if(checkRiddleLocked(circuitRiddle)==true)
		{
			return false;
		}
		
		backToIndex(0, false);
		
		if(markAsPlayed)
		{
			circuitRiddle.controller.played(getFragmentId());
		}
		
		RiddleView rview=new RiddleView(getActivity(), circuitRiddle);
		
		push(rview, false);
		
		return true;
	}
	
	/**
	 * Rebuilds the first exact RiddleView in the stack through showRiddle, which unwinds to the
	 * root, marks the riddle played again and stores it if the fragment is paused.
	 */
	public void reloadRiddle()
	{
		CircuitRiddle riddle=null;
		
		int l = flipper.getChildCount();
		for (int i = 0; i < l; i++)
		{
			View child=flipper.getChildAt(i);
			if(child.getClass().equals(RiddleView.class))
			{
				riddle=((RiddleView)child).getRiddle();
				break;
			}
		}
		if(riddle!=null)
			showRiddle(riddle);
	}

	/**
	 * Unlike showRiddle, stacks on top of the current views with animation.
	 */
	public Boolean pushRiddle(CircuitRiddle circuitRiddle)
	{
		if(checkRiddleLocked(circuitRiddle)==true)
		{
			return false;
		}
		
		circuitRiddle.controller.played(getFragmentId());
		RiddleView rview=new RiddleView(getActivity(), circuitRiddle);
		
		push(rview, true);
		
		return true;
	}
	
	public void pushRiddleContext(CircuitRiddle riddle)
	{
		// A context view is pushed only when index 1, the view right above the root, is displayed.
		if(flipper.getDisplayedChild()==1)
			push(new RiddleContextView(getActivity(), riddle),true);
	}
	
	
	/**
	 * Returns true after showing an OK dialog on the engine activity when the riddle is locked;
	 * every caller stops on true.
	 */
	protected boolean checkRiddleLocked(CircuitRiddle riddle)
	{
		if(riddle.controller.isLocked()==true)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
			
			builder.setTitle("");
			builder.setMessage(Settings.getString("jdp_LockedRiddle"));

			builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			builder.show();
			return true;
		}
		return false;
	}

	
	@Override
	public void event(String action,Intent intent)
	{
		
	}
	
	public void refresh()
	{
		int l = flipper.getChildCount();
		for (int i = 0; i < l; i++)
		{
			View child=flipper.getChildAt(i);
			// Exact-class ListView children are assumed to hold an ArrayAdapter, which is told its
			// data changed.
			if(child.getClass().equals(ListView.class))
			{
				((ArrayAdapter)((ListView)child).getAdapter()).notifyDataSetChanged();
			}
			else if(child.getClass().equals(RiddleView.class))
			{
				((RiddleView)child).refresh();
			}
		}
	}
	
	public void objectsChanged()
	{
		Circuit c=PlayingManager.getInstance().playedCircuit;
		
		if(c==null)
			return;
		
		// Objects are reordered before the views refresh so the lists show the new order; a null
		// circuit does nothing.
		c.controller.reorderObjectsIfNeeded();
		
		refreshBagObjectsViews();
	}
	
	public void refreshBagObjectsViews()
	{
		int l = flipper.getChildCount();
		for (int i = 0; i < l; i++)
		{
			View child=flipper.getChildAt(i);
			if(child.getClass().equals(BagObjectsView.class))
			{
				((BagObjectsView)child).updateUI();
			}
		}
	}
	
	public void goldChanged()
	{
		refreshGold();
	}
	
	/**
	 * Bag lists get their adapters notified and HTML object views refresh, so displayed gold
	 * values update.
	 */
	public void refreshGold()
	{
		int l = flipper.getChildCount();
		for (int i = 0; i < l; i++)
		{
			View child=flipper.getChildAt(i);
			if(child.getClass().equals(BagObjectsView.class))
			{
				((ArrayAdapter)((ListView)((BagObjectsView)child).bagListView).getAdapter()).notifyDataSetChanged();
			}
			else if(child.getClass().equals(HtmlObjectView.class))
			{
				((HtmlObjectView)child).refresh();
			}
		}		
	}
	
	@Override
	protected void updateTopLevel()
	{
		// After the base class moves topLevel, the visibility callbacks follow the new top view.
		super.updateTopLevel();
		
		topLevelGotVisible();
	}

	public void gotVisible()
	{
		topLevelGotVisible();
	}
	
	protected void gotInvisible()
	{
		// Clearing the field makes the next topLevelGotVisible see a change, so the same view gets
		// gotVisible again after a resume.
		if(_visibleView!=null && _visibleView instanceof VisibilityEventInterface)
		{
			((VisibilityEventInterface)_visibleView).gotInvisible();
			_visibleView=null;
		}
	}
	
	protected void topLevelGotVisible()
	{
        View topView=flipper.getChildAt(topLevel);

        // Nothing is sent when the top view is unchanged. Otherwise the old view gets gotInvisible
        // before the new one gets gotVisible, and views not implementing the interface are only
        // recorded.
        if(topView!=_visibleView)
        {
        	if(_visibleView!=null && _visibleView instanceof VisibilityEventInterface)
        	{
        		((VisibilityEventInterface)_visibleView).gotInvisible();
        	}
        	
        	_visibleView=topView;
        	
        	if(_visibleView instanceof VisibilityEventInterface)
        	{
        		((VisibilityEventInterface)_visibleView).gotVisible();
        	}
        }
	}
}
