package com.oblavan.base.mapoverlay;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.GameMapFragment;
import com.oblavan.base.Mapv2SearchActivity;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.furetutils.MeasureUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Info window of a map marker: title and text of the marker's annotation on the game map
 * (mapFragment set), or the marker's title and its circuits' titles on the search map.
 */
public class AnnotationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private final Activity activity;
	private final GameMapFragment mapFragment;

	public AnnotationInfoWindowAdapter(Activity activity, GameMapFragment mapFragment) {
		this.activity = activity;
		this.mapFragment = mapFragment;
	}

	/**
	 * The map's own window frame is kept; only the contents are supplied.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map draw its default frame and call getInfoContents.
		return null;
	}

	/**
	 * Null (no window) when there is neither title nor text.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		String title = marker.getTitle();
		String text = null;
		if (mapFragment != null) {
			MapAnnotation annotation = mapFragment.getData(marker);
			if (annotation == null) {
				// On the game map, a marker without an annotation shows no window, even if the
				// marker has a title.
				return null;
			}
			title = annotation.getTitle();
			text = annotation.getSnippet();
		}
		else if (activity instanceof Mapv2SearchActivity) {
			ArrayList<CircuitShort> circuits = ((Mapv2SearchActivity) activity).getMarkerData(marker);
			if (circuits != null) {
				StringBuilder titles = new StringBuilder();
				for (CircuitShort circuit : circuits) {
					// One circuit title per line, with no leading newline.
					titles.append(titles.length() > 0 ? "\n" : "").append(circuit.title);
				}
				text = titles.toString();
			}
		}
		boolean hasTitle = title != null && title.length() > 0;
		boolean hasText = text != null && text.length() > 0;
		// Returning null here means no window is shown for this marker.
		if (!hasTitle && !hasText) {
			return null;
		}
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 4 dp of padding, converted to pixels.
		int pad = MeasureUtils.dipToPixel(4);
		layout.setPadding(pad, pad, pad, pad);
		if (hasTitle) {
			TextView titleView = new TextView(activity);
			titleView.setText(title);
			// Colours are set explicitly rather than taken from the theme.
			titleView.setTextColor(0xff000000);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			layout.addView(titleView);
		}
		if (hasText) {
			TextView textView = new TextView(activity);
			textView.setText(text);
			textView.setTextColor(0xff444444);
			layout.addView(textView);
		}
		return layout;
	}
}
