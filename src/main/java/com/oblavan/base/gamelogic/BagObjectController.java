/*
 * Keeps the play state of one bag object and turns its type into either a view for the caller to
 * push or a launched screen. The state is the viewed flag, the consumed count, the child objects,
 * puzzle pieces, a free-form state string used by chronos, and reward bookkeeping. Many queries
 * look for marker substrings in the object's html field and cache the answer in a field on first
 * use; a cached answer is only cleared by the matching reset method. Lookups, search, reordering
 * and the viewed flag recurse down through childObjects, while resetViewed climbs up through
 * parentID using the circuit controller. Progress is saved through a versioned
 * writeExternal/readExternal pair, and reading needs the circuit's internal-ID map to be filled
 * first.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.GenericFlipperActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ReassembledImageFactory;
import com.oblavan.base.components.ShowViewActivity;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.ChronoObjectView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.objects.ImagePuzzleActivity;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.panorama.PanoramaCalibrageActivity;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.HtmlUtils;
import com.oblavan.furetutils.Strings;
import com.oblavan.utils.Misc;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a single BagObject; implements Externalizable so progress fields are written in a
 * hand-laid, versioned order instead of by default serialization.
 */
public class BagObjectController extends BaseController implements Externalizable {

	private static final long		serialVersionUID = 1L;
	/**
	 * Kept sorted by getOrderedInsertIndexOjObject when filled through addChildObject;
	 * readExternal instead restores the stored order as it was written.
	 */
	public ArrayList<BagObject>		childObjects;
	public ArrayList<PuzzlePieceLocation> puzzlePieces;
	/**
	 * 0 means unseen and anything above 0 means seen; readStart sets 1, and resetViewed sets 0
	 * here and on every ancestor.
	 */
	public int 						viewed;
	public int						compareOption = 0;
	public static int 		  		OBJECT_COMPARE_OPTION_VALUE_CAN_CHANGE = 1;
	/**
	 * Default -2; only values of 0 or more on both compared objects switch
	 * getOrderedInsertIndexOjObject to distance ordering.
	 */
	public int 						geoGroup = -2;
	/**
	 * Incremented once per addedToBag call and saved with the progress.
	 */
	public int 						consumed;
	/**
	 * For chrono objects holds "elapsedMs|running|timestampMs"; any value that does not split into
	 * exactly three parts reads as no chrono state.
	 */
	public String 					state;
	public ArrayList<BagObject>		objectsListCache=null;
	/**
	 * Tri-state cache: 0 not yet computed, 1 the html marker is present, -1 it is absent.
	 */
	protected int 					_showShildrenCount=0;
	/**
	 * Parsed once from mustOwnObjectIds on the first someRewardConditions call and reused after
	 * that.
	 */
	private ArrayList<Integer>		mustOwnObjectIdsArrCache = null;
	/**
	 * Tri-state: 0 unknown, 1 has a map annotation, -1 has none; paired with
	 * firstMapAnnotationCache.
	 */
	protected int 					isMapAnnotatedCache = 0;
	protected MapAnnotation 		firstMapAnnotationCache = null;

	/**
	 * -1 means not yet computed; setOptionsCache fills this and _showMapDistance together.
	 */
	int 		  					_showMapPointer = -1;
	int 		  					_showMapDistance = -1;
	String							stringForSearchCache = null;
	/**
	 * Written by each instance searchInObjects call: -1 excluded, 0 matched with no tag filter,
	 * otherwise the number of requested tags the object shares.
	 */
	public int						tagSearchScore = -1;
	String							_exportTextCache = null;
	String							_exportShareTitleCache = null;
	ArrayList<String> 				_tags;
	/**
	 * The html parsed as JSON, kept after the first successful parse; a parse failure leaves it
	 * null, so parsing is tried again next time.
	 */
	protected JSONObject 			_poolJson = null;
	public int 				rewardedAtQuestionId;
	public String 			rewardedAtUnlockedQuestions;
	ArrayList<Integer> 		_externalCircuitReference = null;
	/**
	 * The owned object; nearly every method reads its type, html, asset or circuit fields.
	 */
	BagObject				object;

	public BagObjectController(BagObject original){
		object = original;
		defaults();
	}
	/**
	 * Also run by readObject before defaultReadObject, so the lists and strings start out
	 * non-null.
	 */
	private void defaults() {
		childObjects = new ArrayList<>();
		puzzlePieces = new ArrayList<>();
		viewed = 0;
		consumed = 0;
		state = "";
		rewardedAtQuestionId = -1;
		rewardedAtUnlockedQuestions = "";
	}
	@Override
	protected DataOptionsManager getDataOptionsManager() {
		// Built lazily from object.options the first time and then reused.
		if (optionsManager==null)
			optionsManager = new DataOptionsManager(object.options);
		return optionsManager;
	}

	public boolean isObjectAvailableForCurrentPlayer() {
		return getDataOptionsManager().isAvailableForCurrentPlayer(object.circuit);
	}

	/**
	 * True for an image object with a non-empty asset whose html is empty or carries the "no_html"
	 * marker; such objects are shown as a bare image gallery.
	 */
	public boolean isImageOnly(){
		// type = 4 pour l'image
		if ((object.type == BagObject.OBJECT_TYPE_IMAGE) && 
				(object.asset!=null) && 
				(object.asset.length()>0)) {
			if (object.html.length()==0)
				return true;
			if (object.html.indexOf("no_html")>=0)  // SI html contient "no_html" on n'affiche pas
				return true;
		}
		return false;
	}

	public boolean isShowChildrenCount() {
		// The first call scans the html and stores 1 or -1, so a later change to the html is not
		// picked up.
		if (_showShildrenCount==0) {
			_showShildrenCount = -1;
			if (object.html.indexOf("show_children_count")>=0)  
				_showShildrenCount = 1;
		}
		return (_showShildrenCount==1);
	}

	/**
	 * Returns true when no PLATFORM variable is found; otherwise true only if one pipe-separated
	 * entry is APP or ANDROID. Example: a PLATFORM value of "WEB|ANDROID" matches on its second
	 * entry and gives true, while "WEB" alone gives false.
	 */
	public boolean platformFilterIsOK(String filter) {
		String platformFilter = null;
		if (filter!=null && filter.length()>0) {
			HashMap<String, ArrayList<String>> variables = Misc.getVariables(filter);
			if (variables!=null) {
				if (variables.containsKey("PLATFORM"))
					platformFilter =  variables.get("PLATFORM").get(0);
			}
		}
		boolean bReturn = true;
		if ((platformFilter!=null) && (platformFilter.length()>0)){
			// The pipe is escaped because split takes a regex, in which an unescaped | means
			// alternation.
			String[] possiblePlatform = platformFilter.split("\\|");
			bReturn = false;
			for (int i = 0; i < possiblePlatform.length; i++) {
				String platform = possiblePlatform[i];
				if (platform.equals("APP")) {
					bReturn = true;
					break;
				}
				if (platform.equals("ANDROID")) {
					bReturn = true;
					break;
				}
			}
		}
		return  bReturn;
	}

