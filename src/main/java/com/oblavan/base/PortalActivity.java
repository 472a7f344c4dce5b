/*
 * Hosts the portal screen: a tab host whose tabs are built in onCreate from the app flags, the
 * single-game ID and test mode. onCreate registers this instance in Settings.portalActivity and
 * finishes any previous one. Each onResume first checks that the single-game ID and test mode
 * still match those captured at creation, and restarts the activity with the same intent if they
 * do not. Otherwise it consumes any launch intent (URI query or extras), which either launches a
 * circuit or pushes a game view onto the current flipper tab. Only if no intent was handled does
 * it try the one-time auto-launch or starting-circuit download, then the tutorial, then show the
 * container.
 */
package com.oblavan.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatDelegate;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.factory.Furet2Manager;
import com.oblavan.townplayers.Furet3JoinView;
import com.oblavan.townplayers.Furet3ListWebActivity;
import com.oblavan.townplayers.Furet3MyGamesWebActivity;
import com.oblavan.utils.GUIUtils;
import com.oblavan.utils.JDPEventLogger;
import com.oblavan.utils.Misc;

import java.util.ArrayList;

/**
 * Activite qui affiche les tabs et les tabactivity + les flip views 
 * 
 */
public class PortalActivity extends SideMenuTabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Tab tags, used both as TabHost spec tags and as the values recorded in tabsTags and compared
	 * in onTabChanged and selectTab.
	 */
	public static String F3LISTTAB="F3LISTTAB";
	public static String F3MYGAMESTAB="F3MYGAMESTAB";
	public static String SEARCHTAB="SEARCHTAB";
	public static String SEARCHMAPTAB="SEARCHMAPTAB";
	public static String LIBRARYTAB="LIBRARYTAB";
	public static String ABOUTTAB="ABOUTTAB";
	
	/**
	 * Tags of the tabs actually added in onCreate, in the order they were added; selectTab checks
	 * this list so that a tag the current flags did not create returns -1 instead of being passed
	 * to the TabHost.
	 */
	private ArrayList<String> tabsTags=new ArrayList<String>();
	
	private TabHost tabHost;
	/**
	 * Root engine frame; checkAutoLaunch can hide it during the silent starting-circuit download,
	 * and show() makes it visible again.
	 */
	ViewGroup container;
	
	/**
	 * When true, isLaunchedWithIntentUri reports true and checkIntentUriData replaces the parsed
	 * circuit and player values with fixed ones; clearLaunchUriDataAndIntent resets it.
	 */
	protected boolean simulateLaunchedWithUri=false;
	/**
	 * Download of the single starting circuit started by checkAutoLaunch; it is checked with
	 * isDownloading() so a second download is not started while one is running.
	 */
	protected CircuitActions directdownloadActions=null;
	/**
	 * Static, so the auto-launch body runs once per process rather than once per activity; an
	 * instance recreated by the restart in onResume skips it.
	 */
	protected static boolean checkAutoLaunchOnlyOnce=false;
	/**
	 * Stays true until show() runs; isShowable returns its negation.
	 */
	protected boolean launchHidden=true;

	/**
	 * Snapshot of the single-game ID taken in onCreate; onResume compares it, along with testMode,
	 * against the current values to tell whether the tab layout built here is still valid.
	 */
	private int buildWithSingleGameID=-1;
	private boolean testMode=false;
	
	/**
	 * Refreshes the action bar menu for the selected tab's activity and reapplies the tab colours;
	 * the per-tag branches change nothing else.
	 */
	public void onTabChanged(String tabId) {
		if(LIBRARYTAB.equals(tabId)){
		}else if(SEARCHTAB.equals(tabId)){
		}else if(SEARCHMAPTAB.equals(tabId)){
		}else if(ABOUTTAB.equals(tabId)){
		}else if(F3LISTTAB.equals(tabId)){
		}else if(F3MYGAMESTAB.equals(tabId)){
			this.getLocalActivityManager().getActivity(F3MYGAMESTAB);
		}
		GUIUtils.refreshActionBarMenu(getLocalActivityManager().getActivity(tabId));
		Misc.setTabColor(tabHost);
	}
    
    /**
     * Contexte menu (touche menu android)
     */
	public ArrayList<DrawerMenuItem> getMenuItems() {
		ArrayList<DrawerMenuItem> menuItems=new ArrayList<>();
		
		Activity a=this.getLocalActivityManager().getCurrentActivity();
		if(a instanceof PortalFlipperActivity){
			menuItems.addAll( ((PortalFlipperActivity)a).getMenuItems());
		}
		if(AppManager.getInstance().isFuret2()){
			JDPEventLogger.getInstance().addEvent("Restore purchase");
			if(LocalLoginManager.getInstance().isLoggedIn()){
				menuItems.add(new DrawerMenuItem("jdp_optionlogout",Settings.getString("jdp_LogoutShort"),AppManager.OPTIONS_ITEM_HEIGHT,new DrawerAction() {
					
					@Override
					public void perform() {
						LocalLoginManager.getInstance().loggedOut();
					}
				}));
			}else{
				menuItems.add(new DrawerMenuItem("jdp_optionlogin",Settings.getString("jdp_ConnexionShort"),AppManager.OPTIONS_ITEM_HEIGHT,new DrawerAction() {
					
					@Override
					public void perform() {
						// The app type is checked again at tap time before opening sign-in.
						if(AppManager.getInstance().isFuret2()){
							Furet2Manager.getInstance().goSignIn(PortalActivity.this);
						}
					}
				}));
			}
		}
		if(AppManager.SHOW_ABOUT){
				menuItems.add(new DrawerMenuItem("jdp_optionabout",Settings.getString("jdp_About"),AppManager.OPTIONS_ITEM_HEIGHT,new DrawerAction() {
					
					@Override
					public void perform() {
						showAbout();
					}
				}));
		}
		return menuItems;
	} 
    
    public void showAbout(){
        Intent iAbout = new Intent().setClass(this, AboutActivity.class);
		JDPEventLogger.getInstance().addEvent("Start About from Portal");
        startActivity(iAbout);       
    }
    
	/**
	 * Rebuilds the item list on every open so the login or logout entry matches the current state;
	 * SearchActivity.openOptionsMenu also routes here.
	 */
	public void openOptionsMenu(){
		JDPEventLogger.getInstance().addEvent("Open options from portal");
		ArrayList<DrawerMenuItem> menuItems=getMenuItems();
		openMenuRight(Settings.getString("jdp_descOptions"),menuItems);
	}
    
    @Override
	public void onStop() {
		super.onStop();
	}
    
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		// Settings are saved before the plugin is terminated and before the base class tears down.
		Settings.getInstance().save();
		AppManager.getInstance().terminatePlugin();
		super.onDestroy();
	}

	@Override
	public void onResume(){  
		super.onResume();

		//meme jeu de depart et meme mode test qu'a la creation : on continue avec cette activite
		if(buildWithSingleGameID==AppManager.getInstance().getSingleGameID() && testMode==Settings.getInstance().testMode){
			// Order matters: the intent is handled first. Auto-launch and the tutorial run only
			// when no intent was handled, and the tutorial runs only when auto-launch did nothing.
			// show() is skipped only when checkIntentUriData returned true, because that method
			// has already called it.
			AppManager.getInstance().checkGooglePlayServicesOnDevice(this);
			boolean ret=checkIntentUriData();
			if(!ret){	//si l'intent a deja lance ou affiche un circuit, checkAutoLaunch ne doit pas etre lance
				ret=checkAutoLaunch();
				if(!ret){
					checkAppTutorial();
				}
				show();
			}
		}else{
			//configuration changee : on relance une nouvelle activite avec le meme intent et on termine celle-ci
			finish();
			// Reuses this activity's intent, from which checkIntentUriData may already have
			// cleared the launch data, so an already processed launch is not replayed. The new
			// instance's onCreate rebuilds the tabs against the current single-game ID and test
			// mode.
			Intent i = this.getIntent();
		    JDPEventLogger.getInstance().addEvent("Resume Portal");
			startActivity(i);
		}
	}
	
	/**
	 * Undoes the INVISIBLE state set during a silent download, and marks the portal as showable.
	 */
	@Override
	public void show(){
		super.show();
		container.setVisibility(View.VISIBLE);
		launchHidden=false;
	}
	/**
	 * Reads the circuit ID from the URI "id" query parameter. If that is missing, unparsable or
	 * not positive, it falls back to the "circuit_id" string extra. A positive result means the
	 * activity was launched with a URI. When there is no data, getQueryParameter on null throws
	 * and is caught, so d stays -1. Unlike checkIntentUriData, this method leaves the intent
	 * untouched.
	 */
	public boolean isLaunchedWithIntentUri(){
		if(simulateLaunchedWithUri)return true;
		Uri data = getIntent().getData();
		int d=-1;
		try{
			d=Integer.parseInt(data.getQueryParameter("id"));
		}catch(Exception e){}
		
		if(d<=0 && getIntent().hasExtra("circuit_id")){
			d=Integer.parseInt(getIntent().getStringExtra("circuit_id"));
		}
		if (d<=0) {
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Empties the extras and data so a later resume does not handle the same launch again.
	 */
	protected void clearLaunchUriDataAndIntent(){
		getIntent().replaceExtras(new Bundle());
		getIntent().setData(null);
		simulateLaunchedWithUri=false;
	}
	
	/**
	 * While direct download is enabled and the starting circuit is not yet downloaded, this
	 * returns false before reading anything. The intent is left intact so checkAutoLaunch can
	 * start the download, and the launch is handled on a later resume.
	 */
	public boolean checkIntentUriData(){
			if(buildWithSingleGameID>0 && !Settings.getInstance().isCircuitOwnedAndDownloaded(buildWithSingleGameID) && AppManager.DOWNLOAD_STARTING_CIRCUIT_DIRECLTY){
				return false;
			}
			// d is the circuit ID, t the test flag and n the player ID; each stays -1 when its
			// value is missing or non-numeric, and d and n then fall back to their string extras.
			int d=-1;
			int t=-1;
			int n=-1;
			Uri data = getIntent().getData();
			
			try{
				d=Integer.parseInt(data.getQueryParameter("id"));
			}catch(Exception e){}
			try{
				t=Integer.parseInt(data.getQueryParameter("test"));
			}catch(Exception e){}
			try{
				n=Integer.parseInt(data.getQueryParameter("player_id"));
			}catch(Exception e){}
			
			if(d<=0 && getIntent().hasExtra("circuit_id")){
				d=Integer.parseInt(getIntent().getStringExtra("circuit_id"));
			}
			if(n<=0 && getIntent().hasExtra("player_id")){
				n=Integer.parseInt(getIntent().getStringExtra("player_id"));
			}
			// The intent is cleared right after it is read and before any decision, so launch data
			// is consumed once even when no view can be pushed below.
			getIntent().replaceExtras(new Bundle());
			getIntent().setAction("");
			getIntent().setData(null);
			if(simulateLaunchedWithUri){
				d=3345;
				n=4557;
			}
			// No circuit: return false so onResume goes on to auto-launch.
			if(d<=0){
				return false;
			}
			// A circuit that is already downloaded is launched directly when the parameter allows
			// it; the false third argument differs from the true used by checkAutoLaunch.
			if (ParamsManager.getInstance().LAUNCH_CIRCUIT_AUTOMATICALLY_AFTER_PUSH_NOTIFICATION() && Settings.getInstance().isCircuitOwnedAndDownloaded(d)) {	
				JDPEventLogger.getInstance().addEvent("Launch game : "+d+" from launch intent (url or push notif)");
				PlayingManager.getInstance().launchGame(d, null,false);
				clearLaunchUriDataAndIntent();
				show();
				return true;
			}else{
				// Otherwise a view for circuit d is pushed onto the current tab's flipper. A
				// downloaded circuit gets GameView, or GameViewF2 in Furet2 apps. A circuit not
				// yet downloaded gets a join or games view whose search text is "@ID"+d, prefixed
				// with "test" when t is 1. For example, id=12&test=1 gives "test@ID12".
				LinearLayout g=null;
				Activity a=getCurrentActivity();
				if(a instanceof FlipperActivity){
					FlipperActivity fa=(FlipperActivity)a;
					if(AppManager.FURET3_APP){
						if (Settings.getInstance().isCircuitOwnedAndDownloaded(d)) {
							CircuitShort c=Settings.getInstance().GetCircuitShort(d);
							g=new GameView(fa,c,true,n,null,false,"",-1);
						}else{
							if(t==1){
								g=new Furet3JoinView(
										fa,
										null,
										true,
										"test@ID"+d,
										false,
										d,
										n,""
										);
							}else{
								g=new Furet3JoinView(
										fa,
										null,
										true,
										"@ID"+d,
										false,
										d,
										n,""
										);
							}
						}
					}else {
						if (Settings.getInstance().isCircuitOwnedAndDownloaded(d)) {
							CircuitShort c=Settings.getInstance().GetCircuitShort(d);
							if(AppManager.getInstance().isFuret2())
								g=new GameViewF2(fa,c,true,n,null);
							else
								g=new GameView(fa,c,true,n,null,false,"",d);
						}else{
							if(t==1){
								g=new GamesView(
										fa,
										null,
										true,
										false,
										"test@ID"+d,
										false,
										d,
										n
										);
							}else{
								g=new GamesView(
										fa,
										null,
										true,
										false,
										"@ID"+d,
										false,
										d,
										n
										);
							}
						}
					}
					fa.push(g,false);
					AppManager.getInstance().exitGame();
					clearLaunchUriDataAndIntent();
					show();
					return true;
				}
				// The current tab is not a flipper, so nothing is shown; the intent data has still
				// been consumed.
				return false;
			}
	}
	/**
	 * Returns true when it launched a game or took the starting-circuit download path; onResume
	 * then skips the tutorial. The last played ID is read from shared preferences (key
	 * "lastPlayedCircuitId", file "state", default 0). That branch runs when there is no starting
	 * circuit, or when the parameter allows the last played circuit to win over it.
	 */
	protected boolean checkAutoLaunch(){
		if(checkAutoLaunchOnlyOnce){
			return false;
		}
		checkAutoLaunchOnlyOnce=true;
		int lastGameID=Settings.getInstance().sharedPreferencesReadInt("lastPlayedCircuitId", "state",0);

		if(lastGameID>0 && (buildWithSingleGameID<=0 || ParamsManager.getInstance().LAUNCH_LAST_PLAYED_CIRCUIT_EVEN_IF_STARTING_CIRCUIT())){
			//on ne veut pas lancer le circuit de demarrage au demarrage de le portail, meme si on avait joue avant
			if(!isLaunchedWithIntentUri()){
				//si lauche pas uri (app startee en cliquant sur la popup de notification)
				if(Settings.getInstance().isCircuitOwnedAndDownloaded(lastGameID)){
					// A launch is forced by DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED.
					// Otherwise it is allowed only when LAUNCH_LAST_PLAYED_CIRCUIT is set and the
					// circuit has not been played to completion.
					boolean launch=false;
					if(ParamsManager.getInstance().DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED()){
						launch=true;
					}else{
						if(ParamsManager.getInstance().LAUNCH_LAST_PLAYED_CIRCUIT()){
							Circuit c=Settings.getInstance().loadCircuit(lastGameID);
							if(c!=null && !c.controller.playedCompleted){
								launch=true;
							}
						}
					}
					if(launch){
						// Any launch decision is then vetoed when the circuit cannot be loaded,
						// the race is over or not yet started, or the server blocks play. For
						// example, a loaded, started, unfinished race that is not blocked is
						// launched.
						Circuit c=Settings.getInstance().loadCircuit(lastGameID);
						if(c==null || c.controller.isRaceOver() || !c.controller.isRaceStarted() || c.controller.playBlockedByServer ){
							launch=false;
						}
					}
					if(launch){
						JDPEventLogger.getInstance().addEvent("Launch last game played : "+lastGameID+" from portal");
						PlayingManager.getInstance().launchGame(lastGameID, null,true);
						return true;
					}
				}
			}
		}else if(buildWithSingleGameID>0){
			// Single-game mode without a last played launch. If the starting circuit is missing
			// and direct download is on, the download starts unless one is already running, the
			// container is hidden unless in test mode, and true is returned in both cases.
			if(!Settings.getInstance().isCircuitOwnedAndDownloaded(buildWithSingleGameID)){
				if(AppManager.DOWNLOAD_STARTING_CIRCUIT_DIRECLTY){
					if(directdownloadActions==null || !directdownloadActions.isDownloading()){
						JDPEventLogger.getInstance().addEvent("Download game : "+buildWithSingleGameID+" from portal");
						//on cache le container le temps du telechargement silencieux
						if(!testMode)container.setVisibility(View.INVISIBLE);
						CircuitShort cs=Settings.getInstance().loadCircuitShort(buildWithSingleGameID);
						directdownloadActions=new CircuitActions(cs, -1);
						directdownloadActions.actionDownload();
					}
					return true;
				}
			}else{
				// The starting circuit is already downloaded: with this flag it is launched
				// directly, unless the app was opened through a launch URI, which onResume handles
				// instead.
				if(AppManager.SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED){
					if(!isLaunchedWithIntentUri()){
						if(directdownloadActions==null || !directdownloadActions.isDownloading()){
							JDPEventLogger.getInstance().addEvent("Launch game : "+buildWithSingleGameID+" from portal");
							PlayingManager.getInstance().launchGame(buildWithSingleGameID, null,true);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public boolean isShowable(){
		return !launchHidden;
	}
	
    /**
     * Settings are initialised and loaded before super.onCreate. The previously registered portal
     * is finished and this one takes its place, so later calls through Settings.portalActivity
     * reach this instance.
     */
    @Override
    public void onCreate(Bundle icicle) {
		/*
		 * Il faut forcer le theme clair même quand le theme de android est le theme dark
		 */
    	AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    	Settings.getInstance().postInit(this);
    	Settings.getInstance().load();
    	PortalActivity oldPortal=Settings.getInstance().portalActivity;
    	if(Settings.getInstance().portalActivity!=null)Settings.getInstance().portalActivity.finish();
    	Settings.getInstance().portalActivity=this;
	    JDPEventLogger.getInstance().addEvent("Create portalActiviy="+Settings.getInstance().portalActivity+" (old portalActivity="+oldPortal+") engineActiviy="+PlayingManager.getInstance().engineActivity);
        super.onCreate(icicle);
        setContentView(Settings.getLayoutId("jdp_engine"));
        hideContent=findViewById(Settings.getResourceId("jdp_hidecontent"));
        container=(FrameLayout)findViewById(Settings.getResourceId("jdp_enginecontainer"));
    	container.setBackgroundColor(Settings.getBackgroundColor(null));
    	initDrawer();
        
    	tabHost=getTabHost();
		testMode=Settings.getInstance().testMode;

    	// The assignment inside the condition records the single-game ID even when the test fails.
    	// A single game outside test mode gets only the library tab. Otherwise tabs are added in
    	// this order: Furet3 my games, then search (Join for Furet3 apps when flagged, Search for
    	// others when enabled or in test mode), then map, then Furet3 list.
    	if((buildWithSingleGameID=AppManager.getInstance().getSingleGameID())>0 && !testMode){		//attention host.getTabWidget().setVisibility(View.GONE); seul le mode test peut afficher la liste des tabs, donc il ne faut pas mettre de titre ou afficher les autres tabs
	        Intent libraryIntent = new Intent(this, LibraryActivity.class);
	        tabHost.addTab(tabHost.newTabSpec(LIBRARYTAB)
	                .setIndicator(Settings.getString("jdp_MyLibrary"),Settings.getDrawable("jdp_biblio"))
	                .setContent(libraryIntent));
	        tabsTags.add(LIBRARYTAB);
    	}else{
	        if(AppManager.FURET3_APP && AppManager.FURET3_SHOW_MYGAMES){
				JDPEventLogger.getInstance().addEvent("Show my games");
	        	Intent f3MyGamesIntent = new Intent().setClass(this, Furet3MyGamesWebActivity.class);
		        tabHost.addTab(tabHost.newTabSpec(F3MYGAMESTAB)
		                .setIndicator(Settings.getString("jdp_TabMyGames"),Settings.getDrawable("jdp_mygames"))
		                .setContent(f3MyGamesIntent));
		        tabsTags.add(F3MYGAMESTAB);
	        }
	        Intent searchIntent = new Intent().setClass(this, SearchActivity.class);
	        if(AppManager.FURET3_APP){
	        	if(AppManager.FURET3_SHOW_JOIN || AppManager.FURET3_SHOW_JOIN_AND_MYSESSIONS){
			        tabHost.addTab(tabHost.newTabSpec(SEARCHTAB)
			                .setIndicator(Settings.getString("jdp_TabJoin"),Settings.getDrawable("jdp_join"))
			                .setContent(searchIntent));
			        tabsTags.add(SEARCHTAB);
		        }
	        }else if(AppManager.SHOW_SEARCH || testMode){
		        tabHost.addTab(tabHost.newTabSpec(SEARCHTAB)
		                .setIndicator(Settings.getString("jdp_Search"),Settings.getDrawable("jdp_zoom"))
		                .setContent(searchIntent));
		        tabsTags.add(SEARCHTAB);
	        }
	        if(AppManager.SHOW_SEARCH_MAP){
				JDPEventLogger.getInstance().addEvent("Show search map");
	        	Intent intentm = new Intent().setClass(this, Mapv2SearchActivity.class);
		        tabHost.addTab(tabHost.newTabSpec(SEARCHMAPTAB)
		                .setIndicator(Settings.getString("jdp_Map"),Settings.getDrawable("jdp_map"))
		                .setContent(intentm));
		        tabsTags.add(SEARCHMAPTAB);
	        }
	        if(AppManager.FURET3_APP && AppManager.FURET3_SHOW_CATALOG){
				JDPEventLogger.getInstance().addEvent("Show catalog");
	            Intent f3ListIntent = new Intent().setClass(this, Furet3ListWebActivity.class);
	            tabHost.addTab(tabHost.newTabSpec(F3LISTTAB)
		                .setIndicator(Settings.getString("jdp_TabList"),Settings.getDrawable("jdp_list"))
	                    .setContent(f3ListIntent));  
		        tabsTags.add(F3LISTTAB);
	        }
    	}
    	// Outside test mode the tab strip is hidden, so tabs change only through selectTab calls.
    	if(!testMode){
    		//pas de tabs
	        tabHost.getTabWidget().setVisibility(View.GONE);
    	}
        tabHost.setOnTabChangedListener(this);
        // The initial tab is chosen by a fallback chain. selectTab returns 0 when the tab is
        // already current, which also stops the chain. For example, a Furet3 app with only my
        // games and list has my games current, since it was added first: search and library give
        // -1, and my games gives 0.
        if(AppManager.FURET3_APP){
	        if(selectTab(SEARCHTAB)<0){
	        	if(selectTab(LIBRARYTAB)<0){
	        		if(selectTab(F3MYGAMESTAB)<0){
	        			selectTab(F3LISTTAB);
	        		}
	        	}
	        }
        }else {
        	if(buildWithSingleGameID<=0){
		        if(selectTab(SEARCHTAB)<0){
	        		selectTab(LIBRARYTAB);
		        }
	        }
        }
        

        Misc.setTabColor(tabHost);
    }
    
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/** 
	 * Simule l'activation de l'onglet mais si le tab n'existe pas ne fait rien
	 * @param tag
	 * @return -1 si tab non trouve 1 si trouve et selectionne 0 si il etait deja selectionne
	 */
	private int selectTab(String tag){
			// The current-tag check runs before the existence check, so an already selected tag
			// returns 0 without looking at tabsTags.
			if(tabHost.getCurrentTabTag().equals(tag)){
				return 0;
			}
		if(!tabsTags.contains(tag))return -1;
		tabHost.setCurrentTabByTag(tag);
		return 1;
	}
	
	
	/**
	 * Public entry points for the search and map tabs to switch to each other; they do nothing
	 * when the target tab was not created.
	 */
	public void selectSearchTab(){
		JDPEventLogger.getInstance().addEvent("Back to portal from searchMap");
        selectTab(SEARCHTAB);
	}
	
	public void selectSearchMapTab(){
		JDPEventLogger.getInstance().addEvent("Open searchMap");
        selectTab(SEARCHMAPTAB);
	}
	
	
}
