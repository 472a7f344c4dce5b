/*
 * Hosts the game screen: a tab host with up to two tab activities, riddles and bag, each exposing
 * a flipper fragment, plus map fragments laid over the tabs inside a frame container. Navigation
 * calls such as push, pop, root and refresh go to whichever flipper is in front: the map one when
 * mapIsShown_id is positive, otherwise the selected tab's. The played circuit comes from the
 * PlayingManager singleton, which also holds this activity while it lives. Downloads for first
 * open, update and restart all report back through resultCircuit, which relaunches the game and
 * finishes this instance. Side-menu entries are rebuilt each time the menu opens, from the front
 * fragment, the circuit's controller and configuration flags.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

import com.oblavan.base.components.SimpleMessageFragment;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.DynamicListManager;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.def.R;
import com.oblavan.furetutils.ExtendedFragment;
import com.oblavan.furetutils.ReclickableTabHost;
import com.oblavan.furetutils.components.MessageView;
import com.oblavan.utils.Debug;
import com.oblavan.utils.JDPEventLogger;
import com.oblavan.utils.Misc;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EngineActivity extends SideMenuTabActivity	implements ReclickableTabHost.OnReClickListener, TabHost.OnTabChangeListener, CircuitDownloader.ResultCircuit, WebSerivceManager.CircuitUpdateCheckResult, JDPLocationManager.JDPLocationRequestListener {
	public static String BAGTAB = "BAGTAB";
	public static String RIDDLESTAB = "RIDDLESTAB";
	/**
	 * Tags in the order their tabs were added to the tab host, so a tag's position here equals its
	 * tab's child index in the tab widget; removeTab drops both together to keep them aligned.
	 */
	private ArrayList<String> tabsTags = new ArrayList<String>();
	
	private ReclickableTabHost tabHost;
	private Circuit circuit;
	
	/**
	 * Tab indices that must be picked in this order, within five seconds from first to last, to
	 * trigger the reload dialog; 0 stands for the riddles tab and 1 for the bag, as assigned in
	 * onTabChanged.
	 */
	int[] cheatSequence = {0,1,0,1,0,1};
	/**
	 * Ring buffer of the latest tab changes, sized ten in onCreate; cheatSequenceIndex is the next
	 * slot to overwrite, so the newest entry sits just before it.
	 */
	protected ArrayList<CheatTabSelected> cheatTabSequence;
	protected int cheatSequenceIndex;
	
	/*Callback: when we re-click on the tab we are already selected.*/
	@Override
	public void onReClick(int index) {
		// Ignores indices with no tag; re-clicking the bag tab unwinds its flipper to the root
		// without running riddle actions.
		if (index>=tabsTags.size()) return;
		String tag = tabsTags.get(index);
		if (BAGTAB.equals(tag)) getCurrentlySelectedTabFlipperFragment().root(false);
	}
	
	/* Callback when the active tab changes. It doesn't matter 
	 * if it is because we select it directly or because we 
	 * clicking on it */
	@Override
	public void onTabChanged(String arg0) {
		// Any tag other than the two known ones keeps root false and tabIndex 0, so it is recorded
		// in the cheat buffer like the riddles tab.
		boolean root = false;
		int tabIndex = 0;
		if (RIDDLESTAB.equals(arg0)) {	
			// It is the Riddles tab
			root = false;
			tabIndex = 0;
		} else if (BAGTAB.equals(arg0)) {
			// It is the Bag
			root = true;
			tabIndex = 1;
		}
		if (root) {
			getCurrentlySelectedTabFlipperFragment().root(false);
		}
		
		/*Cheats checks for levels 
		 * TODO: maybe this shouldn' be here*/
		cheatTabSequence.set(cheatSequenceIndex, new CheatTabSelected(tabIndex));
		cheatSequenceIndex++;
		if (cheatSequenceIndex>=cheatTabSequence.size()) cheatSequenceIndex = 0;
		
		cheatsCheck(tabIndex);
		
		Misc.setTabColor(tabHost);
	}
	
	/**
	 * Compares the six most recent tab changes with cheatSequence. The start slot is six behind
	 * the write index, wrapped into the buffer: with cheatSequenceIndex 3 and ten slots, 3 - 6 =
	 * -3 becomes 7, so slots 7, 8, 9, 0, 1, 2 are checked oldest first. Placeholder entries from
	 * onCreate hold tabIndex -1, so no match is possible until six real changes are recorded.
	 */
	protected void cheatsCheck(int tabIndex) {
		/*Cheats are only available for the Abu Dabi plugin*/
		if (!AppManager.getInstance().isPluginAbuDabi()) return;
		
		long compareTime = System.currentTimeMillis();
		int sequenceCompateIndex = cheatSequenceIndex - cheatSequence.length;
		while (sequenceCompateIndex<0) sequenceCompateIndex+=cheatTabSequence.size();
		// Quits unless the oldest of the six changes is less than 5000 ms old, so the whole
		// pattern must be tapped within five seconds.
		if (compareTime-cheatTabSequence.get(sequenceCompateIndex).timeStamp>(1000*5))
			return;
		
		boolean matchs = true;
		// Walks forward through the buffer, wrapping to slot 0 after the last, and stops at the
		// first mismatch.
		for (int i=0; i<cheatSequence.length; i++) {
			if (cheatSequence[i]!=cheatTabSequence.get(sequenceCompateIndex).tabIndex) {
				matchs = false;
				break;
			}
			sequenceCompateIndex++;
			if (sequenceCompateIndex>=cheatTabSequence.size()) sequenceCompateIndex = 0;
		}
		if (matchs) {
			if (AppManager.getInstance().isPluginAbuDabi()) {
				reloadDialog();
			}
		}
	}
	
	/**
	 * One recorded tab change: when it happened and which tab index it was; the no-argument form
	 * is the placeholder with index -1.
	 */
	protected class CheatTabSelected {
		public long timeStamp;
		public int tabIndex;
		
		public CheatTabSelected() {
			timeStamp = System.currentTimeMillis();
			tabIndex = -1;
		}
		public CheatTabSelected(int tabindex) {
			timeStamp = System.currentTimeMillis();
			tabIndex = tabindex;
		}
	}

	/**
	 * True only when the front flipper is a RiddlesFragment; while a map is shown the map fragment
	 * is checked instead, so the result is false then.
	 */
	public boolean isRiddleTabShown() {
		EngineFlipperFragment shown = getCurrentlyShownFlipperFragment();
		if (shown instanceof RiddlesFragment) return true;
		else return false;
	}
	
	public boolean hasRiddleTab() {
		return hasTab(RIDDLESTAB);
	}
	
	public boolean hasBagTab() {
		return hasTab(BAGTAB);
	}
	
	public boolean hasTab(String tabTag) {
		return tabsTags.contains(tabTag);
	}
	
	/**
	 * Both compare against the tab host's current tag, so they also report the tab lying under a
	 * shown map.
	 */
	public boolean isBagTabAlreadySelected() {
		return (tabHost.getCurrentTabTag().equals(BAGTAB));
	}
	
	public boolean isRiddlesTabAlreadySelected() {
		return (tabHost.getCurrentTabTag().equals(RIDDLESTAB));
	}
	
	/**
	 * Selects a tab without unwinding its flipper to the root.
	 */
	private boolean selectTab(String tabTag, boolean animated) {
		return selectTab(tabTag, false,  animated);
	}
	
	/**
	 * Builds the side-menu entries in display order: the front fragment's own items, a tutorial
	 * entry, then, only when no circuit view is showing, the game actions, and last the app-wide
	 * items from AppManager. The two tutorial conditions exclude each other, so at most one
	 * jdp_optiontuto entry appears: the app tutorial when APP_TUTORIAL is non-empty and either the
	 * circuit has no tutorial object or a circuit view is showing, the circuit tutorial when no
	 * circuit view is showing and a tutorial object exists.
	 */
	public ArrayList<DrawerMenuItem> getMenuItems() {
		ArrayList<DrawerMenuItem> allmenuitems = new ArrayList<DrawerMenuItem>();
		EngineFlipperFragment currentFF = getCurrentlyShownFlipperFragment();
		boolean showingGame = false;
		if (currentFF!=null) {
			allmenuitems.addAll(currentFF.getMenuItems());
			showingGame =  currentFF.isShowingCircuit();
		}

		// The played circuit is read without a null check, so one must be set before the menu is
		// built.
		BagObject tutorialToRead = PlayingManager.getInstance().playedCircuit.controller.getFirstTutorialObject();
		if ( (ParamsManager.getInstance().APP_TUTORIAL().length()>0) &&  ((tutorialToRead == null)||(showingGame)) ) {
			allmenuitems.add(
				new DrawerMenuItem(
					"jdp_optiontuto",
					Settings.getString("jdp_TutoPlayMenu"),
					AppManager.OPTIONS_ITEM_HEIGHT, 
					new DrawerAction() {	
						@Override
						public void perform() {
							Settings.getInstance().portalActivity.launchAppTutorial();
						}
					}
				)
			);
		}
		
		if (!showingGame) {
			if (!ParamsManager.getInstance().NO_RESTART_MENU_OPTION_IN_GAME())
				allmenuitems.add(
					new DrawerMenuItem(
						"jdp_optionrestart",
						Settings.getString("jdp_Restart"),
						AppManager.OPTIONS_ITEM_HEIGHT, 
						new DrawerAction() {	
							@Override
							public void perform() {
								restartDialog();						
							}
						}
					)
				);
			
			if (!ParamsManager.getInstance().NO_UPDATE_MENU_OPTION_IN_GAME())
				allmenuitems.add(
					new DrawerMenuItem(
						"jdp_optionupdate",
						Settings.getString("jdp_Update"),
						AppManager.OPTIONS_ITEM_HEIGHT, 
						new DrawerAction() {	
							@Override
							public void perform() {
								reloadDialog();						
							}
						}
					)
				);
			
			if (tutorialToRead!=null)
			allmenuitems.add(
				new DrawerMenuItem(
					"jdp_optiontuto",
					Settings.getString("jdp_TutoPlayMenu"),
					AppManager.OPTIONS_ITEM_HEIGHT, 
					new DrawerAction() {	
						@Override
						public void perform() {
							PlayingManager.getInstance().playedCircuit.controller.launchTutorial(EngineActivity.this);
						}
					}
				)
			);
			
			// One export entry per dynamic list whose export text is non-empty; each captures its
			// own list and shares it joined with newlines through a send intent.
			for (final BagObject list:PlayingManager.getInstance().playedCircuit.controller.getDynamicLists()) {
				String text = list.controller.getExportText();
				if (text.length()>0) allmenuitems.add(
						new DrawerMenuItem(
							"jdp_optionexport",
							text,
							AppManager.OPTIONS_ITEM_HEIGHT, 
							new DrawerAction() {	
								@Override
								public void perform() {
									String title = list.controller.getExportShareTitle();
									JDPEventLogger.getInstance().addEvent("Send bag object list text");
									Intent intent = Misc.newSendIntent(EngineActivity.this,
																		title,
																		DynamicListManager.getInstance().exportList(list, "\n"));
									startActivity(intent);
								}
							}
						)
					);
			}
			
			if (!ParamsManager.getInstance().NO_SHARING_MENU_OPTION_IN_GAME())
			allmenuitems.add(
				new DrawerMenuItem(
					"jdp_optionshare",
					Settings.getString("jdp_Invitation"),
					AppManager.OPTIONS_ITEM_HEIGHT, 
					new DrawerAction() {
						@Override
						public void perform() {
							PlayingManager.getInstance().playedCircuit.SendInvite(EngineActivity.this);
						}
					}
				)
			);

			
			allmenuitems.addAll( PlayingManager.getInstance().playedCircuit.controller.getAdditionalMenuItems(this) );

			// Exit appears when neither the no-quit nor the no-portal flag is set, and always in
			// test mode.
			if ((!ParamsManager.getInstance().NO_QUIT_MENU_OPTION_IN_GAME() && !ParamsManager.getInstance().DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED())||(Settings.getInstance().testMode))
				allmenuitems.add(
					new DrawerMenuItem(
						"jdp_optionexit",
						Settings.getString("jdp_Exit"),
						AppManager.OPTIONS_ITEM_HEIGHT, 
						new DrawerAction() {
							@Override
							public void perform() {
								finish();
							}
						}
					)
				);
			
			// Offers a way back to the main game only when the played circuit is not the main
			// starting one; it clears the dynamic starting circuit id to -1, relaunches the single
			// game and closes this activity.
			if (AppManager.MODE_DIVERSITY_SCAN) {
				if (!AppManager.getInstance().isMainStartingCircuit(PlayingManager.getInstance().playedCircuit.ID)) {
					allmenuitems.add(
						new DrawerMenuItem(
							"jdp_optionexitdsmain",
							Settings.getString("jdp_DiversityScanBackMainGame"),
							AppManager.OPTIONS_ITEM_HEIGHT, 
							new DrawerAction() {	
								@Override
								public void perform() {
									Settings.getInstance().setDynamicStartingCircuitId(-1);
									PlayingManager.getInstance().launchGame(AppManager.getInstance().getSingleGameID(),null,false);									
									finish();
								}
							}
						)
					);					
				}
			}
		}
		
		allmenuitems.addAll( AppManager.getInstance().getMenuItems(this) );
		
		return allmenuitems;
	}
	
	@Override
	public void openOptionsMenu() {
		ArrayList<DrawerMenuItem> allmenuitems = getMenuItems();
		openMenuRight(Settings.getString("jdp_descOptions"), allmenuitems);
	}
	
	/**
	 * Lists one entry per offline map, taking the controller's icon and title at the same index,
	 * so those lists must be at least as long as offlineMaps. Tapping an entry shows that map
	 * index only when the map fragment in front is an offline map one; otherwise the tap does
	 * nothing.
	 */
	public void showMapsMenu() {
		ArrayList<DrawerMenuItem> submenu_items = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		final Circuit circuit = PlayingManager.getInstance().playedCircuit;
		int offlineMapsCount = circuit.controller.offlineMaps.size();
		for (int i=0; i<offlineMapsCount; i++) {
			final int mapIndex = i;
			submenu_items.add(new DrawerMenuItem(
					circuit.controller.offlineMapsIcons.get(i),
					circuit.controller.offlineMapsTitles.get(i),
					AppManager.OPTIONS_ITEM_HEIGHT, 
					new DrawerAction() {	
						@Override
						public void perform() {
							EngineFlipperFragment fragment = getMapFragment();
							if (fragment!=null) {
								if (fragment instanceof OfflineMapFragment) {
									((OfflineMapFragment)fragment).showMap(mapIndex);
								}
							}
						}
					}
				));
		}
		openMenuRight(Settings.getString("jdp_MapsListTitle"), submenu_items);
	}
	
	/**
	 * Builds the riddle list in two passes, then renders it. Unless index display is on, it starts
	 * from the played history, keeping unlocked or concluded riddles in the order played; it then
	 * appends circuit riddles not yet listed. Locked, unconcluded riddles are added only in test
	 * mode when showMysteryInRiddleList is not 1; when it is 1 they go through the normal
	 * availability check like the rest.
	 */
	public void showRiddlesMenu() {
		ArrayList<DrawerMenuItem> submenu_items = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		
		ArrayList<CircuitRiddle> riddles_tmp = new ArrayList<CircuitRiddle>();
		final Circuit circuit = PlayingManager.getInstance().playedCircuit;
		
		if (!ParamsManager.getInstance().SHOW_INDEX_RIDDLES_MENU()) {
			for (final CircuitRiddle riddle:circuit.controller.playedHistory) {
				if ( (!riddle.controller.isLocked()) || (riddle.controller.isConcluded()) ) {
					riddles_tmp.add(riddle);
				}
			}
		}
		
		for (final CircuitRiddle riddle:circuit.riddles) {
			
			if ((riddle.controller.isLocked()) && (!riddle.controller.isConcluded()) && (circuit.showMysteryInRiddleList!=1)) {
				if (Settings.getInstance().testMode) {
					if (riddles_tmp.indexOf(riddle)==-1) {
						riddles_tmp.add(riddle);
					}
				}				
			} else if ((riddle.controller.isRiddleAvailableForCurrentPlayer()) && (riddles_tmp.indexOf(riddle)==-1)) {
				riddles_tmp.add(riddle);
			}			
		}
		
		// Each riddle yields a clickable row and, when it has a subtitle, a second row holding
		// only that text with no action.
		for (final CircuitRiddle riddle: riddles_tmp	) {
			
			Date riddleDate = riddle.controller.getAvailabilityCompulsoryDate();
			String sinergyText = riddle.controller.getRiddleListSubtitle();
			// With no subtitle from the controller, a compulsory availability date is shown in the
			// locale's long date format instead.
			if ((sinergyText==null) && (riddleDate!=null)) {
				DateFormat tmpsdf = DateFormat.getDateInstance(DateFormat.LONG); // day month year
				sinergyText = tmpsdf.format(riddleDate);
			}
			
			String thetitle = riddle.title;
			// With the mystery option on, a locked riddle's title is masked unless it is the last
			// row or has a subtitle; test mode keeps the real title but prefixes it with question
			// marks.
			if ( (riddle.controller.isLocked()) && (circuit.showMysteryInRiddleList==1) ) {
				if (riddle!=riddles_tmp.get(riddles_tmp.size()-1)) {
					if (sinergyText==null) {
						if (!Settings.getInstance().testMode) {
							thetitle = Settings.getString("jdp_MysteryRiddleTitle");
						} else {
							thetitle = "??? " + thetitle;
						}
					}
				}
				
			}
			String preArrowText = "";
			// Index mode shows the one-based progress position, so progress index 0 is displayed
			// as 1.
			if (ParamsManager.getInstance().SHOW_INDEX_RIDDLES_MENU()) {
				preArrowText = preArrowText + (riddle.controller.getProgressIndex()+1);
			}
			
			//ICON
			boolean thereIsLocation = false;
			DrawerMenuItem toAdd = new DrawerMenuItem(
					riddle.controller.getStatusImagePath(thereIsLocation),
					preArrowText,
					thetitle,
					AppManager.SHOW_RIDDLES_ITEM_HEIGHT, 
					false,
					ParamsManager.getInstance().SHOW_VERTICAL_LINE_RIDDLES_MENU(),
					new DrawerAction() {	
						@Override
						public void perform() {
							// In test mode, tapping a row unlocks the riddle before showing it.
							if (Settings.getInstance().testMode) riddle.controller.unlock("");
							showRiddleAnimatedCurrentFlipper(riddle);
						}
					}
				);
			submenu_items.add(toAdd);
			
			if (sinergyText!=null) {
				toAdd = new DrawerMenuItem("jdp_nullimage", ParamsManager.getInstance().SHOW_INDEX_RIDDLES_MENU() ? " " : "", sinergyText,
						AppManager.SHOW_RIDDLES_ITEM_HEIGHT, 
						true,
						ParamsManager.getInstance().SHOW_VERTICAL_LINE_RIDDLES_MENU(),
						null);
				submenu_items.add(toAdd);				
			}
		}
		
		openMenuRight(Settings.getString("jdp_Riddles"), submenu_items);		
	}



	/**
	 * Starts a location request only when the circuit orders bag objects by distance and no best
	 * location is known yet; locationReceived stops it after the first answer.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Circuit playedcircuit = PlayingManager.getInstance().playedCircuit;
		if (playedcircuit==null) {
			Debug.error("WTF","playedCircuit=null");
			return;
		}
		if ((playedcircuit.bagOrderPoiDistance>0)&&(JDPLocationManager.getInstance().getCurrentBestLocation()==null)) {
			JDPLocationManager.getInstance().startListening(
				PlayingManager.getInstance().engineActivity.permissionsManager,
				this,
				45,
				45,
				-1);	
		}
	}
	
	/**
	 * Runs on every return to the foreground: checks play services, optionally checks for a
	 * circuit update, then handles riddles unlocked while away. _active is set before the null
	 * check, so it is true even when no circuit is played.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppManager.getInstance().checkGooglePlayServicesOnDevice(this);
		if (AppManager.CHECK_CIRCUIT_UPDATE_WHEN_LAUNCHED) checkCircuitUpdate();
		_active = true;
		Circuit playedCircuit = PlayingManager.getInstance().playedCircuit;
		if (playedCircuit==null) {
			Debug.error("WTF","playedCircuit=null");
			return;
		} 
		// Shows any delayed unlock message and reorders objects, then navigates to the returned
		// riddle only if the controller allows going to it.
		CircuitRiddle riddleToShow = playedCircuit.controller.showDelayedUnlockMessageIfNeeded();		
		playedCircuit.controller.reorderObjects();
		if (riddleToShow!=null) {
			if (riddleToShow.controller.canGoToRiddle())
				PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(riddleToShow);
		}
		checkAppTutorial();
		show();
	}
	
	/**
	 * For distance-ordered circuits, updates the last played position and tells listeners that
	 * objects changed. Listening stops after any call, a null location included, so each request
	 * yields at most one update here.
	 */
	@Override
	public void locationReceived(Location location) {
		if (location!=null) {
			Circuit playedcircuit = PlayingManager.getInstance().playedCircuit;
			if ((playedcircuit!=null)&&(playedcircuit.bagOrderPoiDistance>0)) {
				playedcircuit.controller.updateLastPlayedGeoloc();
				ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
			}
		}
		
		JDPLocationManager.getInstance().stopListening(this);				
	}
	
	public boolean isActive() {
		return _active;
	}
	/**
	 * True between onResume and onPause.
	 */
	protected boolean _active = false;
	
	protected void checkCircuitUpdate() {
		WebSerivceManager.getInstance().circuitCheckUpdate(PlayingManager.getInstance().playedCircuit, this);	
	}

	/**
	 * Acts only on the result for the circuit currently played, compared by reference. A server
	 * block takes priority over update notices. An available update is announced once per circuit
	 * ID, and it is recorded as shown before the dialog opens, so declining it does not bring it
	 * back on the next resume.
	 */
	@Override
	public void circuitUpdateCheckResult(Circuit circuit) {
		if (circuit == PlayingManager.getInstance().playedCircuit) {
			if (circuit.controller.playBlockedByServer) {
				AppManager.getInstance().blockPlay(true);
			} else if (
				(circuit.controller.updateAvailable>0) && 
				(!Settings.getInstance().isCircuitUpdateAlreadyShown(circuit.ID))) {
				Settings.getInstance().circuitUpdateShown(circuit.ID);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						EngineActivity.this);
				builder.setTitle("");
				builder.setMessage(Settings.getString("jdp_CircuitUpdateAvailable"));
				builder.setNegativeButton(
						Settings.getString("jdp_ContinuePlay"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
				builder.setPositiveButton(
						Settings.getString("jdp_Update"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
								// Accepting starts the update download, whose result relaunches
								// the game.
								reload();
							}
						});

				builder.show();
			}
		}
	}
	
	/**
	 * Marks the activity inactive and stops location updates before the superclass pause.
	 */
	@Override
	public void onPause() {
		_active = false;
		Settings.getInstance().doThingsBeforeExitingGame();
		JDPLocationManager.getInstance().stopListening(this);
		super.onPause();
	}
	
	/**
	 * Clears the shared reference only if it still points to this instance, so a newer engine
	 * activity that registered itself in its own onCreate is kept.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (PlayingManager.getInstance().engineActivity==this) PlayingManager.getInstance().engineActivity=null;
	}
	
	/**
	 * ID of the bag object whose map is overlaid, or 0 when no map is shown. The no-map message
	 * fragment never sets it, so it stays 0 while that message is visible.
	 */
	int mapIsShown_id = 0;
	/**
	 * Discards every map fragment and clears the shown map, so the next showMap creates fresh
	 * fragments; setCircuit calls it when the circuit changes.
	 */
	public void updateMapTabIntent() {
		if (gameMapFragment!=null) {
			removeFragment(gameMapFragment);			
			gameMapFragment = null;
		}
		if (offlineMapFragment!=null) {
			removeFragment(offlineMapFragment);			
			offlineMapFragment = null;
		}
		if (noMapFragment!=null) {
			removeFragment(noMapFragment);			
			noMapFragment = null;
		}
		mapIsShown_id = 0;
	}
	
	/**
	 * Does nothing for an unknown tag; otherwise removes the tag and the tab view at the same
	 * index, relying on both lists sharing one order.
	 */
	protected void removeTab(String tabTag) {
		int index = tabsTags.indexOf(tabTag);
		if (index>=0) {
			tabsTags.remove(index);
			tabHost.getTabWidget().removeView(tabHost.getTabWidget().getChildTabViewAt(index));
		}
	}
	
	public Activity getCurrentlySelectedActivity() {
		return getLocalActivityManager().getCurrentActivity();
	}
	
	/**
	 * Returns null when the selected tab's activity is not a JDPActivity, including when there is
	 * none.
	 */
	public EngineFlipperFragment getCurrentlySelectedTabFlipperFragment() {
		Activity curractivity = getCurrentlySelectedActivity();
		if (curractivity instanceof JDPActivity) {
			return ((JDPActivity)curractivity).getEngineFlipperFragment();
		}
		return null;
	}
	
	/**
	 * index must be below the number of tags; a tab whose activity is not created yet or is not a
	 * JDPActivity gives null.
	 */
	public EngineFlipperFragment getTabFlipperFragmentAtIndex(int index) {
		Activity activity = getLocalActivityManager().getActivity(tabsTags.get(index));
		if ((activity!=null) && (activity instanceof JDPActivity) ) {
			return ((JDPActivity)activity).getEngineFlipperFragment();
		}
		return null;
	}
	
	/**
	 * A shown map takes precedence over the selected tab, so the navigation helpers below act on
	 * the map fragment while it is up.
	 */
	public EngineFlipperFragment getCurrentlyShownFlipperFragment() {
		EngineFlipperFragment flipperfragment = null; 
		if (mapIsShown_id>0) {
			flipperfragment = getMapFragment();
		} else {
			flipperfragment = getCurrentlySelectedTabFlipperFragment();
		}
		return flipperfragment;
	}
	
	/**
	 * Frame that receives the map fragments and the temporary snapshot used for animated tab
	 * switches.
	 */
	FrameLayout container;
	Bitmap blackBitmap = null;
	
	/**
	 * Creates a 2 by 2 black bitmap on the first call and returns the same one afterwards.
	 */
	private Bitmap getBlackBitmap() {
		if (blackBitmap==null) {
			blackBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(blackBitmap);
			canvas.drawColor(Color.BLACK);
		}
		return blackBitmap;
	}	
	
	/**
	 * Always hides a shown map first, even when the tab is already selected; it then returns true
	 * without firing the tabs event or unwinding. Returns false only when the tag has no tab.
	 */
	private boolean selectTab(String tabTag, boolean root, boolean animated) {
		if (!hasTab(tabTag)) return false;
		hideMap(true);
		if ((tabHost.getCurrentTabTag().equals(tabTag))) return true;
		ActivityReceiver.fireEvent("com.oblavan.base.SHOW_ENGINE_TABS_INTENT");
		
		// Animated switch: the tab host's current drawing is copied into an image view laid over
		// the container, the tab changes underneath, and the snapshot fades from opaque to
		// transparent over 750 ms.
		if (animated) {			
			tabHost.setDrawingCacheEnabled(true);
			final Bitmap before = tabHost.getDrawingCache();
			final ImageView cacheView = new ImageView(this);
			
			cacheView.setImageBitmap(before);			
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			params.gravity = Gravity.CENTER;
			container.addView(cacheView, params);
			
			final AlphaAnimation toZeroAlpha = new AlphaAnimation(1f,0f);
			toZeroAlpha.setDuration(750);			
			toZeroAlpha.setAnimationListener(new Animation.AnimationListener() {				
				@Override
				public void onAnimationStart(Animation arg0) {				
				}				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationEnd(Animation arg0) {
					Runnable removeViews = new Runnable() {						
						@Override
						public void run() {
							container.removeView(cacheView);
							if (null!=null) container.removeView(null);								
							tabHost.setDrawingCacheEnabled(false);
						}
					};
					// The snapshot view is removed and the tab host's drawing cache switched off
					// 100 ms after the fade ends, posted on the container.
					container.postDelayed(removeViews, 100);								
				}
			});					
			cacheView.startAnimation(toZeroAlpha); 	
			cacheView.setVisibility(View.INVISIBLE);
			tabHost.setCurrentTabByTag(tabTag);			
		} else {
            tabHost.setCurrentTabByTag(tabTag);
		}
        // Unwinding happens after the switch, on the newly selected tab's flipper.
        if (root) getCurrentlySelectedTabFlipperFragment().root(false);		
		return true;
	}
	
	/**
	 * The one message dialog currently held; showMessage dismisses it before building another.
	 */
	Dialog messageDialog = null;
	
	public void showRiddleAnimatedCurrentFlipper(final CircuitRiddle riddle) {
		 showRiddleAnimatedCurrentFlipper(riddle, false, false);
	}
	
	/**
	 * Shows a full-screen, non-cancelable dialog over whichever activity is running, so only
	 * tapping the message closes it, and onDismiss runs first. toload is read three ways: a name
	 * ending in .png or .jpg loads an image from the circuit, another name matching a drawable
	 * shows that drawable, anything else is shown as text. For example, "intro.png" gives an
	 * image, while "Well done" with no drawable of that name gives text.
	 */
	public void showMessage(final String toload, final View.OnClickListener onDismiss) {
		if (messageDialog!= null) {
			messageDialog.dismiss();
			messageDialog = null;
		}

		final Activity originalActivity = Settings.getInstance().runningActivityOrTopActivity(EngineActivity.this);
		// Only logs when the host window is not shown; the dialog is still built and shown.
		if (!originalActivity.getWindow().getDecorView().getRootView().isShown()) {
			JDPEventLogger.getInstance().addEvent("showMessage with not running activiyy "+originalActivity+" origActivity="+EngineActivity.this+" portalActiviy="+Settings.getInstance().portalActivity+" engineActiviy="+PlayingManager.getInstance().engineActivity);
		}

		MessageView theMessage;
		if ((toload.endsWith(".png")) || (toload.endsWith(".jpg"))) {
			theMessage = new MessageView(originalActivity, "", PlayingManager.getInstance().getCurrentCircuitDrawable(toload), null, getResources().getDrawable(R.drawable.jdp_panoramaexit));
		} else {
			Drawable tmpdrawable = Settings.getDrawableOrNull(toload);
			if (tmpdrawable!=null) {				
				theMessage = new MessageView(originalActivity, "", tmpdrawable, null, getResources().getDrawable(R.drawable.jdp_panoramaexit));
			} else {				
				theMessage = new MessageView(originalActivity, toload, null, null, getResources().getDrawable(R.drawable.jdp_panoramaexit));
			}			
		}

		messageDialog = new Dialog(originalActivity);
		messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		messageDialog.setContentView(theMessage);
		Window dialogWindow = messageDialog.getWindow();
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);		
		dialogWindow.setGravity(Gravity.CENTER);
		theMessage.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (onDismiss!=null) onDismiss.onClick(v);
				messageDialog.dismiss();					
			}
		});
		dialogWindow.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		messageDialog.setTitle(null);
		messageDialog.setCancelable(false);
		messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});		
		messageDialog.show();		
	}

	/**
	 * Captures the front flipper now and reloads its riddle 50 ms later; without a riddles tab it
	 * does nothing.
	 */
	protected void reloadCurrentRiddle() {
		if (hasTab(RIDDLESTAB)) {
			final EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
			postDelayed(new Runnable() {	
				@Override
				public void run() {
					flipperFragment.reloadRiddle();
				}
			}, 50);
		}
	}
	
	/**
	 * A pending delayed unlock message replaces navigation: the current riddle is reloaded, the
	 * player is flagged as needing to complete a riddle, and the message is shown. Otherwise, with
	 * a riddles tab, that tab is selected with animation, which also hides any map, and the riddle
	 * is shown in its flipper 500 ms later; without one, the riddle is pushed onto whichever
	 * flipper is in front.
	 */
	public void showRiddleAnimatedCurrentFlipper(final CircuitRiddle riddle, final boolean clear, final boolean reloadIfCurrentRiddle) {
		String tomessage =  riddle.controller.getUnlockedDelayedMessageToDisplay(true);		
		if (tomessage!=null) {
			reloadCurrentRiddle();
			Settings.getInstance().setPlayerNeedCompleteRiddle();

			showMessage(tomessage, null);
		} else {
			if (hasTab(RIDDLESTAB)) {
				selectRiddles(true);
				// Read after selectRiddles, which cleared mapIsShown_id, so the fragment captured
				// is the riddles tab's rather than a map's.
				final EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
				postDelayed(new Runnable() {	
					@Override
					public void run() {
						flipperFragment.showRiddleAnimated(riddle, clear, reloadIfCurrentRiddle);
					}
				},500);
			} else {
				pushRiddleCurrentFlipper(riddle);
			}
		}
	}
	
	/**
	 * This and the helpers below forward to the front flipper from
	 * getCurrentlyShownFlipperFragment, which can be null when nothing suitable is in front.
	 */
	public void pushRiddleCurrentFlipper(final CircuitRiddle riddle) {
		EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
		flipperFragment.pushRiddle(riddle);	
	}
	
	public void pushRiddleContextCurrentFlipper(final CircuitRiddle riddle) {
		EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
		flipperFragment.pushRiddleContext(riddle);			
	}
	
	public void rootCurrentFlipper(boolean runRiddleActions) {
		EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
		flipperFragment.root(runRiddleActions);			
	}
	
	public void popCurrentFlipper(boolean runRiddleActions) {
		EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
		flipperFragment.pop(runRiddleActions);			
	}	

	public void refreshCurrentFlipper() {
		EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
		flipperFragment.refresh();	
	}
	
	public boolean selectRiddles(boolean animated) {
		return selectTab(RIDDLESTAB, animated);
	}
	
	/**
	 * Runs only if a map or the no-map message is up: it restores the content, clears the shown
	 * map, hides all three fragments, tells the offline gallery, fires the hidden event and resets
	 * annotation highlights.
	 */
	public void hideMap(boolean playRiddleAction) {
		if ((mapIsShown_id>0) || ((noMapFragment!=null) && (!noMapFragment.isHidden()))) {
			show();
			mapIsShown_id = 0;
			if (gameMapFragment!=null) showHideFragment(gameMapFragment, false, false);
			if (noMapFragment!=null) showHideFragment(noMapFragment, false, false);
			if ((offlineMapFragment!=null)) {
				showHideFragment(offlineMapFragment, false, false);
				if ((offlineMapFragment.gallery!=null)) offlineMapFragment.gallery.mapHidden();
			}
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_TAB_HIDDEN_INTENT");
			Circuit playedCircuit = PlayingManager.getInstance().playedCircuit;
			playedCircuit.controller.highlightAnnotationsReset();
		}		
	}

	GameMapFragment gameMapFragment = null;
	SimpleMessageFragment noMapFragment = null;	
	OfflineMapFragment offlineMapFragment = null;
	
	/**
	 * Returns the fragment matching the current map object's type when that object is the one
	 * shown; a non-matching id or type leaves null and logs an error. The no-map message fragment
	 * is never returned.
	 */
	public EngineFlipperFragment getMapFragment() {
		EngineFlipperFragment theCurrentlyShownMapFragment = null;
		if (mapIsShown_id>0) {
			BagObject map = PlayingManager.getInstance().playedCircuit.controller.map;
			if (mapIsShown_id==map.ID) {
				// game map
				if (map.type==BagObject.OBJECT_TYPE_MAP) {
					theCurrentlyShownMapFragment = gameMapFragment;
					
				} 				
				// offline map
				if (map.type==BagObject.OBJECT_TYPE_OFFLINE_MAPS) {
					theCurrentlyShownMapFragment = offlineMapFragment;					
				}
			}
			if (theCurrentlyShownMapFragment == null) {
				Debug.error("JDP_MAP", "mapIsShown=true but can't find map fragment");
			}
		}
		return theCurrentlyShownMapFragment;
	}


	/**
	 * Recenters when a map is shown, and also while hidden unless offline maps are set not to
	 * remember zooms.
	 */
	public void requestMapRecenterForAnnotationsReset() {
		if ((mapIsShown_id>0) || (!AppManager.OFFLINEMAP_DONT_REMEMBER_ZOOMS) ) {
			requestMapRecenter();
		}
	}

	/**
	 * mapFragmentReady becomes true once any map fragment reports ready and is never cleared in
	 * this class; requestMapRecenter holds a recenter asked for before then.
	 */
	boolean mapFragmentReady = false;
	boolean requestMapRecenter = false;
	/**
	 * Until a map fragment is ready, the request waits in the flag for mapFragmentIsReady to call
	 * back here. Once ready, a hidden offline map keeps the request for its next showing;
	 * otherwise the recenter intent fires at once.
	 */
	public void requestMapRecenter() {
		requestMapRecenter = true;
		if (mapFragmentReady) {
			requestMapRecenter = false;
			if ((offlineMapFragment!=null) && (mapIsShown_id<=0)) {
				offlineMapFragment.requestRecenterWhenMapShown = true;
			} else {
				ActivityReceiver.fireEvent("com.oblavan.base.MAP_RECENTER_INTENT");
			}
		}
	}

	/**
	 * Replays a recenter requested before any map fragment was ready.
	 */
	protected void mapFragmentIsReady() {
		mapFragmentReady = true;
		if (requestMapRecenter) {
			requestMapRecenter();
		}
	}
	
	/**
	 * Shows the current circuit's map over the tabs, creating its fragment on first use, and
	 * returns true when a fragment was shown. With no map object, a message fragment saying the
	 * map is unavailable is shown instead, without setting mapIsShown_id. When the same map is
	 * already shown, it only unwinds that fragment if root is asked, and returns false without
	 * firing the shown event.
	 */
	public boolean showMap(boolean root, boolean playRiddleAction) {
		if (PlayingManager.getInstance().playedCircuit == null) return false;
		EngineFlipperFragment theCurrentlyShownMapFragment = null;		
		
		BagObject mapobject = PlayingManager.getInstance().playedCircuit.controller.map;
		if (mapobject == null) {
			if (noMapFragment==null) {
				noMapFragment = new SimpleMessageFragment(Settings.getString("jdp_MapUnavailable"));
				addFragment(container.getId(), noMapFragment,"FragmentNoMap", false);
			}
			theCurrentlyShownMapFragment = noMapFragment;			
		} else {
			if (mapobject.ID!=mapIsShown_id) {							
				{
					/** Here we check if we have to filter the annotations for the 'map' in the bag */
					ArrayList<BagObject> showingonlythese = null;
					// When configured, a map opened from the bag shows only the annotations of the
					// list open there, and only if that list holds at least one map-annotated
					// object; otherwise the defaults below apply.
					if (AppManager.WHEN_LAUNCH_MAP_FROM_BAG_SHOW_ONLY_MARKERS_FROM_CURRENT_LIST_SHOWN_IN_BAG) {
						EngineFlipperFragment fragment = getCurrentlySelectedTabFlipperFragment();
						if (fragment instanceof BagFragment) {							
							BagFragment bagFragment = (BagFragment)fragment;
							showingonlythese = bagFragment.getCurrentlySelectedList();
							if (showingonlythese!=null) {
								boolean parentListHasMapObjects = false;
								for (BagObject object:showingonlythese) {
									if (object.controller.isMapAnnotated()) {
										parentListHasMapObjects = true;
										break;
									}
								}
								if (!parentListHasMapObjects) showingonlythese = null;
							}
						}
					}				
	
					if (showingonlythese!=null) {
						PlayingManager.getInstance().playedCircuit.controller.filterMapAnnotationsBasedOnShowingOnlyTheseObjects(showingonlythese);
					} else {
						// Default filtering: filters are cleared, then limited to the map object's
						// parent list when parentID is positive, or to parent -1 while a bag
						// search is active.
						PlayingManager.getInstance().playedCircuit.controller.resetMapAnnotationFilters();
						if (mapobject.parentID>0)
							PlayingManager.getInstance().playedCircuit.controller.filterMapAnnotationsBasedOnParentId(mapobject.parentID);
						else if (PlayingManager.getInstance().playedCircuit.controller.isBagSearchActive()) {
							PlayingManager.getInstance().playedCircuit.controller.filterMapAnnotationsBasedOnParentId(-1);
						}
					}
				}
				mapIsShown_id = mapobject.ID;
				// offline map
				if (mapobject.type==BagObject.OBJECT_TYPE_OFFLINE_MAPS) {
					// With no offline maps loaded, no fragment is chosen and showMap returns
					// false, so mapIsShown_id is cleared again.
					if (PlayingManager.getInstance().playedCircuit.controller.offlineMaps.size()>0) {
						theCurrentlyShownMapFragment = offlineMapFragment;
						if (theCurrentlyShownMapFragment == null) {
							offlineMapFragment = new OfflineMapFragment();							
							addFragment(container.getId(), offlineMapFragment, "FragmentOfflineMap", false);					
							// Ready listeners lead to mapFragmentIsReady, so a recenter requested
							// earlier is replayed.
							offlineMapFragment.onFragmentReadyListner = new ExtendedFragment.OnFragmentReadyListener() {									
								@Override
								public void onFragmentReady(Fragment f) {
									mapFragmentIsReady();
								}
							};							
							// A pending recenter is handed to the new offline fragment and cleared
							// here, so mapFragmentIsReady does not replay it a second time.
							if (requestMapRecenter) {
								offlineMapFragment.requestRecenterWhenMapShown = true;
								requestMapRecenter = false;
							}
							theCurrentlyShownMapFragment = offlineMapFragment;
						} else {
							if (root) offlineMapFragment.root(false);				
						}
						offlineMapFragment.mapShown();
					} else {
						mapIsShown_id = 0;
					}
				// game map
				} else if (mapobject.type==BagObject.OBJECT_TYPE_MAP) {
					if (gameMapFragment==null) {
						gameMapFragment = new GameMapFragment();							
						addFragment(container.getId(), gameMapFragment, "FragmentGameMap", false);
						gameMapFragment.onFragmentReadyListner = new ExtendedFragment.OnFragmentReadyListener() {				
							@Override
							public void onFragmentReady(Fragment f) {
								mapFragmentIsReady();
							}
						};						
					} else {
						if (root) gameMapFragment.root(false);				
					}
					theCurrentlyShownMapFragment = gameMapFragment;
				} 
			} else {
				if (root) {
					if ((getMapFragment()!=null)) getMapFragment().root(true);
				}
			}
		}//if mapobject
		if (theCurrentlyShownMapFragment!=null) {
			showHideFragment(theCurrentlyShownMapFragment, true, false);
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_TAB_SHOWN_INTENT");
			return true;
		}
		return false;	
	}
	
	public boolean isFragmentThefirstTab(FlipperFragment fragment) {
		boolean result = (getTabFlipperFragmentAtIndex(0)==fragment);
		return result;
	}

	/**
	 * Back is always consumed here. With a map up, the map fragment handles it first and the map
	 * is hidden only if it did not. Otherwise the tab's flipper handles it first; if it does not,
	 * the first tab, or any tab when pass-through is off, leads to closing, and other tabs jump to
	 * the first tab with animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode==KeyEvent.KEYCODE_BACK ) {		
			if (mapIsShown_id>0) {
				JDPEventLogger.getInstance().addEvent("Back from engine, with map");
				if (!getMapFragment().backPressed())
					hideMap(true);
			} else {
				EngineFlipperFragment ff = getCurrentlySelectedTabFlipperFragment();
				
				if (ff.backPressed()) return true;
				
				if (isFragmentThefirstTab(ff) || (!AppManager.BACK_GAME_PASS_THROUGH_FIRST_TAB)) {
					boolean dontGoBackToPortal = ParamsManager.getInstance().DONT_GO_BACK_TO_PORTAL(); 
					
					if (ParamsManager.getInstance().DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED()) dontGoBackToPortal = true;
					
					// When returning to the portal is disallowed, back closes only if the app may
					// quit with back, and outside test mode it then closes the portal activity
					// too; otherwise back just finishes this activity.
					if (dontGoBackToPortal) {
						if (AppManager.CAN_QUIT_APP_WITH_BACK) {							
							finish();
							if (!Settings.getInstance().testMode)
								if (Settings.getInstance().portalActivity!=null) Settings.getInstance().portalActivity.finish();
						}
					} else {
						finish();
					}
				} else {
					selectTab(tabsTags.get(0), true); 
				}
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, msg);
	}
	
	public boolean selectBag(boolean animated) {
		return selectTab(BAGTAB, animated);
	}	
	
	/**
	 * Ignores null. Selects the bag when the circuit has no riddles tab or starts on tab 1, doing
	 * so before removing the riddles tab so the current tab is never the one removed. Then it
	 * stores the circuit IDs, resets the map fragments, broadcasts the change, and may open
	 * straight onto the map with the content hidden.
	 */
	protected void setCircuit(Circuit circuit) {
		if (circuit!=null) {
			this.circuit = circuit;
			String tabToSelect = RIDDLESTAB;
			if (circuit.noRiddleTab>0) tabToSelect = BAGTAB;
			if (this.circuit.startingTab==1) tabToSelect = BAGTAB;
			tabHost.setCurrentTabByTag(tabToSelect);
			if (this.circuit.noRiddleTab>0) removeTab(RIDDLESTAB);
			
			// Two stores: a shared-preferences value under lastPlayedCircuitId, and this
			// activity's private playedCircuitID, which onCreate reads back when no short circuit
			// is loaded.
			Settings.getInstance().sharedPreferencesWriteInt(PlayingManager.getInstance().playedCircuit.ID, "lastPlayedCircuitId", "state");
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putInt("playedCircuitID", this.circuit.ID);
			editor.commit();
			
			updateMapTabIntent();
			
			Intent intent = new Intent();
			intent.setAction("com.oblavan.base.PLAYED_CIRCUIT_CHANGED");
			sendBroadcast(intent);
			
			if (AppManager.getInstance().isFuret2()) this.circuit.controller.f2GamePlayedSend();
			
			if (this.circuit.gameStartOnMap>0) {
				hide();
				showMap(true, false);
			}
		}
	}
		
	/**
	 * Setup order: settings are initialised and loaded, and this instance is registered with
	 * PlayingManager, before the superclass onCreate; if no circuit is played after gameLaunched,
	 * the activity finishes at once. Tabs are then added in the same order as tabsTags, the cheat
	 * buffer is filled, and the circuit is applied or downloaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Settings.getInstance().postInit(this);
	
		getWindow().setFlags( 
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		Settings.getInstance().load();
		
		PlayingManager.getInstance().engineActivity = this;
				
		super.onCreate(savedInstanceState);				
		
		PlayingManager.getInstance().gameLaunched();
		
		if (PlayingManager.getInstance().playedCircuit==null) {
			Debug.error("WTF","playedCircuit=null");
			finish();
			return;
		}		
		
		setContentView(Settings.getLayoutId("jdp_engine"));
				
		initDrawer();
		
		hideContent = (View)findViewById(Settings.getResourceId("jdp_hidecontent"));
		show();		
		
		container = (FrameLayout)findViewById(Settings.getResourceId("jdp_enginecontainer"));
		container.setBackgroundColor(Settings.getBackgroundColor(null));
		
        Resources res = getResources();
		tabHost = (ReclickableTabHost)getTabHost();
		tabHost.recickListener = this;
		Intent intent;

		boolean addRiddleTab = true;
		if (PlayingManager.getInstance().playedCircuit.noRiddleTab>0) addRiddleTab = false;
		// The riddles tab goes first when present, so tab index 0 is the riddles tab, or the bag
		// without it.
		if (addRiddleTab) {
			intent = new Intent(this, RiddlesActivity.class); 
			tabsTags.add(RIDDLESTAB);
			tabHost.addTab(tabHost.newTabSpec(RIDDLESTAB).setIndicator(Settings.getString("jdp_Riddles"), res.getDrawable(Settings.getDrawableId("jdp_riddles"))).setContent(intent));
		}
		
		if (!AppManager.getInstance().isFuret2()) {
			intent = new Intent().setClass(this, BagActivity.class);	
			tabsTags.add(BAGTAB);
			tabHost.addTab(tabHost.newTabSpec(BAGTAB).setIndicator(Settings.getString("jdp_Bag"), res.getDrawable(Settings.getDrawableId("jdp_bag"))).setContent(intent));			
		}
		
		// Outside test mode the tab bar is hidden when disabled in config, when the circuit hides
		// its footer, or when only one tab exists.
		if (((!AppManager.SHOW_GAME_TABBAR) || (PlayingManager.getInstance().playedCircuit.hideFooter>0)) && (!Settings.getInstance().testMode)) {
			tabHost.getTabWidget().setVisibility(View.GONE);
		}
		if (tabHost.getTabWidget().getChildCount()==1) {
			if (!Settings.getInstance().testMode) tabHost.getTabWidget().setVisibility(View.GONE);
		}
		
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTab(0);
		
		cheatTabSequence = new ArrayList<EngineActivity.CheatTabSelected>();
		cheatSequenceIndex = 0;
		// Ten placeholder entries with tabIndex -1 fill the buffer, so cheatsCheck can read any
		// slot.
		int maxLitghtCheck = 10;
		for (int i=0; i<maxLitghtCheck; i++) cheatTabSequence.add(new CheatTabSelected());
		
		// Falls back to the circuit ID that setCircuit saved in this activity's preferences; -1
		// means none was saved.
		if (PlayingManager.getInstance().playedCircuitShort == null) {
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			int lastplayedcircuitID = preferences.getInt("playedCircuitID", -1);
			if (lastplayedcircuitID!=-1) {
				PlayingManager.getInstance().playedCircuit = Settings.getInstance().loadCircuit(lastplayedcircuitID, this);
				PlayingManager.getInstance().playedCircuitShort = Settings.getInstance().loadCircuitShort(lastplayedcircuitID);				
			}
		}
        // A circuit already at hand is applied now; otherwise a download starts, using the short
        // circuit's ID and test flag if known, else the standalone circuit ID, and resultCircuit
        // relaunches the game when it arrives.
        if (PlayingManager.getInstance().playedCircuit!=null) {
        	setCircuit(PlayingManager.getInstance().playedCircuit);
		} else {
			CircuitDownloader downloaderasync;
			if (PlayingManager.getInstance().playedCircuitShort!=null) {
				downloaderasync = new CircuitDownloader(getApplicationContext(), PlayingManager.getInstance().playedCircuitShort.ID, null, PlayingManager.getInstance().playedCircuitShort.test, -1);
			} else {
				downloaderasync = new CircuitDownloader(getApplicationContext(), Settings.STANDALONE_ENGINE_CIRCUITID, null, 0, -1);
			}
			// mode 0: download and open
			downloaderasync.asyncCircuitDownload(this, 0, this);				
		}
        
		Misc.setTabColor(tabHost);
		

		// A positive home object ID opens on the bag tab, without animation.
		if (PlayingManager.getInstance().playedCircuit.homeObjectId>0) {
			selectBag(false);
		}		
		
		if (PlayingManager.getInstance().playedCircuit.controller.shouldLaunchTutorial()) {
			PlayingManager.getInstance().playedCircuit.controller.launchTutorial(this);
		}

	}
	
	/**
	 * Posts on the tab host, so runnables run on the UI thread after the delay.
	 */
	public void postDelayed(Runnable runnable, long delayMils) {
		tabHost.postDelayed(runnable, delayMils);
	}

	
	/**
	 * Restarts only after the user confirms the warning.
	 */
	public void restartDialog() {
		PopupManager.getInstance().showRestartWarning(this, null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				restart();
			}
		});	
	}
	
	/**
	 * Uses the played circuit's ID and test flag; the result reaches resultCircuit, which
	 * relaunches the game.
	 */
	public void restart() {
		CircuitDownloader downloaderasync;
		downloaderasync = new CircuitDownloader(getApplicationContext(), PlayingManager.getInstance().playedCircuit.ID, null, PlayingManager.getInstance().playedCircuit.test, -1);
		// mode 2: restart
		downloaderasync.asyncCircuitDownload(this, 2, this);			
	}	
	
	/**
	 * Asks for confirmation unless progress is kept across circuit updates, in which case it
	 * reloads straight away.
	 */
	public void reloadDialog() {
		if (!AppManager.KEEP_PROGRESS_CHECK_WHEN_UPDATE_CIRCUIT) {
			PopupManager.getInstance().showUpdateWarning(this, null, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					reload();
				}	
			});	
		} else {
			reload();
		}
	}
	
	public void reload() {
		// mode 1: update
		new CircuitDownloader(getApplicationContext(), PlayingManager.getInstance().playedCircuit.ID, null, PlayingManager.getInstance().playedCircuit.test, -1).asyncCircuitDownload(this, 1, this);			
	}

	/**
	 * A null result is ignored; otherwise the game is relaunched with the received circuit and
	 * this activity finishes, so a new engine activity takes over.
	 */
	@Override
	public void resultCircuit(Circuit circuit) {
		if (circuit!=null) {
			JDPEventLogger.getInstance().addEvent("Launch game from engine");
			PlayingManager.getInstance().launchGame(circuit.ID, (Circuit)circuit, false);	
			finish();
		}
	}

	/**
	 * A denied request leaves state unchanged, so distance ordering simply gets no location
	 * update.
	 */
	@Override
	public void locationDenied() {
	}	
}