	public ArrayList<String> getFadingSlideTitles() {
		// Titles lie after "fadingslideSTART" plus one separator character and end one character
		// before "fadingslideEND". Example: "fadingslideSTART#A#B#fadingslideEND" gives start 0
		// and end 20, so substring(17, 20) is "A#B", giving [A, B]. Null comes back when the start
		// marker is missing or the span is too short.
		int posFadingSlideStart = object.html.indexOf("fadingslideSTART");
		int posFadingSlideEnd = object.html.indexOf("fadingslideEND") - 1;
		ArrayList<String> 		items = null;
		String[] 	titles;
		if (posFadingSlideStart >= 0){
			if (posFadingSlideEnd > (posFadingSlideStart + "fadingslideSTART".length() + 1)) {
				String previousParameters = object.html.substring(posFadingSlideStart + "fadingslideSTART".length() + 1, posFadingSlideEnd);
				titles = previousParameters.split("#");
				items = new 	ArrayList<String>();
				items.addAll(Arrays.asList(titles));
			}
		}
		return items;
	}

	public boolean getFadingSlideShowReality()
	{
		return (object.html.indexOf("dont_show_reality") < 0);
	}

	/**
	 * Splits asset on '#'; getDynamicListButtonDrawable reads this list by index.
	 */
	public 	ArrayList<String> 	getAssets()
	{
		ArrayList<String> 		items = new ArrayList<String>();
		items.addAll(Arrays.asList(object.asset.split("#")));
		return items;
	}

	/**
	 * After the ordered insert, viewed is cleared here and up the parent chain, so the new child
	 * shows as unseen at every level above it.
	 */
	public void addChildObject(BagObject object) {
		int i = getOrderedInsertIndexOjObject(object, this.childObjects);
		this.childObjects.add(i, object);
		this.resetViewed();
	}

	public void addedToBag() {
		consumed++;
	}

	public boolean isViewed(){
		return (viewed>0);
	}

