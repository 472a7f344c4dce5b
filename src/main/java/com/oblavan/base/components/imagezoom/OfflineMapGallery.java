package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.base.system.PermissionsManager;
import com.oblavan.base.system.PermissionsResultInterface;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Point2D;
import com.oblavan.furetutils.Point3D;
import com.oblavan.furetutils.PointLocation;
import com.oblavan.utils.Misc;

import java.io.File;
import java.util.ArrayList;

/**
 * Pictures from the game files shown one at a time, zoomed with the fingers and turned by dragging
 * past the picture's edge. Mode 0 shows bag pictures, mode 1 a tutorial, mode 2 the offline maps:
 * a map is "picture@lat@lon@lat@lon@lat@lon..." (its bottom-left, bottom-right and top-right
 * corners) and shows the map annotations, with a callout on tap, and the player's position.
 */
public class OfflineMapGallery extends FrameLayout implements TouchImageViewDelegate, PermissionsResultInterface {

	/**
	 * url is the picture name, followed in mode 2 by the "@" corner fields. canBeSaved shows the
	 * save button. crop fills the view instead of fitting the picture in it.
	 */
	public static class OfflineMapGalleryImageDefinition {
		public String url;
		public boolean canBeSaved;
		public boolean crop;

		public OfflineMapGalleryImageDefinition(String url, boolean canBeSaved, boolean crop) {
			this.url = url;
			this.canBeSaved = canBeSaved;
			this.crop = crop;
		}
	}

	ArrayList<OfflineMapGalleryImageDefinition> images;
	int mode;
	/**
	 * Stays -1 when there are no pictures, since showMap then returns at once.
	 */
	int index = -1;
	TouchImageView imageView;
	Bitmap bitmap;
	TextView pageLabel;
	Button saveButton;
	ImageView playerView;
	TextView callout;
	View calloutMarker;
	ArrayList<LocationImageView> markers = new ArrayList<>();
	int markerSize;
	// corners of the shown map; null when the picture is not a map
	Point3D bl, br, tl;
	Location playerLocation;
	LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * Starts paused, so location updates begin only with pause(false).
	 */
	boolean paused = true;
	/**
	 * Set when a recenter is asked before the view has a size or a picture; it is done on the next
	 * touchImageViewUpdated.
	 */
	boolean recenterPending = false;
	/**
	 * Unused horizontal drag of the current gesture, in pixels. It is positive when dragging
	 * right; touchMoveOver resets it.
	 */
	float swipe = 0;

