/*
 * Shows a list of circuits in a ListView whose rows are drawn by GameRowView, and always appends a
 * special join entry as the last row. The constructor inflates the layout, hides the connect
 * button and the empty-state overlay, then fills the list through updateGames if circuits were
 * given. When an update brings an empty list, the overlay is shown with an embedded
 * Furet3JoinView. A tapped row pushes either a join view or a GameView onto the hosting
 * FlipperActivity. The fromCircuitLinkId and fromPlayerId values pass through to GameView and
 * default to -1.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblavan.base.FlipperActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.townplayers.Furet3JoinView;

import java.util.ArrayList;

public class F3GamesView extends LinearLayout implements AdapterView.OnItemClickListener{
	
	protected FrameLayout overView;
	private FlipperActivity activity;
	protected ListView listView;
	/**
	 * Created the first time an empty list arrives and then kept inside overView, so later empty
	 * updates do not add a second copy.
	 */
	protected View joinView = null;
	/**
	 * The circuit ID this list was opened from, or -1; the circuit with this ID gets true as the
	 * third GameView argument.
	 */
	protected int fromCircuitLinkId;
	protected int fromPlayerId;

	private ArrayList<CircuitShort> circuits;
	
	public F3GamesView(Context context,ArrayList<CircuitShort> circuits) {
		this(context,circuits,-1,-1);
	}
	
	public F3GamesView(Context context,ArrayList<CircuitShort> circuits,int fromCircuitLinkId,int fromPlayerId) {
		super(context);

		this.fromCircuitLinkId = fromCircuitLinkId;
		this.fromPlayerId = fromPlayerId;

		// activity stays null when the context is not a FlipperActivity; onItemClick pushes views
		// through it.
		if (FlipperActivity.class.isAssignableFrom(context.getClass())) {
			this.activity = (FlipperActivity) context;
		}
		
    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(Settings.getLayoutId("jdp_gamesf3"), this);
	    	    
	    Button connect = (Button) findViewById(Settings.getResourceId("jdp_button_connect"));
	    connect.setVisibility(View.GONE);

	    overView = (FrameLayout) findViewById(Settings.getResourceId("jdp_gameslistoverview"));
	    overView.setVisibility(View.GONE);

	    
	    listView = (ListView) findViewById(Settings.getResourceId("jdp_gameslistview"));
	    listView.setOnItemClickListener(this);

	    if (circuits!=null) {
	    	updateGames(circuits);
	    }
	    
	}
	
	/**
	 * The adapter wraps the given list itself rather than a copy. Emptiness is tested before the
	 * join entry is appended, so an empty input shows the overlay while the list holds one join
	 * row.
	 */
	public void updateGames(ArrayList<CircuitShort> availableCircuits)
	{
		circuits = availableCircuits;

		GamesAdapter adapter = new GamesAdapter(getContext(),circuits);
    	listView.setAdapter(adapter);

    	if (circuits.size()==0)
    	{
    		overView.setVisibility(View.VISIBLE);
    	    if (joinView==null) {
    	    	joinView = new Furet3JoinView(getContext(), null, false);
    	    	overView.addView(joinView);
    	    }
    	}
    	else
    	{
    		overView.setVisibility(View.GONE);
    	}
		      	
    	// Appended after setAdapter, but the adapter shares this list, so the entry still appears
    	// as the last row, and onItemClick's positions match the rows.
    	circuits.add(CircuitShort.specialF3JoinButtonFakeCircuit());
    	
	}
	
	/**
	 * Only redraws the rows from the current list; it does not reload any data.
	 */
	public void updateUI()
	{
		if (listView == null) return;
		if (listView.getAdapter() == null) return;
		
		((ArrayAdapter<CircuitShort>)listView.getAdapter()).notifyDataSetChanged();
	}
	
	private class GamesAdapter extends ArrayAdapter<CircuitShort> {

	        private ArrayList<CircuitShort> items;

	        public GamesAdapter(Context context, ArrayList<CircuitShort> items) {
	                super(context, -1, items);
	                this.items = items;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                GameRowView v=null;
	                
	                if (convertView != null) {
	                    v = (GameRowView)convertView;
	                }
	                else
	                {
	                	v = new GameRowView(getContext(), null);
	                }
	                CircuitShort c = items.get(position);
	                v.setCircuit(c,null);
	                return v;
	        }

	}
	
	public void updateMyGames()
	{
		updateGames(Settings.getInstance().getLibraryShortCircuitsReverse());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
		// position indexes the same list the adapter draws, including the appended join entry.
		CircuitShort cs = circuits.get(position);
		if (isClickable()) {
			if (cs.isSpecialF3JoinButtonFakeCircuit()) 
			{
				activity.push(new Furet3JoinView(this.getContext(), null, false),true);
			}
			else 
			{
				GameView v = new GameView(activity, cs, cs.ID==fromCircuitLinkId, fromPlayerId, null, false, "", fromCircuitLinkId);
				activity.push(v,true);
			}
		}
	}

	public void updateWithData(ArrayList<CircuitShort> circuitShortList) {
		updateGames(circuitShortList);
		
	}

	/**
	 * Returns false: this view consumes no back navigation itself.
	 */
	public boolean back() {
		return false;
	}

}
