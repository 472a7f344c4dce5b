/*
 * Row view for one bag object in a list. The constructor inflates jdp_bagrow into this
 * RelativeLayout and caches its children. setObject then fills those children from a BagObject,
 * and onAttachedToWindow forces the row to the list cell height. Because one row can be bound to
 * different objects, setObject sets each child's visibility, image, text and listener on each call
 * rather than relying on earlier state.
 */
package com.oblavan.base.components.objects;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.def.R;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.components.ImageAndLegendView;

public class BagObjectRowView extends RelativeLayout {
	
	ImageView image;
	ImageView status;
	TextView title;
	TextView indice;
	ImageAndLegendView viewOnMap;
	
	/**
	 * The ID of the object last bound to this row. A repeat bind with the same ID skips rebuilding
	 * the background; the rest of the row is always redrawn.
	 */
	int lastObjectID = -1;
	
	@Override
	protected void onAttachedToWindow() {		

		super.onAttachedToWindow();
		
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		// The height is forced each time the row is attached: AppManager.LIST_CELL_HEIGHT is
		// converted from dip to pixels, replacing whatever height the parent assigned.
		lp.height = MeasureUtils.dipToPixel(AppManager.LIST_CELL_HEIGHT);
		this.setLayoutParams(lp);
		
	}
	
	public BagObjectRowView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		LayoutInflater layoutInflater = 
			(LayoutInflater)context.getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become children of this row and the
		// findViewById calls below can find them.
		layoutInflater.inflate(getResources().getLayout(R.layout.jdp_bagrow), this, true);

		image = (ImageView)findViewById(R.id.jdp_icon);
				
		status = (ImageView)findViewById(R.id.jdp_status);
		
		title = (TextView)findViewById(R.id.jdp_toptext);
				
		indice = (TextView)findViewById(R.id.jdp_indice);
		indice.setVisibility(View.GONE);
		
		viewOnMap = (ImageAndLegendView)findViewById(R.id.jdp_viewonmap);
	
	}

	public void setObject(final BagObject object) {
		
		// The background drawable is rebuilt only when a different ID is bound, so rebinding the
		// same object keeps its current background.
		if (object.ID != lastObjectID) {
			setBackgroundDrawable(new BitmapDrawable(PlayingManager.getInstance().getCircuitListCellBackgroundImage()));
		}
		lastObjectID = object.ID;
		
		CircuitRiddle riddle = null;
		
		// linked objects (type 24) use the status of the linked riddle
		if(object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) {
			
			// The linked riddle supplies both the status icon here and the title further down.
			riddle = object.circuit.controller.getRiddleWithId(object.referenceID);
			
			if (AppManager.DONT_SHOW_LINK_RIDDLE_STATE) {
				status.setVisibility(View.INVISIBLE);
			} else {
				status.setVisibility(View.VISIBLE);
				
				// The object's force-unlock flag is passed so the riddle's status image can take
				// it into account.
				status.setImageDrawable(Settings.getDrawable(riddle.controller.getStatusImagePath(object.controller.isForceUnlock())));
			}
			
		}
		else {
			if(object.controller.isViewed()) {
				status.setVisibility(View.INVISIBLE);
			}
			else {
				status.setVisibility(View.VISIBLE);
				status.setImageDrawable(getResources().getDrawable(R.drawable.jdp_toread));
			}
		}
		
		Drawable iconDrawable = object.controller.getIconDrawable();
		image.setImageDrawable(iconDrawable);
		
		// The map column is hidden when neither a pointer nor a distance may be shown, or when the
		// object has no map annotation. Otherwise the icon and the legend are set independently
		// below.
		if (!(object.controller.canShowMapPointer() || object.controller.canShowMapDistance())) {
			viewOnMap.setVisibility(View.GONE);
		} else if (object.controller.isMapAnnotated()) {
			
			viewOnMap.setVisibility(View.VISIBLE);
			
			if (object.controller.canShowMapPointer()) {
				viewOnMap.setImageDrawable(getResources().getDrawable(R.drawable.jdp_viewonmap));

				final CircuitRiddle finalRiddle = riddle;
				
				viewOnMap.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// finalRiddle is null for objects that are not linked riddles.
						PlayingManager.getInstance().playedCircuit.controller.highlightAnnotations(object, finalRiddle);
						
						PlayingManager.getInstance().engineActivity.showMap(true, true);

					}

				});
				
			} else {
				// Clearing the image and the listener stops a reused row from keeping the map
				// pointer of an object bound earlier.
				viewOnMap.setImageDrawable(null);
				viewOnMap.setOnClickListener(null);
			}
			
			if (object.controller.canShowMapDistance()) {
				
				// distance
				String distanceString = object.circuit.controller.getDistanceText(object, null);
				
				viewOnMap.setLegendText(distanceString);

			} else {
				viewOnMap.setLegendText("");
			}
			
		} else {
			viewOnMap.setVisibility(View.GONE);
		}

		if (riddle != null) {
			title.setText(riddle.title);
		}
		else {
			title.setText(object.shortTitle);
		}
		
		if(object.controller.isShowChildrenCount()) {
			indice.setVisibility(View.VISIBLE);
			// Concatenating with an empty string turns the count into text.
			indice.setText(object.controller.childCount() + "");
		}
		else {
			indice.setVisibility(View.GONE);
		}
		
		
	}
	
}
