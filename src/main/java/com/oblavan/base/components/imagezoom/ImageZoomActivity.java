/*
 * Shows a full-screen pinch-zoomable image and, when started with three map corner coordinates,
 * treats the image as a geo-referenced map. onCreate parses the launch parameters and builds a
 * FrameLayout with the TouchImageView at the bottom; for maps it adds a player marker and one
 * overlay view per filtered map annotation on top. Location updates and the view's pan/zoom
 * callbacks both lead into screenCoordinates and setPosition. screenCoordinates turns a geographic
 * point into fractions along the map's edges, and setPosition places a child view at that fraction
 * of the transformed bitmap. Listening runs between onStart and onStop, while the broadcast
 * receiver stays registered until onDestroy.
 */
package com.oblavan.base.components.imagezoom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Point2D;
import com.oblavan.furetutils.Point3D;
import com.oblavan.furetutils.PointLocation;
import com.oblavan.utils.JDPEventLogger;

import java.util.ArrayList;

public class ImageZoomActivity extends Activity implements TouchImageViewDelegate, ApplicationNotifiable {
	
	private static final String TAG = "ImageZoomActivity";
	
	/**
	 * Map corners as 3D points; bl, br and tr come from the launch parameters, while tl is derived
	 * from them in onCreate.
	 */
	Point3D bl;
	Point3D br;
	Point3D tr;
	Point3D tl;
	
	PointLocation	bottomLeft;
	PointLocation	bottomRight;
	PointLocation	topRight;

	private ActivityReceiver receiver;
	
	FrameLayout layout;
	TouchImageView mapView;
	ImageView locationView;

	/**
	 * True only when the launch array has seven entries; every map-only step checks it.
	 */
	Boolean map = false;
	/**
	 * Player position as fractions along the map's bottom edge (x) and left edge (y), as returned
	 * by screenCoordinates.
	 */
	Point2D playerPosition = new Point2D();

	LocationManager locationManager = null;
	LocationListener locationListener = null;
	
	/**
	 * Annotation views currently added to layout, kept so they can be removed and repositioned
	 * together.
	 */
	ArrayList<LocationImageView> overlays = new ArrayList<LocationImageView>();

	private void registerReceiver() {

		// registering event handler
		// Receiver (for changedAnnotations)
		receiver = new ActivityReceiver(this);
		// Both actions are the ones handled by event: annotation changes rebuild the overlays, and
		// the tabs action closes this screen.
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
		
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.SHOW_ENGINE_TABS_INTENT"));

	}
	
	public static void showImage(String imageUrl) {
		showImage(new String[] {imageUrl});
	}
	
	/**
	 * A single entry shows a plain image. Seven entries make it a map: the image name resolved
	 * through getFilesDirectory, followed by the bottom-left, bottom-right and top-right corners,
	 * each given as latitude then longitude. The activity is launched from the engine activity
	 * held by PlayingManager.
	 */
	public static void showImage(String[] imageUrlParams) {

		// start image zoom
		Intent intent = new Intent();
		intent.setClass(PlayingManager.getInstance().engineActivity, ImageZoomActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArray("imageUrlParams", imageUrlParams);
		intent.putExtras(bundle);

		JDPEventLogger.getInstance().addEvent("Start ImageZoomActivity");
		PlayingManager.getInstance().engineActivity.startActivity(intent);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// get image url
		String[] imageUrlParams = null;
		String imageUrl = null;
		if (getIntent().getExtras() != null) {
			imageUrlParams = getIntent().getExtras().getStringArray("imageUrlParams");
			imageUrl = imageUrlParams[0];
			
		}
		
		// get map params
		if (imageUrlParams.length == 7) {
			
			map = true;
			
			// local listener
			registerReceiver();
	
			// map method parameters
	
			bottomLeft = new PointLocation(Double.valueOf(imageUrlParams[1]), Double.valueOf(imageUrlParams[2]) );
			bottomRight = new PointLocation(Double.valueOf(imageUrlParams[3]), Double.valueOf(imageUrlParams[4]) );
			topRight = new PointLocation(Double.valueOf(imageUrlParams[5]), Double.valueOf(imageUrlParams[6]) );
			
			bl = bottomLeft.toPoint3D();
			br = bottomRight.toPoint3D();
			tr = topRight.toPoint3D();
	
			tl = new Point3D();
			// The top-left corner completes a parallelogram: bl plus the vector from br to tr, so
			// that tl - bl equals tr - br.
			tl.x = bl.x + (tr.x - br.x);
			tl.y = bl.y + (tr.y - br.y);
			tl.z = bl.z + (tr.z - br.z);
	
		}
		
		mapView = new TouchImageView(this, null);
		
		// load image retina friendly
		BitmapDrawable b = (BitmapDrawable) Drawable.createFromPath(PlayingManager.getInstance().getFilesDirectory(imageUrl).getPath());
		Bitmap bmp = b.getBitmap();
		bmp.setDensity(MeasureUtils.densityDpi());
		mapView.setBitmapWaitingLayout(bmp);
		
		mapView.setScaleType(ImageView.ScaleType.MATRIX);

		// main layout for map and annotations

		layout = new FrameLayout(this);

		// full screen layout setup
		FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		                                           FrameLayout.LayoutParams.FILL_PARENT,
		                                           Gravity.CENTER);
		layout.setLayoutParams(mainParams);

		setContentView(layout);
		
		// add map view
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT,
                Gravity.CENTER);
		
