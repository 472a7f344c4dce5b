/*
 * A clickable panel for joining a game: it inflates its layout, adds a scrolling background, an
 * optional header and a join button. A search string, given at construction or built from a
 * session key the user types, goes through searchLaunch. If it names a circuit that is already
 * owned and downloaded, that circuit is answered locally. Otherwise SearchDownloader runs the
 * search on a thread with this view as the CircuitSearchable target. setSearchResult turns the
 * first result into a GameView and pushes it onto whichever flipper the host activity provides.
 */
package com.oblavan.townplayers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.PopupManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.components.BackgroundScrollView;

import java.util.ArrayList;

public class Furet3JoinView extends LinearLayout implements CircuitSearchable {
	/**
	 * Created in the constructor before searchLaunch can run, because the remote branch of
	 * searchLaunch uses it.
	 */
	protected SearchDownloader searchDownloader;
	/**
	 * Compared with the first result's ID to flag the linked circuit, and also passed on to
	 * GameView; -1 from the short constructor.
	 */
	protected int fromCircuitLinkId;
	protected int fromPlayerId;
	protected String joinId = "";	
	ViewGroup backgroundContainer;
	ViewGroup contentContainer;
	ImageView header;
	protected Button joinButton;
	BackgroundScrollView bgScroll = null;

	/**
	 * Fields used by setSearchResult are assigned first, since searchLaunch is called partway
	 * through this constructor.
	 */
	public Furet3JoinView(Context context, ArrayList<CircuitShort> circuitsToDisplay, boolean displayMode, String searchOnStart, boolean flipEffect, int fromCircuitLinkId, int fromPlayerId, String joinId) {
		super(context);
		this.fromCircuitLinkId = fromCircuitLinkId;
		this.fromPlayerId = fromPlayerId;
		this.joinId = joinId;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The inflated root is this view itself, so making it clickable lets it consume touches on
		// its whole area.
		inflater.inflate(Settings.getLayoutId("jdp_f3_joinv2"), this).setClickable(true);

		searchDownloader = new SearchDownloader();
		if (searchOnStart != null) {
			searchLaunch(searchOnStart);
		}		
		
		backgroundContainer = (ViewGroup)findViewById(Settings.getResourceId("jdp_background"));
		contentContainer = (ViewGroup)findViewById(Settings.getResourceId("jdp_content"));
		// The dp margin is converted to pixels and applied on all four sides; the cast requires
		// the content container's parent to be a RelativeLayout.
		int margin = MeasureUtils.dipToPixel(AppManager.GAME_PAGE_MARGIN);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)contentContainer.getLayoutParams();
		params.setMargins(margin, margin, margin, margin);
		contentContainer.setLayoutParams(params);
		
		bgScroll = new BackgroundScrollView(
				getContext(), 
				Settings.getDrawable("jdp_bgscrolltop"), 
				Settings.getDrawable("jdp_bgscrollmiddle"), 
				Settings.getDrawable("jdp_bgscrollbottom"));
		// Index 0 places the scroll background beneath the container's other children.
		backgroundContainer.addView(bgScroll, 0);		

		header = (ImageView)findViewById(Settings.getResourceId("jdp_join_header"));
		// The header image is optional; when the drawable is absent, the layout's own image is
		// kept.
		Drawable d = Settings.getDrawableOrNull("jdp_joinf3header");
		if (d != null) {
			header.setImageDrawable(d);
		}

		joinButton = (Button) findViewById(Settings.getResourceId("jdp_joinbtn"));
		joinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AskSessionKey();
			}
		});
		if (AppManager.FURET3_SHOW_JOIN_BUTTON == false) {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			joinButton.setVisibility(View.INVISIBLE);
		}

		View bottomPanelTxt = (View) findViewById(Settings.getResourceId("jdp_joinbottomtext"));
		if (AppManager.FURET3_SHOW_CATALOG == false) {
			bottomPanelTxt.setVisibility(View.INVISIBLE);
		}		
	}
	
	protected void searchLaunch(String _search) {
		// If test@IDxx on a circuit owned, don't launch it, just play local content
		int circuitId = -1;
		try {
			if (_search.startsWith("@ID")) {
				circuitId = Integer.parseInt(_search.substring(3));
			}
			if (_search.startsWith("test@ID")) {
				circuitId = Integer.parseInt(_search.substring(7));
			}
		} catch (Exception e) {
		}		
		if (circuitId > 0) {
			if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuitId)) {
				final ArrayList<CircuitShort> results = new ArrayList<CircuitShort>(1);
				results.add(Settings.getInstance().GetCircuitShort(circuitId));
				Runnable r = new Runnable() {
					@Override
					public void run() {
						setSearchResult(results);
					}
				};
				// Deferring by posting means that when the call comes from the constructor,
				// setSearchResult runs only after construction has returned.
				postDelayed(r, 1);
				return;
			}
		}		
		// Every other string, including "@SESS" and "#" keys, is sent unchanged to the threaded
		// downloader.
		searchDownloader.searchOnThread(_search, this);
	}
	
	/**
	 * Convenience form with no start search, no link or player (-1) and an empty join id.
	 */
	public Furet3JoinView(Context context, ArrayList<CircuitShort> circuitsToDisplay, boolean displayMode) {
		this(context, circuitsToDisplay, displayMode, null, true, -1, -1, "");
	}


	@Override
	public void setSearchResult(ArrayList<CircuitShort> circuitsToDisplay) {
		// Null is reported as an unreachable server and an empty list as no results; when there
		// are several results, only the first is shown.
		if (circuitsToDisplay == null) {
			Toast.makeText(this.getContext(), Settings.getString("jdp_CantReachServer"), Toast.LENGTH_SHORT).show();
		} else if (circuitsToDisplay.size() == 0) {
			Toast.makeText(this.getContext(), Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT).show();
		} else {
			CircuitShort c = circuitsToDisplay.get(0);
			// The third argument is true only when the result is the circuit this view was opened
			// from.
			View subView = new GameView(this.getContext(), c, (c.ID == fromCircuitLinkId), fromPlayerId, null, false, joinId, fromCircuitLinkId);
			push(subView, true);
		}
	}

	/**
	 * The context's type selects the target flipper; if the context is neither activity type,
	 * nothing is pushed.
	 */
	private void push(View subView, boolean flipEffect) {
		if (FlipperActivity.class.isAssignableFrom(getContext().getClass())) {
			((FlipperActivity)getContext()).push(subView, flipEffect);
		} else if (JDPActivity.class.isAssignableFrom(getContext().getClass())) {
			EngineFlipperFragment f = ((JDPActivity)getContext()).getEngineFlipperFragment();
			if (f != null) {
				f.push(subView, flipEffect);
			} else {
				Log.e("FURET", "getEngineFlipperFragment returns null, can't push view " + subView);
			}
		}
	}

	protected void AskSessionKey() {
		PopupManager.getInstance().textEntry(Settings.getInstance().topActivity(), Settings.getString("jdp_JoinSessionId"), null, null, Settings.getString("jdp_Submit"), Settings.getString("jdp_Cancel"), new PopupManager.OnTextEntryClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, String enteredtext) {
				// Fire a search with the entered key
				dialog.cancel();
				// A "#" key is searched as typed; any other key gets the session prefix, so "1234"
				// becomes "@SESS1234".
				if (enteredtext.startsWith("#") == true) {
					searchLaunch(enteredtext);
				} else {
					searchLaunch("@SESS" + enteredtext);
				}
			}

		}, null, -1);
	} 
}
