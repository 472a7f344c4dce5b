/*
 * Represents one point on the game map: real and fake coordinates, display text, and a link to a
 * riddle answer or a bag object. The location getters build their LatLng, Location and
 * PointLocation forms on first use and cache them until setLatLon clears them. Instances are saved
 * with writeExternal and loaded with readExternal in a versioned format, and readExternal resolves
 * the stored IDs through the static restoredCircuit, which must be set first. getMarker picks and
 * sizes a drawable from the state of the linked object or riddle, okAction and showDialog act on a
 * tap, and addOtherAnnotations groups points that almost share a position.
 */
package com.oblavan.base.gamelogic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.PointLocation;
import com.oblavan.furetutils.animation.MarkerAnimator;
import com.oblavan.furetutils.animation.ResizedBitmapDescriptors;
import com.oblavan.utils.JDPAnimationHelper;
import com.oblavan.utils.Misc;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MapAnnotation implements Externalizable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Annotations grouped under this one by addOtherAnnotations because they sit at nearly the
	 * same position; null rather than empty when there are none.
	 */
	protected ArrayList<MapAnnotation> otherAnnotations = null;
	
    public void addOtherAnnotation (MapAnnotation a) {
    	if (otherAnnotations == null) {
    		otherAnnotations = new ArrayList<MapAnnotation>();
    	}
    	otherAnnotations.add(a);
    }

    public void resetOtherAnnotations () {
    	otherAnnotations = null;
    }
    
    public ArrayList<MapAnnotation> getOtherAnnotations () {
    	return otherAnnotations;
    }
    
    /**
     * Returns a fresh list with this annotation first, then any grouped ones; changing the list
     * does not change otherAnnotations.
     */
    public ArrayList<MapAnnotation> getAllAnnotations () {
    	ArrayList<MapAnnotation> all = new ArrayList<MapAnnotation>();
		all.add(this);
		if (otherAnnotations != null) {
			all.addAll(otherAnnotations);
		}
		return all;
    }
	
	/**
	 * The distance cache is keyed on the exact latitude and longitude of the last reference
	 * location; -1 means nothing has been computed yet.
	 */
	float distanceCache = -1;
	Location positionForDistanceCache = null;
	
	/**
	 * Built lazily from the coordinates and cleared by setLatLon, so they must not be set
	 * directly.
	 */
	LatLng latLngCache = null;
	LatLng fakeLatLngCache = null;
	Location locationCache = null;
	PointLocation pointLocationCache = null;
	PointLocation fakePointLocationCache = null;
	
	/**
	 * The last drawable returned by getMarker, and the image name it was built from;
	 * getMarkerAnimator uses markerId as its bitmap cache key.
	 */
	Drawable marker = null;
	protected String markerId = "";
	
	public boolean _filteredOut = false;
	
    private double latitude = 0;
    private double fakeLatitude = 0;
    private double longitude = 0;
    private double fakeLongitude = 0;

    public String title = "";
    public String subTitle = "";
    public int type = 0;
    public RiddleAnswer answer = null;
    public BagObject object = null;
    public String customImage = "";
    public String descImage = "";
    public boolean toBeHighlighted = false;
    
    /**
     * Stays -1 when the matching text field is missing or empty.
     */
    public int canShowMapPointer = -1;
    public int canShowMapDistance = -1;
    
    public int directOpen = 0;
    public int genericIndex = -1;
    
	public int parentId = 0;

    public MapAnnotation () {
    	super();
    }
    
    public BagObject getOfflineMapTarget() {
    	if (object == null || object.type != BagObject.OBJECT_TYPE_OFFLINE_MAPS) {
    		return null;
    	}    
    	else {
    		return object;
    	}
    }
   
    /**
     * Reads only fields 2, 3, 5 and 6 of a '#'-separated string, and resets each missing or empty
     * field to its default. For "a#b#1##x#0#3" this gives pointer 1, distance -1 (empty field),
     * directOpen 0 and genericIndex 3. A field that is not numeric throws NumberFormatException.
     */
    public void fillFromTextField(String s) {
    	String[] parts = s.split("#");
    	if (parts.length >= 3 && parts[2].length() > 0) {
    		canShowMapPointer = Integer.parseInt(parts[2]);
    	}
    	else {
    		canShowMapPointer = -1;
    	}
    	if (parts.length >= 4 && parts[3].length() > 0) {
    		canShowMapDistance = Integer.parseInt(parts[3]);
    	}
    	else {
    		canShowMapDistance = -1;
    	}
    	if (parts.length >= 6 && parts[5].length() > 0) {
    		directOpen = Integer.parseInt(parts[5]);
    	}
    	else {
    		directOpen = 0;
    	}
    	if (parts.length >= 7 && parts[6].length() > 0) {
    		genericIndex = Integer.parseInt(parts[6]);
    	}
    	else {
    		genericIndex = -1;
    	}
    }
    
    /**
     * Recomputes only when the reference latitude or longitude differs exactly from the cached
     * one. The caller's Location object is stored as the cache key, and distanceTo gives the
     * result in meters.
     */
    public float getDistance(Location referenceLocation) {
    	if (positionForDistanceCache != null && 
    			positionForDistanceCache.getLatitude() == referenceLocation.getLatitude() && 
    			positionForDistanceCache.getLongitude() == referenceLocation.getLongitude()) {
    		return distanceCache;
    	}
    	else {
    		positionForDistanceCache = referenceLocation;
    		distanceCache = getLocation().distanceTo(referenceLocation);
    		return distanceCache;
    	}
    }
    
    /**
     * Uses the real coordinates; getFakeLatLng and getFakePointLocation use the fake pair.
     */
    public LatLng getLatLng() {
    	if (latLngCache == null) {
    		latLngCache = new LatLng(latitude, longitude);
    	}
    	return latLngCache;
    }
    
    public LatLng getFakeLatLng() {
    	if (fakeLatLngCache == null) {
    		fakeLatLngCache = new LatLng(fakeLatitude, fakeLongitude);
    	}
    	return fakeLatLngCache;
    }
    
    public Location getLocation() {
    	if (locationCache == null) {
    		locationCache = new Location("");
	    	locationCache.setLatitude(latitude);
	    	locationCache.setLongitude(longitude);
    	}
    	return locationCache;
    }
    
    public PointLocation getPointLocation() {
    	if (pointLocationCache == null) {
    		pointLocationCache = new PointLocation(latitude, longitude);
    	}
    	return pointLocationCache;
    }
    
    public PointLocation getFakePointLocation() {
    	if (fakePointLocationCache == null) {
    		fakePointLocationCache = new PointLocation(fakeLatitude, fakeLongitude);
    	}
    	return fakePointLocationCache;
    }
    
    /**
     * Clears every derived coordinate cache so the next getter rebuilds it from the new values.
     */
    public void setLatLon(double lat, double lon, double fakeLat, double fakeLon) {
    	latitude = lat;
    	longitude = lon;
    	fakeLatitude = fakeLat;
    	fakeLongitude = fakeLon;
    	locationCache = null;
    	latLngCache = null;
    	pointLocationCache = null;
    	fakePointLocationCache = null;
    	fakeLatLngCache = null;
    }

	/**
	 * The answer's riddle is compared by reference. A link-riddle object matches when its
	 * referenceID equals the riddle's ID.
	 */
	public boolean isForRiddle(CircuitRiddle riddle) {
		if (answer != null && answer.circuitRiddle == riddle)
			return true;
		if (object != null && object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE && riddle.ID == object.referenceID)
			return true;
		return false;
	}
    
    /**
     * Static context used by readExternal to turn stored answer and object IDs back into
     * instances. It must be set before deserializing any annotation whose stored ID is 0 or more.
     */
    public static Circuit restoredCircuit = null;
    
    /**
     * The field order must match readExternal exactly. Answer and object are stored as their IDs,
     * with -1 for none, and writeUTF throws on a null title, subtitle or image string.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
    	final int version = 6;
    	out.writeInt(version);
    	out.writeDouble(latitude);
    	out.writeDouble(longitude);
    	out.writeDouble(fakeLatitude);
    	out.writeDouble(fakeLongitude);
    	out.writeUTF(title);
    	out.writeUTF(subTitle);
    	out.writeInt(type);
    	if (answer != null) {
    		out.writeInt(answer.ID);
    	}
    	else {
    		out.writeInt(-1);
    	}
    	if (object != null) {
    		out.writeInt(object.ID);
    	}
    	else {
    		out.writeInt(-1);
    	}
    	out.writeUTF(customImage);
    	out.writeUTF(descImage);
    	out.writeInt(canShowMapPointer);
    	out.writeInt(canShowMapDistance);
    	out.writeInt(directOpen);
    	out.writeInt(genericIndex);
    	out.writeInt(parentId);
    }
    
    /**
     * Fields added in later format versions are read only when the stream's version has them.
     * Before version 3, the fake coordinates copy the real ones, and fields from versions 4 to 6
     * keep their current values when absent. For example, a version 2 stream stops after
     * descImage.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	int version = in.readInt();
    	latitude = in.readDouble();
    	longitude = in.readDouble();
    	if (version >= 3) {
        	fakeLatitude = in.readDouble();
        	fakeLongitude = in.readDouble();    		
    	}
    	else {
    		fakeLatitude = latitude;
    		fakeLongitude = longitude;
    	}
    	title = in.readUTF();
    	subTitle = in.readUTF();
    	type = in.readInt();
    	int answerId = in.readInt();
    	if (answerId >= 0) {
    		answer = restoredCircuit.allAnswers.get(answerId);
    	}
    	else {
    		answer = null;
    	}
    	customImage = "";
    	object = null;
    	if (version >= 1) {
        	int objectId = in.readInt();
        	if (objectId >= 0) {
        		object = restoredCircuit.controller.getXmlObjectWithId(objectId);
        	}
        	customImage = in.readUTF();
    	}
    	descImage = "";
    	if (version >= 2) {
        	descImage = in.readUTF();
    	}
    	if (version >= 4) {
    		canShowMapPointer = in.readInt();
    		canShowMapDistance = in.readInt();
    	}  
    	if (version >= 5) {
    		directOpen = in.readInt();
    		genericIndex = in.readInt();
    	}
    	if (version >= 6) {
    		parentId = in.readInt();
    	}
    }
    
    /**
     * Replaces the answer and object with the instances of the given circuit that have the same
     * IDs.
     */
    public void restoreReferences(Circuit circuit) {
    	if (answer != null) {
    		answer = circuit.controller.getAnswerWithId(answer.ID);
    	}
    	if (object != null) {
    		object = circuit.controller.getXmlObjectWithId(object.ID);
    	}
    }

    /**
     * Checks cases in order: an offline-maps object, then any other object, then an answer. An
     * offline-maps object does anything only when genericIndex is 0 or more; in that case it
     * requests that single map index, fires the event, then shows the map.
     */
    public void okAction(Context context) {
    	BagObject offlineMapTarget = getOfflineMapTarget();
    	if (offlineMapTarget != null) {
    		if (genericIndex >= 0) {
    			ArrayList<Integer> indexes = new ArrayList<Integer>();
    			indexes.add(genericIndex);
    			object.circuit.controller.wantedOfflineMapIndexes = indexes;
    			ActivityReceiver.fireEvent("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT");

    			PlayingManager.getInstance().engineActivity.showMap(true, true);
    		}
    	}
    	else if (object != null) {
    		Misc.pushObject(object.ID, true,context);
    	}
    	else if (answer != null) {
    		PlayingManager.getInstance().showRiddle(answer.circuitRiddle.ID);
    	}
    }
    
    public String getSnippet() {
    	return subTitle;
    }

	public String getTitle() {
    	return title;
    }
    
	/**
	 * Returns false and shows nothing when the title is null or empty. Otherwise the object case
	 * takes priority over the answer case, and with neither there is only an OK button.
	 */
	public boolean showDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (getTitle() == null || getTitle().equals("")) {
			return false;
		}
		builder.setTitle(getTitle());
		if (object != null) {
			builder.setMessage(getSnippet() + "\n\n" + Settings.getString("jdp_OKToViewObject"));
	        builder.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();   
	            }
	        }
	        );
	        builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	 dialog.cancel();
	            	 Misc.pushObject(object.ID, true,context);   
	            }
	        }
	        );
		}
		else if (answer != null) {
			builder.setMessage(getSnippet() + "\n\n" + Settings.getString("jdp_OKToJump"));
	        builder.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();   
	            }
	        }
	        );
	        builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	 dialog.cancel();
	            	 PlayingManager.getInstance().showRiddle(answer.circuitRiddle.ID);   
	            }
	        }
	        );
		}
		else {
			builder.setMessage(getSnippet());
			builder.setNegativeButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();   
	            }
	        }
	        );
		}
		builder.show();
		return true;        
	}
    
	/**
	 * Passes createdForAnimator as false, so an animated marker starts itself.
	 */
	public Drawable getMarker(int index) {
		return getMarker(index, false);
	}
	
	/**
	 * The getMarker call must come first because it sets markerId, which is the key for the
	 * resized bitmaps. The animation is passed on only when the marker is an AnimationDrawable,
	 * and it is not auto-started here.
	 */
	public MarkerAnimator getMarkerAnimator() {
		Drawable d = getMarker(0, true);
		ResizedBitmapDescriptors descs = ResizedBitmapDescriptors.getInstance();
		List<BitmapDescriptor> list = descs.getBitmaps(markerId, d, MapAnnotation.getMaxPixelsSize(), MapAnnotation.getMaxPixelsSize());
		return new MarkerAnimator(null, list, d instanceof AnimationDrawable ? ((AnimationDrawable)d) : null);
	}
	/**
	 * Marker width in pixels for 48dp, computed on first use; -1 means not yet computed.
	 */
	static int _maxSize  = -1;
	static public int getMaxPixelsSize() {
		if (_maxSize == -1)
			_maxSize = MeasureUtils.dipToPixel(48f);
		return _maxSize;
	}
	

	/**
	 * Stops the previous animated marker before building a new one. When both an object and an
	 * answer are set, the answer branch runs second, so its choice wins.
	 */
	protected Drawable getMarker(int index, boolean createdForAnimator) {
		if (marker != null && marker instanceof AnimationDrawable) {
			AnimationDrawable ad = (AnimationDrawable) marker;
			ad.stop();
		}

		int maxSize = getMaxPixelsSize();
		Drawable res = null;
		
		// custom image: variant chosen from the state of the object or riddle
		if (customImage.length() > 0) {
			// For an object, the variants are default#viewed#highlighted. For an answer, they are
			// open#solved#failed#highlighted. With "a#b#c#d", a highlighted answer gets "d" and a
			// concluded failed one gets "c". With only "a#b", a failed answer keeps the earlier
			// choice.
			String[] parts = customImage.split("#");
			String imageID = parts[0];
			if (parts.length > 1) {
				if (object != null) {
					if (toBeHighlighted) {
						if (parts.length > 2) {
							imageID = parts[2];
						}
					}
					else if (object.controller.viewed > 0) {
						imageID = parts[1];
					}
					else imageID = parts[0];
				}
				if (answer != null) {
					if (toBeHighlighted) {
						if (parts.length > 3) {
							imageID = parts[3];
						}
					}
					else {
						if (!answer.circuitRiddle.controller.isConcluded()) {
							imageID = parts[0];
						}
						else if (answer.circuitRiddle.controller.solved == CircuitRiddleController.QUESTION_STATUS_SUCCESS) {
							imageID = parts[1];		
						}
						else if (parts.length > 2) {
							imageID = parts[2];
						}
					}
				}
			}
			markerId = imageID;
			// Unless the drawable is built for the animator, the animation is started on the UI
			// thread after a 500 ms delay.
			if (imageID.endsWith(".anim")) {
				final AnimationDrawable animation = JDPAnimationHelper.getCircuitAnimation(PlayingManager.getInstance().playedCircuit, imageID);
				if (!createdForAnimator) {
					PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
						
						public void run() {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									animation.start();
								}
							}, 500);
						}
					});
				}
				res = animation;
				// Scales the height to keep the aspect ratio at width maxSize, and anchors the
				// marker at bottom center. For maxSize 96 and a 50x100 image, the height is 192
				// and the bounds are (-48, -192, 48, 0).
				int height = (int)((float) animation.getBounds().height() * maxSize / animation.getBounds().width());
				res.setBounds(-(int)(maxSize * 0.5f), -(int)(1f * height), (int)(maxSize * 0.5f), (int)(height * 0f));
			}
			else {
				res = PlayingManager.getInstance().getCurrentCircuitDrawable(imageID);
				int height = (int)((float) res.getIntrinsicHeight() * maxSize / res.getIntrinsicWidth());
				res.setBounds(-(int)(maxSize * 0.5f), -(int)(1f * height), (int)(maxSize * 0.5f), (int)(height * 0f));
			}
		}
		else {
			// Built-in markers. An object uses the highlight animation asset, the viewed drawable,
			// or the default object drawable. An answer uses the highlight animation, or green or
			// red once concluded. Anything still unresolved, including a missing resource, falls
			// back to the blue marker.
			String resourceStringId = null;
			if (object != null) {
				if (toBeHighlighted) {
					resourceStringId = getAssetPathIfExists("jdp_objecthighlightmarker.anim");
				}
				else if (object.controller.viewed > 0) {
					resourceStringId = getDrawablePathIfExists("jdp_objectviewedmarker");
				}
				if (resourceStringId == null) {
					resourceStringId = getDrawablePathIfExists("jdp_objectdefaultmarker");
				}
			}
			if (answer != null) {
				if (toBeHighlighted) {
					resourceStringId = getAssetPathIfExists("jdp_highlightmarker.anim");
				}
				else if (answer.circuitRiddle.controller.isConcluded()) {
					if (answer.circuitRiddle.controller.solved == CircuitRiddleController.QUESTION_STATUS_SUCCESS) {
						resourceStringId = getDrawablePathIfExists("jdp_greenmarker");
					}
					else {
						resourceStringId = getDrawablePathIfExists("jdp_redmarker");
					}
				}
			}
			if (resourceStringId == null) {
				resourceStringId = getDrawablePathIfExists("jdp_bluemarker");
			}
			markerId = resourceStringId;
			if (resourceStringId.endsWith(".anim")) {
				final AnimationDrawable animation = JDPAnimationHelper.getCircuitAnimation(null, resourceStringId);
				if (!createdForAnimator) {
					PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
						
						public void run() {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									animation.start();
								}
							}, 500);

						}
					});
				}
				res = animation;
				int height = (int)((float) animation.getBounds().height() * maxSize / animation.getBounds().width());
				res.setBounds(-(int)(maxSize * 0.5f), -(int)(1f * height), (int)(maxSize * 0.5f), (int)(height * 0f));
			}
			else {
				res = Settings.getDrawable(resourceStringId);
				int height = (int)((float) res.getIntrinsicHeight() * maxSize / res.getIntrinsicWidth());
				res.setBounds(-(int)(maxSize * 0.5f), -(int)(1f * height), (int)(maxSize * 0.5f), (int)(height * 0f));
			}
		}

		marker = res;
		return marker;        
	}

	/**
	 * Returns the name only when Settings resolves it to a positive resource ID, otherwise null.
	 */
	protected String getDrawablePathIfExists(String imageId) {	
		int resId = Settings.getDrawableId(imageId);
		if (resId > 0) {
			return imageId;
		}
		return null;
	}
	
	/**
	 * Looks only in the root of the assets folder; on an I/O error it logs and returns null.
	 */
	protected String getAssetPathIfExists(String imageId) {	
		try {
			if (Arrays.asList(Settings.getInstance().applicationContext.getResources().getAssets().list("")).contains(imageId))
				return imageId;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean isFilteredOut() {
		return _filteredOut;
	}
	
	/**
	 * Returns true only when the filtered state actually changed.
	 */
	public boolean filterOut(boolean f) {
		if (f != _filteredOut) {
			_filteredOut = f;
			return true;
		}
		else return false;	
	}
	
	/**
	 * True when the linked object does not match the current bag search keyword and tags; an
	 * annotation without an object is never filtered.
	 */
	public boolean searchBagFilterOut () {
		if (object != null) {
			ArrayList<BagObject> result = object.controller.searchInObjects(
					BagObjectController.getKeys(object.circuit.controller.bagSearchParameters.keyword), 
					object.circuit.controller.bagSearchParameters.tags, false);
			return (result == null || result.size() == 0);
		}
		else return false;
	}
	
	/**
	 * Two annotations are the same when their answer IDs, object IDs (both null or both equal) and
	 * genericIndex match; title and coordinates are ignored.
	 */
	public boolean isSameAs(MapAnnotation other) {
		if (
				(other.answer != null &&  answer == null) ||
				(other.answer == null && answer != null) ||
				(other.answer != null && answer.ID != other.answer.ID)
				) {
			return false;
		}
		if (
				(other.object != null &&  object == null) ||
				(other.object == null && object != null) ||
				(other.object != null && object.ID != other.object.ID)
				) {
			return false;
		}
		if (genericIndex != other.genericIndex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Groups each later annotation that lies within 0.0001 degrees in both latitude and longitude
	 * of the current leader, and returns only the leaders. This also reorders the input list. For
	 * [A, B, C] with C near A, the list becomes [A, C, B], the result is [A, B] and A groups C.
	 * Nearness is checked only against the leader, not against its other members.
	 */
	static public ArrayList<MapAnnotation> addOtherAnnotations(ArrayList<MapAnnotation> annotations) {
		ArrayList<MapAnnotation> filtered = new ArrayList<MapAnnotation>();
		int counter = 0;
		int size = annotations.size();
		for (counter = 0; counter < size; counter++) {
			MapAnnotation a = annotations.get(counter);
			// Clears the old groups first, so repeated calls do not pile up duplicates.
			a.resetOtherAnnotations();
		}
		for (counter = 0; counter < size; counter++) {
			MapAnnotation current = annotations.get(counter);
			filtered.add(current);
			for (int counter2 = counter + 1; counter2 < size; counter2++) {
				MapAnnotation current2 = annotations.get(counter2);
				double deltaLat = Math.abs(current.getLatLng().latitude - current2.getLatLng().latitude); 
				double deltaLng = Math.abs(current.getLatLng().longitude - current2.getLatLng().longitude); 
				if (deltaLat < 0.0001 && deltaLng < 0.0001) {
					current.addOtherAnnotation(current2);
					// move the grouped annotation right after the current one so the outer loop skips it
					counter++;
					if (counter != counter2) {
						Collections.swap(annotations, counter, counter2);
					}
				}
			}
		}
		return filtered;
	}

	@Override
	public String toString() {
		return "{"+super.toString()+",type="+type+",genericIndex="+genericIndex+",answer="+ answer+",object="+object+",title="+title+"}";
	}
    
}