	public OfflineMapGallery(Context context, ArrayList<OfflineMapGalleryImageDefinition> images, String background, int mode, int index) {
		super(context);
		this.images = images;
		this.mode = mode;
		markerSize = MeasureUtils.dipToPixel(36);
		setBackgroundColor(Color.BLACK);
		if (background != null) {
			ImageView bg = new ImageView(context);
			bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			bg.setImageDrawable(backgroundDrawable(background));
			addView(bg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		imageView = new TouchImageView(context, null);
		imageView.delegate = this;
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The player marker exists only on offline maps. It stays GONE until a location is placed
		// on the map.
		if (mode == 2) {
			playerView = new ImageView(context);
			playerView.setImageResource(Settings.getDrawableId("jdp_playerlocation"));
			playerView.setVisibility(GONE);
			// Added before the label and button, so it is drawn under them. Markers are inserted
			// under it.
			addView(playerView, new LayoutParams(markerSize, markerSize));
		}

		pageLabel = new TextView(context);
		pageLabel.setTextColor(Color.WHITE);
		pageLabel.setShadowLayer(3, 1, 1, Color.BLACK);
		pageLabel.setPadding(0, 0, 0, MeasureUtils.dipToPixel(8));
		addView(pageLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		saveButton = new Button(context);
		saveButton.setText(Settings.getString("jdp_SavePicture"));
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving waits for write permission; the picture is saved in permissionResult.
				PlayingManager.getInstance().engineActivity.permissionsManager.requestWriteExternalStoratePermission(PermissionsManager.OFFLINE_MAP_GALLERY_PERMISSION_CODE, OfflineMapGallery.this);
			}
		});
		addView(saveButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

		// Must come last: showMap writes to the label and the save button made above.
		showMap(index);
	}

	/**
	 * A file of the game, or else a drawable of that name.
	 */
	protected Drawable backgroundDrawable(String name) {
		// May return null when neither a file nor a drawable has that name.
		File f = PlayingManager.getInstance().getFilesDirectory(name);
		if (f.isFile())
			return Drawable.createFromPath(f.getPath());
		return Settings.getDrawableOrNull(name);
	}

	/**
	 * Decodes a picture of the game files (or an absolute path), reduced to at most 2048 pixels a
	 * side; null when it cannot be read.
	 */
	protected Bitmap loadBitmap(String name) {
		// A relative name, or an absolute path that is not a file, is looked up in the game files
		// folder.
		File f = new File(name);
		if (!f.isAbsolute() || !f.isFile())
			f = PlayingManager.getInstance().getFilesDirectory(name);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, not the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Halves until the longest side fits. Example: 5000 px gives a sample size of 4, decoded
		// at 1250 px. An unreadable file reports a size of -1, so the loop stops and the decode
		// below returns null.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	public int getCurrentIndex() {
		return index;
	}

	public void showMap(int i) {
		if (images.size() == 0)
			return;
		// Clamped to the list. Example: 10 with 3 pictures shows the third.
		i = Math.max(0, Math.min(i, images.size() - 1));
		hideCallout();
		index = i;
		OfflineMapGalleryImageDefinition def = images.get(i);
		String[] fields = def.url.split("@");
		bitmap = loadBitmap(fields[0]);
		imageView.crop = def.crop;
		// A null bitmap leaves the view empty.
		imageView.setBitmapWaitingLayout(bitmap);

		// Reset so that a plain picture shows no overlays.
		bl = br = tl = null;
		// Fields are name, then latitude and longitude of the bottom-left, bottom-right and
		// top-right corners. With fewer fields the picture is shown as a plain one.
		if (mode == 2 && fields.length >= 7) {
			try {
				bl = new PointLocation(Double.parseDouble(fields[1]), Double.parseDouble(fields[2])).toPoint3D();
				br = new PointLocation(Double.parseDouble(fields[3]), Double.parseDouble(fields[4])).toPoint3D();
				Point3D tr = new PointLocation(Double.parseDouble(fields[5]), Double.parseDouble(fields[6])).toPoint3D();
				// the fourth corner completes the parallelogram
				tl = new Point3D();
				tl.x = bl.x + (tr.x - br.x);
				tl.y = bl.y + (tr.y - br.y);
				tl.z = bl.z + (tr.z - br.z);
			} catch (NumberFormatException e) {
				// A bad number makes a plain picture; the overlay code checks only bl.
				bl = null;
			}
		}

		String label = "";
		// The titles list may be shorter than the pictures; such a map shows only its count.
		// Example: "Old town  2/5". A single picture shows no count.
		if (mode == 2 && i < PlayingManager.getInstance().playedCircuit.controller.offlineMapsTitles.size())
			label = PlayingManager.getInstance().playedCircuit.controller.offlineMapsTitles.get(i) + "  ";
		if (images.size() > 1)
			label += (i + 1) + "/" + images.size();
		pageLabel.setText(label);
		saveButton.setVisibility(def.canBeSaved ? VISIBLE : GONE);
		// Rebuilds the markers for this picture, which also hides them on a plain one.
		annotationsChanged();
	}

	/**
	 * Only the first wanted index is shown.
	 */
	public void wantedIndexes(ArrayList<Integer> indexes) {
		if (indexes.size() > 0)
			showMap(indexes.get(0));
	}

	/**
	 * The place as fractions of the shown map's width and height, from its top-left corner (see
	 * ImageZoomActivity.screenCoordinates for the computation).
	 */
	protected Point2D mapPosition(PointLocation location) {
		// Needs the corners to be set. It finds x along bl→br and y along bl→tl where the line
		// from the Point3D origin through the place crosses the map's plane. Example: the place br
		// gives x 1, y 0, so the result is (1, 1), the bottom-right of the picture. y is flipped
		// because picture rows grow downward.
		Point3D p = location.toPoint3D();
		double a1 = -bl.z * p.y + bl.y * p.z;
		double b1 = br.z * p.y - bl.z * p.y - br.y * p.z + bl.y * p.z;
		double c1 = tl.z * p.y - bl.z * p.y - tl.y * p.z + bl.y * p.z;
		double a2 = -bl.y * p.x + bl.x * p.y;
		double b2 = br.y * p.x - bl.y * p.x - br.x * p.y + bl.x * p.y;
		double c2 = tl.y * p.x - bl.y * p.x - tl.x * p.y + bl.x * p.y;
		double y = (a1 * b2 - a2 * b1) / (c1 * b2 - b1 * c2);
		double x = (a2 - y * c2) / b2;
		return new Point2D(x, 1.0 - y);
	}

	protected boolean isOnMap(Point2D n) {
		// Edges count as on the map.
		return n.x >= 0 && n.x <= 1 && n.y >= 0 && n.y <= 1;
	}

	/**
	 * Centres v on the place, or hides it when the place is not on the shown map.
	 */
	protected void place(View v, PointLocation location) {
		Point2D n = mapPosition(location);
		// Hidden as well when there is no picture, since imageToView needs the drawable.
		if (!isOnMap(n) || imageView.getDrawable() == null) {
			v.setVisibility(INVISIBLE);
			return;
		}
		PointF p = imageView.imageToView(n.x, n.y);
		v.setVisibility(VISIBLE);
		// Translations are from the top-left corner, so half the marker is taken off to centre it
		// on the point.
		v.setTranslationX(p.x - markerSize / 2);
		v.setTranslationY(p.y - markerSize / 2);
	}

	protected void positionOverlays() {
		if (bl == null)
			return;
		for (LocationImageView v : markers)
			place(v, v.location);
		if (playerView != null && playerLocation != null)
			place(playerView, new PointLocation(playerLocation.getLatitude(), playerLocation.getLongitude()));
		if (callout != null) {
			// The callout sits centred on its marker, bottom on the marker's top. It uses the size
			// measured in annotationTapped, because it may not be laid out yet.
			callout.setTranslationX(calloutMarker.getTranslationX() + markerSize / 2 - callout.getMeasuredWidth() / 2);
			callout.setTranslationY(calloutMarker.getTranslationY() - callout.getMeasuredHeight());
		}
	}

	public void annotationsChanged() {
		// Every call drops all markers and makes them again from the filtered annotations.
		hideCallout();
		for (View v : markers)
			removeView(v);
		markers.clear();
		if (playerView != null)
			playerView.setVisibility(GONE);
		if (mode != 2 || bl == null)
			return;
		ArrayList<MapAnnotation> annotations = PlayingManager.getInstance().playedCircuit.controller.getFilteredMapAnnotations();
		if (ParamsManager.getInstance().OFFLINE_MAPS_REGROUP_ANNOTATIONS_SAME_COORDINATE())
			annotations = MapAnnotation.addOtherAnnotations(annotations);
		for (final MapAnnotation annotation : annotations) {
			final LocationImageView marker = new LocationImageView(getContext(), annotation.getFakePointLocation());
			marker.setImageDrawable(annotation.getMarker(0));
			marker.setTag(annotation);
			marker.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					annotationTapped(annotation, marker);
				}
			});
			// markers go under the player, the label and the button
			addView(marker, indexOfChild(imageView) + 1, new LayoutParams(markerSize, markerSize));
			markers.add(marker);
		}
		positionOverlays();
	}

	/**
	 * Several annotations at one place are listed in the side menu; one shows a callout whose tap
	 * opens it.
	 */
	protected void annotationTapped(final MapAnnotation annotation, View marker) {
		hideCallout();
		// A group opens the side menu listing every annotation, with no callout.
		if (annotation.getOtherAnnotations() != null) {
			ArrayList<SideMenuTabActivity.DrawerMenuItem> items = new ArrayList<>();
			for (final MapAnnotation a : annotation.getAllAnnotations()) {
				// An annotation with no image gets the default icon.
				items.add(new SideMenuTabActivity.DrawerMenuItem(a.descImage.length() == 0 ? "jdp_defaultbagicon" : a.descImage, a.title, 62, new SideMenuTabActivity.DrawerAction() {
					@Override
					public void perform() {
						a.okAction(getContext());
					}
				}));
			}
			Settings.getInstance().getSideMenuActivity().openMenuRight(Settings.getString("jdp_MapSearchCalloutTitle"), items);
			return;
		}
		String title = annotation.getTitle();
		// With no title there is nothing to show, so the action runs at once.
		if (title == null || title.length() == 0) {
			annotation.okAction(getContext());
			return;
		}
		String snippet = annotation.getSnippet();
		callout = new TextView(getContext());
		callout.setText((snippet != null && snippet.length() > 0) ? title + "\n" + snippet : title);
		callout.setTextColor(Color.BLACK);
		callout.setBackgroundColor(Color.WHITE);
		int pad = MeasureUtils.dipToPixel(6);
		callout.setPadding(pad, pad, pad, pad);
		callout.setMaxWidth(MeasureUtils.dipToPixel(220));
		callout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCallout();
				annotation.okAction(getContext());
			}
		});
		// Measured by hand, at most 220 dp wide, so positionOverlays can place it before the first
		// layout.
		callout.measure(MeasureSpec.makeMeasureSpec(MeasureUtils.dipToPixel(220), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The callout follows this marker as the picture moves.
		calloutMarker = marker;
		addView(callout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		positionOverlays();
	}

	public void hideCallout() {
		if (callout != null)
			removeView(callout);
		callout = null;
		calloutMarker = null;
	}

	public void mapHidden() {
		hideCallout();
	}

	/**
	 * Zooms on the first highlighted annotation of the shown map, else on the player, else shows
	 * the whole map. Waits for the layout when the view has no size yet.
	 */
	public void requestRecenter() {
		if (imageView.getWidth() == 0 || imageView.getDrawable() == null) {
			recenterPending = true;
			return;
		}
		recenterPending = false;
		Point2D target = null;
		if (bl != null) {
			for (LocationImageView v : markers) {
				Point2D n = mapPosition(v.location);
				// Highlighted annotations outside the shown map are skipped.
				if (((MapAnnotation)v.getTag()).toBeHighlighted && isOnMap(n)) {
					target = n;
					break;
				}
			}
			if (target == null && playerLocation != null) {
				Point2D n = mapPosition(new PointLocation(playerLocation.getLatitude(), playerLocation.getLongitude()));
				if (isOnMap(n))
					target = n;
			}
		}
		// Twice the fitted size, centred on the target.
		if (target != null)
			imageView.centerOn(target.x, target.y, 2f);
		else
			imageView.fit();
	}

	/**
	 * Location updates run only on the offline maps and while not paused.
	 */
	public void pause(boolean pause) {
		// Does nothing when not on a map or when the state does not change. Unpausing asks for
		// permission each time; updates start in permissionResult.
		if (mode != 2 || paused == pause)
			return;
		paused = pause;
		if (pause) {
			// Null while permission has never been granted.
			if (locationManager != null)
				locationManager.removeUpdates(locationListener);
		} else
			PlayingManager.getInstance().engineActivity.permissionsManager.requestLocationPermission(PermissionsManager.OFFLINE_MAP_LOCATION_PERMISSION_CODE, this);
	}

	protected void startLocationUpdates() {
		if (locationManager == null) {
			locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					playerLocation = location;
					positionOverlays();
				}
			};
		}
		try {
			// Each provider present gets the same listener, at most every 1000 ms or 1 m. GPS
			// comes second, so its last known location wins over the network's.
			for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
				if (!locationManager.getAllProviders().contains(provider))
					continue;
				locationManager.requestLocationUpdates(provider, 1000L, 1f, locationListener);
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null)
					playerLocation = last;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		positionOverlays();
	}

	@Override
	public void permissionResult(int requestCode, boolean granted) {
		if (!granted)
			return;
		// A grant that arrives after pause(true) starts nothing.
		if (requestCode == PermissionsManager.OFFLINE_MAP_LOCATION_PERMISSION_CODE && !paused)
			startLocationUpdates();
		else if (requestCode == PermissionsManager.OFFLINE_MAP_GALLERY_PERMISSION_CODE && bitmap != null)
			Misc.savePictureToLibrary(getContext(), bitmap, images.get(index).url, true);
	}

	public void onDestroy() {
		// Stops location updates and lets go of the picture.
		pause(true);
		imageView.setImageDrawable(null);
		bitmap = null;
	}

	// TouchImageViewDelegate

	@Override
	public void touchImageViewUpdated(boolean zoomed) {
		// A recenter waiting for the layout runs on the first update after it.
		if (recenterPending)
			requestRecenter();
		positionOverlays();
	}

	@Override
	public void click(MotionEvent event) {
		hideCallout();
	}

	/**
	 * Runs at the end of every drag or pinch that is not a tap. Example: a 1080 px wide view turns
	 * the page after 216 px of unused drag; dragging left goes forward.
	 */
	@Override
	public void touchMoveOver() {
		// a drag past the picture's edge by a fifth of the view turns the page
		if (swipe < -getWidth() / 5 && index < images.size() - 1)
			showMap(index + 1);
		else if (swipe > getWidth() / 5 && index > 0)
			showMap(index - 1);
		swipe = 0;
	}

	@Override
	public void unusedTouchMoveOffset(float offsetX, float offsetY) {
		// TouchImageView sends the total since touch down, so only the latest value is kept.
		swipe = offsetX;
	}
}