	/**
	 * The log is sent on every call, but only the first call on an unviewed object fires the
	 * change events and saves progress; the return value tells whether that happened.
	 */
	public boolean readStart() {
		ObjectReportManager.getInstance().sendLog(object);
		if (viewed<=0) {
			viewed = 1;
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
			if (isMapAnnotated())
				ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
			// Saves the circuit progress, so the viewed flag persists beyond this session.
			Settings.getInstance().saveCircuitProgress(object.circuit);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Climbs through parentID, where 0 means no parent; a parent ID the circuit cannot resolve
	 * stops the walk.
	 */
	public void resetViewed() {
		viewed = 0;
		if (object.parentID!=0){
			BagObject o = object.circuit.controller.getObjectWithId(object.parentID);
			if (o!=null)
				o.controller.resetViewed();
		}
	}


	/**
	 * Example: html "north|south" with offlineMaps ["north_1.jpg", "south.png"] gives [0, 1];
	 * names that match no image are dropped and other types return an empty list.
	 */
	public ArrayList<Integer> offlineMapPages() {
		ArrayList<Integer> pages = new ArrayList<Integer>();
		if (object.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS) {  // MAPS
			String[] mapNames = object.html.split("\\|");  // ON RECUPERE JUSTE LES NOMS (EN HTML !)
			for (int i = 0; i < mapNames.length; i++) {
				String mapName = mapNames[i];
				int mapIndex = findIndexOfMapImageInOfflineMaps(mapName);
				if (mapIndex >= 0)
					pages.add(mapIndex);
			}
		}
		return pages;
	}



	/**
	 * Prefix match that returns the first image whose name starts with mapName, so "map" also
	 * matches "map2.png"; an empty name returns -1 at once.
	 */
	protected int findIndexOfMapImageInOfflineMaps(String mapName) {
		if (mapName.length() > 0) {
			for (int mapIndex = 0; mapIndex < object.circuit.controller.offlineMaps.size(); mapIndex++) {
				// LE NOM DE L'IMAGE COMMENCE PAR LE NOM DE LA CARTE
				String mapTail = mapName;
				if (object.circuit.controller.offlineMaps.get(mapIndex).startsWith(mapTail)){
					return mapIndex;
				}
			}
		}
		return -1;
	}
	public View launchActivityOrGetViewToPush(Context context) {
		return launchActivityOrGetViewToPush(context, false, false);
	}

	/**
	 * Dispatches on object.type: some types return a view for the caller to push, others launch an
	 * activity or switch the engine screen and return null. rejouable records that something was
	 * actually shown, which triggers readStart at the end. A fullscreen object with a view is
	 * opened in GenericFlipperActivity instead, which rebuilds it through ObjectViewCreator with
	 * noFullscreenFlip set so it does not open the flipper again.
	 */
	public View launchActivityOrGetViewToPush(Context context, boolean mightFillScreen, boolean noFullscreenFlip) {
		boolean fullscreen = getDataOptionsManager().isFullscreen();
		Boolean rejouable = false;
		// Only HtmlObjectView receives this combined flag.
		boolean mightFillScreen2 = mightFillScreen || fullscreen;

		Boolean onlyImages = true;

		ViewGroup viewController = null;
		if (object.type == BagObject.OBJECT_TYPE_DIRECTORY) {  // VIEWGROUP
			// SI LE VIEWGROUP NE CONTIENT QUE DES IMAGES, ON L'AFFICHE COMME UNE OFFLINEMAPGALLERY

			for (BagObject o : this.childObjects)
				if (!o.controller.isImageOnly()){
					onlyImages=false;
					break;
				}
			// An empty directory is not treated as images-only, so it falls through to
			// BagObjectsView.
			if (this.childObjects.size()==0)
				onlyImages=false;

			if (onlyImages) {

				ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> images = new ArrayList<>();
				for (BagObject o : this.childObjects) {
					images.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(o.asset, o.controller.canBeSaved(), false));
				}

				viewController = new OfflineMapGallery(context, 
						images,
						null, // PAS DE TITRE
						0,
						0);

			} else {
				viewController = new BagObjectsView(context, this.childObjects);
			}
		} else if (object.type == BagObject.OBJECT_TYPE_LIST){   // LISTE
			// A list shows the members kept by DynamicListManager, not childObjects.
			ArrayList<BagObject> list = DynamicListManager.getInstance().getListObjects(this.object);
			viewController = new BagObjectsView(context, list);
		} else if ((object.type == BagObject.OBJECT_TYPE_GOLD) ||
				(object.type == BagObject.OBJECT_TYPE_IMAGE)) { // HTML SUR IMAGE SEULE
			if (object.controller.isImageOnly()){
				ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> images = new ArrayList<>();
				images.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(object.asset, canBeSaved(), false));

				viewController = new OfflineMapGallery(context,
						images,
						null, // PAS DE TITRE
						0,
						0);


			}else{
				// on tente de créer un htmlobjectview
				viewController = new HtmlObjectView(context,this.object,mightFillScreen2);
			}

		} else if (object.type == BagObject.OBJECT_TYPE_CHRONO){ // CHRONO
			viewController = new ChronoObjectView(context, this.object);	
		} else if ((object.type == BagObject.OBJECT_TYPE_MAP)||(object.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS)) { // MAP (7) ou MAPS (14)
			if (object.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS) { // SI "MAPS" UNIQUEMENT, ON GERE LA PARTIE OFFLINE ICI
				ArrayList<Integer> pages = offlineMapPages();
				if (pages.size()>0) {
					// The indexes are stored on the circuit controller before the event fires, so
					// receivers of the event can read them.
					object.circuit.controller.wantedOfflineMapIndexes = pages;
					ActivityReceiver.fireEvent("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT");
				}
			}
			// This object becomes the circuit's current map before showMap is called.
			object.circuit.controller.map = this.object;
			PlayingManager.getInstance().engineActivity.showMap(true, true);
			rejouable = true;
		} else if (object.type == BagObject.OBJECT_TYPE_BLENDING_IMAGE) { // FADING_SLIDE
			// si le title est vide, on passe le shortTitle
			ArrayList<String> fadingSlideTitles = getFadingSlideTitles();
			// The titles are joined again with '#'; with no titles the empty string is passed.
			String 		fadingSlideTitle = (fadingSlideTitles != null) ? Strings.join(fadingSlideTitles, "#") : "";

			String caption = this.object.title;
			if ((caption==null)||(caption.length()==0))
				caption = this.object.shortTitle;
			OverlayCameraObjectActivity.launch(context, 
					this.object.asset, 
					caption, 
					fadingSlideTitle, 
					this.getFadingSlideShowReality(), 
					(this.object.html.contains("camera_shot")),
					false, // testDifferences
					this.object.html.contains("scale_crop"));
			rejouable = true;
		} else if (object.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE){ // OBJECT_XXX_PEARL_GAME
			viewController = null;

			// No view is returned; the puzzle runs in its own activity.
			ImagePuzzleActivity.launch(this);
			rejouable = true;

		} else if ((object.type == BagObject.OBJECT_TYPE_LINK_ANSWER) || (object.type == BagObject.OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE)){ // REFERENCE DYN_PUZZLE_ANSWER, DYN_PUZZLE_ANSWER_PAR
			BagObject dpo = null;
			RiddleAnswer ra = null;
			if (object.type == BagObject.OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE) {  // PAR --> ON RECHERCHE DPO QUI CONTIENT CETTE PIECE
				// For a puzzle piece the answer comes from the dynamic puzzle object that contains
				// it; a piece inside no such object finds no answer and nothing is launched.
				dpo = object.circuit.controller.findObjectDynPuzzleContaining(object);
				if (dpo!=null) // ON APPELLE DPO
					ra = object.circuit.controller.getAnswerWithId(dpo.referenceID);
			} else {
				ra = object.circuit.controller.getAnswerWithId(object.referenceID);
			}

			if (ra != null) {
				if (ra.type == RiddleAnswer.ANSWER_TYPE_PUZZLE_DYNAMIC)	{ // DYN_PUZZLE_ANSWER (on lance l'activité !)
					// When reached through a piece, the owning puzzle object is marked viewed and
					// rejouable stays false, so the piece itself is not marked by this call.
					if (dpo!=null)
						dpo.controller.readStart();
					else
						rejouable = true;

					DynPuzzleAnswerActivity.launch(ra, false);
				} else if ((ra.type == RiddleAnswer.ANSWER_TYPE_AR_CHECK)||(ra.type == RiddleAnswer.ANSWER_TYPE_ADVANCED_RA)) { // LAUCH_AR_ANSWER, LAUNCH_AR_ANSWER2
					ra.controller.launchAR();
					rejouable = true;
				}
			}
		} else if (object.type == BagObject.OBJECT_TYPE_REASSEMBLED_IMAGE) { // RE_ASSEMBLED_PICTURE, on affiche une offlineMapGallery avec une seule image

			ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> images = new ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition>();
			// Shows the one reassembled image, with saving allowed.
			String path = ReassembledImageFactory.getReassembledImageUrl(object);
			images.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(path,true,false));

			viewController = new OfflineMapGallery(context,
					images,
					null, // PAS DE TITRE
					0,0);
		} else if (object.type == BagObject.OBJECT_TYPE_PANORAMA) { // CALIBRAGE PANORAMA

			PanoramaCalibrageActivity.playPanoramaCalibrage(this.object.html, null);
			rejouable = true;
		}  else if (object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) { // REFERENCE_SOUS_QUIZ  
			CircuitRiddle r = this.object.circuit.controller.getRiddleWithId(this.object.referenceID);	  				
			// A locked linked riddle is unlocked only when this object's html carries
			// "force_unlock".
			if ((r.controller.isLocked())&&(isForceUnlock())){
				r.controller.unlock("");
			}
			// With auto-launch on, the riddle's first answer is started instead of pushing the
			// riddle screen.
			if (r.controller.getDataOptionsManager().isAutoLaunchFirstAnswer())
				r.answers.get(0).controller.autoLaunchAnswer();
			else
				PlayingManager.getInstance().engineActivity.pushRiddleCurrentFlipper(r);
			rejouable = true;
		}
		else if (object.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT) { // CARTE INTERACTIVE

			if (AppManager.getInstance().isFuret2()) {
				viewController = new GameViewF2(context, object.linkedCircuit, false, -1, object);
			}
			else {
				viewController = new GameView(context, object.linkedCircuit, false, -1, object, false, "", -1);
			}
		}
		else if (object.type == BagObject.OBJECT_TYPE_TUTORIAL)	{  // TUTORIAL
			ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> images = new ArrayList<>();
			String[] paths = object.html.split("\\|"); // un tutoriel est composé d'un ou plusieurs tuples : nomImage1#ASPECT_FILL|nomImage2|nomImage3
			// le #ASPECT_FILL sert à déterminer si l'image est affichée en crop (et donc remplit l'écran) ou non.
			for (int i = 0; i < paths.length; i++){
				String url = paths[i];
				boolean cropMode = false;
				// Example: "img1#ASPECT_FILL" gives url "img1" with crop on; "img2#OTHER" gives
				// "img2" with crop off; "img3" is used as is.
				String[] paramTutorielPhoto = url.split("#");
				if (paramTutorielPhoto.length>1){
					url = paramTutorielPhoto[0];
					String	parameters = paramTutorielPhoto[1];
					if (parameters.equals("ASPECT_FILL"))
						cropMode = true;
				}
				images.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(url,false,cropMode));
			}
			// The gallery title comes from object.asset, and the html holds the image list.
			OfflineMapGallery gallery = new OfflineMapGallery(context, images, this.object.asset, 1, 0);

