/*
 * Holds and drives one player's progress through a single circuit: the bag of visible and hidden
 * objects, the gold, map and compass references, offline maps, map annotations, riddle history,
 * user parameters and the multi-player remote-object queues. Rewards enter through addObjectInBag,
 * which resolves pools and applies type-specific rules, then places each object with
 * insertObjectInBag at the top level, under a parent object or in the hidden list. Map annotations
 * live in mapAnnotations, and a lazily built filtered list is cleared by every filter or highlight
 * change. HTML shown to the player goes through the replace and strip helpers, which rewrite
 * custom tags using this state. Progress is stored by writeExternal and readExternal as a
 * versioned stream of IDs, and copyState rebuilds the same progress from another Circuit's
 * controller.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.androidsx.rateme.RateMeDialog;
import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.JDPLocationManager;
import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.components.ShowEngineFlipperViewAcitivity;
import com.oblavan.base.components.portal.GameRateActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.F3Player;
import com.oblavan.base.data.F3Role;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;
import com.oblavan.base.push.PushManager;
import com.oblavan.furetutils.FileUtils;
import com.oblavan.furetutils.Strings;
import com.oblavan.furetutils.openudid.SimpleUDIDManager;
import com.oblavan.utils.JDPEventLogger;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CircuitController implements Externalizable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Circuit whose progress is held here; riddle lookups go through its riddles list and object
	 * lookups by internal ID go through its allObjectsByInternalID map.
	 */
	Circuit circuit;
	/**
	 * Next value handed out by createInternalID; it is persisted and copied by copyState so IDs
	 * keep increasing across sessions.
	 */
	public int internalIDCounter;
	public boolean containsChronos; // Permet d'éviter de devoir tester tous les POI si aucun chrono dans l'archive
	/**
	 * Single references into the bag for the current map, the gold counter and the compass;
	 * gold.value is the player's gold total, and -1 is written for each one that is null.
	 */
	public BagObject map;
	public BagObject gold;
	public BagObject compass;
	/**
	 * Top-level visible bag entries, kept in the order chosen by
	 * BagObjectController.getOrderedInsertIndexOjObject; child objects sit inside their parent's
	 * controller, not in this list.
	 */
	public ArrayList<BagObject> bagObjects;
	/**
	 * Objects owned by the player but not listed in the bag: empty directories, pools, menu
	 * options, answer helps, gold-limit objects, dynamic puzzle pieces and objects whose external
	 * reference is not yet valid.
	 */
	public ArrayList<BagObject> hiddenObjects;
	/**
	 * offlineMaps, offlineMapsIcons and offlineMapsTitles are parallel lists: index i in each
	 * describes the same map, so every add, set or remove must touch all three.
	 */
	public ArrayList<String> offlineMaps; 
	public ArrayList<String> offlineMapsIcons;
	public ArrayList<String> offlineMapsTitles;
	/**
	 * Every annotation placed on the map; addMapAnnotation updates an annotation in place when
	 * containsAnnotation finds the same one, so entries are not duplicated.
	 */
	protected ArrayList<MapAnnotation> mapAnnotations;
	public CircuitRiddle firstPaidRiddle, lastPlayedRiddle, lastConcludedRiddle;
	/**
	 * Riddles in the order first shown, without duplicates; used by the previous/next history
	 * navigation.
	 */
	public ArrayList<CircuitRiddle> playedHistory;
	public ArrayList<UserParameter> parameters;
	/**
	 * Remote objects waiting to be sent to other players, the IDs already sent, and the IDs
	 * already received (checked to avoid adding a received object twice).
	 */
	public ArrayList<BagObject> f3RemoteObjectsToSend;
	public ArrayList<Integer> f3RemoteObjectIdsSent;
	public ArrayList<Integer> f3RemoteObjectIdsReceived;
	/**
	 * ID of the chosen player in the circuit's player list, -1 when none is chosen;
	 * f3PlayerConfirmed is 1 once the choice is confirmed and 0 before.
	 */
	public int f3PlayerId;
	public int f3PlayerConfirmed;
	public int updateAvailable;
	/**
	 * Incremented each time the map tab is asked to rebuild its intent, starting from -1.
	 */
	public int iterationIdx;
	public boolean playBlockedByServer;
	public boolean playedCompleted;
	public boolean goldLimitReached;
	/**
	 * Riddle and answer from which the open AR challenges were launched; both are -1 when no
	 * challenge is open.
	 */
	int fromARRiddleId;
	int fromARAnswerId;
	/**
	 * Riddles opened from the current AR origin; when the last one is closed the origin IDs are
	 * reset to -1.
	 */
	ArrayList<CircuitRiddle> openedARRiddles;
	public CircuitRiddle lastRiddleAutoLaunch = null;
	/**
	 * Timer of the pending saveWithDelay call, or null; save() cancels and clears it.
	 */
	Timer saveTimer = null;
	public ArrayList<Integer> wantedOfflineMapIndexes = null;
	public boolean helMenuReminderShown = false;
	public int lastPlayedRiddleFromId; // Contient 0 si ça n'a pas de sens
	/**
	 * Only stored, persisted and copied in this class; the keys and values come from elsewhere.
	 */
	public HashMap<String,Integer> circuitJoinIds;
	/**
	 * Random codes generated for [RNDCODE=...] tags, keyed by tag key so the same key yields the
	 * same code for the life of the progress.
	 */
	protected HashMap<String,String> _rndCodes;
	
	/**
	 * Lazily built list of the circuit's CSS files resolved to local files.
	 */
	protected ArrayList<File> cssFilesUrls = null;
	
	/**
	 * Set when a map object or offline maps arrive; checkUpdateMapIntentNeed consumes it and
	 * refreshes the map tab once.
	 */
	public Boolean updateMapIntentNeed = false;
	/**
	 * Cached result of getFilteredMapAnnotations, null when it must be rebuilt.
	 */
	ArrayList<MapAnnotation> _filteredAnnotationsCache = null;
	
	protected int visibleQuestionCounts = -1; // -1 = non initialisé
	
	ArrayList<String> _embeddedCircuitsTags = null;
	/**
	 * Lazily built list of riddles that have a compulsory availability date.
	 */
	ArrayList<CircuitRiddle> _dateCompulsoryQuestions = null;
	
	// BagSearchParameters : Filtre pour la recherche dans le sac
	public static class BagSearchParameters {
		/**
		 * Empty string when no keyword filter is set; hasFilters relies on it never being null
		 * after reset().
		 */
		public String keyword;
		public ArrayList<String> tags;

		public BagSearchParameters() {
			reset();
		}
		
		/**
		 * Replaces the contents of the existing tags list rather than swapping the reference, so
		 * holders of the list see the change.
		 */
		public void replaceTags(ArrayList<String> _tags) {
			tags.clear();
			tags.addAll(_tags);
		}
		
		/**
		 * True when either a non-empty keyword or at least one tag is set.
		 */
		public boolean hasFilters() {
			if (keyword.length()>0) return true;
			return tags.size()>0;
		}
		
		public void copyFrom(BagSearchParameters other) {
			keyword = other.keyword;
			replaceTags(other.tags);
		}
		
		/**
		 * Creates the tag list on first use, then only clears it, so the constructor and later
		 * resets share one code path.
		 */
		public void reset() {
			keyword = "";
			if (tags == null) tags = new ArrayList<String>();
			else tags.clear();
		}
		
	}
	public BagSearchParameters bagSearchParameters;
	/**
	 * False when no search parameters object exists at all.
	 */
	public boolean isBagSearchActive() {
		if (bagSearchParameters == null) return false;
		return bagSearchParameters.hasFilters();
	}
	
	protected Location lastPlayedGeoloc = null; // Utile pour savoir sur quelles distances ordonner les POI géolocalisés
	protected Location lastBagPOIOrderGeoloc = null; // Position utilisée lors du dernier calcul d'ordonnancement, si celle-ci change, reclasser
	protected BagObject _firstTutorialObjectCache = null;
	/**
	 * When true, getFirstTutorialObject recomputes its cached result instead of returning it.
	 */
	protected boolean _needUpdateFirstTutorialObjectCache = true;
	
	private ArrayList<BagObject> _dynamicListsCache = null;
	protected ArrayList<BagObject> _mapsListCache = null;

	ArrayList<Drawable> _quantumProgressBarDrawables = null;
	
	/**
	 * Only sets defaults; objects are added to the bag by a later call to init() or by
	 * readExternal or copyState.
	 */
	public CircuitController(Circuit _circuit){
		this.circuit = _circuit;
		defaults();
	}
	
	/**
	 * Puts every progress field back to its empty starting state: empty lists and maps, -1 for
	 * unset player, AR and iteration IDs, and a fresh bag search filter.
	 */
	private void defaults(){
		internalIDCounter = 0;
		containsChronos = false;
		map = null;
		gold = null;
		offlineMaps = new ArrayList<String>();
		offlineMapsIcons = new ArrayList<String>();
		offlineMapsTitles = new ArrayList<String>();
		bagObjects = new ArrayList<BagObject>();
		hiddenObjects = new ArrayList<BagObject>();
		mapAnnotations = new ArrayList<MapAnnotation>();
		playedHistory = new ArrayList<CircuitRiddle>();
		parameters = new ArrayList<UserParameter>();
		fromARAnswerId = -1;
		fromARRiddleId = -1;
		openedARRiddles = new ArrayList<CircuitRiddle>();
		f3PlayerId = -1;
		f3PlayerConfirmed = 0;
		f3RemoteObjectsToSend = new ArrayList<BagObject>();
		f3RemoteObjectIdsSent = new ArrayList<Integer>();
		f3RemoteObjectIdsReceived = new ArrayList<Integer>();
		updateAvailable = 0;
		iterationIdx = -1;
		playBlockedByServer = false;
		playedCompleted = false;
		goldLimitReached = false;
		lastPlayedRiddleFromId = 0;
		goldLimitBravoCached = false;
		goldLimitBravoObject = null;
		circuitJoinIds = new HashMap<String, Integer>();
		_rndCodes = new HashMap<String,String>();
		bagSearchParameters = new BagSearchParameters();
	}
	
	/**
	 * Returns straight away when the circuit has no starting objects, so in that case no riddle
	 * gets unlocked here either.
	 */
	public void init(){
		// Initialisation du circuit : ajout des objets de départ
		if (circuit.startingObjects == null) return;
		// Cleared before the loop so that several map objects among the starting objects cause a
		// single map tab refresh in checkUpdateMapIntentNeed.
		updateMapIntentNeed = false;
		for (final BagObject ob : circuit.startingObjects){
			addObjectInBag(ob, null);
			if (gold == null && ob.type == BagObject.OBJECT_TYPE_GOLD) gold = ob;
		}
		checkUpdateMapIntentNeed();
		setF3PlayerIfOnlyOnePlayer();
		// If no riddle is unlocked after the starting objects are added, the first riddle
		// available to the current player is unlocked, so play can start.
		if (circuit.riddles.size() > 0){
			// Si aucune question n'est déverrouillée, on déverrouille la première disponible
			int riddleCount = circuit.riddles.size();
			boolean riddleUnlocked = false;
			for (int i = 0; i < riddleCount; i++){
				CircuitRiddle riddle = circuit.riddles.get(i);
				if (!riddle.controller.isLocked()){
					riddleUnlocked = true;
					break;
				}
			}
			if (!riddleUnlocked){
				for (int i = 0; i < riddleCount; i++){
					CircuitRiddle riddle = circuit.riddles.get(i);
					if (riddle.controller.isRiddleAvailableForCurrentPlayer()){
						riddle.controller.unlock("");
						break;
					}
				}				
			}
		}
	}
	
	/**
	 * Moves hidden objects whose external circuit reference has become valid into the visible bag.
	 */
	public void checkHiddenExternalCircuitObjectReference() {
		// On vérifie si une référence externe a été levée dans un objet caché.
		// Si c'est le cas, on l'ajoute directement à la liste des objets visibles.
		ArrayList<BagObject> hiddenObjectsCopy = new ArrayList<BagObject>();
		hiddenObjectsCopy.addAll(hiddenObjects);
		// Walks a copy backwards so removing from hiddenObjects during the loop does not disturb
		// the iteration.
		for (int i = hiddenObjectsCopy.size() ; i > 0 ; --i) {
			final BagObject o = hiddenObjectsCopy.get(i - 1);
			if (o.controller.hasExternalCircuitObjectReference() && o.controller.isExternalCircuitObjectReferenceOK()) {
				hiddenObjects.remove(o);
				// Passing false inserts it visibly, which may also attach it under its parent
				// object.
				insertObjectInBag(o, false, null, null);
			}
		}
	}

	/**
	 * Flag and result of the lookup for the gold-limit object; addObjectInBag clears the flag when
	 * a new object of that type arrives, forcing a new scan.
	 */
	boolean goldLimitBravoCached = false;
	BagObject goldLimitBravoObject;
	/**
	 * Scans hiddenObjects once and keeps the result until the cache is invalidated.
	 */
	protected void goldLimitBravoCacheIfNecessary() {
		if (!goldLimitBravoCached) {
			goldLimitBravoCached = true;
			goldLimitBravoObject = null;
			for (BagObject o : hiddenObjects) {
				if (o.type == BagObject.OBJECT_TYPE_GOLD_LIMIT_BRAVO) {
					// No break, so when several gold-limit objects are hidden the last one in the
					// list is used.
					goldLimitBravoObject = o;
				}
			}
		}
	}
	/**
	 * Returns the gold-limit object's value, or -1 when there is no such object.
	 */
	public int getGoldLimitBravoLimit() {
		goldLimitBravoCacheIfNecessary();
		if (goldLimitBravoObject != null) return goldLimitBravoObject.value;
		return -1;
	}
	public String getGoldLimitBravoDefinition() {
		goldLimitBravoCacheIfNecessary();
		if (goldLimitBravoObject != null) return goldLimitBravoObject.html;
		return null;
	}
	public int getGoldLimitBravoUnlockQuestionId() {
		goldLimitBravoCacheIfNecessary();
		if (goldLimitBravoObject != null) return goldLimitBravoObject.referenceID;
		return -1;
	}
	
	/**
	 * Cancels any pending delayed save first, so the write below is not followed by a second one
	 * from the timer.
	 */
	public void save(){
		Timer timer = saveTimer;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			saveTimer = null;
		}
		Settings.getInstance().saveCircuitProgress(circuit);
	}

	/**
	 * Replaces any pending timer with a new one, so repeated calls keep only one scheduled save.
	 */
	public void saveWithDelay(){
		if (saveTimer != null) {
			saveTimer.cancel();
			if (saveTimer != null) saveTimer.purge();
		}
		saveTimer = new Timer();
		// The task runs on the Timer's own background thread with an initial delay of 0, and
		// save() cancels and clears the timer when it runs.
		saveTimer.schedule(
			new TimerTask() {
				@Override
				public void run() { save(); }
			},
			0, 
			3000
		);	
	}
	
	/**
	 * Built on first call from circuit.cssFiles and then reused.
	 */
	public ArrayList<File> getCssFilesUrls() {
		if (cssFilesUrls == null) {
			cssFilesUrls = new ArrayList<File>();
			for (String s : circuit.cssFiles) cssFilesUrls.add(Settings.getInstance().getFilesDirectory(circuit, s));
		}
		return cssFilesUrls;
	}
	
	/**
	 * Opens the app's store page from the jdp_AppRateURL string and logs the event; uses the
	 * engine activity, so it must exist.
	 */
	public void viewInGooglePlay() {
		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setData(Uri.parse(Settings.getString("jdp_AppRateURL")));
		JDPEventLogger.getInstance().addEvent("View app in Google Play");
		PlayingManager.getInstance().engineActivity.startActivity(in);
	}

	/**
	 * Decides where the player goes after the rating step: back to the portal and out of the game,
	 * or into the single game when the app has one.
	 */
	protected void actionAfterRatingDeclined() {
		boolean goBackToPortal = !ParamsManager.getInstance().DONT_GO_BACK_TO_PORTAL();
		if (ParamsManager.getInstance().DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED()) goBackToPortal = false;

		// A server block forces the exit regardless of the portal settings.
		if (playBlockedByServer ? true : goBackToPortal) {
			if (Settings.getInstance().portalActivity != null) Settings.getInstance().portalActivity.selectSearchTab();
			AppManager.getInstance().exitGame();
		} else if (!AppManager.MODE_DIVERSITY_SCAN) {
			// A single game ID of 0 or less means no single game; the launch only happens when
			// another circuit is being played.
			int singleGameID = AppManager.getInstance().getSingleGameID();
			if (singleGameID > 0) {
				if (PlayingManager.getInstance().playedCircuit.ID != singleGameID) {
					PlayingManager.getInstance().launchGame(singleGameID, null, false);
				}
			}
		}
	}
	
	/**
	 * Shows the rating dialog when store rating is enabled; otherwise goes straight to the
	 * post-rating action.
	 */
	public void inviteRating() {
	    if (AppManager.INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY) {

			Activity a = PlayingManager.getInstance().engineActivity;

			// create the dialog
			final RateMeDialog dialog = new RateMeDialog.Builder(
	                // package name of your app
	        		a.getPackageName(), 
	                // app name
	        		Settings.getString("jdp_app_name"))
	        		// feedback email address
	                .enableFeedbackByEmail(Settings.getString("jdp_ContactEmail"))
	                // background color of the header
	                .setHeaderBackgroundColor(0xffffffff)
	                // text color of the header
	                .setHeaderTextColor(0xff000000)
	                // background color of the question area
	                .setBodyBackgroundColor(0xffffffff)
	                // text color of the question
	                .setBodyTextColor(0xff000000)
	                // background color of the rate button
	                .setRateButtonBackgroundColor(0xffeeeeee)
	                // text color of the rate button
	                .setRateButtonTextColor(0xff000000)
	                // color of the button when its pressed
	                .setRateButtonPressedBackgroundColor(0xffffffff)
	                .build();

			// show it
			dialog.show(a.getFragmentManager(), "plain-dialog");
			// Both cancel and dismiss of the dialog lead to the same post-rating action.
			dialog.setRateDismiss(new DialogInterface() {
			@Override
			public void cancel() {
				actionAfterRatingDeclined();
			}
			@Override
			public void dismiss() {
				actionAfterRatingDeclined();
			}
	    });
    } else actionAfterRatingDeclined(); 
}
	
	/**
	 * Relocks every riddle that is not yet concluded; concluded riddles keep their state.
	 */
	public void relockAll() {
		// Reverrouillage des fiches
		int riddleCount = circuit.riddles.size();
		for (int i = 0; i < riddleCount; i++){
			CircuitRiddle riddle = circuit.riddles.get(i);
			if (!riddle.controller.isConcluded()){
				riddle.controller.relock();
			}
		}
	}
	
	/**
	 * Expects gold to be set; a negative value lowers the total, and listeners are told through
	 * the GOLD_CHANGED event.
	 */
	public void addGold(int value){
		gold.value += value;
		ActivityReceiver.fireEvent("com.oblavan.base.GOLD_CHANGED");
	}
	
	/**
	 * Reads the real position from the first '#'-separated field as "lat|lon"; any other shape
	 * returns null, and a non-numeric part makes parseDouble throw.
	 */
	public Location getLocationFromString(String s){
	  Location retour = null;
	  // Example: "45.19|5.72#A note" gives latitude 45.19 and longitude 5.72.
	  String lat_long[] = s.split("#")[0].split("\\|");
	  if (lat_long.length == 2){
		  retour = new Location("");
	  	retour.setLatitude(Double.parseDouble(lat_long[0]));
	  	retour.setLongitude(Double.parseDouble(lat_long[1]));
	  }
  	return retour;
	}
	
	/**
	 * Reads a display position from the fifth '#'-separated field, also as "lat|lon"; returns null
	 * when there are fewer than five fields or the field is not a pair.
	 */
	public Location getFakeLocationFromString(String s){
	  Location retour = null;
	  String[] rawd = s.split("#");
	  // Example: "45.19|5.72#desc#x#y#45.20|5.73" gives the display position 45.20, 5.73.
	  if (rawd.length >= 5) {
		  String lat_long[] = rawd[4].split("\\|");
		  if (lat_long.length == 2){
			  retour = new Location("");
		  	retour.setLatitude(Double.parseDouble(lat_long[0]));
		  	retour.setLongitude(Double.parseDouble(lat_long[1]));
		  }
	  }
	  return retour;
	}
	
	/**
	 * Applies one reward object to the player's progress and returns a report of what changed
	 * (gold, objects, unlocks, annotations); an empty report means nothing was added.
	 */
	public RewardReport addObjectInBag(BagObject objectOriginal, CircuitRiddle parentRiddle) {
		RewardReport retour = new RewardReport();

		BagObject object = objectOriginal;
		
		// Tirage d'un objet dans un pool, dans la limite du nombre de tirages autorisés
		if (object.type == BagObject.OBJECT_TYPE_POOL) { 
			// A pool stands for a random draw among its children; ch is the pool itself if it is
			// already in the bag, and its consumed counter limits how many draws it gives.
			BagObject ch = this.getObjectWithId(object.ID);
			boolean childCountOK = true;
			// A maximum of 0 or less means no limit; example: a limit of 3 with consumed already 3
			// stops the draw.
			int maxChildren = object.controller.getPoolRewardMultiple();
			if (maxChildren > 0) {
				if (ch != null) if (ch.controller.consumed >= maxChildren)	childCountOK = false;
			}
			ArrayList<BagObject> children = null;
			if (childCountOK) {
				// A pool without children gives nothing.
				children = object.controller.getPoolObjects();
				if (children.size() <= 0) childCountOK = false;
			}
			if (childCountOK) {
				String randomMode = object.controller.getPoolRewardMode();
				Random rand = new Random();
				BagObject newObject = null;
				// "random" may pick a child already owned; the duplicate check further down then
				// keeps it out of the bag.
				if (randomMode.equals("random")) {
					newObject = children.get(rand.nextInt(children.size()));
				} else if (randomMode.equals("random_new")) {
					ArrayList<BagObject> newChildren = new ArrayList<BagObject>();
					for (BagObject one : children) {
						if (this.getObjectWithId(one.ID) == null) newChildren.add(one);
					}
					if (newChildren.size() > 0) {
						newObject = newChildren.get(rand.nextInt(newChildren.size()));
						childCountOK = true;
					} else {
						childCountOK = false;
						newObject = null;
					}
				} else {
					childCountOK = false;
				}
				if (childCountOK) {
					// The first draw stores the pool itself as hidden so later draws find it and
					// count on its consumed value.
					if (ch != null) {
						ch.controller.consumed++;
					} else {
						insertObjectInBag(object,true,null,parentRiddle);
						object.controller.consumed++;
					}
					// From here on the drawn child is processed instead of the pool.
					object = newObject;
				}
			}
			// An exhausted, empty or unknown-mode pool ends here with an empty report.
			if (!childCountOK) return retour;
		}
		// Objects meant for another player are skipped without being marked as added.
		if (!object.controller.isObjectAvailableForCurrentPlayer()) return retour;
		// Remote objects created locally are queued for sending; remote-only ones are marked as
		// added but never enter the bag.
		if (object.controller.isRemote() && !object.controller.isSentByAnotherPlayer()) {
			f3SendObject(object);
			if (object.controller.isRemoteOnly()) {
				object.controller.addedToBag();
				return retour;
			}
		}
		
		// Cleared by type rules that consume the object (gold increments, chrono toggles, unlocks,
		// annotations) instead of storing it.
		boolean tryToAddInBag = true;
		if (object.type == BagObject.OBJECT_TYPE_GOLD) {
			// Pièces d'or
			if (gold == null) {
				// The first gold object becomes the counter and goes into the bag; later gold
				// objects only add their value to it.
				gold = object;
			} else {
				int value = object.value;
				// Valeur négative : pourcentage des points de la question
				if (value < 0) value = (int) Math.ceil((double) parentRiddle.controller.points * -value / 100.0);
				if (value > 0) {
					gold.value += value;
					retour.gold = value;
				}
				tryToAddInBag = false;
			}
		} else if (object.type == BagObject.OBJECT_TYPE_CHRONO){
			//Chrono
			BagObject ch = getObjectWithId(object.ID);
			// A chrono seen for the first time is stored stopped and marks the circuit as
			// containing chronos; receiving it again toggles the stored one.
			if (ch == null) {
				object.controller.stopChrono();
				containsChronos = true;
			} else {
				ch.controller.chronoToggle();
				tryToAddInBag = false;
			}
		} else if (object.type == BagObject.OBJECT_TYPE_COMPASS && object.html.length() == 0) {
			// Compas
			if (compass == null){
				// Only compass objects with empty html count as the compass, and only the first
				// one is kept.
				compass = object; 
			} else {
				tryToAddInBag = false;
			}
		} else if (object.type == BagObject.OBJECT_TYPE_GOLD_LIMIT_BRAVO) {
			// Refresh de valeur pour Limite de gold
			goldLimitBravoCached = false;
		} else if (object.type == BagObject.OBJECT_TYPE_WIN || object.type == BagObject.OBJECT_TYPE_FAIL) {
			// Win and fail objects have no bag entry; they are still marked as added below.
			tryToAddInBag = false;
		} else if (object.type == BagObject.OBJECT_TYPE_ADD_POINTS) {
			// Règle points
			CircuitRiddle r = getRiddleWithId(object.referenceID);
			// Adds the points in html, parsed as an integer, to the referenced riddle.
			if (r != null) r.controller.addPoints(Integer.parseInt(object.html));
			tryToAddInBag = false;
		} else if (object.type == BagObject.OBJECT_TYPE_MAP_ANNOTATION) {
			// Annotation
			RiddleAnswer a = getAnswerWithId(object.referenceID);
			// The referenced answer may be null; addAnnotationAnswer then takes the position and
			// title from the annotation object alone.
			addAnnotationAnswer(a,object);
			retour.annotations = 1;
			tryToAddInBag = false;
		} else if (object.type == BagObject.OBJECT_TYPE_MAP_ANNOTATION_OBJECT) {
			// Annotation
			// Récupération de l'objet de référence
			BagObject reference_object = getXmlObjectWithId(object.referenceID);
			if (reference_object != null) {
				// The referenced object is looked up among all circuit objects, not only owned
				// ones.
				addAnnotationObject(reference_object,object);
				retour.annotations = 1;
			}
			tryToAddInBag = false;
		} else if (object.type == BagObject.OBJECT_TYPE_UNLOCK){
			// Déblocage d'une autre question
			if (object.controller.platformFilterIsOK(object.html)) {
				CircuitRiddle riddle = getRiddleWithId(object.referenceID);
				// Without a valid referenced riddle, the next locked riddle after the parent
				// riddle is unlocked instead.
				if (riddle == null && parentRiddle != null) riddle = parentRiddle.circuit.controller.getNextLockedRiddle(parentRiddle);
				if (riddle != null && riddle.controller.isRiddleAvailableForCurrentPlayer()) {
					riddle.controller.unlock(object.html);
					retour.unlocks = 1;
					retour.unlockedRiddle = riddle;
				}
			}
			tryToAddInBag = false;
		} else if (object.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS) {
			// Carte offline
			map = object;
			// Both map types become the current map and set updateMapIntentNeed, and are also
			// stored in the bag below.
			mergeOfflineMaps(object.html, object);
		} else if (object.type == BagObject.OBJECT_TYPE_MAP) {
			// Carte online
			map = object; 
			updateMapIntentNeed = true;
		}

		// Ce test permet d'éviter de dupliquer des objets contenue à la fois dans le bag initial et dans un pool dynamique
		if (tryToAddInBag && this.circuit.controller.getObjectWithId(object.ID) != null) {
			// Ensures an object is stored at most once, even when it is both a starting object and
			// a pool child.
			tryToAddInBag = false;
		}
		
		if (tryToAddInBag) {
			// Containers without children and helper types are stored hidden, so they do not show
			// as bag entries.
			boolean hidden = false;
			BagObject containerToAdd = null;
			if (object.type == BagObject.OBJECT_TYPE_DIRECTORY || object.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE) {
				// An empty directory or jigsaw is hidden until a child arrives; insertObjectInBag
				// then makes it visible.
				if (object.controller.childCount() == 0) hidden = true;
			} else if (object.type == BagObject.OBJECT_TYPE_LINK_ANSWER){
				RiddleAnswer a = getAnswerWithId(object.referenceID);
				// A link to an answer stays hidden until the answer can show its dynamic puzzle
				// pieces.
				if (a == null || !a.canShowDynPuzzlePieces()) hidden = true;
			} else if (object.type == BagObject.OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE) {
				// A puzzle piece is always stored hidden, but its container's views are reset and
				// a hidden container is re-added afterwards so it becomes visible.
				BagObject container = findObjectDynPuzzleContaining(object);
				if (container != null){
					retour.objects++;
					retour.objectsList.add(object);
					container.controller.resetViewed();
					if (hiddenObjects.contains(container)) {
						hiddenObjects.remove(container);
						containerToAdd = container;
					}
				}
				hidden = true;
			} else if (object.type == BagObject.OBJECT_TYPE_MENU_OPTION || object.type == BagObject.OBJECT_TYPE_ANSWER_HELP || object.type == BagObject.OBJECT_TYPE_GOLD_LIMIT_BRAVO) {
				hidden = true;
			}
			// Objects whose external circuit reference is not yet valid are stored hidden;
			// checkHiddenExternalCircuitObjectReference moves them later.
			if (hidden || object.controller.isExternalCircuitObjectReferenceOK()) { 
				insertObjectInBag(object, hidden, retour, parentRiddle);
			} else {
				insertObjectInBag(object, true, retour, parentRiddle);
			}
			// The container is re-added after the piece is stored so it has the piece when placed.
			if (containerToAdd != null) addObjectInBag(containerToAdd, parentRiddle);
		}
		// Runs for every object that reaches this point, whether it was stored or only applied.
		object.controller.addedToBag();

		return retour;
	}

	/**
	 * Matches on the background image, the first '@'-separated field of each entry; returns -1
	 * when not found.
	 */
	private int findOfflineMapWithBackgroundImage(String backgroundImage) {
		int count = offlineMaps.size();
		for (int i = 0; i < count; i++) {
			if (backgroundImage.equals(offlineMaps.get(i).split("@")[0])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Adds or replaces offline map entries from a '|'-separated list of '@'-separated records,
	 * keeping the icon and title lists aligned by index.
	 */
	private void mergeOfflineMaps(String html, BagObject referenceObject) {
		// Merge de la carte à la collection
		String[] maps = html.split("\\|");
		for (String map : maps){
			String[] fields = map.split("@");
			// Records with fewer than 7 fields are skipped.
			if (fields.length < 7) continue;
			// A record with an already known background image replaces that entry in place instead
			// of adding a second one.
			int idx = findOfflineMapWithBackgroundImage(fields[0]);
			if (idx >= 0) {
				offlineMaps.set(idx,map);
			} else {
				offlineMaps.add(map);
			}
			
			// Recherche de l'icone à associer
			String mapIcon;
			// The icon comes from field 8 when present and not empty, else from the reference
			// object, else is empty.
			if (fields.length > 8 && fields[8].length() > 0)	{
				mapIcon = fields[8];
			} else if (referenceObject != null) {
				mapIcon = referenceObject.icon;
			} else {
				mapIcon = "";
			}
			if (idx >= 0) offlineMapsIcons.set(idx,mapIcon);
			else offlineMapsIcons.add(mapIcon);		
			
			// Recherche du titre de la carte  associé
			String mapTitle;
			if (fields.length > 9 && fields[9].length() > 0)	{
				mapTitle = fields[9];
			} else if (referenceObject != null && referenceObject.title.length() > 0) {
				mapTitle = referenceObject.title;
			} else {
				// Without its own title or a titled reference object, the map gets the generic
				// localised map label.
				mapTitle = Settings.getString("jdp_Map");
			}
			if (idx >= 0) offlineMapsTitles.set(idx,mapTitle);
			else offlineMapsTitles.add(mapTitle);		
			
		}
		// Set even if every record was skipped.
		updateMapIntentNeed = true;
	}
	
	/**
	 * Places an object in the bag without any reward rules: hidden objects go to hiddenObjects,
	 * others under their parent or at the top level.
	 */
	public void insertObjectInBag(BagObject object, boolean hidden, RewardReport report, CircuitRiddle parentRiddle) {
		if (hidden) {
			hiddenObjects.add(object);
		} else {
			boolean success = false;
			// A positive parentID attaches the object under that parent if the parent is owned; a
			// parent that was hidden is made visible as it now has a child.
			if (object.parentID > 0) {
				BagObject parent = getObjectWithId(object.parentID);
				if (parent != null) {
					parent.controller.addChildObject(object);
					if (report != null) {
						report.objects++;
						report.objectsList.add(object);
					}
					if (hiddenObjects.contains(parent)) {
						hiddenObjects.remove(parent);
						insertObjectInBag(parent, false, null, parentRiddle);
					}
					if (report != null) report.resetViews = 1;
					success = true;
				} else if (object.parentID == Integer.MAX_VALUE) {
					hiddenObjects.add(object);
					success = true;
				}
			}
			if (!success) {
				// Otherwise, including when the parent is missing, the object becomes a top-level
				// entry at its sorted position.
				bagObjects.add(BagObjectController.getOrderedInsertIndexOjObject(object,bagObjects),object);
				if (report != null) {
					report.objects++;
					report.objectsList.add(object);
				}
			}
		}
	}

	/**
	 * Lets each top-level object's controller mark its objects as viewed.
	 */
	public void setBagObjectsViewed(){
		for (BagObject o : bagObjects) o.controller.setBagObjectsViewed();
	}

	// Les objets cachés de type 27 apparaissent comme entrées supplémentaires du drawer
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getAdditionalMenuItems(final Activity activity) {
		// Builds one drawer entry per hidden menu-option object; its action opens the object that
		// the option's referenceID points to.
		ArrayList<SideMenuTabActivity.DrawerMenuItem> additional = new ArrayList<SideMenuTabActivity.DrawerMenuItem>(); 
		for (final BagObject o : hiddenObjects) {
			if (o.type == BagObject.OBJECT_TYPE_MENU_OPTION) {
				additional.add(new SideMenuTabActivity.DrawerMenuItem(
					o.icon,
					o.shortTitle,
					AppManager.OPTIONS_ITEM_HEIGHT,
					new SideMenuTabActivity.DrawerAction() {
      		@Override public void perform() { 
      			// The referenced object must be owned, as it is looked up in the bag when the
      			// entry is tapped.
      			BagObject option = o.circuit.controller.getObjectWithId(o.referenceID);
      			View v = option.controller.launchActivityOrGetViewToPush(activity,true,true);
      			if (v != null) ShowEngineFlipperViewAcitivity.showView(v, activity);
      		}
        }
				));
			}
		}
		return additional;
	}
	
	/**
	 * Returns the second '#'-separated field of the html, or null when there is none.
	 */
	public String getCustomMapAnnotationDescription(BagObject object) {
		String[] fields = object.html.split("#");
		if (fields.length > 1) {
			return fields[1];
		}
		return null;
	}
	
	/**
	 * Builds a map annotation for an owned object, taking position, title and image from the
	 * annotation object first and from the referenced object as a fallback.
	 */
	public void addAnnotationObject(BagObject referenceObject, BagObject annotationObject) {
		Location geoLocation = this.getLocationFromString(annotationObject.html);
		// Without coordinates in its html, an annotation of a linked circuit uses that circuit's
		// own latitude and longitude.
		if (geoLocation == null && referenceObject.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT) {
			geoLocation = new Location("");
			geoLocation.setLatitude(referenceObject.linkedCircuit.latitude);
			geoLocation.setLongitude(referenceObject.linkedCircuit.longitude);
		}
		Location fakeGeoLocation = this.getFakeLocationFromString(annotationObject.html);
		String title = annotationObject.title;
		String descImage = "";
		// Title order: the annotation's own title, then the linked riddle's title, then the
		// reference's title, short title, and lastly the annotation's short title.
		if (title.length() > 0) {
			// On conserve le titre spécifique directement affecté
		} else if (referenceObject.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) {
			CircuitRiddle riddle = this.getRiddleWithId(referenceObject.referenceID);
			title = riddle.title;
		} else if (referenceObject.title.length() > 0) {
			title = referenceObject.title;
		} else if (referenceObject.shortTitle.length() > 0) {
			title = referenceObject.shortTitle;
		} else {
			title = annotationObject.shortTitle;
		}
		String customDescription = this.getCustomMapAnnotationDescription(annotationObject);
		// The annotation's icon wins over the referenced object's icon; with neither, descImage
		// stays empty.
		if (annotationObject.icon.length() > 0) {
			descImage = annotationObject.icon;
		} else if (referenceObject.icon.length() > 0) {
			descImage = referenceObject.icon;
		}
		this.addMapAnnotation(
				null, 
				referenceObject, 
				geoLocation, 
				fakeGeoLocation,
				title, 
				customDescription, 
				annotationObject.asset, 
				descImage, 
				annotationObject.html, 
				annotationObject.parentID);		
	}
	
	/**
	 * Builds a map annotation for a riddle answer; a GPS answer without explicit coordinates uses
	 * its first goal location.
	 */
	public void addAnnotationAnswer(RiddleAnswer referenceAnswer, BagObject annotationObject) {
		Location geoLocation = this.getLocationFromString(annotationObject.html);
		if (geoLocation == null && referenceAnswer != null && (referenceAnswer.type == RiddleAnswer.ANSWER_TYPE_GPS_POSITION || referenceAnswer.type == RiddleAnswer.ANSWER_TYPE_GPS_COMPASS)){
			// Relies on a GPS answer having at least one goal location.
			geoLocation = (Location) referenceAnswer.controller.getGoalLocations().get(0);
		}
		Location fakeGeoLocation = this.getFakeLocationFromString(annotationObject.html);
		String title = "";
		String descImage = "";
		if (annotationObject.title.length() > 0) {
			title = annotationObject.title;
		} else if (referenceAnswer != null){
			title = referenceAnswer.circuitRiddle.title;
		}
		String customDescription = this.getCustomMapAnnotationDescription(annotationObject);
		if (annotationObject.icon.length() > 0) {
			descImage = annotationObject.icon;
		}
		this.addMapAnnotation(
				referenceAnswer, 
				null, 
				geoLocation, 
				fakeGeoLocation,
				title, 
				customDescription, 
				annotationObject.asset, 
				descImage, 
				annotationObject.html, 
				annotationObject.parentID);		
	}
	
	
	/**
	 * Creates or updates one annotation; when one for the same answer and object exists, it is
	 * updated in place and no event is fired.
	 */
	public void addMapAnnotation(RiddleAnswer answer, BagObject object, Location location, Location fakeLocation, String title, String subTitle, String customImage, String descImage, String html, int parentId) {
		if (customImage == null) customImage = "";
		MapAnnotation ann = new MapAnnotation();
		ann.answer = answer;
		ann.object = object;
		// Only answer and object are set before the lookup, so identity depends on those two.
		MapAnnotation existing = this.containsAnnotation(ann);
		if (existing != null) ann = existing;
		// Without a display position, the real position is used for both.
		if (fakeLocation == null) fakeLocation = location;
		if (location != null) {
			ann.setLatLon(location.getLatitude(),location.getLongitude(),fakeLocation.getLatitude(),fakeLocation.getLongitude());
		}
		ann.title = title;
		if (subTitle != null) ann.subTitle = subTitle; else ann.subTitle = "";

		// Choix du type de l'annotation
		{
			// Type 0 is an answer annotation, 1 has neither answer nor object, and 2 comes from a
			// bag object and reads extra settings from its html.
			if (object == null) {
				if (answer == null) {
					// Ni objet ni réponse
					ann.type = 1;
				} else {
					// Annotation liée à une réponse
					ann.type = 0;
				}
			} else {
				// Annotation depuis une object du bag
				ann.type = 2;
				ann.fillFromTextField(html);
			}
		}

		ann.customImage = customImage;
		ann.descImage = descImage;
		ann.parentId = parentId;
		// Only a newly created annotation is registered, cached on its object, and announced.
		if (existing == null) {
			mapAnnotations.add(ann);
			if (object != null) {
				object.controller.updateMapAnnotationCache(ann);
			}
			resetFilteredMapAnnotationsCache();
			// Events and recentering are only sent when this circuit is the one being played.
			if (circuit == PlayingManager.getInstance().playedCircuit) {
				ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
				PlayingManager.getInstance().engineActivity.requestMapRecenter();
			}
		}
	}	
	
	/**
	 * Counts the annotations not filtered out, building the filtered cache if needed.
	 */
	public int getFilteredMapAnnotationsCount() {
		ArrayList<MapAnnotation> f = getFilteredMapAnnotations();
		return f.size();
	}
	
	/**
	 * Lets the delayed-unlock manager handle what is pending for this circuit before play starts.
	 */
	public void gameWillStart() {
		JDPDelayedUnlockManager.getInstance().checkToBeProcessed(circuit);
	}
	
	/**
	 * Returns the shared cached list; callers must not modify it, as it is reused until the cache
	 * is reset.
	 */
	public ArrayList<MapAnnotation> getFilteredMapAnnotations() {
		if (_filteredAnnotationsCache == null) {
			_filteredAnnotationsCache = new ArrayList<MapAnnotation>(16);
			for (MapAnnotation ma : mapAnnotations) {
				if (!ma.isFilteredOut()) _filteredAnnotationsCache.add(ma);
			}
		}
		return _filteredAnnotationsCache;
	}
	
	/**
	 * Besides dropping the cache, notifies the map when this circuit is being played.
	 */
	public void resetFilteredMapAnnotationsCache() {
		_filteredAnnotationsCache = null;
		if (circuit == PlayingManager.getInstance().playedCircuit) {
			ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
			PlayingManager.getInstance().engineActivity.requestMapRecenterForAnnotationsReset();
		}
	}
	
	/**
	 * Clears every annotation's filter, resetting the cache each time filterOut reports true.
	 */
	public void resetMapAnnotationFilters() {
		for (MapAnnotation ma : mapAnnotations) {
			if (ma.filterOut(false)) {
				resetFilteredMapAnnotationsCache();
			}
		}
	}
	
	/**
	 * Linear search; returns the first object with that ID or null.
	 */
	public static BagObject arrayContainsObjectID(ArrayList<BagObject> objects, int ID) {
		for (BagObject o : objects) {
			if (o.ID == ID) return o;
		}
		return null;
	}
	
	/**
	 * Shows only annotations whose object is in the given list; annotations excluded by the bag
	 * search stay filtered out whatever the list holds.
	 */
	public void filterMapAnnotationsBasedOnShowingOnlyTheseObjects(ArrayList<BagObject> objects) {
		// Filtrage des annotations selon une liste d'ID des objets
		for (int i = mapAnnotations.size(); i > 0; ) {
			--i;
			MapAnnotation ma = mapAnnotations.get(i);
			// The cache is only reset when filterOut reports true.
			if (ma.searchBagFilterOut()) {
				ma.filterOut(true);
			} else {
				if (ma.object != null && CircuitController.arrayContainsObjectID(objects,ma.object.ID) != null) {
					if (ma.filterOut(false)) resetFilteredMapAnnotationsCache();
				} else {
					if (ma.filterOut(true)) resetFilteredMapAnnotationsCache();
				}
			}
		}		
	}
	
	/**
	 * A positive parentId shows annotations with that parent plus those with parentId 0 or less,
	 * which belong to every map.
	 */
	public void filterMapAnnotationsBasedOnParentId(int parentId) { // parentId < 0 désactive le filtre
		for (int i = mapAnnotations.size(); i > 0; ) {
			--i;
			MapAnnotation ma = mapAnnotations.get(i);
			if (ma.searchBagFilterOut()) {
				ma.filterOut(true);
			} else {
				if (parentId < 0) {
					// Rien à faire, tous les parentId sont candidats
					if (ma.filterOut(false)) resetFilteredMapAnnotationsCache();
				} else {
					if (ma.parentId <= 0) {
						// Rien à faire, le parentId <= 0 est universel
						if (ma.filterOut(false)) resetFilteredMapAnnotationsCache();
					} else if (ma.parentId == parentId) {
						if (ma.filterOut(false)) resetFilteredMapAnnotationsCache();
					} else {
						if (ma.filterOut(true)) resetFilteredMapAnnotationsCache();
					}
				}
			}
		}
	}
	
	/**
	 * True when at least one annotation is for the given riddle.
	 */
	public boolean isMapAnnotated(CircuitRiddle cr) {
		int count = mapAnnotations.size();
		for (int i = 0; i < count; i++) {
			if (mapAnnotations.get(i).isForRiddle(cr)) return true;	
		}
		return false;
	}
	
	/**
	 * Removes the object from both top-level lists and also from the children of every remaining
	 * object.
	 */
	private void removeObjectFromBag(BagObject object){
		hiddenObjects.remove(object);
		bagObjects.remove(object);
		for (BagObject o : bagObjects) o.controller.recursiveRemoveObjectFromChildren(object);
		for (BagObject o : hiddenObjects) o.controller.recursiveRemoveObjectFromChildren(object);
	}
	
	/**
	 * Consuming only removes the object; nothing is refunded or recorded.
	 */
	public void consumeBagObject(BagObject object){
		removeObjectFromBag(object);
	}
			
	/**
	 * Asks each top-level object's controller, visible ones first, then hidden, and returns the
	 * first match or null.
	 */
	public BagObject getObjectWithId(int id){
		BagObject ob;
		for (BagObject o : bagObjects){
			ob = o.controller.getObjectWithId(id);
			if (ob != null) return ob;
		}
		for (BagObject o : hiddenObjects){
			ob = o.controller.getObjectWithId(id);
			if (ob != null) return ob;
		}
		return null;
	}
	
	/**
	 * Searches every object defined in the circuit, owned or not, by its circuit ID; a linear scan
	 * of the map.
	 */
	public BagObject getXmlObjectWithId(int id) {
		// Recherche d'un objet par son ID parmi tous les objets du circuit
		BagObject b;
		for (Map.Entry<Long,BagObject> entry : circuit.allObjectsByInternalID.entrySet()) {
			b = entry.getValue();
			if (b.ID == id) return b;
		}
		return null;
	}
	
	
	/**
	 * Linear search in riddle order; returns null for an unknown ID.
	 */
	public CircuitRiddle getRiddleWithId(int id) {
		int count = circuit.riddles.size();
		for (int i = 0; i < count; i++) {
			CircuitRiddle r = circuit.riddles.get(i);
			if (r.ID == id) return r;
		}
		return null;
	}

	/**
	 * Returns the first answer with this ID across all riddles, or null.
	 */
	public RiddleAnswer getAnswerWithId(int id) {
		for (CircuitRiddle r : circuit.riddles) {
			RiddleAnswer a = r.controller.getAnswerWithId(id);
			if (a != null) return a;
		}
		return null;
	}
	
	/**
	 * Returns the first unlocked, unconcluded riddle available to the player, strictly after
	 * fromRiddle, or from the start when fromRiddle is null.
	 */
	public CircuitRiddle getNextUnsolvedUnlockedRiddle(CircuitRiddle fromRiddle, boolean shouldBeAfter) {
		int count = circuit.riddles.size();
		boolean canRet = false;
		int i = 0;
		if (fromRiddle == null) canRet = true;
		for (i = 0; i < count; i++) {
			CircuitRiddle r = circuit.riddles.get(i);
			if (!canRet) {
				if (r.ID == fromRiddle.ID) canRet = true;
			} else {
				if (r.controller.isRiddleAvailableForCurrentPlayer() && !r.controller.isConcluded() && !r.controller.isLocked())	{
						// With shouldBeAfter false, the riddle must also pass canGoToRiddle.
						if (shouldBeAfter || r.controller.canGoToRiddle()) return r;							
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first locked riddle available to the player strictly after otherRiddle in
	 * circuit order, or null.
	 */
	public CircuitRiddle getNextLockedRiddle(CircuitRiddle otherRiddle) {
		int count = circuit.riddles.size();
		int i = 0;
		boolean canRet = false;
		for (i = 0; i < count; i++) {
			CircuitRiddle r = circuit.riddles.get(i);
			if (canRet && r.controller.isRiddleAvailableForCurrentPlayer() && r.controller.isLocked()) return r;
			if (r.ID == otherRiddle.ID) canRet = true;
		}
		return null;
	}

	
	/**
	 * Shows the message of the first riddle with a pending delayed-unlock message and returns that
	 * riddle, or null when none has one.
	 */
	public CircuitRiddle showDelayedUnlockMessageIfNeeded() {
		int count = circuit.riddles.size();
		for (int i = 0; i < count; i++) {
			CircuitRiddle r = circuit.riddles.get(i);
			String msg = r.controller.getUnlockedDelayedMessageToDisplay(false);
			if (msg != null)	{
				Settings.getInstance().setPlayerNeedCompleteRiddle();
				// Tapping the message opens the riddle only if it can be reached.
				PlayingManager.getInstance().engineActivity.showMessage(msg, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (r.controller.canGoToRiddle())	{
							PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(r);	
						}
					}
				});
				return r;
			}
		}
		return null;
	}

	/**
	 * Returns the first parameter with that exact name, or null.
	 */
	public UserParameter getUserParameter(String name) {
		for (UserParameter p : parameters) {
			if (p.name.equals(name)) return p;
		}
		return null;
	}
	
	/**
	 * Index 0 is for zero gold, 1 for exactly one, 2 for any other amount including negatives; a
	 * circuit text wins unless missing or empty.
	 */
	public String getGoldCustomText(int amount) {
		int idx;
		if (amount == 1) idx = 1;
		else idx = 2;
		if (amount == 0) idx = 0; // Cas particulier du zéro
		// Example: amount 5 uses customGoldTexts[2] if the array has three entries and that text
		// is not empty, else the jdp_ManyGoldPiece string.
		if (circuit.customGoldTexts.length > idx) {
			String s = circuit.customGoldTexts[idx];
			if (!s.equals("")) return s;
		}
		if (idx == 0) return Settings.getString("jdp_ZeroGoldPiece");
		if (idx == 1) return Settings.getString("jdp_OneGoldPiece");
		return Settings.getString("jdp_ManyGoldPiece");
	}
	
	/**
	 * Adds a timestamp query to quoted image and video file references so a web view fetches them
	 * again; only names followed directly by a double quote match.
	 */
	public String fakeNewImagesForAvoidingCache(String arg_text) {
		String dum = Long.valueOf(System.currentTimeMillis()).toString();
		String retour = arg_text;
		retour = retour.replace(".png\"",".png?dummy="+dum+"\"");
		retour = retour.replace(".jpg\"",".jpg?dummy="+dum+"\"");
		retour = retour.replace(".jpeg\"",".jpeg?dummy="+dum+"\"");
		retour = retour.replace(".mp4\"",".mp4?dummy="+dum+"\"");
		retour = retour.replace(".avi\"",".avi?dummy="+dum+"\"");
		retour = retour.replace(".gif\"",".gif?dummy="+dum+"\"");
		return retour;
	}
	
	/**
	 * Counts riddles available to the current player on first call and keeps that count; nothing
	 * in this class resets it.
	 */
	public int getVisibleQuestionsCount() {
		if (visibleQuestionCounts < 0) {
			visibleQuestionCounts = 0;
			for (CircuitRiddle cr : circuit.riddles) {
				if (cr.controller.isRiddleAvailableForCurrentPlayer()) {
					visibleQuestionCounts++;
				}
			}
		}
		return visibleQuestionCounts;
	}
	
	public String replaceTags(String text) {
		return replaceTags(text,null);
	}

	public String stringOrNull(String s) { // Petite fonction pour pouvoir "voir" dans le html les null
		if (s == null) return "(null)";
		return s;
	}
	
	/**
	 * Replaces fixed tags, then [UDPARAM=name] tags, then [RNDCODE=key|length] tags; riddle adds
	 * the progress tags, which are otherwise empty.
	 */
	public String replaceTags(String text, CircuitRiddle riddle) {
		String retour = text;
		// Remplacement des tags prédéfinis
		String[] srcs = new String[] {"[PO]","[GAMEID]","[OS]","[APP]", "[UDID]", "[DATEMD5]", "[F3ROLE]","[F3PHONE]","[F3EMAIL]","[F3NAME]","[F3PSEUDO]","[F3FIRSTNAME]", "[RIDDLESCOUNT]", "[RIDDLEIDX]", "[RIDDLEIDXPERCENT]"};
		// Each entry in dsts replaces the tag at the same index in srcs, so both arrays must stay
		// in the same order.
		String[] dsts = new String[] {
				gold!=null?""+gold.value:"0",
				""+circuit.ID,
				"1",
				""+AppManager.getInstance().search_application,
				""+SimpleUDIDManager.getInstance().getOpenUDID(),
				""+Strings.md5(new SimpleDateFormat("yyyy-MM-dd").format(new Date())),
				"(null)", // F3ROLE
				"(null)", // F3PHONE
				"(null)", // F3EMAIL
				"(null)", // F3NAME
				"(null)", // F3PSEUDO
				"(null)", // F3FIRSTNAME
				"" + getVisibleQuestionsCount(), // [RIDDLESCOUNT]
				"", // [RIDDLEIDX]
				"", // [RIDDLEIDXPERCENT]
		};
		// Without a chosen player, the player tags become "(null)".
		F3Player f3p = f3Player();
		if (f3p != null) {
			dsts[6] = stringOrNull(f3p.getRole());
			dsts[7] = stringOrNull(f3p.getPhone());
			dsts[8] = stringOrNull(f3p.getMail());
			dsts[9] = stringOrNull(f3p.getName());
			dsts[10] = stringOrNull(f3p.getPseudo());
			dsts[11] = stringOrNull(f3p.getFirstName());
		}
		if (riddle != null) {
			int progress = riddle.controller.getProgressIndex() + 1;
			dsts[13] = "" + progress; // [RIDDLEIDX]
			// Example: progress index 2 gives [RIDDLEIDX] 3, and with 12 visible riddles
			// [RIDDLEIDXPERCENT] is 3 * 100 / 12 = 25.
			dsts[14] = "" + (progress * 100 / getVisibleQuestionsCount()); // [RIDDLEIDXPERCENT]
		}
		retour = Strings.replaceEach(retour, srcs, dsts, false, 1);
		// Remplacement des tags attachés à un paramètre utilisateur
		{
			// Each [UDPARAM=name] tag is replaced by the value of the user parameter with that
			// name.
			Pattern pattern = Pattern.compile("\\[UDPARAM=([^\\]]*)]");
			Matcher matcher = pattern.matcher(retour);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				String paramName = matcher.group(1);
				UserParameter p = getUserParameter(paramName);
				if (p != null) {
					if (p.isImage()) {
						// Image values get a timestamp query so the web view reloads the picture.
						String dum = String.valueOf(System.currentTimeMillis());
						matcher.appendReplacement(sb,p.value+"?t="+dum);
					} else {									
						// The value is quoted so that '$' and '\' are copied literally.
						matcher.appendReplacement(sb,Matcher.quoteReplacement(p.value));
					}
				} else {
					// An unknown parameter leaves its bare name in place of the tag.
					matcher.appendReplacement(sb,paramName);
				}
			}
			matcher.appendTail(sb);
			retour = sb.toString();
		}
		// Tags RndCodes
		{
			// Example: [RNDCODE=door|6] becomes a 6-character code stored under "door", and the
			// same code comes back on every later replacement.
			Pattern pattern = Pattern.compile("\\[RNDCODE=([^\\]]*)]");
			Matcher matcher = pattern.matcher(retour);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				String keyAndCount = matcher.group(1);
				String[] parts = keyAndCount.split("\\|");
				boolean doneIt = false;
				if (parts.length > 1) {
					int count = 0;
					try {
						count = Integer.parseInt(parts[1]);
					} catch (Exception e){}
					// A missing, non-numeric or non-positive length leaves the inner text, such as
					// "door|0", in place of the tag.
					if (count > 0) {
						matcher.appendReplacement(sb,getRndCode(parts[0],count));
						doneIt = true;							
					}
				} 
				if (!doneIt) matcher.appendReplacement(sb,keyAndCount);
			}
			matcher.appendTail(sb);
			retour = sb.toString();
		}
		return retour;
	}
	
	
	/**
	 * Collects, once, the distinct tags of all objects defined in the circuit.
	 */
	public ArrayList<String> getEmbeddedCircuitsTags() {
		if (_embeddedCircuitsTags == null) {
			ArrayList<BagObject> all = new ArrayList<BagObject>();
			for (Map.Entry<Long,BagObject> entry : circuit.allObjectsByInternalID.entrySet()) {
				all.add(entry.getValue());
			}
			_embeddedCircuitsTags = getEmbeddedCircuitsTagsInObjects(all);
		}
		return _embeddedCircuitsTags;
	}
	
	/**
	 * Keeps the first occurrence of each tag, in object order.
	 */
	public ArrayList<String> getEmbeddedCircuitsTagsInObjects(ArrayList<BagObject> bagObjects) {
		ArrayList<String> retour = new ArrayList<String>();
		for (BagObject o : bagObjects) {
			for (String tag : o.controller.getTags()) {
				if (!retour.contains(tag)) retour.add(tag);
			}
		}
		return retour;
	}
	
	/**
	 * Replaces <nbpo/>, <nbpo_s/> and <nbpo_po/> with the gold value, a plural suffix and the gold
	 * label; the text is returned unchanged when there is no gold.
	 */
	public String replaceGoldTags(String text) {
		String retour = text;
		// Remplacement des tags de pièces d'or
		if (gold == null) return text;
		String s_pfo_suffix;
		// Zero or negative uses the zero form, 1 the singular form, and anything above 1 the
		// plural form.
		if (gold.value <= 0) s_pfo_suffix = Settings.getString("jdp_FormZero");
		else if (gold.value == 1) s_pfo_suffix = Settings.getString("jdp_FormOne");
		else s_pfo_suffix = Settings.getString("jdp_FormMany"); 
		String s_pfo_pfo = getGoldCustomText(gold.value);
		if (s_pfo_pfo == null) s_pfo_pfo = "";
		retour = retour.replaceAll("<nbpo/>",	""+gold.value);
		retour = retour.replaceAll("<nbpo_s/>",s_pfo_suffix);
		retour = retour.replaceAll("<nbpo_po/>",""+s_pfo_pfo);
		return retour;
	}
	
	/**
	 * Gives each audio element a default width style when it has no style attribute; the greedy
	 * pattern matches from the first <audio to the last </audio> on a line.
	 */
	public String replaceAudioTags(String text) {
		Pattern pattern = Pattern.compile("<audio[ ]*(.*)[ ]*</audio>");
		Pattern subPattern = Pattern.compile("style[ ]*=[ ]*\"([^\"]*)\"");
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String spec = matcher.group(1);
			Matcher subMatcher = subPattern.matcher(spec);
			// An element that already has a style attribute is rewritten without change.
			if (subMatcher.find()) {
				matcher.appendReplacement(sb,"<audio "+spec+"</audio>");
			} else {
				matcher.appendReplacement(sb,"<audio style=\"width:85%;\""+spec+"</audio>");
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces each video element with a tappable image that calls the page's JeuDePiste.video
	 * handler with a content URL for the embedded file.
	 */
	public String replaceVideoTags(String text) {
		Pattern pattern = Pattern.compile("<video[ ]*(.*)[ ]*</video>");
		Pattern subPattern1 = Pattern.compile("src[ ]*=[ ]*\"([^\"]*)\"");
		Pattern subPattern2 = Pattern.compile("poster[ ]*=[ ]*\"([^\"]*)\"");
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String spec = matcher.group(1);
			Matcher subMatcher1 = subPattern1.matcher(spec);
			String video = "";
			if (subMatcher1.find()) {
				String embedded = subMatcher1.group(1);
				// The src is turned into a content URL built from the package base and the
				// circuit's local file path; without src the handler gets an empty string.
				video = "content://" + AppManager.PACKAGE_BASE
						+ Settings.getInstance().getFilesDirectory(circuit, 
						embedded);
			}
			Matcher subMatcher2 = subPattern2.matcher(spec);
			String background = null;
			if (subMatcher2.find()) {
				background = subMatcher2.group(1);
			}
			String image;
			String styleFragment;
			// Without a poster, a plain play image is shown; with one, an overlay image is drawn
			// on top of the poster as a background.
			if (background == null) {
				image = "content://" + AppManager.PACKAGE_BASE
						+ ".resources/jdp_videoplay.png";
				styleFragment = "";
			} else {
				image = "content://" + AppManager.PACKAGE_BASE
						+ ".resources/jdp_videoplayoverlay.png";
				styleFragment = "background-image:url(" + background
						+ ");background-size:contain;"
						+ "background-repeat:no-repeat;"
						+ "background-position:center;";
			}
			// Everything from <video to </video> is replaced by a single img element.
			matcher.appendReplacement(sb, 
				"<img src=\"" + image
				+ "\" width=\"90%\" style=\"" + styleFragment
				+ "\" onclick=\"JeuDePiste.video('" + video + "');\" />");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}	

	/**
	 * Removes <condition desc="..."> blocks, keeping their content only for
	 * download_any_session=true when some session has been downloaded; any other condition is
	 * dropped.
	 */
	public String stripConditionTags(String text) {
		Pattern pattern = Pattern.compile("<condition[ ]*desc[ ]*=[ ]*\"([^\"]*)\"[ ]*>(.*)</condition>");
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String desc = matcher.group(1);
			String cntn = matcher.group(2);
			String keep = "";
			if (desc.equals("download_any_session=true")) { 
				if (Settings.getInstance().anyF3SessionDownloaded() != null) {
					keep = cntn;
				}
			} 
			matcher.appendReplacement(sb,keep);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Result of manageBadges: rewritten html, whether any badge was found, and the object IDs met.
	 */
	public class BadgesResult{
		public String html = "";
		public boolean changed = false;
		public ArrayList<Integer> objectIds = new ArrayList<Integer>();
	}
	
	/**
	 * Rewrites each "badge object-N" marker so that only objects owned and not yet viewed keep the
	 * badge class.
	 */
	public BadgesResult manageBadges(String html){
		BadgesResult retour = new BadgesResult();

		Pattern pattern = Pattern.compile("badge object-([0-9]+)");
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String objectID = matcher.group(1);
			int iobjectID = Integer.parseInt(objectID);
			BagObject b = this.getObjectWithId(iobjectID);
			boolean show = false;
			// Example: "badge object-12" becomes "badge badge-objectid-12" when object 12 is owned
			// with viewed 0, and "nobadge badge-objectid-12" otherwise.
			if (b != null && b.controller.viewed == 0) show = true;
			String repl;
			if (show) {
				repl = "badge badge-objectid-" + objectID;
			} else {
				repl = "nobadge badge-objectid-" + objectID;
			}
			retour.objectIds.add(iobjectID);
			retour.changed = true;
			matcher.appendReplacement(sb, repl);
		}
		matcher.appendTail(sb);
		retour.html = sb.toString();

		return retour;
	}
	
	/**
	 * Replaces each YouTube embed iframe with a tappable thumbnail that calls the page's
	 * JeuDePiste.youtubeVideo handler with the video ID.
	 */
	public String replaceYoutubeTags(String text) {
		Pattern pattern = Pattern.compile("<iframe[ ]*.*youtube\\.com\\/embed\\/([-_a-z0-9A-Z]*).*[ ]*<\\/iframe>");
		Matcher matcher = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String youtubeID = matcher.group(1);
			String background = "http://i1.ytimg.com/vi/"+youtubeID+"/default.jpg";
			String image = "content://" + AppManager.PACKAGE_BASE
					+ ".resources/jdp_videoplayoverlay.png";
			String styleFragment = "width:85%;background-image:url(" + background
					+ ");background-size:contain;"
					+ "background-repeat:no-repeat;"
					+ "background-position:center;";
			matcher.appendReplacement(sb, 
					"<img src=\"" + image
					+ "\" style=\"" + styleFragment
					+ "\" onclick=\"JeuDePiste.youtubeVideo('" + youtubeID + "');\" />");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Turns each <sound src="..."/> into a button whose lang attribute holds the play call with
	 * that src as $1.
	 */
	public String replaceSoundTags(String text) {
		String retour = text;
		retour = Pattern.compile("<sound src=\"([^\"]*)\"([ ]*)/>")
				.matcher(retour).replaceAll(
					"<center>"
				+ "<br />"
				+ "<div id=\"sound\" class=\"activebutton\" "
				+ "lang=\"JeuDePiste.playSound('$1');\" "
				+ "ontouchstart=\"javascript:pressed(this); return true;\" "
				+ "ontouchend=\"javascript:released(this); return false;\" "
				+ "ontouchcancel=\"javascript:cancel(this); return true;\" "
				+ "ontouchmove=\"javascript:cancel(this); return true;\">"
				+ Settings.getString("jdp_PlaySound")
				+ "</div>"
				+ "<br />"
				+ "</center>");
		return retour;
	}
	
	/**
	 * Turns <consume>text</consume> into a button labelled with the inner text, which calls
	 * JeuDePiste.consume().
	 */
	public String replaceConsumeTags(String text) {
		String retour = text;
		retour = Pattern.compile("<consume>(.*)</consume>").matcher(retour).replaceAll(
				"<center>"
						+ "<br />"
						+ "<div id=\"consume\" class=\"activebutton\" "
						+ "lang=\"JeuDePiste.consume();\" "
						+ "ontouchstart=\"javascript:pressed(this); return true;\" "
						+ "ontouchend=\"javascript:released(this); return false;\" "
						+ "ontouchcancel=\"javascript:cancel(this); return true;\" "
						+ "ontouchmove=\"javascript:cancel(this); return true;\">"
						+ "$1"
						+ "</div>"
						+ "<br />"
						+ "</center>");
		return retour;
	}
	
	/**
	 * Built once from the riddles that have a compulsory availability date.
	 */
	ArrayList<CircuitRiddle> getDateCompulsoryQuestions() {
		if (_dateCompulsoryQuestions == null) {
			_dateCompulsoryQuestions = new ArrayList<CircuitRiddle>();
			for (CircuitRiddle cr : circuit.riddles) {
				if (cr.controller.getAvailabilityCompulsoryDate() != null) {
					_dateCompulsoryQuestions.add(cr);
				}
			}
		}
		return _dateCompulsoryQuestions;
	}

	/**
	 * Walks riddles in circuit order: whichever of the two appears first decides, so r2 first
	 * gives true and r1 first gives false; neither found gives false.
	 */
	boolean isRiddleAfterOrAtRiddle(CircuitRiddle r1, CircuitRiddle r2) {
		// r1 est-il a r2 ou après
		if (r1.ID == r2.ID) return true;
		for (CircuitRiddle cr : circuit.riddles) {
			if (cr.ID == r1.ID) return false;
			if (cr.ID == r2.ID) return true;
		}
		return false;
	}
	
	/**
	 * True when a riddle whose compulsory date has passed cannot be reached yet and sits at or
	 * after the given riddle.
	 */
	boolean isThereUndoneQuestionThatShouldBeAvailableNowAfterThisQuestion(CircuitRiddle riddle) {
		Date now = new Date();
		for (CircuitRiddle cr : getDateCompulsoryQuestions()) {
			if (!cr.controller.canGoToRiddle()) {
				if (cr.controller.getAvailabilityCompulsoryDate().compareTo(now) < 0) {
					if (isRiddleAfterOrAtRiddle(cr, riddle)) return true;	
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the current counter and then increments it, so the first ID is 0.
	 */
	public int createInternalID() {
		return internalIDCounter++;
	}
	
	// Navigation dans l'historique des questions
	
	public CircuitRiddle nextQuestionInHistory(CircuitRiddle riddle) {
		// Returns null when the riddle is last in history or not in it.
		int i = playedHistory.indexOf(riddle);
		if (i >= 0) if (i < playedHistory.size()-1) return playedHistory.get(i+1);
		return null;
	}

	/**
	 * A riddle not in history goes back to the last history entry; the first entry has no previous
	 * one.
	 */
	public CircuitRiddle previousQuestionInHistory(CircuitRiddle riddle) {
		int i = playedHistory.indexOf(riddle);
		if (i >= 0) if (i >= 1) return playedHistory.get(i-1);
		if (i < 0) if (playedHistory.size() > 0) return playedHistory.get(playedHistory.size()-1);
		return null;
	}

	/**
	 * Only the first showing is recorded, so revisits do not reorder history.
	 */
	public void addQuestionToHistory(CircuitRiddle riddle) {
		if (!playedHistory.contains(riddle)) playedHistory.add(riddle);
	}
	
	public boolean hasHistoryPrevious(CircuitRiddle riddle) {
		return previousQuestionInHistory(riddle) != null;
	}

	/**
	 * Also true for the last riddle in history when it has following riddles, so "next" can move
	 * forward past history.
	 */
	public boolean hasHistoryNext(CircuitRiddle riddle) {
		if (nextQuestionInHistory(riddle) != null) return true;
		if (playedHistory.contains(riddle)) {
			// Question dernière de l'historique : suivant possible s'il reste des questions suivantes
			if (riddle.controller.getNextRiddles().size() > 0) return true;
		}
		return false;
	}
	
	/**
	 * Shows the previous riddle without adding a new history step.
	 */
	public void jumpHistoryPrevious(CircuitRiddle riddle) {
		CircuitRiddle nextRiddle = previousQuestionInHistory(riddle);
		if (nextRiddle != null) {
			PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(nextRiddle,true,false);
		}
	}
	
	/**
	 * Outside the riddle tab, "next" closes the current view instead of navigating.
	 */
	public void jumpHistoryNext(CircuitRiddle riddle) {
		// Hors onglet question, on dépile la vue courante
		if (!PlayingManager.getInstance().engineActivity.isRiddleTabShown()) {
			PlayingManager.getInstance().engineActivity.popCurrentFlipper(PlayingManager.getInstance().engineActivity.isActive());
			return;
		}
		CircuitRiddle nextRiddle = nextQuestionInHistory(riddle);
		if (nextRiddle != null) {
			PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(nextRiddle,PlayingManager.getInstance().engineActivity.isActive(),false);
		} else {
			// Si rien dans l'historique, on fait comme le bouton "suivant"
			riddle.controller.directNextRiddle();
		}
	}
	
	/**
	 * Returns the stored code for the key, or creates one of the given length, stores it and saves
	 * progress so the code survives restarts.
	 */
	public String getRndCode(String key, int length) {
		String retour = null;
		try {
			retour = _rndCodes.get(key);
		} catch (Exception e){}
		if (retour == null) {
			retour = Strings.randomString(length);
			_rndCodes.put(key, retour);
			// Saving happens only when a new code is created.
			PlayingManager.getInstance().savePlayedCircuitProgress();
		}
		return retour;
	}

	/**
	 * Resets every field to its default before default field reading.
	 */
	private void readObject(ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException {
		// To be sure everything is nice and initialized
		defaults();
		in.defaultReadObject();
	}

	/**
	 * Streams of version 13 and later store internal IDs as longs; older ones as ints.
	 */
	private long readInternalID(ObjectInput in, int version) throws IOException {
		if (version >= 13) {
			return in.readLong();
		} else {
			return in.readInt();
		}
	}

	/**
	 * Reads fields in exactly the order writeExternal writes them, skipping blocks absent from
	 * older versions so they keep their defaults.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		// Streams older than version 12 carry no counter, so it keeps its current value.
		if (version >= 12) internalIDCounter = in.readInt();
		long objectInternalID;
		bagObjects = new ArrayList<BagObject>();
		int bagObjectCount = in.readInt();
		for (int i = 0; i < bagObjectCount; i++) {
			objectInternalID = readInternalID(in,version);
			// Objects are resolved from internal IDs, so the circuit's objects must be loaded
			// before this runs.
			BagObject b = circuit.allObjectsByInternalID.get(objectInternalID);
			bagObjects.add(b);
		}
		hiddenObjects = new ArrayList<BagObject>();
		int hiddenBagObjectCount = in.readInt();
		for (int i = 0; i < hiddenBagObjectCount; i++) {
			objectInternalID = readInternalID(in,version);
			BagObject b = circuit.allObjectsByInternalID.get(objectInternalID);
			hiddenObjects.add(b);
		}
		offlineMaps = new ArrayList<String>();
		if (version >= 1) {
			int offlineMapCount = in.readInt();
			for (int i = 0; i < offlineMapCount; i++) {
				offlineMaps.add(in.readUTF());
			}
		}
		// Set before annotations are read so each annotation can resolve its references against
		// this circuit.
		MapAnnotation.restoredCircuit = circuit;
		mapAnnotations = new ArrayList<MapAnnotation>();
		int mapAnnotationCount = in.readInt();
		for (int i = 0; i < mapAnnotationCount; i++) {
			MapAnnotation ann = new MapAnnotation();
			ann.readExternal(in);
			mapAnnotations.add(ann);
		}

		// A negative internal ID means the reference was null when written.
		objectInternalID = readInternalID(in,version);
		if (objectInternalID >= 0) {
			gold = circuit.allObjectsByInternalID.get(objectInternalID);
		} else {
			gold = null;
		}
		objectInternalID = readInternalID(in,version);
		if (objectInternalID >= 0) {
			map = circuit.allObjectsByInternalID.get(objectInternalID);
		} else {
			map = null;
		}
		objectInternalID = readInternalID(in,version);
		if (objectInternalID >= 0) {
			compass = circuit.allObjectsByInternalID.get(objectInternalID);
		} else {
			compass = null;
		}
		// Riddles are stored by riddle ID, -1 meaning none.
		int riddleID = in.readInt();
		if (riddleID >= 0) {
			firstPaidRiddle = circuit.controller.getRiddleWithId(riddleID);
		} else {
			firstPaidRiddle = null;
		}
		if (version >= 2) {
			riddleID = in.readInt();
			if (riddleID >= 0) {
				lastPlayedRiddle = circuit.controller.getRiddleWithId(riddleID);
			} else {
				lastPlayedRiddle = null;
			}

			riddleID = in.readInt();
			if (riddleID >= 0) {
				lastConcludedRiddle = circuit.controller.getRiddleWithId(riddleID);
			} else {
				lastConcludedRiddle = null;
			}
		}
		playedHistory = new ArrayList<CircuitRiddle>();
		if (version >= 3) {
			int playedHistoryCount = in.readInt();
			for (int i = 0; i < playedHistoryCount; i++) {
				// History entries whose riddle no longer exists are skipped.
				CircuitRiddle r = this.getRiddleWithId(in.readInt());
				if (r != null) playedHistory.add(r);
			}
		}
		parameters = new ArrayList<UserParameter>();
		if (version >= 4) {
			int parametersCount = in.readInt();
			for (int i = 0; i < parametersCount; i++) {
				UserParameter p = new UserParameter();
				p.readExternal(in);
				parameters.add(p);
			}
		}
		f3RemoteObjectsToSend = new ArrayList<BagObject>();
		f3RemoteObjectIdsSent = new ArrayList<Integer>();
		f3RemoteObjectIdsReceived = new ArrayList<Integer>();
		if (version >= 5) {
			int remoteObjectToSendCount = in.readInt();
			for (int i = 0; i < remoteObjectToSendCount; i++) {
				objectInternalID = readInternalID(in,version);
				BagObject o = circuit.allObjectsByInternalID.get(objectInternalID);
				f3RemoteObjectsToSend.add(o);
			}
			
			int remoteObjectIDsSentCount = in.readInt();
			for (int i = 0; i < remoteObjectIDsSentCount; i++) {
				f3RemoteObjectIdsSent.add(in.readInt());
			}

			int remoteObjectIDsReceivedCount = in.readInt();
			for (int i = 0; i < remoteObjectIDsReceivedCount; i++) {
				f3RemoteObjectIdsReceived.add(in.readInt());
			}
		}

		if (version >= 6) {
			f3PlayerId = in.readInt();
			f3PlayerConfirmed = in.readInt();
		}
		
		if (version >= 7) {
			updateAvailable = in.readInt();
		}
		
		offlineMapsIcons = new ArrayList<String>();
		offlineMapsTitles = new ArrayList<String>();
		if (version >= 8) {
			int offlineMapIconsCount = in.readInt();
			for (int i = 0; i < offlineMapIconsCount; i++) {
				offlineMapsIcons.add(in.readUTF());
			}
			int offlineMapTitlesCount = in.readInt();
			for (int i = 0; i < offlineMapTitlesCount; i++) {
				offlineMapsTitles.add(in.readUTF());
			}
		} else {
			// Older streams have no icon or title lists, so empty entries are added to keep the
			// three offline-map lists the same length.
			for (int i = 0; i < offlineMaps.size(); i++){
				offlineMapsIcons.add("");
				offlineMapsTitles.add("");
			}
		}
		openedARRiddles = new ArrayList<CircuitRiddle>();
		if (version >= 9) {
			fromARRiddleId = in.readInt();
			fromARAnswerId = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// getRiddleWithId returns null for an unknown ID; such entries are skipped.
				CircuitRiddle r = this.getRiddleWithId(in.readInt());
				if (r != null) openedARRiddles.add(r);
			}
		}
		if (version >= 10) {
			iterationIdx = in.readInt();
		}
		if (version >= 11) {
			playBlockedByServer = in.readBoolean();
		}
		if (version >= 14) {
			playedCompleted = in.readBoolean();
		}
		if (version >= 15) {
			goldLimitReached = in.readBoolean();
		}
		if (version >= 16) {
			lastPlayedRiddleFromId = in.readInt();
		}
		// Versions 17 and 18 store these maps as serialized objects.
		if (version >= 17) {
			circuitJoinIds = (HashMap<String, Integer>) in.readObject();
		}
		if (version >= 18) {
			_rndCodes = (HashMap<String,String>) in.readObject();
		}
	}

	/**
	 * Writes version 18 with all fields; adding a field means appending it here and reading it
	 * after a version check in readExternal.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Internal IDs are always written as longs, which readInternalID reads from version 13 on.
		out.writeInt(18); // Version

		out.writeInt(internalIDCounter);

		int count;

		count = bagObjects.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			BagObject o = bagObjects.get(i);
			out.writeLong(o.internalID);
		}

		count = hiddenObjects.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			BagObject o = hiddenObjects.get(i);
			out.writeLong(o.internalID);
		}

		count = offlineMaps.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			String s = offlineMaps.get(i);
			out.writeUTF(s);
		}

		count = mapAnnotations.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			MapAnnotation ann = mapAnnotations.get(i);
			ann.writeExternal(out);
		}

		long internalID;
		// -1 stands for a null gold, map or compass reference.
		if (gold != null) internalID = gold.internalID; else internalID = -1;
		out.writeLong(internalID);
		if (map != null) internalID = map.internalID; else internalID = -1;
		out.writeLong(internalID);
		if (compass != null) internalID = compass.internalID; else internalID = -1;
		out.writeLong(internalID);

		int riddleID;
		if (firstPaidRiddle != null) riddleID = firstPaidRiddle.ID; else riddleID = -1;
		out.writeInt(riddleID);
		
		if (lastPlayedRiddle != null) riddleID = lastPlayedRiddle.ID; else riddleID = -1;
		out.writeInt(riddleID);

		if (lastConcludedRiddle != null) riddleID = lastConcludedRiddle.ID; else riddleID = -1;
		out.writeInt(riddleID);
		
		count = playedHistory.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			CircuitRiddle r = playedHistory.get(i);
			out.writeInt(r.ID);
		}
		
		count = parameters.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			UserParameter p = parameters.get(i);
			p.writeExternal(out);
		}
		count = f3RemoteObjectsToSend.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			BagObject o = f3RemoteObjectsToSend.get(i);
			out.writeLong(o.internalID);
		}

		count = f3RemoteObjectIdsSent.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			int remoteObjectsIds = f3RemoteObjectIdsSent.get(i);
			out.writeInt(remoteObjectsIds);
		}

		count = f3RemoteObjectIdsReceived.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			int remoteObjectsIds = f3RemoteObjectIdsReceived.get(i);
			out.writeInt(remoteObjectsIds);
		}
		out.writeInt(f3PlayerId);
		out.writeInt(f3PlayerConfirmed);
		out.writeInt(updateAvailable);
		
		count = offlineMapsIcons.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			String s = offlineMapsIcons.get(i);
			out.writeUTF(s);
		}

		count = offlineMapsTitles.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			String s = offlineMapsTitles.get(i);
			out.writeUTF(s);
		}
		
		out.writeInt(fromARRiddleId);
		out.writeInt(fromARAnswerId);
		count = openedARRiddles.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			CircuitRiddle r = openedARRiddles.get(i);
			out.writeInt(r.ID);
		}
		out.writeInt(iterationIdx);
		out.writeBoolean(playBlockedByServer);
		out.writeBoolean(playedCompleted);
		out.writeBoolean(goldLimitReached);
		out.writeInt(lastPlayedRiddleFromId);
		out.writeObject(circuitJoinIds);
		out.writeObject(_rndCodes);
	}
		
	/**
	 * Joins the IDs of every hidden object, e.g. 4, 9 and 12 with "," give "4,9,12"; empty when
	 * nothing is hidden.
	 */
	public String getDynPuzzlePieceObjectIds(String separator) {
		String retour = "";
		int count = hiddenObjects.size();
		for (int i = 0; i < count; i++) {
			if (i > 0) retour += separator;
			BagObject o = hiddenObjects.get(i);
			retour += o.ID;
		}
		return retour;
	}
	
	/**
	 * Asks each top-level object, visible then hidden, for the object containing this piece;
	 * returns null if none does.
	 */
	public BagObject findObjectDynPuzzleContaining(BagObject object) {
		BagObject retour = null;
		for (BagObject o : bagObjects) {
			retour = o.controller.findObjectDynPuzzleContaining(object);
			if (retour != null) return retour;
		}
		for (BagObject o : hiddenObjects) {
			retour = o.controller.findObjectDynPuzzleContaining(object);
			if (retour != null) return retour;
		}
		return retour;
	}
	
	/**
	 * Marks the game completed, saves at once, and shows the end message; pressing OK leads to the
	 * rating step.
	 */
	public void noMoreriddles() {
		playedCompleted = true;
		save();
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
		builder.setTitle("");
		builder
				.setMessage(Settings.getString("jdp_NoMoreRiddle"))
				.setPositiveButton(Settings.getString("jdp_OK"),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						// One app mode rates the game through GameRateActivity; the other goes
						// through inviteRating.
						if (AppManager.getInstance().isFuret2()) {
							GameRateActivity.rateGame(circuit.ID);
						} else {
							inviteRating();
						}
					}
				});
		AlertDialog ad = builder.create();
		ad.show();
		// That same mode also reports completion to the server.
		if (AppManager.getInstance().isFuret2()){
			f2GameCompletedSend();
		}
		// Annulation des notifications en attente
		PushManager.getInstance().cancelLocalNotifs(Settings.getInstance().applicationContext, PushManager.LOCAL_NOTIF_TYPE_NotifLastChance);
	}
	
	/**
	 * Reports that the game was played, only while gamePlayedSent is 0; the flag is set after both
	 * the login renewal and the report succeed.
	 */
	public void f2GamePlayedSend(){
		if (circuit.gamePlayedSent == 0){
			WebSerivceManager.getInstance().loginRenew(new WebServiceHandler(){
				@Override
				public void result(Object o, String error) {
					if (error == null){
						WebSerivceManager.getInstance().gamePlayed(circuit.f2_id, new WebServiceHandler(){
							@Override
							public void result(Object o, String error) {
								// On failure the flag stays 0, so a later call tries again.
								if (error == null) circuit.gamePlayedSent = 1;
							}
						});						
					}
				}
				
			});
		}
	}

	/**
	 * Same two-step report as f2GamePlayedSend, for completion.
	 */
	public void f2GameCompletedSend(){
		if (circuit.gameCompletedSent == 0){
			WebSerivceManager.getInstance().loginRenew(new WebServiceHandler(){
				@Override
				public void result(Object o, String error) {
					if (error == null){
						WebSerivceManager.getInstance().gameCompleted(circuit.f2_id, new WebServiceHandler(){
							@Override
							public void result(Object o, String error) {
								if (error == null) circuit.gameCompletedSent = 1;
							}
						});						
					}
				}
				
			});
		}
	}

	/**
	 * A session ID of -1 means the circuit is not in multi-player mode.
	 */
	public boolean isFuret3() {
		return (circuit.f3SessionId != -1);
	}

	/**
	 * Returns the role of the current player, or null when no player is chosen or the role is not
	 * found.
	 */
	public F3Role f3Role() {
		F3Player player = f3Player();
		if (player != null) {
			for (F3Role role : circuit.f3Roles) {
				if (role.ID == player.roleID) return role;
			}
		}
		return null;
	}
	
	/**
	 * Linear search of the circuit's players; returns null for an unknown ID, including -1.
	 */
	public F3Player f3Player(int playerId) {
		int playerCount = circuit.f3Players.size();
		for (int i = 0; i < playerCount; i++){
			F3Player player = circuit.f3Players.get(i);
			if (player.ID == playerId) return player;
		}
		return null;
	}

	public F3Player f3Player() {
		return f3Player(f3PlayerId);
	}
	
	/**
	 * Marks the chosen player as confirmed.
	 */
	protected void yesIam() {
		f3PlayerConfirmed = 1;
	}
	
	/**
	 * Lets the player pick themselves from the circuit's player list; picking sets both the player
	 * ID and the confirmation.
	 */
	protected void noIamNot() {
		CharSequence[] items = new CharSequence[circuit.f3Players.size()];
		int idx = 0;
		for (F3Player player : circuit.f3Players) {
			items[idx] = player.getPickName();
			idx++;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
		builder.setTitle(Settings.getString("jdp_PickPlayer"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				F3Player player = circuit.f3Players.get(item);
				f3PlayerId = player.ID;
				f3PlayerConfirmed = 1;
			}
		});
		// Not cancelable, so the dialog only closes when a player is picked.
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * With exactly one player, that player is chosen and confirmed without asking.
	 */
	protected void setF3PlayerIfOnlyOnePlayer() {
		if (circuit.f3Players.size()==1) {
			f3PlayerId = circuit.f3Players.get(0).ID;
			f3PlayerConfirmed = 1;
		}
	}

	/**
	 * When unconfirmed, picks the only player, or asks the user to pick or confirm; when already
	 * confirmed, it re-aligns the ID if there is only one player.
	 */
	public void checkConfirmPlayer() {
		if (f3PlayerConfirmed == 0) {
			setF3PlayerIfOnlyOnePlayer();
			if (f3PlayerConfirmed == 0) {
				F3Player player = f3Player();
				if (player == null) {
					this.noIamNot();
				} else {
					if (AppManager.FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME) {
						AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
						builder.setTitle("");
						builder
								.setMessage(String.format(Settings.getString("jdp_ConfirmPlayer"), player.getPickName()))
								.setPositiveButton(Settings.getString("jdp_Yes"),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
										yesIam();
									}
								});
						builder
								.setNegativeButton(Settings.getString("jdp_No"),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
										noIamNot();
									}
								});
						builder.show();
					} else {
						yesIam();
					}
				}
			}
		} else {
			// Keeps the single player's ID current even after confirmation.
			int playersCount = circuit.f3Players.size();
			if (playersCount == 1) f3PlayerId = circuit.f3Players.get(0).ID;
		}
	}
	
	/**
	 * Moves an object from the to-send queue to the sent IDs.
	 */
	public void f3SentObject(BagObject object) {
		f3RemoteObjectsToSend.remove(object);
		f3RemoteObjectIdsSent.add(object.ID);
	}
	
	/**
	 * Queues the object to be sent to the other players.
	 */
	public void f3SendObject(BagObject object) {
		f3RemoteObjectsToSend.add(object);
	}
	
	/**
	 * Consumes the flag and rebuilds the map tab only when an engine activity exists and this
	 * circuit is being played; otherwise the flag is still cleared.
	 */
	public void checkUpdateMapIntentNeed() {
		if (updateMapIntentNeed) {
			updateMapIntentNeed = false;
			if (PlayingManager.getInstance().engineActivity != null) {
				if (PlayingManager.getInstance().playedCircuit == circuit) {
					iterationIdx++;
					PlayingManager.getInstance().engineActivity.updateMapTabIntent();
				}
			}
		}
	}
	
	/**
	 * Adds objects received from other players, each object ID at most once, and shows one popup
	 * summing everything received.
	 */
	public void f3ReceivedObjects(ArrayList<BagObject> objects) {
		// Ajoute au sac les objets recus avec petite popup
		if (objects.size() > 0) {
			RewardReport report = new RewardReport();
			// Cleared before the batch so the map tab is refreshed once after all objects are
			// added.
			updateMapIntentNeed = false;
			for (BagObject object : objects) {
				// The ID is recorded before adding, so receiving the same ID later is ignored.
				boolean alreadyReceived = (f3RemoteObjectIdsReceived.indexOf(object.ID) >= 0);
				if (!alreadyReceived) {
					f3RemoteObjectIdsReceived.add(object.ID);
					RewardReport r = addObjectInBag(object,null);
					CircuitRiddleController.addRewardReport(report,r,object);
				}
			}
			checkUpdateMapIntentNeed();
			// No popup when nothing visible or no gold came in.
			if (report.objectsList.size() > 0 || report.gold > 0) {
				showIllustratedPopupRemoteObjectsReceived(report);
			}
		}
	}
	
	/**
	 * Uses the last played riddle to show the popup, so it must be set.
	 */
	public void showIllustratedPopupRemoteObjectsReceived(RewardReport report) {
		lastPlayedRiddle.controller.rcvRemoteObjects(report,true);
	}
	
	/**
	 * With no annotations the bounds are null.
	 * Padding is split equally between both sides: a 0.002 span with a 0.01 minimum adds 0.004
	 * each way.
	 */
	public LatLngBounds getHighlightedAnnoationsOrAllBounds(double minSpan, boolean fakeLocs) {
		LatLngBounds retour;
		ArrayList<MapAnnotation> anns = getHighlightedAnnotationsOrAll();
		{
			int count = anns.size();
			if (count > 0) {
				// fakeLocs chooses the display positions instead of the real ones; the bounds
				// start at the first point and grow to include each other point.
				if (fakeLocs) {
					retour = new LatLngBounds(anns.get(0).getFakeLatLng(),anns.get(0).getFakeLatLng());
					for (int i = 1; i < count; i++) {
						retour = retour.including(anns.get(i).getFakeLatLng());
					}
				} else {
					retour = new LatLngBounds(anns.get(0).getLatLng(),anns.get(0).getLatLng());
					for (int i = 1; i < count; i++) {
						retour = retour.including(anns.get(i).getLatLng());
					}
				}
			} else {
				retour = null;
			}
		}
		// A minSpan of 0 or less leaves the bounds as computed.
		if (minSpan > 0 && retour != null) {
			double latSpan = Math.abs(retour.northeast.latitude - retour.southwest.latitude);
			double lngSpan = Math.abs(retour.northeast.longitude - retour.southwest.longitude);
			if (latSpan < minSpan) {
				double addOn = (minSpan - latSpan) * 0.5;
				retour = retour.including(new LatLng(retour.northeast.latitude+addOn,retour.northeast.longitude));
				retour = retour.including(new LatLng(retour.southwest.latitude-addOn,retour.southwest.longitude));
			}
			if (lngSpan < minSpan) {
				double addOn = (minSpan - lngSpan) * 0.5;
				retour = retour.including(new LatLng(retour.northeast.latitude,retour.northeast.longitude+addOn));
				retour = retour.including(new LatLng(retour.southwest.latitude,retour.southwest.longitude-addOn));
			}
		}
		return retour;
	}

	/**
	 * True if any annotation is marked for highlighting.
	 */
	public Boolean hasHighlitedAnnoations() {
		for (MapAnnotation ann : mapAnnotations) {
			if (ann.toBeHighlighted) return true;
		}
		return false;
	}

	/**
	 * Highlighted annotations are returned even if filtered out; without any highlight, the
	 * filtered cache is returned, which callers must not modify.
	 */
	public ArrayList<MapAnnotation> getHighlightedAnnotationsOrAll() {
		Boolean hasHighlights = false;
		for (MapAnnotation ann : mapAnnotations) {
			if (ann.toBeHighlighted) {
				hasHighlights = true;
				break;
			}
		}
		if (!hasHighlights) return getFilteredMapAnnotations();
		ArrayList<MapAnnotation> retour = new ArrayList<MapAnnotation>();
		for (MapAnnotation ann : mapAnnotations) {
			if (ann.toBeHighlighted) retour.add(ann);
		}
		return retour;
	}
	
	/**
	 * Returns the distance from the last known position to the nearest annotation of the object or
	 * riddle, or "" without a known position.
	 */
	public String getDistanceText(BagObject dcb_object, CircuitRiddle riddle) {
		int highlightedObjectId = -1;
		int highlightedRiddleId = -1;
		if (dcb_object!=null) {
			highlightedObjectId = dcb_object.ID;
			if (dcb_object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) {
				highlightedRiddleId = dcb_object.referenceID;
			}
		}
		// A given riddle takes the place of a riddle linked through the object.
		if (riddle!=null)	highlightedRiddleId = riddle.ID;

		updateLastPlayedGeoloc();
		if (lastPlayedGeoloc == null) return "";
		
		ArrayList<MapAnnotation> annotations =	getMapAnnotationsLinkingObjectOrRiddle(highlightedObjectId,highlightedRiddleId,false);
		float minDistance = Float.MAX_VALUE;
		for (MapAnnotation ann : annotations) {
			float distance = lastPlayedGeoloc.distanceTo(ann.getLocation());
			if (distance < minDistance) minDistance = distance;
		}
		// Example: 850 m gives "850m", 2345 m gives "2.3km" (with the default locale's decimal
		// mark), 15300 m gives "15km".
		if (minDistance < 1000) {
			return "" + (int)minDistance + "m";
		} else if (minDistance < 10000) {
			return String.format("%.1fkm",minDistance / 1000);
		} else {
			return "" + (int)(minDistance/1000) + "km"; 
		}
	}
	
	/**
	 * Marks the annotations of an object or riddle as highlighted, moves them to the end of the
	 * list and may switch the current map to one matching their shared parent.
	 */
	public void highlightAnnotations(BagObject dcb_object, CircuitRiddle riddle) {
		// highlightAnnotationsReset fires the event itself when it cleared something, so it is
		// fired here only otherwise.
		if (!highlightAnnotationsReset()) {
			if (circuit == PlayingManager.getInstance().playedCircuit) {
				ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
			}
		}
		int highlightedObjectId = -1;
		int highlightedRiddleId = -1;
		if (dcb_object!=null) {
			highlightedObjectId = dcb_object.ID;
			if (dcb_object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) {
				highlightedRiddleId = dcb_object.referenceID;
			}
		}
		if (riddle!=null)	highlightedRiddleId = riddle.ID;
		
		ArrayList<MapAnnotation> annotations =	getMapAnnotationsLinkingObjectOrRiddle(highlightedObjectId,highlightedRiddleId,false);
		
		// On vérifie si toutes les annotations ont les mêmes parentIds
		// 0: encore rien, on prend celui de la première annotation (si elle n'en a pas, on arrête)
		// >0: parentId commun à toutes les annotations vues jusqu'ici
		// -1: pas de parentId commun
		int highlightedParentId = 0;
		for (MapAnnotation ann : annotations) {
			ann.toBeHighlighted = true;
			// Moving an annotation to the end makes it come last in every iteration of
			// mapAnnotations.
			mapAnnotations.remove(ann);
			mapAnnotations.add(ann);
			resetFilteredMapAnnotationsCache();

			// On vérifie qu'on a pas les mêmes parentIds
			if (highlightedParentId < 0) continue; // Déjà connu que les parentIds étaient différents
			if (highlightedParentId == 0) {
				if (ann.parentId > 0) {
					highlightedParentId = ann.parentId;
				} else {
					break; // Pas de parentId, on peut arrêter
				}				
			} else {
				if (ann.parentId != highlightedParentId) highlightedParentId = -1;
			}
		}
		// Only when all matched annotations share one positive parentId is a map with that
		// parentID looked up and made current.
		if (highlightedParentId > 0) {
			// Il faut afficher une carte correspondante
			BagObject choosenMap = getMapWithParentId(highlightedParentId);
			if (choosenMap != null) {
				if (map != choosenMap) {
					map = choosenMap;
				}
			}
		}
		if (circuit == PlayingManager.getInstance().playedCircuit) {
			PlayingManager.getInstance().engineActivity.requestMapRecenter();
		}
	}
	
	/**
	 * Clears every highlight and returns true if at least one was set, in which case the cache is
	 * reset and listeners are told.
	 */
	public Boolean highlightAnnotationsReset() {
		Boolean found = false;
		for (MapAnnotation ann : mapAnnotations) {
			if (ann.toBeHighlighted) found = true;
			ann.toBeHighlighted = false;
		}
		if (found) {
			resetFilteredMapAnnotationsCache();
			if (circuit == PlayingManager.getInstance().playedCircuit) {
				ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Collects annotations whose object has the given ID, whose riddle-link object points to the
	 * riddle, or whose answer belongs to the riddle; getOne stops at the first match.
	 */
	public ArrayList<MapAnnotation> getMapAnnotationsLinkingObjectOrRiddle(int highlightedObjectId, int highlightedRiddleId, boolean getOne) {
		ArrayList<MapAnnotation> results = new ArrayList<MapAnnotation>();
		for (MapAnnotation ann : mapAnnotations) {
			if (ann.object != null) {
				if (ann.object.ID==highlightedObjectId) {
					results.add(ann);
					if (getOne) break;
				}
				if (ann.object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) {
					if (ann.object.referenceID == highlightedRiddleId) {
						results.add(ann);
						if (getOne) break;						
					}
				}
			}
			if (ann.answer != null) {
				if (ann.answer.circuitRiddle.ID == highlightedRiddleId) {
					results.add(ann);
					if (getOne) break;
				}
			}
		}
		return results;
	}

	/**
	 * Sorts the top-level bag and then each object's own children; with distance ordering on, it
	 * first records the position used.
	 */
	public void reorderObjects() {
		if (circuit.bagOrderPoiDistance > 0) {
			updateLastPlayedGeoloc();
			lastBagPOIOrderGeoloc = lastPlayedGeoloc;
		}
		int cnt = bagObjects.size();
		reorderObjectsInArray(bagObjects);
		for (int i = 0; i < cnt; i++) {
			bagObjects.get(i).controller.reorderObjects();
		}
	}
	
	/**
	 * Re-sorts only when distance ordering is on and the position changed since the last sort or
	 * no sort was done yet.
	 */
	public void reorderObjectsIfNeeded() {
		if (circuit.bagOrderPoiDistance > 0) {
			updateLastPlayedGeoloc();
			if (lastBagPOIOrderGeoloc == null) {
				// Jamais calculé
			} else if (lastBagPOIOrderGeoloc.getLatitude() != lastPlayedGeoloc.getLatitude() || lastBagPOIOrderGeoloc.getLongitude() != lastPlayedGeoloc.getLongitude()) {
				// Position différente du dernier calcul, il faut remettre a jour l'ordonnancement
			} else {
				return; // Ras, rien à faire
			}
			reorderObjects();
		}
	}
	
	/**
	 * Keeps the previous position when the location manager has no current fix.
	 */
	public void updateLastPlayedGeoloc() {
		int distThr = this.circuit.bagOrderPoiDistance;
		Location loc = JDPLocationManager.getInstance().getCurrentBestLocation();
		if (loc != null) lastPlayedGeoloc = loc;
	}
	
	/**
	 * Rebuilds the list by inserting each object at its sorted index in a new list, then swaps the
	 * contents in place so holders of the list see the new order.
	 */
	public void reorderObjectsInArray(ArrayList<BagObject> objects) {
		ArrayList<BagObject> reorderedObjects = new ArrayList<BagObject>();
		for (BagObject o : objects) {
			reorderedObjects.add(BagObjectController.getOrderedInsertIndexOjObject(o,reorderedObjects),o);
		}
		objects.clear();
		objects.addAll(reorderedObjects);
		// Si besoin on va ordonnancer selon un filtre géométrique
		if (circuit.bagOrderPoiDistance > 0) {
			reorderObjectsGeolocInArray(objects);
		}
	}

	/**
	 * Gives consecutive map-annotated objects a shared group number and then sorts again; example:
	 * annotated, annotated, plain, annotated get groups 0, 0, -1, 1.
	 */
	public void reorderObjectsGeolocInArray(ArrayList<BagObject> objects) {
		// Chaque suite d'objets annotés sur la carte forme un groupe géographique
		int cnt = objects.size();
		boolean inGroup = false;
		int geoGroup = -1;
		for (int i = 0; i < cnt; i++) {
			BagObject o = objects.get(i);
			if (o.controller.isMapAnnotated()) {
				if (!inGroup) geoGroup++;
				o.controller.geoGroup = geoGroup;
				inGroup = true;
			} else {
				o.controller.geoGroup = -1;
				inGroup = false;
			}
		}
		// Réordonnancement avec les groupes calculés
		ArrayList<BagObject> reorderedObjects = new ArrayList<BagObject>();
		// The same insertion sort as in reorderObjectsInArray runs again now that each geoGroup is
		// set.
		for (BagObject o : objects) {
			reorderedObjects.add(BagObjectController.getOrderedInsertIndexOjObject(o,reorderedObjects),o);
		}
		objects.clear();
		objects.addAll(reorderedObjects);
	}

	/**
	 * Returns the first help-answer object found under any hidden object for this tutorial, or
	 * null.
	 */
	protected BagObject getFirstHelpAnswerObjectForThisTutorial(BagObject tuto_object) {
		for (BagObject object : hiddenObjects) {
			BagObject retour = object.controller.getFirstHelpAnswerObjectForThisTutorial(tuto_object);
			if (retour != null) return retour;
		}
		return null;
	}

	/**
	 * Returns the first tutorial found under the bag, visible objects before hidden ones, that has
	 * no help-answer object; null when none qualifies.
	 */
	public BagObject getFirstTutorialObject() {
		if (_needUpdateFirstTutorialObjectCache) {
			_firstTutorialObjectCache = null;
			// Cache pas encore construit, on le fait
			for (BagObject o : bagObjects) {
				// A tutorial with an associated help object is skipped and the search goes on.
				BagObject t = o.controller.getFirstTutorialObject();
				if (t != null) {
					// Si le tutoriel n'a pas d'aide associé, on le retiens, sinon on ne le retiens pas.
					BagObject helpObject = getFirstHelpAnswerObjectForThisTutorial(t);
					if (helpObject == null) {
						_firstTutorialObjectCache = t;
						break;
					}
				}
			}
			if (_firstTutorialObjectCache == null) {
				for (BagObject o : hiddenObjects) {
					BagObject t = o.controller.getFirstTutorialObject();
					if (t != null) {
						BagObject helpObject = getFirstHelpAnswerObjectForThisTutorial(t);
						if (helpObject == null) {
							_firstTutorialObjectCache = t;
							break;
						}
					}
				}
			}
		}
		return _firstTutorialObjectCache;
	}
	
	/**
	 * True when there is a tutorial, it was not viewed, and it was never shown or may be shown
	 * again by app setting.
	 */
	public boolean shouldLaunchTutorial() {
		BagObject tuto = getFirstTutorialObject();
		if (tuto == null) return false;
		// Si premier lancement ou déjà affiché mais réglage de non répétition non activé, se lance.
		boolean showOK = false;
		SharedPreferences sp = Settings.getInstance().applicationContext.getSharedPreferences("tutos", Context.MODE_PRIVATE);
		// The stored value is -1 when the tutorial was never launched, as launchTutorial writes 1
		// for it.
		int firstTime = sp.getInt("showTuto"+tuto.ID, -1);
		if (firstTime == -1 || !AppManager.SHOW_AUTO_TUTO_ONLY_ONCE_FOR_APP_LIFE_TIME) showOK = true;
		if (!tuto.controller.isViewed() && showOK) return true;
		return false;
	}
	
	/**
	 * Records the launch in the "tutos" preferences before opening the tutorial, so
	 * shouldLaunchTutorial can tell it was shown.
	 */
	public void launchTutorial(Context context) {
		BagObject tuto = getFirstTutorialObject();
		if (tuto == null) return;
		SharedPreferences sp =
				Settings.getInstance().applicationContext
						.getSharedPreferences("tutos", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("showTuto" + tuto.ID, 1);
		spe.commit();
		tuto.controller.launchActivityOrGetViewToPush(context);
	}
	
	/**
	 * A start time above 0 makes the circuit a timed race; times are in seconds.
	 */
	public boolean isRace() {
		return (circuit.startTime > 0);
	}
	
	/**
	 * Non-race circuits count as started; a race counts as started only once the current second is
	 * strictly after the start time.
	 */
	public boolean isRaceStarted() {
		if (!isRace()) return true;
		final long now = (System.currentTimeMillis() / 1000);
		double timeFromStart = now - circuit.startTime;
		if (timeFromStart > 0) return true;
		return false;
	}	
	
	/**
	 * An end time at or before the start time means the race has no end.
	 */
	public boolean isRaceOver() {
		if (!isRace()) return false;
		if (circuit.endTime <= circuit.startTime) return false; // Pas d'heure de fin
		final long now = (System.currentTimeMillis() / 1000);
		double timeFromEnd = now - circuit.endTime;
		if (timeFromEnd > 0) return true;
		return false;
	}
	
	/**
	 * Formats the end time, seconds multiplied by 1000 to milliseconds, with the default locale's
	 * date and time formats into the jdp_RaceOver text.
	 */
	public String getRaceOverText() {
		String s = Settings.getString("jdp_RaceOver");
		Date date = new Date();
		date.setTime((long)circuit.endTime*1000);
		DateFormat df1 = DateFormat.getDateInstance();
		DateFormat df2 = DateFormat.getTimeInstance();
		return String.format(s,df1.format(date),df2.format(date));
	}
	
	public String getRaceNotStartedText() {
		String s = Settings.getString("jdp_RaceNotStarted");
		Date date = new Date();
		date.setTime((long)circuit.startTime*1000);
		DateFormat df1 = DateFormat.getDateInstance();
		DateFormat df2 = DateFormat.getTimeInstance();
		return String.format(s,df1.format(date),df2.format(date));		
	}
	
	public boolean isTopColorDefault() {
		return (circuit.topColor == 0xFE000000);
	}
	
	/**
	 * Unlocks and opens the target riddle, recording which riddle and answer launched it; expects
	 * the target riddle to exist.
	 */
	public void launchARChallenge(int toRiddleId, int fromRiddleId, int fromId) {
		// Lancement d'un nouveau challenge à partir d'une fiche/réponse
		CircuitRiddle riddle = getRiddleWithId(toRiddleId);
		riddle.controller.unlock("");
		// The opened list is only cleared when both the origin riddle and the origin answer differ
		// from the recorded ones.
		if (fromRiddleId != fromARRiddleId && fromId != fromARAnswerId) {
			openedARRiddles.clear();
		}		
		fromARRiddleId = fromRiddleId;
		fromARAnswerId = fromId;
		if (!openedARRiddles.contains(riddle)) openedARRiddles.add(riddle);
		PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(riddle,false,true);
	}

	/**
	 * Ignores calls from another origin; the origin is forgotten once its last opened riddle is
	 * closed.
	 */
	public void closeARChallenge(int withRiddleId, int fromRiddleId, int fromId) {
		if (fromRiddleId != fromARRiddleId || fromId != fromARAnswerId) return;
		CircuitRiddle riddle = getRiddleWithId(withRiddleId);
		if (riddle == null) {
			Log.e("JDP", "closeARChallenge riddle not found riddleId=" + withRiddleId);
			return;
		}
		openedARRiddles.remove(riddle);
		if (openedARRiddles.size() == 0) {
			fromARAnswerId = -1;
			fromARRiddleId = -1;
		}
	}

	/**
	 * Returns 0 when the riddle is unknown or not concluded, -1 when concluded at skip status or
	 * below, else the sum of its answers' points.
	 */
	public int getARChallengePointsForRiddleId(int riddleId) {
		CircuitRiddle riddle = getRiddleWithId(riddleId);
		if (riddle == null) {
			Log.e("JDP", "getARChallengePointsForRiddleId riddle not found riddleId=" + riddleId);
			return 0;
		}
		if (!riddle.controller.isConcluded()) {
			return 0;	
		} else {
			if (riddle.controller.solved <= CircuitRiddleController.QUESTION_STATUS_SKIP) {
				return -1;
			} else {
				return riddle.controller.getAnswersTotalPoints();
			}
		}
	}
	
	/**
	 * Returns the origin riddle ID for a riddle opened from the current AR origin, or -1.
	 */
	public int geARChallengePendingRiddleId(CircuitRiddle riddle) {
		if (openedARRiddles.contains(riddle)) return fromARRiddleId;
		else return -1;
	}
	
	/**
	 * Returns the first help object for the answer found under a hidden object, or null.
	 */
	public BagObject getAnswerHelpObject(int ansId) {
		int count = hiddenObjects.size();
		for (int i = 0; i < count; i++) {
			BagObject o = hiddenObjects.get(i).controller.getAnswerHelpObject(ansId);
			if (o != null) return o;
		}
		return null;
	}
	
	/**
	 * Built once from the lists reported by visible then hidden objects, and reused afterwards.
	 */
	public ArrayList<BagObject> getDynamicLists() {
		if (_dynamicListsCache == null) {
			_dynamicListsCache = new ArrayList<BagObject>();
			for (BagObject o : bagObjects) {
				ArrayList<BagObject> lst = o.controller.getDynamicLists();
				if (lst != null && lst.size() > 0) _dynamicListsCache.addAll(lst);
			}
			for (BagObject o : hiddenObjects) {
				ArrayList<BagObject> lst = o.controller.getDynamicLists();
				if (lst != null && lst.size() > 0) _dynamicListsCache.addAll(lst);
			}
		}
		return _dynamicListsCache;
	}
	
	/**
	 * Returns null at once when no chrono was ever added; otherwise each top-level object is given
	 * the best chrono so far and returns the new best.
	 */
	public BagObject getLatestActiveChrono() { 
		BagObject retour = null;
		if (containsChronos) {
			for (BagObject o : bagObjects) retour = o.controller.getLatestActiveChrono(retour);
		}
		return retour;
	}
	
	public BagObject findInStartingObjects(int objectId) {
		for (BagObject o : circuit.startingObjects) if (o.ID == objectId) return o;
		return null;
	}
	
	/**
	 * Returns a description of the first difference with another circuit's objects, starting
	 * objects and riddles, or null when none is found.
	 */
	public String compare(Circuit circuit) {
		if (this.circuit.allObjectsByInternalID.size() != circuit.allObjectsByInternalID.size()) {
			return "allObjectsByInternalID, different count (" + this.circuit.allObjectsByInternalID.size() + "<>" + circuit.allObjectsByInternalID.size() + ")";	
		}
		// The gold object's compare option is set before the loop, so it is compared with that
		// option.
		if (this.gold != null) this.gold.controller.compareOption = BagObjectController.OBJECT_COMPARE_OPTION_VALUE_CAN_CHANGE;
		for (Map.Entry<Long,BagObject> entry : this.circuit.allObjectsByInternalID.entrySet()) {
			Long key = entry.getKey();
			BagObject value = entry.getValue();
			BagObject other = circuit.allObjectsByInternalID.get(key);
			if (other == null) return "allObjectsByInternalID, object with internalID " + key + " not found";
			String result = value.controller.compare(other);
			if (result != null) return "allObjectsByInternalID, object with internalID " + key + ", " + result;
		}
		if (this.circuit.startingObjects.size() != circuit.startingObjects.size()) {
			return "Starting objects, different count (" + this.circuit.startingObjects.size() + "<>" + circuit.startingObjects.size() + ")";	
		}
	  // Starting objects are matched by ID, while riddles below are matched by position.
	  for (BagObject startingObject : this.circuit.startingObjects) {
	  	BagObject sob = circuit.controller.findInStartingObjects(startingObject.ID);
	  	if (sob == null) return "Starting object " + startingObject.ID + "not found";
	  	String res = startingObject.controller.compare(sob);
	  	if (res != null) return res;
	  }
		if (this.circuit.riddles.size() != circuit.riddles.size()) {
			return "Riddles, different count (" + this.circuit.riddles.size() + "<>" + circuit.riddles.size() + ")";	
		}
	  for (int riddleIdx = 0 ; riddleIdx < this.circuit.riddles.size() ; ++riddleIdx) {
	  	String result = this.circuit.riddles.get(riddleIdx).controller.compare(circuit.riddles.get(riddleIdx));
	  	if (result != null) return "Riddle idx " + riddleIdx + ", " + result;
	  }
		return null;
	}
	
	/**
	 * Asks each riddle's controller to reset its progress unless it is completed.
	 */
	public void resetProgressOnOpenRiddles() {
	  final int riddleCount = circuit.riddles.size();
	  for (int riddleIdx = 0 ; riddleIdx < riddleCount ; ++riddleIdx) {
	  	circuit.riddles.get(riddleIdx).controller.resetProgressIfNotCompleted();
	  }				
	}

	/**
	 * Zero when there is no gold object.
	 */
	public int getGoldAmount() {
		if (gold == null) return 0;
		return gold.value;
	}
	
	/**
	 * Flattens visible or hidden top-level objects together with their descendants into one list.
	 */
	public ArrayList<BagObject> getAllAddedObject(boolean visble) {
	  ArrayList<BagObject> result = new ArrayList<BagObject>();
	  ArrayList<BagObject> objects = (visble ? bagObjects : hiddenObjects);
	  for (BagObject o : objects) o.controller.addRecursiveIn(result);
	  return result;
	}

	/**
	 * Asks each object in the list, including its descendants, for one with this internal ID;
	 * returns the first or null.
	 */
	public BagObject getAddedObjectFromInternalId(long internalId, ArrayList<BagObject> objects) {
		final int objectCount = objects.size();
		for (int objectIdx = 0 ; objectIdx < objectCount; ++objectIdx) {
			BagObject result = objects.get(objectIdx).controller.getAddedObjectFromInternalId(internalId);
			if (result != null) return result;
		}
		return null;
	}
	
	public BagObject getVisibleAddedObjectFromInternalId(long internalId) {
		return getAddedObjectFromInternalId(internalId,bagObjects);
	}
	
	public BagObject getHiddenAddedObjectFromInternalId(long internalId) {
		return getAddedObjectFromInternalId(internalId,hiddenObjects);
	}
	
	/**
	 * Searches visible objects first, then hidden ones.
	 */
	public BagObject getAddedObjectFromInternalId(long internalId) {
		BagObject valueWithInternalId = getVisibleAddedObjectFromInternalId(internalId);
		if (valueWithInternalId == null) valueWithInternalId = getHiddenAddedObjectFromInternalId(internalId);
		return valueWithInternalId;
	}


	/**
	 * Looks up any circuit object by internal ID, owned or not.
	 */
	public BagObject getObjectByInternalId(long internalID) {
		return circuit.allObjectsByInternalID.get(internalID);
	}

	/**
	 * Rebuilds on this circuit the progress held by another circuit's controller, matching objects
	 * by internal ID and riddles by riddle ID, then repairs the unlocked and last-played riddles.
	 */
	public void copyState(Circuit circuitForState) {
		// Initialisation d'un deuxième circuit à partir du progrès d'un premier
		updateAvailable = circuitForState.controller.updateAvailable;
		// Flags and the ID counter are copied as they are; the two maps are copied into new maps
		// so the circuits do not share them.
		playBlockedByServer = circuitForState.controller.playBlockedByServer;
		playedCompleted = circuitForState.controller.playedCompleted;
		goldLimitReached = circuitForState.controller.goldLimitReached;
		internalIDCounter = circuitForState.controller.internalIDCounter;
		circuitJoinIds = new HashMap<String, Integer>(circuitForState.controller.circuitJoinIds); // Copie
		_rndCodes = new HashMap<String, String>(circuitForState.controller._rndCodes); // Copie
		// Ajout des objets des questions si elles sont résolues
		final int riddleCount = circuit.riddles.size();
		// Re-grants rewards of solved or unlocked riddles, but only for listed types with no
		// remote flag, point, duration, gold or ownership conditions.
		for (int riddleIdx = 0 ; riddleIdx < riddleCount ; ++riddleIdx) {
			CircuitRiddle riddle = circuit.riddles.get(riddleIdx);
			if (riddle.controller.isRiddleAvailableForCurrentPlayer()) {
				CircuitRiddle riddleCopyFrom = circuitForState.controller.getRiddleWithId(riddle.ID);
				if (riddleCopyFrom != null) {
					for (BagObject rewardObject : riddle.rewards) {
						// type2 0 rewards need the source riddle concluded; type2 1 rewards only
						// need it unlocked.
						if (
							(
								(rewardObject.type == BagObject.OBJECT_TYPE_GOLD && circuit.controller.gold == null) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_MAP) ||		
								(rewardObject.type == BagObject.OBJECT_TYPE_COMPASS && circuit.controller.compass == null) ||		
								(rewardObject.type == BagObject.OBJECT_TYPE_IMAGE) ||		
								(rewardObject.type == BagObject.OBJECT_TYPE_BLENDING_IMAGE) ||				
								(rewardObject.type == BagObject.OBJECT_TYPE_MAP_ANNOTATION) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_DIRECTORY) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_LINK_ANSWER) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_MAP_ANNOTATION_OBJECT) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_REASSEMBLED_IMAGE) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_PANORAMA) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_TUTORIAL) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_MENU_OPTION) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_ANSWER_HELP) ||
								(rewardObject.type == BagObject.OBJECT_TYPE_LIST)
							) && (
								riddleCopyFrom.controller.isConcluded() && rewardObject.type2 == 0 ||
								(!riddleCopyFrom.controller.isLocked() && rewardObject.type2 == 1)
							) &&
							!rewardObject.controller.isRemote() &&
							rewardObject.pointsMax == 0 &&
							rewardObject.pointsMin == 0 &&
							rewardObject.durationMax == 0 &&
							rewardObject.durationMin == 0 &&
							rewardObject.goldMin == 0 &&
							rewardObject.goldMax == 0 &&
							(rewardObject.mustOwnObjectIds == null || rewardObject.mustOwnObjectIds.length() == 0)
						) {
							circuit.controller.addObjectInBag(rewardObject, riddle);
						}
					}
				}
			}
		}
		// Fusion des objets du sac
		{
			// Vérification des bags
			ArrayList<BagObject> fromCircuitBagObjects = circuitForState.controller.getAllAddedObject(true);
			ArrayList<BagObject> fromCircuitHiddenObjects = circuitForState.controller.getAllAddedObject(false);
			ArrayList<BagObject> fromCopyOfCircuitAllObjects = new ArrayList<BagObject>();
			fromCopyOfCircuitAllObjects.addAll(fromCircuitBagObjects);
			fromCopyOfCircuitAllObjects.addAll(fromCircuitHiddenObjects);
			// Visible objects come first in the combined list, so a position below the visible
			// count means the object was visible in the source.
			int bagIndex = 0;
			for (BagObject o : fromCopyOfCircuitAllObjects) {
				boolean isInBag = (bagIndex < fromCircuitBagObjects.size());
				boolean proceed = false;
				BagObject valueWithInternalId = getObjectByInternalId(o.internalID);
				if (valueWithInternalId != null) {
					if (!valueWithInternalId.controller.isObjectAvailableForCurrentPlayer()) {
						proceed = false;
					} else {
						if (!valueWithInternalId.controller.isValidObject()) {
							proceed = false;
						} else {
							BagObject current = getAddedObjectFromInternalId(o.internalID);
							if (current == null) {
								proceed = true;
							} else {
								// True when the object is hidden here but visible in the source,
								// or visible here but hidden in the source; it is removed and
								// re-inserted on the source's side.
								boolean inBagDifferentState = ((getHiddenAddedObjectFromInternalId(o.internalID) != null) == isInBag);
								if (inBagDifferentState) {
									proceed = true;
									removeObjectFromBag(valueWithInternalId);
								}
							}
						}
					}
					if (proceed) {
						// Inserted hidden when it was hidden in the source.
						insertObjectInBag(valueWithInternalId, !isInBag, null, null);
					}
				}
				++bagIndex;
			}
			// Afterwards, empty visible directories are hidden and directories with children are
			// placed again.
			fixDirectoriesVisibility();
		} 

		// Copy du state des objets
		for (Map.Entry<Long,BagObject> entry : circuit.allObjectsByInternalID.entrySet()) {
			BagObject internalIdObject = entry.getValue();
			// Each object of this circuit takes the state of the source object with the same
			// internal ID, if any.
			BagObject objectByInternalId = circuitForState.controller.getObjectByInternalId(entry.getKey());
			if (objectByInternalId != null) {
				internalIdObject.controller.copyState(objectByInternalId);
			}
		}
    
    // Annotations
		for (MapAnnotation ma : circuitForState.controller.mapAnnotations) {
			// Source annotations are added only if missing here and still valid for this circuit's
			// objects and answers, then re-pointed at this circuit.
			if (containsAnnotation(ma) == null) {
				if (isValidAnnotation(ma)) {
					mapAnnotations.add(ma);
					ma.restoreReferences(circuit);
				}
			}
		}

		// Gold
		if (circuitForState.controller.gold != null) {
			// The gold value is copied even when this circuit already had a gold object.
			if (gold == null) gold = getObjectByInternalId(circuitForState.controller.gold.internalID);
			if (gold != null)	gold.value = circuitForState.controller.gold.value;
		}
		
		if (circuitForState.controller.map != null) {
			if (map == null) {
				map = getObjectByInternalId(circuitForState.controller.map.internalID);
			}
		}
		if (circuitForState.controller.compass != null) {
			if (compass == null) {
				compass = getObjectByInternalId(circuitForState.controller.compass.internalID);
			}
		}

		// Cartes
		{
			ArrayList<String> mapEntries = new ArrayList<String>();
			for (int i = 0; i < circuitForState.controller.offlineMaps.size(); i++) {
				String complete = circuitForState.controller.offlineMaps.get(i);
				ArrayList<String> fields = new ArrayList<String>(Arrays.asList(complete.split("@")));
				// Ajustement de la taille des champs
				if (fields.size() < 10) {
					// Pads source entries to 10 fields, taking the icon and title from the
					// parallel lists; example: a 7-field entry gets an empty field 7, then its
					// icon at 8 and title at 9.
					if (fields.size() == 7) fields.add("");
					if (fields.size() == 8) fields.add(circuitForState.controller.offlineMapsIcons.get(i));
					if (fields.size() == 9) fields.add(circuitForState.controller.offlineMapsTitles.get(i));
				}
				complete = Strings.join(fields,"@");
				mapEntries.add(complete);
			}
			// Merging through mergeOfflineMaps keeps the three offline-map lists aligned.
			mergeOfflineMaps(Strings.join(mapEntries,"|"),null);
			// Drops entries whose background image no offline-map object of this circuit declares.
			removeInvalidOfflineMaps();
		}
		
		// Historique
		playedHistory.clear();
		// History is rebuilt with this circuit's riddles; IDs missing here are dropped.
		for (CircuitRiddle r : circuitForState.controller.playedHistory) {
			CircuitRiddle retrieved = getRiddleWithId(r.ID);
			if (retrieved != null) playedHistory.add(retrieved);
		}
		parameters.clear();
		// The parameter objects themselves are shared with the source, only the list is new.
		parameters.addAll(circuitForState.controller.parameters);
		f3PlayerId = circuitForState.controller.f3PlayerId;
		f3PlayerConfirmed = circuitForState.controller.f3PlayerConfirmed;
		// Travail sur les sacs objects à envoyer
		{
			f3RemoteObjectsToSend.clear();
			// Queued objects are re-resolved by internal ID, and sent or received IDs are kept
			// only if an object with that ID exists here.
			for (BagObject rcv : circuitForState.controller.f3RemoteObjectsToSend) {
				BagObject objectByInternalId = getObjectByInternalId(rcv.internalID);
				if (objectByInternalId != null) f3RemoteObjectsToSend.add(objectByInternalId);
			}
			f3RemoteObjectIdsSent.clear();
			for (int rcv : circuitForState.controller.f3RemoteObjectIdsSent) {
				BagObject objectByServerID = getXmlObjectWithId(rcv);
				if (objectByServerID != null) f3RemoteObjectIdsSent.add(rcv);
			}
			f3RemoteObjectIdsReceived.clear();
			for (int rcv : circuitForState.controller.f3RemoteObjectIdsReceived) {
				BagObject objectByServerID = getXmlObjectWithId(rcv);
				if (objectByServerID != null) f3RemoteObjectIdsReceived.add(rcv);
			}
		}
		iterationIdx = circuitForState.controller.iterationIdx;
			
		lastPlayedGeoloc = circuitForState.controller.lastPlayedGeoloc;


		// Synchronisation de l'état des questions. 
		ArrayList<CircuitRiddle> newRiddles = new ArrayList<CircuitRiddle>();
		// Concluded riddles get the full state, others a lighter copy; riddles absent from the
		// source are collected as new.
		for (CircuitRiddle cr : circuit.riddles) {
			CircuitRiddle fromRiddle = circuitForState.controller.getRiddleWithId(cr.ID);
			if (fromRiddle == null) {
				newRiddles.add(cr);
			} else {
				if (fromRiddle.controller.isConcluded()) {
					cr.controller.copyState(fromRiddle);
				} else {
					cr.controller.copyLiteState(fromRiddle);
				}
			}
		}
		// Synchronisation de la dernière question résolue, sinon on prend la dernière réellement résolue
		CircuitRiddle newLastConcluded = null;
		// Falls back to the last concluded riddle available to the player when the source's one is
		// absent here.
		if (circuitForState.controller.lastConcludedRiddle != null) newLastConcluded = getRiddleWithId(circuitForState.controller.lastConcludedRiddle.ID);
		if (newLastConcluded != null) {
			lastConcludedRiddle = newLastConcluded;
		} else {
			lastConcludedRiddle = getLastSolvedRiddle();
		}
		// Si aucune question déverrouillée en attente de réponse, on déverrouille la suivante 
		{
			// If no unlocked riddle awaits a reply, this unlocks, in order of preference, the
			// first new riddle after the last concluded one, then the first riddle awaiting a
			// reply after it, then the first riddle awaiting a reply.
			boolean foundSomething = false;
			for (CircuitRiddle cr : circuit.riddles) {
				if (!cr.controller.isLocked() && cr.controller.needReply() && cr.controller.isRiddleAvailableForCurrentPlayer()) {
					foundSomething = true;
					break;
				}
			}
			// Is -1 when there is no last concluded riddle, so every riddle counts as after it.
			int lastConcludedIdx = circuit.riddles.indexOf(lastConcludedRiddle);
			if (!foundSomething) {
				// Première nouvelle question située après la dernière résolue
				for (CircuitRiddle cr : newRiddles) {
					if (cr.controller.isRiddleAvailableForCurrentPlayer()) {
						if (circuit.riddles.indexOf(cr) > lastConcludedIdx) {
							foundSomething = true;
							cr.controller.unlock("");
							break;
						}
					}
				}

			}
			if (!foundSomething) {
				// Sinon, première question en attente de réponse après la dernière résolue
				for (CircuitRiddle cr : circuit.riddles) {
					if (cr.controller.needReply() && cr.controller.isRiddleAvailableForCurrentPlayer()) {
						if (circuit.riddles.indexOf(cr) > lastConcludedIdx) {
							foundSomething = true;
							cr.controller.unlock("");
							break;
						}
					}
				}
			}
			if (!foundSomething) {
				// Sinon, première question en attente de réponse
				for (CircuitRiddle cr : circuit.riddles) {
					if (cr.controller.needReply() && cr.controller.isRiddleAvailableForCurrentPlayer()) {
						cr.controller.unlock("");
						break;
					}
				}
			}
		}
		// Synchronisation du lastPlayedRiddle
		CircuitRiddle newLastRiddle = null;
		// The last played riddle is taken from the source, else the last concluded riddle, and is
		// replaced by the AR origin riddle when that one exists.
		if (circuitForState.controller.lastPlayedRiddle != null) newLastRiddle = getRiddleWithId(circuitForState.controller.lastPlayedRiddle.ID);
		if (newLastRiddle != null) {
			circuit.controller.lastPlayedRiddle = newLastRiddle;
		} else {
			circuit.controller.lastPlayedRiddle = circuit.controller.lastConcludedRiddle;
		}
		// getRiddleWithId gives null for the -1 that means no AR origin.
		CircuitRiddle newFromARRiddle = getRiddleWithId(circuitForState.controller.fromARRiddleId);
		if (newFromARRiddle != null) {
			circuit.controller.lastPlayedRiddle = newFromARRiddle;
		}
		circuit.controller.lastPlayedRiddleFromId = circuitForState.controller.lastPlayedRiddleFromId;
	}

	/**
	 * Scans riddles from the end and returns the last concluded one available to the player, or
	 * null.
	 */
	private CircuitRiddle getLastSolvedRiddle() {
		int riddleCount = circuit.riddles.size();
		for (int i = riddleCount; i > 0; ) {
			CircuitRiddle riddle = circuit.riddles.get(--i);
			if (riddle.controller.isRiddleAvailableForCurrentPlayer() && riddle.controller.isConcluded()) return riddle;
		}
		return null;
	}

	/**
	 * Keeps only offline maps whose background image is declared by some offline-map object of
	 * this circuit.
	 */
	private void removeInvalidOfflineMaps() {
		ArrayList<BagObject> mapObjects = getOfflineMapObjects();
		ArrayList<String> validBackgroundImages = new ArrayList<String>(); 
		for (BagObject mapObject : mapObjects) {
			String[] maps = mapObject.html.split("\\|");
			for (String map : maps) {
				validBackgroundImages.add(map.split("@")[0]);
			}
		}
		int count = offlineMaps.size();
		// Iterates backwards so removals do not shift the indexes still to be visited; all three
		// lists lose the same index.
		for (int i = count; i > 0; i--) {
			String map = offlineMaps.get(i-1);
			String backgroundImage = map.split("@")[0];
			if (!validBackgroundImages.contains(backgroundImage)) {
				offlineMaps.remove(i-1);
				offlineMapsIcons.remove(i-1);
				offlineMapsTitles.remove(i-1);
			}
		}
		
	}

	/**
	 * Collects every offline-map object defined in the circuit, owned or not.
	 */
	private ArrayList<BagObject> getOfflineMapObjects() {
		ArrayList<BagObject> result = new ArrayList<BagObject>();
		for (Map.Entry<Long,BagObject> entry : circuit.allObjectsByInternalID.entrySet()) {
			BagObject value = entry.getValue();
			if (value.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS) result.add(value);
		}
		return result;
	}

	/**
	 * Linear scan of all circuit objects.
	 */
	protected ArrayList<BagObject> getObjectsOfType(int type) {
		ArrayList<BagObject> result = new ArrayList<BagObject>();
		for (Map.Entry<Long,BagObject> entry : circuit.allObjectsByInternalID.entrySet()) {
			BagObject value = entry.getValue();
			if (value.type == type) result.add(value);
		}
		return result;
	}
	
	ArrayList<BagObject> _mapAnnotationsAnswerCache;
	/**
	 * Cached list of objects with type code 10; isValidAnnotation uses them as the objects that
	 * annotate answers.
	 */
	protected ArrayList<BagObject> getMapAnnotationsAnswer() {
		if (_mapAnnotationsAnswerCache == null) {
			_mapAnnotationsAnswerCache = getObjectsOfType(10);
		}
		return _mapAnnotationsAnswerCache;
	}

	ArrayList<BagObject> _mapAnnotationsObjectCache;
	/**
	 * Cached list of objects with type code 21; isValidAnnotation uses them as the objects that
	 * annotate other objects.
	 */
	protected ArrayList<BagObject> getMapAnnotationsObject() {
		if (_mapAnnotationsObjectCache == null) {
			_mapAnnotationsObjectCache = getObjectsOfType(21);
		}
		return _mapAnnotationsObjectCache;
	}

	/**
	 * An annotation is valid only if its object or answer exists here and some annotation object
	 * points to it by referenceID.
	 */
	private boolean isValidAnnotation(MapAnnotation ma) {
		if (ma.object != null) {
			// The annotated object must be owned in this circuit's bag.
			if (getObjectWithId(ma.object.ID) == null) return false;
			// Annotation accrochée à un objet, vérification si une Object_Annotation existe qui pointe sur cet objet
			boolean found = false;
			for (BagObject bago : getMapAnnotationsObject()) {
				if (bago.referenceID == ma.object.ID) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		// The answer must exist in this circuit's riddles.
		if (ma.answer != null) {
			if (getAnswerWithId(ma.answer.ID) == null) return false;
			boolean found = false;
			for (BagObject bago : getMapAnnotationsAnswer()) {
				if (bago.referenceID == ma.answer.ID) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		return true;
	}

	/**
	 * Returns the existing annotation that isSameAs reports equal, or null.
	 */
	private MapAnnotation containsAnnotation(MapAnnotation ma) {
		for (MapAnnotation o : mapAnnotations) {
			if (o.isSameAs(ma)) return o;
		}
		return null;
	}

	/**
	 * Moves empty directories and jigsaws among visible objects to the hidden list, and re-places
	 * those with children as visible.
	 */
	private void fixDirectoriesVisibility() {
		// Les répertoires vides du sac sont cachés, ceux qui ont des enfants sont visibles
		ArrayList<BagObject> fromCircuitBagObjects = getAllAddedObject(true);
		ArrayList<BagObject> fromCircuitAllObjects = getAllAddedObject(true);
		ArrayList<BagObject> directoriesTreatedAsObjects = new ArrayList<BagObject>();
		ArrayList<BagObject> directoriesTreatedAsDirectories = new ArrayList<BagObject>();
		// Lists are gathered before any move, so the moves below do not change what is scanned.
		for (BagObject o : fromCircuitBagObjects) {
			if ((o.type == BagObject.OBJECT_TYPE_DIRECTORY || o.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE)) {
				if (o.controller.childObjects.size() == 0) {
					directoriesTreatedAsObjects.add(o);
				}
			}
		}
		for (BagObject o : fromCircuitAllObjects) {		
			if ((o.type == BagObject.OBJECT_TYPE_DIRECTORY || o.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE)) {
				if (o.controller.childObjects.size() > 0) {
					directoriesTreatedAsDirectories.add(o);
				}
			}
		}
		// Each move removes the object everywhere first, so it ends up in exactly one place.
		for (BagObject directoryNowTreatedAsDirectories : directoriesTreatedAsObjects) {
			// Ok, maintenant il faut passer ça comme invisible
			removeObjectFromBag(directoryNowTreatedAsDirectories);
			insertObjectInBag(directoryNowTreatedAsDirectories, true, null, null);				
		}
		for (BagObject directoryNowTreatedAsObjects : directoriesTreatedAsDirectories) {
			// Ok, maintenant il faut passer ça comme visible
			removeObjectFromBag(directoryNowTreatedAsObjects);
			insertObjectInBag(directoryNowTreatedAsObjects, false, null, null);				
		}
	}

	/**
	 * Creates the list on first use and returns the same list until resetMapsList clears it.
	 */
	public ArrayList<BagObject> getMapsList() {
		if (_mapsListCache == null) {
			_mapsListCache = new ArrayList<BagObject>();
		}
		return _mapsListCache;
	}
	
	public void resetMapsList() {
		_mapsListCache = null;
	}
	
	/**
	 * Returns the first map in the maps list with this parentID, or null.
	 */
	public BagObject getMapWithParentId(int parentId) {
		for (BagObject b : getMapsList()) {
			if (b.parentID == parentId) return b;
		}
		return null;
	}
	
	/**
	 * Looks for baseFileName plus ".png" in the circuit's files, then for an app drawable of that
	 * name; returns null when neither exists.
	 */
	public Drawable getCustomPngImage(String baseFileName) { // Sans extension
		Drawable retour = null;
		File f = FileUtils.findFile(Settings.getInstance().getCircuitBaseDirectory(circuit),"",baseFileName+".png"); 
		if (f != null) {
			retour = Drawable.createFromPath(f.getPath());
		} else {
			try {
				// A missing resource throws, which is caught so the result stays null.
				retour = Settings.getInstance().applicationContext.getResources().getDrawable(Settings.getDrawableId(baseFileName));
			} catch (Exception e) {
				// Pas d'image trouvée, on ne met rien
			}
		}
		return retour;
	}
	
	/**
	 * Built once with the empty, full and separator images, in that order; a missing image is
	 * simply left out.
	 */
	public ArrayList<Drawable> getQuantumProgressBarDrawables() {
		if (_quantumProgressBarDrawables == null) {
			_quantumProgressBarDrawables = new ArrayList<Drawable>();
			Drawable empty = this.getCustomPngImage("qpbarempty");
			if (empty != null) _quantumProgressBarDrawables.add(empty);
			Drawable full = this.getCustomPngImage("qpbarfull");
			if (full != null) _quantumProgressBarDrawables.add(full);
			Drawable separator = this.getCustomPngImage("qpbarseparator");
			if (separator != null) _quantumProgressBarDrawables.add(separator);
		}
		return _quantumProgressBarDrawables;
	}
	
	/**
	 * The images are usable only when all three were found, as that is the only case in which
	 * positions 0, 1 and 2 mean empty, full and separator.
	 */
	public boolean hasQuantumProgressBar() {
		return getQuantumProgressBarDrawables().size()==3;
	}
	
}
