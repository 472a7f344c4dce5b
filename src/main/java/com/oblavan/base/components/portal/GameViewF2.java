/*
 * Game page variant with a rating, difficulty text and color, creator subtitle, date, genre icon
 * and a comments button, using the jdp_f2_game layout. Inflate first runs the base lookup and then
 * finds the extra views. updateUI fills the base fields and then the extra ones, since the base
 * constructor calls both. The constructor fixes refresh off, an empty join id and no link id.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.factory.Furet2Manager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GameViewF2 extends GameView {

	RatingBar bar;
	ImageView status;
	TextView bottomText;
	TextView dateText;
	TextView subtitle;
	Button commentsButton;
		
	@Override
	public void updateUI()
	{
		super.updateUI();
		
		subtitle.setText(actions.circuit.getf2CreatedBy());
		bar.setRating(actions.circuit.getQualityRating());
		bottomText.setText(actions.circuit.getf2DifficultyText());
		status.setBackgroundColor(actions.circuit.getf2DifficultyColor());
		
		// f2_date is read as seconds and multiplied by 1000 for the millisecond Date; 1.5 becomes
		// 1500 ms.
		Date date = new Date((long) (actions.circuit.f2_date * 1000.0));

		// The date is formatted in the device's default time zone, as year-month-day.
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
		String dateText2 = df2.format(date);
		dateText.setText(dateText2);
		
		commentsButton.setText(Settings.getString("jdp_Comments"));
		// The genre image replaces the icon that the base updateUI loaded from the circuit's icon
		// name.
		icon.setImageResource(Settings.getDrawableId(actions.circuit.getf2GenreImage()));
	}
	
	/**
	 * This is the views containing:
	 * - Title
     * - Actions buttons
	 * - Description
	 * - Header viewer.
	 */

	@Override
	public void Inflate() {
		super.Inflate();

		
		bar = (RatingBar) this.findViewById(Settings.getResourceId("jdp_ratingbar"));
		status = (ImageView) this.findViewById(Settings.getResourceId("jdp_status"));
		bottomText = (TextView) this.findViewById(Settings.getResourceId("jdp_bottomtext"));
		dateText = (TextView) this.findViewById(Settings.getResourceId("jdp_datetext"));
		subtitle = (TextView) this.findViewById(Settings.getResourceId("jdp_subtitle"));
		commentsButton = (Button) this.findViewById(Settings.getResourceId("jdp_comments"));
		commentsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The comments web page opens only when goSignInIfNeeded returns false for this
				// activity.
				if (!Furet2Manager.getInstance().goSignInIfNeeded(activity))
				{
		    		WebViewActivity.showUrl("https://games.studio.example/game/viewmobile?gameid=" + actions.circuit.f2_id);
				}
			}
		});

	}
	
	public GameViewF2(Context context, CircuitShort circuit, boolean popupWarnings, int fromPlayerId, BagObject linkingBagObject)
	{
		super(context, circuit, popupWarnings, fromPlayerId, linkingBagObject, false, "", -1);
	}
	
	/**
	 * To overwrite in subclass to provide a new xml design
	 */
	@Override
	protected String getLayoutIdStr()
	{
		return "jdp_f2_game";
	}
}