			// The cast needs context to be an Activity for tutorials.
			ShowViewActivity.showView(gallery, (Activity)context);
			rejouable = true;
		}

		// Any created view counts as shown, whatever the branch.
		if (viewController!=null){
			rejouable = true;
			if ((getDataOptionsManager().isFullscreen())&&(!noFullscreenFlip)) {
				// on passe en plein écran
				GenericFlipperActivity.show(PlayingManager.getInstance().engineActivity, new ObjectViewCreator());
				// Null is returned because the flipper activity now owns and builds the view.
				viewController = null;
			}
		}
		if (rejouable){
			this.readStart();
		}
		return viewController;
	}



	public boolean isForceUnlock() {
		return object.html.contains("force_unlock");
	}

	/**
	 * Only image objects with a non-empty asset can be saved, and then only with the
	 * "can_be_saved" marker in the html.
	 */
	public boolean canBeSaved() {
		if ((object.type == BagObject.OBJECT_TYPE_IMAGE) && (object.asset!=null) && (object.asset.length()>0))
			return object.html.contains("can_be_saved");
		else
			return false;
	}

	/**
	 * Depth-first: this object first, then each child subtree in list order; null if the ID is
	 * found nowhere below.
	 */
	public BagObject getObjectWithId(int objectId) {
		BagObject o;
		if (this.object.ID==objectId)
			return this.object;
		for (BagObject cur : childObjects) {
			o = cur.controller.getObjectWithId(objectId);
			if (o!=null)
				return o;
		}
		return null;	
	}

	public int childCount() {
		return childObjects.size();
	}

	public ArrayList<String> childAssets() {
		ArrayList<String>	arr = new ArrayList<String>();
		for (BagObject	o : childObjects)
			arr.add(o.asset);
		return arr;
	}

	/**
	 * Defaults are restored before defaultReadObject fills in the stored fields.
	 */
	private void readObject(ObjectInputStream aStream) throws
	NotActiveException, IOException, ClassNotFoundException {
		defaults();
		aStream.defaultReadObject();
	}


	/**
	 * Scans from the end for the last object whose order is not greater than the new one's and
	 * inserts just after it, so orders stay ascending and equal orders keep their arrival order.
	 * Example: orders [1, 3, 5] with a new order of 4 skips 5, stops at 3 and returns 2. When both
	 * objects share a geoGroup of 0 or more and the circuit has a last played location, distance
	 * from that location decides instead.
	 */
	public static int getOrderedInsertIndexOjObject(BagObject newObject, ArrayList<BagObject> arr) {
		int i = arr.size();
		while (i>0) {
			i--;
			BagObject previousObject = arr.get(i);
			BagObjectController previousObjectC = previousObject.controller;
			if ((previousObjectC.geoGroup >= 0) && 
					(newObject.controller.geoGroup >= 0)) { // type de tri par coordonnees GPS
				if ((previousObjectC.geoGroup == newObject.controller.geoGroup)) { // memes groupes gps !
					Location l = newObject.circuit.controller.lastPlayedGeoloc;
					if (l!=null) {
						float newObjectDistance = -1f;
						// Without a map annotation the distance stays -1, which places the object
						// before every annotated one.
						if (newObject.controller.isMapAnnotated())
							newObjectDistance = l.distanceTo(newObject.controller.getFirsMapAnnotationObject().getLocation());
						// Stepping back up makes the inner loop look at the current element again
						// first.
						i++;
						while (i>0) { // BOUCLE SUR LES AUTRES
							i--;
							BagObject o = arr.get(i);
							BagObjectController oc = o.controller;
							float oDistance = -1f;
							if (oc.isMapAnnotated())
								oDistance = l.distanceTo(oc.getFirsMapAnnotationObject().getLocation());
							// Stops at the first object from the end that is no farther than the
							// new one and inserts after it. Example: distances [100, 300] with a
							// new distance of 200 pass 300, stop at 100 and return 1. This inner
							// scan does not check the geoGroup of the remaining objects.
							if (oDistance <= newObjectDistance) {
								i++;
								break;
							}
						}
						return (i);
					}
				}
			}
			if (previousObject.order <= newObject.order) { // on insere ici
				i++;
				break;
			}
		}
		// Reaching 0 puts the new object first.
		return (i);
	}

	/**
	 * With no icon name, the default bag icon resource is used; jdp_icon_fg is returned only when
	 * that resource ID resolves to 0.
	 */
	public Drawable getIconDrawable(){
		if (!this.object.icon.equals("")){
			return Settings.getInstance().getCircuitDrawable(object.circuit,this.object.icon);
		} else {
			int resid = Settings.getDrawableId("jdp_defaultbagicon");
			if (resid!= 0) {
				Resources res = Settings.getInstance().applicationContext.getResources();
				return res.getDrawable(resid);
			}
		}
		return Settings.getDrawable("jdp_icon_fg");
	}

	/**
	 * With a non-empty asset, the background is loaded from that file in the circuit's files
	 * directory; otherwise the circuit's interface background is used.
	 */
	public Drawable getObjectBackground() {
		if (!this.object.asset.equals("")){
			File f = Settings.getInstance().getFilesDirectory(object.circuit, this.object.asset);
			return Drawable.createFromPath(f.getPath());
		} else {
			return  Settings.getInstance().getBackgroundScreen0(object.circuit);  // renvoie le fond d'écran d'IHM
		}
	}
	/**
	 * Writes the version-6 layout. Children are stored only as internal IDs, and readExternal maps
	 * them back to objects.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		int version = 6;
		out.writeInt(version);
		out.writeInt(viewed);
		out.writeInt(consumed);
		int childCount = childObjects.size();
		out.writeInt(childCount);
		for (int i = 0; i < childCount; i++){
			BagObject o = childObjects.get(i);
			out.writeLong(o.internalID);
		}
		//version1:
		out.writeInt(object.value);
		//version2:
		childCount = puzzlePieces.size();
		out.writeInt(childCount);
		for (int i = 0; i < childCount; i++){
			PuzzlePieceLocation pp = puzzlePieces.get(i);
			pp.writeExternal(out);
		}
		//version3:
		out.writeInt(object.type2);
		//version4:
		out.writeUTF(state);
		//version6:
		out.writeInt(rewardedAtQuestionId);
		out.writeUTF(rewardedAtUnlockedQuestions);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		// From version 5 on, child IDs are stored as longs; older data stored them as ints.
		int version = in.readInt();
		viewed = in.readInt();
		consumed = in.readInt();
		// Replaces the list made by the constructor; the stored order is kept and not sorted
		// again.
		childObjects = new ArrayList<BagObject>();
		int 	childCount = in.readInt();
		for (int i = 0; i < childCount; i++){
			long 	uniqueID;
			if (version>=5)
				uniqueID = in.readLong();
			else
				uniqueID = in.readInt();
			// Children are restored by internal ID from the circuit's map, so the circuit must
			// already hold its objects when this runs; an unknown ID yields null, and that child is
			// skipped.
			BagObject o = object.circuit.allObjectsByInternalID.get(uniqueID);
			if (o != null)
				childObjects.add(o);
		}
		if (version >= 1)
			object.value = in.readInt();
		// Reset even for data older than version 2, which leaves the list empty.
		puzzlePieces = new ArrayList<PuzzlePieceLocation>();
		if (version>=2){
			childCount = in.readInt();
			for (int i = 0; i < childCount; i++){
				PuzzlePieceLocation pp = new PuzzlePieceLocation();
				pp.readExternal(in);
				puzzlePieces.add(pp);
			}
		}
		if (version >= 3)
			object.type2 = in.readInt();
		if (version >= 4)
			state = in.readUTF();
		if (version >= 6) {
			rewardedAtQuestionId = in.readInt();
			rewardedAtUnlockedQuestions = in.readUTF();
		}
	}
	/**
	 * Passes true for both flags so the flipper gets the view back rather than opening another
	 * fullscreen flipper.
	 */
	public class ObjectViewCreator implements GenericFlipperActivity.ViewCreator {
		@Override
		public View createView(Activity a) {
			return launchActivityOrGetViewToPush(a, true, true);
		}
	}

	/**
	 * Matches a link-answer object whose dynamic puzzle answer has a first correct answer
	 * containing object_id":"<ID>" for the given object; otherwise searches the children
	 * depth-first and returns the first match, or null.
	 */
	public BagObject findObjectDynPuzzleContaining(BagObject o) {
		boolean rightPar = false;
		if (object.type == BagObject.OBJECT_TYPE_LINK_ANSWER) { // PAR
			RiddleAnswer a = object.circuit.controller.getAnswerWithId(object.referenceID);
			if (a!=null)
				if (a.type == RiddleAnswer.ANSWER_TYPE_PUZZLE_DYNAMIC)	{ // DPO
					// Only the first correct answer is examined, as plain text; for ID 12 the
					// fragment looked for is object_id":"12".
					if (!a.correctAnswers.isEmpty() && a.correctAnswers.get(0).contains("object_id\":\""+o.ID+"\""))
						rightPar = true;
				}
		}
		if (rightPar)
			return object;
		else {
			BagObject r = null;
			for (BagObject child : childObjects) {
				r = child.controller.findObjectDynPuzzleContaining(o);
				if (r!=null)
					break;
			}
			return r;
		}
	}
	/**
	 * Any value above -2 counts as sent by someone else, so -1 and 0 count while -2 and lower do
	 * not.
	 */
	public boolean isSentByAnotherPlayer() {
		return (object.fromF3PlayerId>-2); // SERVEUR ET AUTRES POSITIFS
	}
	public boolean isRemote() {
		return object.remoteDestF3RoleId!=0;
	}
	public boolean isRemoteOnly() {
		return object.remoteType == 1;
	}
	/**
	 * Three checks in order: owned objects, gold range, then player role; the first that fails
	 * returns false. mustOwnObjectIds is pipe-separated, and a negative entry means the object
	 * must not be owned. Example: "3|-7" needs object 3 present and object 7 absent.
	 * Integer.parseInt throws on any non-numeric entry.
	 */
	public boolean someRewardConditions() {
		// PREMIERE CONDITION : L'AVOIR !
		if (mustOwnObjectIdsArrCache==null) {
			mustOwnObjectIdsArrCache = new ArrayList<Integer>();
			if ((object.mustOwnObjectIds!=null)&&(object.mustOwnObjectIds.length()>0)) {
				String[] arr = object.mustOwnObjectIds.split("\\|");
				for (String s : arr)
					if (s.length()>0)
						mustOwnObjectIdsArrCache.add(Integer.parseInt(s));
			}
		}

		for (Integer objectId : mustOwnObjectIdsArrCache)
			if (objectId<0) {
				if (object.circuit.controller.getObjectWithId(-objectId)!=null)
					return false;
			} else if (object.circuit.controller.getObjectWithId(objectId)==null)
				return false;

		// deuxieme condition : le golds...
		// les mininimums et maximums
		if (object.circuit.controller.gold!=null) {
			// goldMin is always checked, goldMax only when above 0, so 0 means no upper limit.
			if (object.circuit.controller.gold.value < object.goldMin)
				return false;
			else if ((object.goldMax>0)&&(object.circuit.controller.gold.value > object.goldMax))
				return false;
		}

		// troisieme condition : le rôle du joueur
		if (object.circuit.controller.isFuret3())
			if ((object.mustBeF3RoleId>0)&&(object.circuit.controller.f3Player()!=null))
				if (object.circuit.controller.f3Player().roleID != object.mustBeF3RoleId)
					return false;
		return true;
	}

	/**
	 * Marks the whole subtree viewed without firing events or saving progress, unlike readStart.
	 */
	public void setBagObjectsViewed() {
		viewed = 1;
		for (BagObject o :childObjects)
			o.controller.setBagObjectsViewed();
	}
	/**
	 * Clears both caches so the next isMapAnnotated or getFirsMapAnnotationObject queries the
	 * circuit again.
	 */
	public void resetMapAnnotationCache() {
		isMapAnnotatedCache = 0;
		firstMapAnnotationCache = null;
	}
	/**
	 * Returns false and keeps the existing annotation when already marked annotated; otherwise
	 * stores the given one and returns true.
	 */
	public Boolean updateMapAnnotationCache(MapAnnotation firstAnnotation) {
		if (isMapAnnotatedCache == 1)
			return false;
		firstMapAnnotationCache = firstAnnotation;
		isMapAnnotatedCache = 1;
		return true;
	}
	public boolean isMapAnnotated() {
		if (isMapAnnotatedCache == 0)
			getFirsMapAnnotationObject();
		return (isMapAnnotatedCache == 1);
	}
	/**
	 * Asks the circuit for annotations linking this object's ID, or, for a riddle link, also the
	 * referenced riddle. The first result is cached, and -1 records that there is none, so the
	 * lookup is not repeated.
	 */
	protected MapAnnotation getFirsMapAnnotationObject() {
		if (isMapAnnotatedCache == 0) {
			int riddleId = -1;
			if (object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) // REFERENCE_SOUS_QUIZ  
				riddleId = object.referenceID;
			ArrayList<MapAnnotation> al = object.circuit.controller.getMapAnnotationsLinkingObjectOrRiddle(object.ID, riddleId, true);
			if (al.size()>0) {
				isMapAnnotatedCache = 1;
				firstMapAnnotationCache = al.get(0);
			} else {
				isMapAnnotatedCache = -1;
				firstMapAnnotationCache = null;
			}
		}
		return firstMapAnnotationCache;
	}
	/**
	 * A non-negative value on the annotation overrides the circuit's list defaults; with no
	 * annotation both defaults apply.
	 */
	protected void setOptionsCache() {
		MapAnnotation a = getFirsMapAnnotationObject();
		if (a!=null) {
			if (a.canShowMapPointer >= 0 )
				_showMapPointer = a.canShowMapPointer;
			else
				_showMapPointer = object.circuit.showMapPointerInLists;
			if (a.canShowMapDistance >= 0)
				_showMapDistance = a.canShowMapDistance;
			else
				_showMapDistance = object.circuit.showMapDistanceInLists;
		} else {
			_showMapPointer = object.circuit.showMapPointerInLists;
			_showMapDistance = object.circuit.showMapDistanceInLists;
		}
	}
	/**
	 * Computed on first use while -1; only positive values enable the pointer.
	 */
	public boolean canShowMapPointer() {
		if (_showMapPointer==-1)
			setOptionsCache();
		return (_showMapPointer>0);
	}
	public boolean canShowMapDistance() {
		if (_showMapDistance==-1)
			setOptionsCache();
		return (_showMapDistance>0);
	}
	/**
	 * Built once from short title, title and the html with entities decoded, then normalised by
	 * Misc.stringforSearch; circuit links add the linked circuit's description. Later edits to
	 * these fields are not picked up.
	 */
	protected String getStringForSearch() {
		if (stringForSearchCache==null) {
			stringForSearchCache = Misc.stringforSearch(object.shortTitle+" "+object.title+" "+ HtmlUtils.replaceHtmlEntities(object.html));
			if (object.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT)
				stringForSearchCache += " " + object.linkedCircuit.description;
		}
		return stringForSearchCache;
	}

	/**
	 * Tests this object against the keys, then recurses into the children and, if asked, into
	 * dynamic list members. Returns null instead of an empty list when nothing matches. By default
	 * one matching key is enough; with the AppManager flag set, every key must match.
	 */
	public ArrayList<BagObject> searchInObjects(String[] keys, ArrayList<String> withTags, boolean searchInDynamicLists) {
		boolean find = false;
		int foundKeyCount = 0;
		for (String key : keys) {
			if (getStringForSearch().contains(key)) { // ==> keys en UTF-8 !!
				foundKeyCount++;
				find = true;
				if (!AppManager.BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS)
					break;
			}
		}
		if (AppManager.BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS 
				&& find && foundKeyCount < keys.length) // cas dans lequel on n'a pas de résultat car on a pas toutes les cles
			find = false;
		tagSearchScore = 0;
		if (find) {
			// SI UNE LISTE DE TAGS EST CHOISIE, L'OBJET DOIT EN AVOIR AU MOINS UN EN COMMUN
			if ((withTags == null) || (withTags.size()==0)) {
				tagSearchScore = 0;
			} else { // on recherche les tags en plus
				// Starts at -1 and counts shared tags, then adds 1 only if at least one was
				// shared, so the score equals the shared count. Example: requested [a, b, c]
				// against object tags [b, c] gives -1+2 = 1, then 2. No shared tag leaves -1,
				// which excludes the object.
				tagSearchScore = -1;
				// combien de tags y-a-t-il en commun
				for (String importantTag : withTags) {
					if (getTags().contains(importantTag))
						tagSearchScore++;
				}
				if (tagSearchScore>=0)
					tagSearchScore++;
			}

		} else {
			tagSearchScore = -1;
		}

		ArrayList<BagObject> r = null;
		if (tagSearchScore>=0) {
			r = new ArrayList<BagObject>();
			r.add(object);
		}

		int c = childObjects.size();
		for (int i = 0; i < c; i++) {
			BagObject child = childObjects.get(i);
			ArrayList<BagObject> a = child.controller.searchInObjects(keys, withTags, searchInDynamicLists);
			if (a!=null) {
				if (r==null)
					r=new ArrayList<BagObject>();
				r.addAll(a);				
			}
		}

		if (searchInDynamicLists) {
			// ON ANALYSE LE CONTENU DES LISTES
			ArrayList<BagObject> listChildren = DynamicListManager.getInstance().getListObjects(this.object);
			for (BagObject child : listChildren) {
				// List members already collected are skipped so they are not searched twice.
				if (r==null || !r.contains(child)) {	// ON IGNORE CEUX DEJA DANS LES RESULTATS
					ArrayList<BagObject> a = child.controller.searchInObjects(keys, withTags, searchInDynamicLists);
					if (a!=null) {
						if (r==null)
							r=new ArrayList<BagObject>();
						r.addAll(a);				
					}
				}
			}
		}
		return r;
	}

	/**
	 * Takes the keyword and tags from the circuit's current bag search parameters.
	 */
	public static ArrayList<BagObject> searchInObjects(Circuit circuit, ArrayList<BagObject> objects, boolean searchInDynamicLists) {
		return searchInObjects(circuit, getKeys(circuit.controller.bagSearchParameters.keyword), circuit.controller.bagSearchParameters.tags, objects, searchInDynamicLists);
	}
	/**
	 * Splits on single spaces and normalises each key the same way as the search strings, so the
	 * two compare alike.
	 */
	public static String[] 	getKeys(String s) {
		String[] keys = s.split(" ");
		for (int i = 0; i < keys.length; i++) { // ON PASSE LES KEYS EN UTF-8 !!!
			String key = keys[i];
			key = Misc.stringforSearch(key);
			keys[i] = key;
		}
		return keys;
	}

	/**
	 * Merges the results of each top-level object and drops duplicates; when bagOrderPoiDistance
	 * is above 0 each one is inserted at its ordered position instead of appended. The list is
	 * then reordered by tag score.
	 */
	public static ArrayList<BagObject> searchInObjects(Circuit circuit, String[] keys, ArrayList<String> withTags, ArrayList<BagObject> objects, boolean searchInDynamicLists) {
		int c =objects.size();
		ArrayList<BagObject> r = null;
		for (int i = 0; i < c; i++) {
			BagObject obj = objects.get(i);
			ArrayList<BagObject> a = obj.controller.searchInObjects(keys, withTags, searchInDynamicLists);
			if (a!=null) {
				if (r==null)
					r = new ArrayList<BagObject>();
				for (BagObject o : a) {
					if (r.contains(o))
						continue;
					if (circuit.bagOrderPoiDistance>0)
						r.add(BagObjectController.getOrderedInsertIndexOjObject(o, r), o);					
					else
						r.add(o);
				}
			}
		}

		// ON REORDONNE LE TABLEAU OBTENU EN FONCTION DES TAGS
		if ((r!=null) && (withTags !=null)&&(withTags.size()>0)) {
			// One pass that moves each positively scored object in front of the first earlier
			// object with a lower score. Example: scores [1, 0, 2] move the third object to the
			// front, giving [2, 1, 0].
			int K = r.size();
			for (int u = 0; u < K; u++) {
				BagObject o = r.get(u);
				if (o.controller==null) {
				} else if (o.controller.tagSearchScore<=0) {
				} else {
					// o NE DOIT PAS ETRE AU DESSUS D'UN QUI EST MOINS BIEN REFERENCE !
					for (int k = 0; k < u; k++) {
						BagObject otherObject = r.get(k);
						if (o.controller.tagSearchScore > otherObject.controller.tagSearchScore) {
							r.remove(u);
							r.add(k, o);
							break;
						}
					}
				}
			}
		}

		return r;
	}

	/**
	 * The circuit controller sorts this level, then each child sorts its own children.
	 */
	public void reorderObjects() {
		int c = childObjects.size();
		if (c>0) {
			object.circuit.controller.reorderObjectsInArray(childObjects);
			for (int i = 0; i < c; i++)
				childObjects.get(i).controller.reorderObjects();
		}
	}

	/**
	 * The html holds the target object's ID as text. Children are scanned from last to first, so
	 * the last matching sibling subtree is the one returned.
	 */
	protected BagObject getFirstHelpAnswerObjectForThisTutorial(BagObject searchedObject) {
		if ((object.type == BagObject.OBJECT_TYPE_ANSWER_HELP)&&(object.html.equalsIgnoreCase(""+searchedObject.ID)))
			return object;
		int c = childObjects.size();
		while (c>0) {
			c--;
			BagObject o = childObjects.get(c).controller.getFirstHelpAnswerObjectForThisTutorial(searchedObject);
			if (o != null)
				return o;
		}
		return null;
	}

	/**
	 * Depth-first in child order; the object itself is returned first if it is a tutorial.
	 */
	public BagObject getFirstTutorialObject() {
		if (object.type == BagObject.OBJECT_TYPE_TUTORIAL) // TUTORIAL
			return object;
		for (BagObject o : childObjects) {
			BagObject r = o.controller.getFirstTutorialObject();
			if (r!=null)
				return r;
		}
		return null;
	}

	/**
	 * Same reverse child scan as the tutorial lookup, matching on referenceID.
	 */
	public BagObject getAnswerHelpObject(int questionId) {
		if ((object.type == BagObject.OBJECT_TYPE_ANSWER_HELP) && (object.referenceID == questionId))
			return object;
		int c = childObjects.size();
		while (c>0) {
			c--;
			BagObject o = childObjects.get(c).controller.getAnswerHelpObject(questionId);
			if (o!=null)
				return o;
		}
		return null;
	}

	// on vient d'un OBJECT_HELP_ANSWER et on veut l'objet dont l'id est dans le html
	public BagObject getAnswerHelpTutoObject() {
		// Html that is not a number is caught and gives null.
		if (object.type == BagObject.OBJECT_TYPE_ANSWER_HELP) {
			try {
				int id = Integer.parseInt(object.html);
				return object.circuit.controller.getObjectWithId(id);
			} catch(Exception e) {

			}
		}
		return null;
	}

	public boolean isList() {
		return (object.type == BagObject.OBJECT_TYPE_LIST);
	}

	/**
	 * A list counts as dynamic only with the "dynamic_list" marker in its html.
	 */
	public boolean isDynamicList() {
		if (!isList())
			return false;
		return object.html.contains("dynamic_list");
	}

	/**
	 * Text between "exportSTART#" and "#exportEND"; example: "x exportSTART#Hello#exportEND" gives
	 * "Hello". Cached, and the empty string when either marker is missing.
	 */
	public String getExportText() {
		if (_exportTextCache==null) {
			_exportTextCache = "";
			String exportSTART = "exportSTART#";
			String exportEND = "#exportEND";
			int posExportStart = object.html.indexOf(exportSTART);
			if (posExportStart >= 0){
				int posExportEnd = object.html.indexOf(exportEND);
				if (posExportEnd >= 0) {
					_exportTextCache = object.html.substring(posExportStart + exportSTART.length(), posExportEnd);
				}
			}
		}
		return _exportTextCache;
	}
	/**
	 * Same scheme with its own markers, falling back to the export text when the share title comes
	 * out empty.
	 */
	public String getExportShareTitle() {
		if (_exportShareTitleCache == null) {
			_exportShareTitleCache = "";
			String exportSTART = "exportsharetitleSTART#";
			String exportEND = "#exportsharetitleEND";
			int posExportStart = object.html.indexOf(exportSTART);
			if (posExportStart >= 0){
				int posExportEnd = object.html.indexOf(exportEND);
				if (posExportEnd >= 0) {
					_exportShareTitleCache = object.html.substring(posExportStart + exportSTART.length(), posExportEnd);
				}
			}
			if (_exportShareTitleCache.length() == 0) { // S'il n'existe pas de titre de partage, on va présenter le titre par défaut
				_exportShareTitleCache = getExportText();
			}	
		}
		return _exportShareTitleCache;
	}
	/**
	 * Pre-order collection over the subtree; null when no dynamic list is found anywhere in it.
	 */
	public ArrayList<BagObject> getDynamicLists() {
		ArrayList<BagObject> ret = null;
		if (isDynamicList()) {
			ret = new ArrayList<BagObject>();
			ret.add(object);
		}
		for (BagObject o : childObjects) {
			ArrayList<BagObject> a = o.controller.getDynamicLists();
			if ((a!=null)&&(a.size()>0)) {
				if (ret==null)
					ret = new ArrayList<BagObject>();
				ret.addAll(a);
			}
		}

		return ret;
	}
	public ArrayList<BagObject> getLists() {
		ArrayList<BagObject> ret = null;
		if (isList()) {
			ret = new ArrayList<BagObject>();
			ret.add(object);
		}
		for (BagObject o : childObjects) {
			ArrayList<BagObject> a = o.controller.getLists();
			if ((a!=null)&&(a.size()>0)) {
				if (ret==null)
					ret = new ArrayList<BagObject>();
				ret.addAll(a);
			}
		}
		return ret;
	}

	// on sait si l'objet est dans une liste donnée
	public boolean isInList(BagObject list) {
		// Membership is decided by comparing IDs, not object identity.
		ArrayList<BagObject> listArr = DynamicListManager.getInstance().getListObjects(list);
		for (BagObject o : listArr)
			if (o.ID == object.ID)
				return true;
		return false;
	}

	/**
	 * Adds to or removes from the list through DynamicListManager, passing ui along and returning
	 * its result.
	 */
	public boolean setInList(boolean in, BagObject list, boolean ui) {
		if (in)
			return DynamicListManager.getInstance().addObjectToList(object, list, ui);
		else
			return DynamicListManager.getInstance().removeObjectFromList(object, list, ui);
	}

	// l'objet courant est la liste, item est l'objet dont on affiche le bouton
	public Drawable getDynamicListButtonDrawable(BagObject item, boolean leftButton) {
		Drawable d = null;
		ArrayList<String> a = getAssets();
		String assetName;
		boolean isIn = item.controller.isInList(object);
		if (isIn) {
			assetName = a.get((leftButton)?1:3);
		} else {
			assetName = a.get((leftButton)?0:2);
		}
		if ((assetName!=null)&&(assetName.length()>0))
			d = PlayingManager.getInstance().getCurrentCircuitDrawable(assetName);
		return d;
	}

	/**
	 * Splits milliseconds into [hours, minutes, seconds, centiseconds]. Example: 3,725,430 gives
	 * 430 ms, so 43 cs and 3725 s, which is 5 s and 62 min, giving 2 min and 1 h: [1, 2, 5, 43].
	 */
	public ArrayList<Long> getChronoComponents(long refTime) {
		ArrayList<Long> chronoComponents = new ArrayList<>();
		long milliseconds = refTime % 1000;
		long centiseconds = (milliseconds / 10);
		long seconds = ((refTime - milliseconds) / 1000);
		long seconds2 = seconds % 60;
		seconds = (seconds - seconds2) / 60;
		long minutes = seconds % 60;
		long hours = (seconds - minutes) / 60;
		chronoComponents.add(hours);
		chronoComponents.add(minutes);
		chronoComponents.add(seconds2);
		chronoComponents.add(centiseconds);
		return chronoComponents;
	}

	/**
	 * While running, the time since the stored timestamp is added to the stored total. Example:
	 * "5000|1|T" read 2000 ms after T gives 7000.
	 */
	public long getChronoTime() {
		String[] arr = state.split("\\|");
		if (arr.length!=3) // STATE INESISTANT
			return 0;
		long newTime;
		if (arr[1].equals("1")) // TOUJOURS LANCE
			newTime = Long.parseLong(arr[0]) + (System.currentTimeMillis() - Long.parseLong(arr[2]));
		else
			newTime = Long.parseLong(arr[0]);
		return newTime;
	}
	
	/**
	 * Folds the time so far into the total and stamps now with the running flag; with no state
	 * getChronoTime gives 0, so the chrono starts from zero.
	 */
	public void startChrono() {
		if (!isChronoStarted()) {
			long newTime = getChronoTime();
			state = newTime + "|" + "1|" +  System.currentTimeMillis();
		}
	}
	
	/**
	 * Freezes the total at its current value and records when it was stopped.
	 */
	public void stopChrono() {
		if (isChronoStarted()) {
			long newTime = getChronoTime();
			state = newTime + "|" + "0|" +  System.currentTimeMillis();
		}
	}
	
	public boolean isChronoStarted() {
		if (state!=null) {
			String[] arr = state.split("\\|");
			if (arr.length==3) {
				return arr[1].equals("1");
			}
		}
		return false;
	}

	public void chronoToggle() {
		if (isChronoStarted())
			stopChrono();
		else
			startChrono();
	}

	/**
	 * The third part is the time of the last start or stop; 0 when there is no chrono state.
	 */
	public long latestActionTime() {
		String[] arr = state.split("\\|");
		if (arr.length!=3) // STATE INESISTANT
			return 0;
		else 
			return Long.parseLong(arr[2]);
	}

	public boolean actionnedLaterThan(BagObject chrono) {
		return latestActionTime() > chrono.controller.latestActionTime();
	}
	
	/**
	 * Walks the subtree and keeps the running chrono with the latest action time; on a tie the one
	 * found first stays.
	 */
	public BagObject 	getLatestActiveChrono(BagObject latestObject) {
		// TYPE = CHRONO et CHRONO ACTIF
		if ((object.type == BagObject.OBJECT_TYPE_CHRONO) && isChronoStarted()) {
			if (latestObject == null)
				latestObject = object;
			else {
				if (actionnedLaterThan(latestObject))
					latestObject = object;
			}
		}
		for (BagObject o : this.childObjects)
			latestObject = o.controller.getLatestActiveChrono(latestObject);
		return latestObject;
	}

	/**
	 * Returns null when these identity fields all match, otherwise a message naming the first
	 * difference found.
	 */
	public String compare(BagObject o) {
		if (this.object.ID!=o.ID)
			return "Object, different ID ("+this.object.ID+"<>"+o.ID+")";
		if (this.object.type!=o.type)
			return "Object #"+o.ID+", different type ("+this.object.type+"<>"+o.type+")";
		if (this.object.type2!=o.type2)
			return "Object #"+o.ID+", different type2 ("+this.object.type2+"<>"+o.type2+")";
		if (this.object.referenceID!=o.referenceID)
			return "Object #"+o.ID+", different referenceID ("+this.object.referenceID+"<>"+o.referenceID+")";
		if (this.object.parentID!=o.parentID)
			return "Object #"+o.ID+", different parentID ("+this.object.parentID+"<>"+o.parentID+")";
		if (!this.object.objectIds.equalsIgnoreCase(o.objectIds))
			return "Object #"+o.ID+", different objectIds ("+this.object.objectIds+"<>"+o.mustOwnObjectIds+")";
		return null;
	}

	/**
	 * Progress fields are copied only when compare finds a match, and puzzlePieces is shared by
	 * reference rather than copied. The reward fields are copied in every case, but only for
	 * riddles that exist in this circuit. Example: "4|9" where only riddle 9 exists becomes "9".
	 */
	public void copyState(BagObject o) {
		if (compare(o)==null) {
			viewed = o.controller.viewed;
			consumed = o.controller.consumed;
			state = o.controller.state;
			puzzlePieces = o.controller.puzzlePieces;
		}

		if (object.circuit.controller.getRiddleWithId(o.controller.rewardedAtQuestionId)!=null)
			rewardedAtQuestionId = o.controller.rewardedAtQuestionId;
		if (o.controller.rewardedAtUnlockedQuestions.length()>0) {
			String[] questionIDStr = o.controller.rewardedAtUnlockedQuestions.split("\\|");
			ArrayList<String> questions = new ArrayList<>();
			for (String t : questionIDStr) {
				int questionId = Integer.parseInt(t);
				if (object.circuit.controller.getRiddleWithId(questionId) != null)
					questions.add(t);
			}
			rewardedAtUnlockedQuestions = Strings.join(questions, "|");
		}
	}
	/**
	 * Pre-order: the object first, then each child subtree.
	 */
	public void addRecursiveIn(ArrayList<BagObject> objects) {
		objects.add(object);
		for (BagObject o : childObjects)
			o.controller.addRecursiveIn(objects);
	}
	/**
	 * Children are scanned from last to first, and the first hit ends the search.
	 */
	public BagObject 	getAddedObjectFromInternalId(long internalId) {
		if (object.internalID == internalId)
			return object;
		BagObject o = null;
		int c = childObjects.size();
		while (c > 0) {
			c--;
			BagObject o2 = this.childObjects.get(c);
			o = o2.controller.getAddedObjectFromInternalId(internalId);
			if (o != null)
				break;
		}
		return o;
	}

	public void recursiveRemoveObjectFromChildren(BagObject b) {
		// ArrayList.remove drops the first equal element at this level, and the call then repeats
		// at every level below.
		this.childObjects.remove(b);
		for (BagObject c : this.childObjects)
			c.controller.recursiveRemoveObjectFromChildren(b);
	}

	/**
	 * Only riddle and answer link types are checked; any other type is valid.
	 */
	public boolean isValidObject() {

		if (object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE && object.circuit.controller.getRiddleWithId(object.referenceID) == null)  // REFERENCE_SOUS_QUIZ
			return false;
		if (object.type == BagObject.OBJECT_TYPE_LINK_ANSWER && object.circuit.controller.getAnswerWithId(object.referenceID) == null) // REFERENCE_LAUNCH_AR_ANSWER, DYN_PUZZLE_ANSWER_PAIR
			return false;

		return true;
	}

	public boolean 	isZoomable() {
		return getDataOptionsManager().isZoomable();
	}

	/**
	 * The whole html is parsed as a JSON pool description.
	 */
	protected JSONObject poolDico() {
		if (_poolJson == null) {
			try {
				_poolJson = new JSONObject(object.html);
				return _poolJson;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return _poolJson;
		}
	}
	public ArrayList<BagObject> getPoolObjects(){
		JSONObject dico = poolDico();
		ArrayList<BagObject> arrObjects = new ArrayList<>();
		if (dico!=null) {
			try {
				// A missing "objects" array throws, and the catch below leaves the list empty.
				JSONArray objArr = _poolJson.getJSONArray("objects");
				if (objArr!=null) {
					for (int i = 0; i < objArr.length(); i++) {
						JSONObject o = objArr.getJSONObject(i);
						int objectId = 0;
						try {
							// An entry without an id keeps 0, which is then passed to the lookup.
							objectId = o.getInt("id");
						} catch (JSONException ignore) {
						}
						BagObject obj = object.circuit.controller.getXmlObjectWithId(objectId);
						if (obj!=null)
							arrObjects.add(obj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrObjects;
	}
	public String getPoolRewardMode() {
		JSONObject dico = poolDico();
		if (dico!=null) {
			try {
				// A missing "options" object or "reward_mode" throws JSONException, which is
				// caught, so "random" is returned.
				JSONObject options = _poolJson.getJSONObject("options");
				if (options!=null) {
					String mode = options.getString("reward_mode");
					if (mode!=null)
						return mode;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return "random";
	}

	public int getPoolRewardMultiple() {
		JSONObject dico = poolDico();
		if (dico!=null) {
			try {
				JSONObject options = _poolJson.getJSONObject("options");
				if (options!=null) {
					// A multiple of 1 is returned when the key is absent or the JSON cannot be
					// parsed.
					if (options.has("reward_multiple"))
						return options.getInt("reward_multiple");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return 1;
	}
	/**
	 * Only circuit links take tags, from the linked circuit; other types get an empty list. The
	 * list is cached.
	 */
	public ArrayList<String> getTags() {
		if (_tags==null) {
			_tags = new ArrayList<String>();
			if (object.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT) // gestion des circuits ouverts
				_tags.addAll(object.linkedCircuit.getTags());
		}
		return _tags;
	}

	/**
	 * The reference is [circuitId, objectId]. It is accepted when absent, or when the circuit
	 * loads and contains that object.
	 */
	boolean isExternalCircuitObjectReferenceOK() {
		// S'il y a une référence externe, elle doit être dans l'archive
		ArrayList<Integer> reference = getExternalCircuitReference();
		if (reference.size()==2) {
			Circuit c = Settings.getInstance().loadCircuit(reference.get(0));
			if (c==null)
				return false;
			BagObject o = c.controller.getObjectWithId(reference.get(1));
			if (o==null)
				return false;
		}
		return true;
	}
	boolean hasExternalCircuitObjectReference() {
		return (getExternalCircuitReference().size()==2);
	}
	/**
	 * A cached copy of the options manager's list, built on the first call.
	 */
	public ArrayList<Integer> getExternalCircuitReference() {
		if (_externalCircuitReference==null) {
			_externalCircuitReference = new ArrayList<Integer>();
			_externalCircuitReference.addAll(getDataOptionsManager().getExternalCircuitReference());
		}
		return _externalCircuitReference;
	}
}