		mapView.setLayoutParams(param);
		layout.addView(mapView);
		
		if (map) {
		
			param = new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.WRAP_CONTENT,
	                FrameLayout.LayoutParams.WRAP_CONTENT);
			
			// set position indicator (moved on location updates)
			locationView = new ImageView(this);
			locationView.setImageResource(Settings.getDrawableId("jdp_playerlocation"));
			locationView.setScaleType(ImageView.ScaleType.MATRIX);
			
			locationView.setLayoutParams(param);
			layout.addView(locationView);
			
			// instantiate the location manager once, here in onCreate
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			locationListener = new LocationListener() {
				
			    @Override
			    public void onLocationChanged(Location location) {
					
			      // called when the listener is notified with a location update
					makeUseOfNewLocation(location);
			    }
	
			    @Override
			    public void onProviderDisabled(String provider) {
			    }
	
			    @Override
			    public void onProviderEnabled(String provider) {
			    }
	
			    @Override
			    public void onStatusChanged(String provider, int status, Bundle extras) {
			    }
	
			};
			
		}
				
		// Builds the initial annotation overlays; for a plain image this does nothing because
		// updateMapAnnotations checks map.
		annotationsChanged();
		
		Toast.makeText(getBaseContext(), Settings.getString("jdp_PinchZoom"), Toast.LENGTH_SHORT).show();

	}
	
	@Override
	protected void onStart() {
		
		startListening();
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		
		stopListening();
		
		super.onStop();
		
	}	
	
	@Override
	protected void onDestroy() {
		
		stopListening();
		
		// the receiver is only registered for maps
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		
		super.onDestroy();
		
	}
	

	private void startListening() {
		
		// locationManager is only created for maps, so plain images skip location handling
		// entirely.
		if(locationManager != null) {
			
			Location position = null;
			
			if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				// Zero time and distance thresholds ask for every update each provider produces.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);
			}
			
			if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {	
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
				// The last GPS fix is preferred as a starting position; the network fix is used
				// only when GPS has none or is not available.
				position = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if (position == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				position = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			if (position != null) {
				// This only stores the fraction; the marker itself moves on the next location
				// update or view change, through updatePlayerLocationOnMap.
				updatePlayerLocation(position);
			}

		}
		
		if (map)
			mapView.delegate = this;
		
	}
	
	private void stopListening() {
		
		// location manager only exists for maps
		if(locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		
		if (map)
			mapView.delegate = null;
		
	}
	
	private void makeUseOfNewLocation(Location location) {
		
		updatePlayerLocation(location);
		updatePlayerLocationOnMap();

	}
	
	/**
	 * Returns u and v such that the ray from the origin through p passes through Q = bl + u(br -
	 * bl) + v(tl - bl); x is u and y is v. For example, p at bl gives (0, 0) and p at tr gives (1,
	 * 1), since tr = bl + (br - bl) + (tl - bl).
	 */
	protected Point2D screenCoordinates(PointLocation aLocation) {
		
		// return normalized position vs map bounds
		
		Point3D p = aLocation.toPoint3D();
		
		// These come from requiring p × Q = 0. Its x and z components give two linear equations,
		// u*b1 + v*c1 = a1 and u*b2 + v*c2 = a2.
		double a1 = -bl.z*p.y + bl.y*p.z;
		double b1 = br.z*p.y - bl.z*p.y - br.y*p.z + bl.y*p.z;
		double c1 = tl.z*p.y - bl.z*p.y - tl.y*p.z + bl.y*p.z;

		double a2 = -bl.y*p.x + bl.x*p.y;
		double b2 = br.y*p.x - bl.y*p.x - br.x*p.y + bl.x*p.y;
		double c2 = tl.y*p.x - bl.y*p.x - tl.x*p.y + bl.x*p.y;
			
		Point2D pos = new Point2D(0, 0);

		// Cramer's rule gives v; u is then back-substituted from the second equation.
		pos.y = (a1*b2-a2*b1)/(c1*b2-b1*c2);
		pos.x = (a2 - pos.y*c2)/b2;
		
		return pos;
		
	}
	
	/**
	 * x and y are fractions of the bitmap's width and height measured from its top-left corner.
	 * They are scaled to bitmap pixels and mapped through the current image matrix so zoom and pan
	 * apply. They then become left and top margins, minus half the view's size, so the view is
	 * centred on the point. For example, x = 0.5 on a 1000 px wide bitmap gives 500 before the
	 * matrix.
	 */
	protected void setPosition(View v, double x, double y) {
		
		Matrix export = mapView.getImageMatrix();
		
		float[] testMap = new float[2];
	
		testMap[0] = (float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicWidth() * (float)x;
		testMap[1] = (float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicHeight() * (float)y;

		export.mapPoints(testMap);
		
		// Width and height are 0 until v has been laid out; in that case the view's corner, not
		// its centre, lands on the point.
		float w = v.getWidth();
		float h = v.getHeight();
		
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		lp.setMargins((int)(testMap[0]-w*0.5f), (int)(testMap[1]-h*0.5f), -1000, -1000 );
		v.setLayoutParams(lp);

	}
	
	private void updatePlayerLocation(Location location) {
		
		// setup the player position
		playerPosition = screenCoordinates(new PointLocation(location.getLatitude(), location.getLongitude() ));
		
		
	}
	
	private void updatePlayerLocationOnMap() {
		
		// move the image to the right place
		setPosition(locationView, playerPosition.x, 1.0-playerPosition.y);
		
	}
	
	// TouchImageView delegate
	
	@Override
	public void touchImageViewUpdated(boolean isLandscape) {
		
		// This delegate callback re-projects every map-placed view with the image's current zoom
		// and pan.
		updatePlayerLocationOnMap();
		updateAnnotationsPositions();
		
	}
	
	@Override
	public void click(MotionEvent e) {
		
	}

	@Override
	public void unusedTouchMoveOffset(float x, float y) {
		
	}

	@Override
	public void touchMoveOver() {
		
	}
	
	// map annotations
	
	protected void clearOverlays() {
		
		for (ImageView v : overlays) {
			layout.removeView(v);
		}
		
		overlays.clear();
	
	}
	
	protected void updateAnnotationsPositions() {
		
		if (map) {
			
			for (LocationImageView v : overlays) {
				
				Point2D pos = screenCoordinates(v.location);
	
				setPosition(v, pos.x, 1.0-pos.y);
	
			}
		
		}

	}
	
	protected void updateMapAnnotations(Circuit circuit) {
		
		if (map) {
			
			// Overlays are rebuilt from scratch on each change. The new views get no position
			// until updateAnnotationsPositions runs on the next view update.
			clearOverlays();
			
			// annotations on maps
			if(circuit.controller.getFilteredMapAnnotationsCount() > 0) {
				
				// add filtered Annotations as overlay
				for(final MapAnnotation annotationOverlayItem : circuit.controller.getFilteredMapAnnotations()) {
					PointLocation location = annotationOverlayItem.getPointLocation();
		
					LocationImageView mapAnnotation = new LocationImageView(ImageZoomActivity.this, location);
					mapAnnotation.setImageDrawable(annotationOverlayItem.getMarker(0));
	
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
							MeasureUtils.dipToPixel(48.0f),
			                MeasureUtils.dipToPixel(48.0f));
					
					mapAnnotation.setLayoutParams(param);
					layout.addView(mapAnnotation);
					
					overlays.add(mapAnnotation);
					
					mapAnnotation.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The annotation is captured in the listener, so tapping an overlay
							// opens that annotation's own dialog.
							annotationOverlayItem.showDialog(ImageZoomActivity.this);
						}
					});
	
				}
				
			}

		}

	}
	
	public void annotationsChanged() {

		updateMapAnnotations(PlayingManager.getInstance().playedCircuit);
		
	}
	
	@Override
	public void event(String action, Intent i) {
		
		// Closing here is enough; the receiver, if any, is unregistered later in onDestroy.
		if (action.equals("com.oblavan.base.SHOW_ENGINE_TABS_INTENT")) {
			
			finish();
			
		} else if (action.equals("com.oblavan.base.ANNOTATIONS_CHANGED")) {
			
			annotationsChanged();
			
		}
		
	}
	
}
