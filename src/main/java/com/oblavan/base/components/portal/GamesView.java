/*
 * Shows circuits in an expandable list with one or two sections: the reversed local library,
 * filtered by keyword, and a section of remote search results. A query goes through searchLaunch.
 * That method either answers at once for an owned "@ID" circuit or starts the search on
 * SearchDownloader, waiting for a location fix when none is known yet. Results arrive through
 * setSearchResult or updateWithData, which replace the search section, and updateGames rebuilds
 * the adapter from the shared circuits and sections lists. Tapping a row runs a link search,
 * pushes a new GamesView, launches the game or pushes a detail view, and keyStack lets back()
 * replay earlier link searches.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.JDPLocationManager;
import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.SearchBarView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.utils.Debug;
import com.oblavan.utils.Misc;
import com.verazane.baladenigm.ui.ConnexionActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own child-click listener, search bar delegate, search result receiver and location
 * listener, so every callback works on the same circuits list and query state.
 */
public class GamesView extends LinearLayout implements ExpandableListView.OnChildClickListener,CircuitSearchable,SearchBarView.SearchBarDelegate, JDPLocationManager.JDPLocationRequestListener {
	protected ExpandableListView listView;
	
	protected SearchBarView searchBar;
		

	/**
	 * -1 means no origin circuit; otherwise it is compared with cs.ID to tell a detail view
	 * whether it shows the circuit the user came from.
	 */
	protected int fromCircuitLinkId=-1;
	/**
	 * Set only by searchLaunchKeyword, and pushed onto keyStack before a link search so back() can
	 * return to the query the user typed.
	 */
	protected String lastSearchQuery="";
	protected ImageView bgImageView;
	
	public GamesView(Context context,ArrayList<CircuitShort> games,boolean allowSearch) {
		 // Shows the search bar with an empty query filled into the field, and no origin circuit
		 // or player.
		 this(context,games,allowSearch,true,"",true,-1,-1);
	}

	
	protected int fromPlayerId;
	/**
	 * Earlier queries saved before each non-push link search, with the most recent last.
	 */
	protected ArrayList<String> keyStack;
	
	protected boolean showSearchBar=true;
	protected SearchDownloader searchDownloader;
	
	/**
	 * Re-runs the most recent saved query and drops it. It returns false when nothing is saved so
	 * the caller can handle back itself. searchLaunchKeyword never pushes onto keyStack, so
	 * reading then removing the last entry stays consistent.
	 */
	public boolean back()
	{
		if(this.keyStack.size()>0)
		{
			this.searchLaunchKeyword(this.keyStack.get(this.keyStack.size()-1));
			this.keyStack.remove(this.keyStack.size()-1);
			return true;
		}
		return false;
	}
	
	/**
	 * The search bar and searchDownloader are set up before any content is loaded.
	 * searchDownloader is created only when allowSearch is true, and the constructor calls
	 * searchLaunch only in that same case.
	 */
	public GamesView(Context context,ArrayList<CircuitShort> games,boolean allowSearch,boolean showSearchBar,String search_query,boolean fillSearchBarField,int fromCircuitLinkId,int fromPlayerId) {
		super(context);
		
		this.fromCircuitLinkId=fromCircuitLinkId;
		this.fromPlayerId=fromPlayerId;
		this.keyStack=new ArrayList<String>();
		
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater)getContext().getSystemService(inflater);
		li.inflate(Settings.getLayoutId("jdp_games"), this, true);


		// The connect button is shown and tinted only for the Verazane app; in every other app it
		// is removed from the layout.
		Button b = (Button)this.findViewById(Settings.getResourceId("jdp_button_connect"));
		if(AppManager.getInstance().isAppVerazane()) {
			b.getBackground().setColorFilter(new LightingColorFilter(0xffaa3388,0xffa03080));

			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConnexionActivity.launchFrom(Settings.getInstance().portalActivity);
				}
			});
		} else {
			b.setVisibility(GONE);
		}

		this.showSearchBar=showSearchBar;
		searchBar=(SearchBarView)findViewById(Settings.getResourceId("jdp_search_bar"));

		if(allowSearch)
		{
			if(!this.showSearchBar)
				searchBar.setVisibility(View.GONE);
			
			searchBar.delegate=this;
			this.searchDownloader=new SearchDownloader();
		}
		else
		{
			searchBar.setVisibility(View.GONE);
		}
				
		
		this.bgImageView=(ImageView)findViewById(Settings.getResourceId("jdp_gameslistbg"));
		
		// The background image is optional, and its view is hidden when the drawable is absent.
		Drawable d=Settings.getDrawableOrNull("jdp_portalcircuitsbg");
		if(d!=null)
		{
			this.bgImageView.setImageDrawable(d);
		}
		else
			this.bgImageView.setVisibility(View.GONE);



		listView=(ExpandableListView)findViewById(Settings.getResourceId("jdp_gameslistview"));
		listView.setOnChildClickListener(this);
		// Consumes group clicks by returning true and toggles the group by hand, animating the
		// expansion on API 14 and later.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
			    if(!parent.isGroupExpanded(groupPosition)) {
                    if(Build.VERSION.SDK_INT >= 14)
                        parent.expandGroup(groupPosition, true);
                    else
                        parent.expandGroup(groupPosition);
                } else {
                    parent.collapseGroup(groupPosition);
                }
			    return true;
			}
		});


		// A supplied list becomes the search section. Null shows the library alone, with an empty
		// search section when the bar is shown.
		if(games!=null)
			this.setSearchResult(games);
		else
			updateMyGames();
		
		// Runs after the initial content exists, so searchResultsCount() in searchLaunch sees the
		// sections set just above.
		if(allowSearch)
		{
			this.searchLaunch(search_query, fillSearchBarField);
		}
	}

	@Override
	public void searchKeywordChanged(SearchBarView v) {
	}

	@Override
	public void searchLaunch(SearchBarView v,boolean buttonPushed) {
		this.searchLaunchKeyword(v.getKeyword());
	}
	
	@Override
	public void searchLaunchReset(SearchBarView v) {
		this.searchLaunchKeyword("");
	}
	
	/**
	 * Records the query for keyStack and always fills the field, which also filters the library
	 * section to the same words.
	 */
	protected void searchLaunchKeyword(String keyword)
	{
		lastSearchQuery=keyword;
		this.searchLaunch(keyword,true);
		
	}
	
	
	

	
	/**
	 * Holds the query while a location fix may be pending, and is read again by setSearchResult to
	 * pick automatic actions.
	 */
	String queryWaitingLocation="";
	
	/**
	 * Marks the bar busy, optionally mirrors the keyword into the field and library filter, then
	 * either answers locally or asks the server.
	 */
	public void searchLaunch(String keyword,boolean fillInSearchField)
	{
		searchBar.searchStarted();
	
		if(fillInSearchField)
		{
			this.searchBar.setTextField(keyword);
			
			this.filterMyGames(keyword);
		}
		
		queryWaitingLocation=keyword;

		// For "@ID42", substring(3) gives "42" and searchIDInt becomes 42. Any parse failure is
		// swallowed and leaves -1, so the query goes to the server.
		int searchIDInt=-1;
		try
		{
			if(queryWaitingLocation.startsWith("@ID"))
				searchIDInt=Integer.parseInt(queryWaitingLocation.substring(3));
			if(queryWaitingLocation.startsWith("test@ID"))
				searchIDInt=Integer.parseInt(queryWaitingLocation.substring(3));
		}
		catch(Exception e) {}
		// An owned, downloaded circuit is answered locally. The result is posted rather than
		// applied directly, so it lands on a later UI pass after the caller has returned.
		if(searchIDInt>0 && Settings.getInstance().isCircuitOwnedAndDownloaded(searchIDInt))
		{
			final ArrayList<CircuitShort> resultList=new ArrayList<CircuitShort>(1);
			resultList.add(Settings.getInstance().GetCircuitShort(searchIDInt));
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					setSearchResult(resultList);
				}
			}, 1);
			return;
		}

		
		// With a known fix the search runs now. Without one, it runs now only if the search
		// section is empty, and runs again once a fix arrives or is denied.
		if(JDPLocationManager.getInstance().getCurrentBestLocation()!=null)
			searchAfterWaitingLocation();
		else
		{
			if(searchResultsCount() ==0)
				searchAfterWaitingLocation();
			JDPLocationManager.getInstance().startListening(Settings.getInstance().portalActivity.permissionsManager, (JDPLocationManager.JDPLocationRequestListener) this,5.0f,45.0f,-1.0f);
		}
	}

	@Override
	public void locationReceived(Location l) {
		// Listening stops before searching, so one fix starts one search.
		JDPLocationManager.getInstance().stopListening(this);
		searchAfterWaitingLocation();
	}

	@Override
	public void locationDenied() {
		searchAfterWaitingLocation();
	}


	/**
	 * Uses queryWaitingLocation, so a newer query typed while waiting replaces the older one.
	 */
	public void searchAfterWaitingLocation()
	{
		searchDownloader.searchOnThread(queryWaitingLocation, this);
	}
	
	/**
	 * Null shows a server error and an empty list shows "no results", the latter only while the
	 * bar is visible. Both return early, so the previous list stays on screen.
	 */
	public void setSearchResult(ArrayList<CircuitShort> searchResult)
	{
		searchBar.searchCompleted();
		
		if(searchResult==null)
		{
			Toast.makeText(this.getContext(), Settings.getString("jdp_CantReachServer"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(searchResult.size()==0)
		{
			if(searchBar.getVisibility()!=View.GONE)
				Toast.makeText(this.getContext(), Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The search list's index follows the section order in updateGames: index 1 when the
		// library section exists, index 0 otherwise.
		List<List<CircuitShort>> games=this.circuits;
		if(games==null)
		{
			games=new ArrayList<List<CircuitShort>>();
			
			if(this.showSearchBar)
				games.add(Settings.getInstance().getLibraryShortCircuitsReverse());
			games.add(searchResult);
		}
		else
		{
			if(!this.showSearchBar)
				games.set(0, searchResult);
			else
				games.set(1, searchResult);
		}
		
		this.updateGames(games);
		
		
		// A query starting with "!" that returns exactly one circuit triggers that circuit's
		// default action at once.
		if(queryWaitingLocation.startsWith("!") && searchResult!=null && searchResult.size()==1)
		{
			CircuitShort cs=searchResult.get(0);
			(new CircuitActions(cs,-1)).defaultAction();
		} 
		//if name searching AND only one match AND searchBar not present (that means this launch was launched by a @ID, NOT by a user keyword
		else if(searchBar.getVisibility()==View.GONE && (queryWaitingLocation.startsWith("@ID") || queryWaitingLocation.startsWith("test@ID")) && searchResult!=null && searchResult.size()==1)
		{
			// An "@ID" query on a view without a search bar opens the single match directly.
			CircuitShort cs=searchResult.get(0);
			// In the F2 app the detail view is pushed above this list. In the other branch this
			// view is removed first, so the detail view replaces it.
			if(AppManager.getInstance().isFuret2()) {
				GameViewF2 gv=new GameViewF2(this.getContext(),cs,cs.ID==this.fromCircuitLinkId,fromPlayerId,null);
				this.push(gv, false);
			} else {
				this.popSelf();
				GameView gv=new GameView(this.getContext(),cs,cs.ID==this.fromCircuitLinkId,fromPlayerId,null,false,"",this.fromCircuitLinkId);
				this.push(gv, false);
			}
		}
	}

	/**
	 * Only a JDPActivity context has a flipper fragment; the fragment removes the view instances
	 * of this class.
	 */
	private void popSelf()
	{
		if(JDPActivity.class.isAssignableFrom(this.getContext().getClass()))
		{
			EngineFlipperFragment fragment=((JDPActivity)this.getContext()).getEngineFlipperFragment();
			if(fragment!=null)
				fragment.removeViewInstanceOf(this.getClass());
		}
	}

	/**
	 * A FlipperActivity takes precedence over a JDPActivity. With any other context the view is
	 * not shown, and with a null fragment only an error is logged.
	 */
	private void push(View v,boolean pushWithAnimation)
	{
		if(FlipperActivity.class.isAssignableFrom(this.getContext().getClass()))
			((FlipperActivity)this.getContext()).push(v,pushWithAnimation);
		else if(JDPActivity.class.isAssignableFrom(this.getContext().getClass()))
		{
			EngineFlipperFragment fragment=((JDPActivity)this.getContext()).getEngineFlipperFragment();
			if(fragment!=null)
				fragment.push(v,pushWithAnimation);
				else
				Log.e("FURET","getEngineFlipperFragment returns null, can't push view "+v);
		}
	}
	
	/**
	 * The last section is the search section in both layouts, so its size is the result count;
	 * this is 0 before any list is set.
	 */
	protected int searchResultsCount()
	{
		int searchResultsCount=0;
		
		List<List<CircuitShort>> games=this.circuits;
		if(games!=null)
		{
			searchResultsCount=games.get(games.size()-1).size();
		}
		return searchResultsCount;
	}
	
	public void updateMyGames()
	{
		filterMyGames("");
	}
	/**
	 * Does nothing when there is no library section. A query "old town" splits on spaces into two
	 * keywords, each normalised by Misc.stringforSearch before filtering. A blank query keeps the
	 * whole reversed library.
	 */
	protected void filterMyGames(String search) {
	    if(!showSearchBar)
	        return;
        ArrayList<CircuitShort> games=Settings.getInstance().getLibraryShortCircuitsReverse();


        if(search.trim().length()>0)
        {
            String[] searchKeywords=search.split(" ");
            for(int i=0;i<searchKeywords.length;i++)
            {
                searchKeywords[i]= Misc.stringforSearch(searchKeywords[i]);
            }
            if(searchKeywords.length>0)
            {
                games=Settings.getInstance().filterCircuitList(games, searchKeywords);
            }
        }


        List<List<CircuitShort>> games2=this.circuits;

        // On the first call an empty search section is added, so later code can set index 1.
        if(games2==null)
        {

            games2=new ArrayList<List<CircuitShort>>();
            games2.add(games);
            games2.add(new ArrayList<CircuitShort>()); //2eme section vide

        }
        else
        {
            games2.set(0, games); //main circuits with search filter applied
        }

        this.updateGames(games2);
    }


	/**
	 * Built once on the first updateGames. Its order must match the lists in circuits, since
	 * sections are paired with lists by index.
	 */
	private List<String> sections = null;
	private List<List<CircuitShort>> circuits;
	/**
	 * False until the first adapter is set, when every group starts expanded.
	 */
	boolean expandGroupsfirstTimeDone=false;
	
    /**
     * Replaces circuits and rebuilds the adapter. gameGroups must hold at least as many lists as
     * there are sections.
     */
    public void updateGames(List<List<CircuitShort>> gameGroups) {
        this.circuits = gameGroups;


		if(sections==null) {
			sections=new ArrayList<String>();

			//NB: si modifié, changer la condition dans setSearchResults
			if(showSearchBar)
				sections.add(Settings.getString("jdp_MyLibrary"));
			sections.add(Settings.getString("jdp_Search"));
		}

		HashMap<String, List<CircuitShort>> hashMap = new HashMap<String, List<CircuitShort>>();
		for(int i=0;i<sections.size();i++)
			hashMap.put(sections.get(i), circuits.get(i));


		ExpandableGamesAdapter adapter1 = new ExpandableGamesAdapter(this.getContext(), sections,hashMap);

		// remember each section's expanded state, setAdapter resets it
		ArrayList<Boolean> originalGroupExpandState = new ArrayList();
		// Read before setAdapter, because the new adapter resets the expanded groups.
		if(expandGroupsfirstTimeDone) {
			for (int i = 0; i < sections.size(); i++) {
				boolean v = listView.isGroupExpanded(i);
				originalGroupExpandState.add(v);
			}
		}

		listView.setAdapter(adapter1);

		if(!expandGroupsfirstTimeDone) {
			expandGroupsfirstTimeDone = true;
			for (int i = 0;i <sections.size(); i++)
				listView.expandGroup(i);
		} else {
			for (int i = 0;i <sections.size(); i++) {
				if(originalGroupExpandState.get(i))
					listView.expandGroup(i);
			}
		}

		// The default arrow is replaced because getGroupView draws its own opened/closed icon.
		listView.setGroupIndicator(Settings.getDrawable("jdp_nullimage"));
	}
	
	/**
	 * Redraws rows from the current lists without rebuilding the adapter, and does nothing before
	 * the first updateGames.
	 */
	public void updateUI()
	{
		if(listView==null)
			return;
		if(listView.getAdapter()==null)
			return;
		
		BaseExpandableListAdapter gga = (BaseExpandableListAdapter)listView.getExpandableListAdapter();
		gga.notifyDataSetChanged();
	}
	

	 /**
	  * Looks the circuit up in circuits with the same indices the adapter uses, acts only while
	  * this view is clickable, and returns false.
	  */
	 @Override
	 public boolean onChildClick(ExpandableListView listView, View view, int groupPosition,int childPosition, long id) {

		CircuitShort cs;
		cs=circuits.get(groupPosition).get(childPosition);

		if(this.isClickable())
		{
			// For link circuits, authorURL holds a search string. "push:abc" opens a new
			// GamesView, with no search bar, that searches "abc". A plain string saves the current
			// query and searches in place without touching the field or library filter.
			if(cs.isSpecialLinkCircuit())
			{
				String searchString=cs.authorURL;
				boolean push=false;

				if(searchString.startsWith("push:"))
				{
					searchString=searchString.substring(5);
					push=true;
				}
				
				if(push)
				{
					GamesView gamesView=new GamesView(this.getContext(),null,true,false,searchString,false,this.fromCircuitLinkId,fromPlayerId);
					this.push(gamesView,true);
				}
				else
				{
					this.keyStack.add(lastSearchQuery);
					this.searchLaunch(searchString,false);
				}
			}
			else
			{

				// The description screen is skipped only when the parameter asks for it, the
				// circuit is owned and downloaded, and test mode is off.
				boolean skipGameViewDisplay=(ParamsManager.getInstance().SKIP_CIRCUIT_DESCRIPTION_IF_DOWNLOADED() && Settings.getInstance().isCircuitOwnedAndDownloaded(cs.ID) && !Settings.getInstance().testMode);

				if(skipGameViewDisplay)
				{
					PlayingManager.getInstance().launchGame(cs.ID, null, false);
				}
				else
				{
					if(AppManager.getInstance().isFuret2()) {

						GameViewF2 gv=new GameViewF2(this.getContext(),cs,(cs.ID==this.fromCircuitLinkId),fromPlayerId,null);
						this.push(gv, true);
					} else {
						GameView gv=new GameView(this.getContext(),cs,(cs.ID==this.fromCircuitLinkId),fromPlayerId,null,false,"",this.fromCircuitLinkId);
						this.push(gv, true);

					}
				}
			}
		}
		return false;
	 }

	 /**
	  * Children are found by looking up each group's title in the map, so titles and lists must
	  * line up with the sections list.
	  */
	 private class ExpandableGamesAdapter extends BaseExpandableListAdapter {
			 private Context context;
			 private List<String> expandableListTitle;
			 private HashMap<String, List<CircuitShort>> expandableListDetail;
			 
			 
			 public ExpandableGamesAdapter(Context context, List<String> expandableListTitle,
			                 HashMap<String, List<CircuitShort>> expandableListDetail) {
			     this.context = context;
			     this.expandableListTitle = expandableListTitle;
			     this.expandableListDetail = expandableListDetail;
			 }
			 
			
			 @Override
			 public Object getChild(int listPosition, int expandedListPosition) {
			     return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).get(expandedListPosition);
			 }
			
			 @Override
			 public long getChildId(int listPosition, int expandedListPosition) {
			     // IDs are plain positions and hasStableIds is false, so rows are not tracked
			     // across rebuilds.
			     return expandedListPosition;
			 }
			
			 /**
			  * F2 rows are inflated from a layout, while other apps use GameRowView. Either way,
			  * convertView is a row this method built earlier.
			  */
			 @Override
			 public View getChildView(int listPosition, final int expandedListPosition,boolean isLastChild, View convertView, ViewGroup parent) {
				 CircuitShort cs=(CircuitShort)getChild(listPosition, expandedListPosition);
				  
				 if(AppManager.getInstance().isFuret2()) {
					 if (convertView == null) {
						String inflater = Context.LAYOUT_INFLATER_SERVICE;
						LayoutInflater li = (LayoutInflater) GamesView.this.getContext().getSystemService(inflater);
						convertView = li.inflate(Settings.getLayoutId("jdp_f2_gamesrow"), null);
					} else {
						// A reused row gets a blank icon first, so the previous circuit's image
						// does not show while the new one loads.
						ImageView i = (ImageView) convertView.findViewById(Settings.getResourceId("jdp_icon"));
						i.setImageDrawable(Settings.getDrawable("jdp_nullimage"));
					}


					 convertView.setBackgroundDrawable(GamesView.this.getResources().getDrawable(Settings.getDrawableId("jdp_defaultbackgroundrow")));

					 if(cs!=null)
					 {
						ImageView imageView = (ImageView) convertView.findViewById(Settings.getResourceId("jdp_icon"));
						 if(AppManager.getInstance().isFuret2()) {
							 imageView.setImageResource(Settings.getDrawableId(cs.getf2GenreImage()));
						 } else {
							 if (cs.icon.equals("") == false) {
								 boolean circuitOwnedAndDownloaded = Settings.getInstance().isCircuitOwnedAndDownloaded(cs.ID);

								 if (!circuitOwnedAndDownloaded) {
									 Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString + "/" + cs.icon, imageView);
								 } else //circuit owned and downloaded
								 {
									 Drawable cachedGameViewIcon = Settings.getInstance().getCircuitDrawable(cs, cs.icon);
									 if (cachedGameViewIcon != null)
										 imageView.setImageDrawable(cachedGameViewIcon);
									 else {
										 Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString + "/" + cs.icon, imageView);
									 }
								 }
							 }
						 }

						ImageView status = (ImageView) convertView.findViewById(Settings.getResourceId("jdp_status"));

						 TextView topText=(TextView)convertView.findViewById(Settings.getResourceId("jdp_toptext"));

						 TextView bottomText=(TextView)convertView.findViewById(Settings.getResourceId("jdp_bottomtext"));

						 if(topText!=null)
						 {

							 topText.setText(String.valueOf(cs.title));
						 }

						 RatingBar ratingBar=(RatingBar)convertView.findViewById(Settings.getResourceId("jdp_ratingbar"));
						 if(ratingBar!=null)
						 {
							 ratingBar.setRating(cs.getQualityRating());
						 }


						 if(AppManager.getInstance().isFuret2()==true) {
							 TextView subtextview=(TextView)convertView.findViewById(Settings.getResourceId("jdp_subtext"));

							 if(subtextview!=null)
							 {

								 subtextview.setText(cs.f2_user_name);
							 }


							 if(bottomText!=null) {
								 bottomText.setText(cs.getf2DifficultyText());
							 }


							 // The status strip takes the color of the circuit's difficulty.
							 int color=cs.getf2DifficultyColor();
							 status.setBackgroundColor(color);


							 final TextView datetextview=(TextView)convertView.findViewById(Settings.getResourceId("jdp_datetext"));
							 if(datetextview!=null) {
								 // f2_date is in seconds, so 1500000000.0 becomes 1500000000000
								 // ms. It is formatted in the device's default time zone.
								 Date sqldate=new Date((long)(cs.f2_date*1000.0));
								 SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd");


								 datetextview.setText(dateformat.format(sqldate));


							 }


						 } else {
							 if (bottomText != null) {

								 if (AppManager.SHOW_LEGEND_IN_CIRCUIT_LIST)
									bottomText.setText(cs.subtitle());
								else
									bottomText.setText("");
							 }
						 }
					 }


					 return convertView;




                 } else {

					 GameRowView rowView;
					 if (convertView != null) {
						 // A recycled row is retargeted with setCircuit instead of building a new
						 // view.
						 rowView = (GameRowView) convertView;
						 Debug.logDebugOnly("JDP_DYNLOADIMAGES", "circuit " + cs.ID + " convert view GameRowView v=" + rowView);
					 } else {
						 rowView = new GameRowView(GamesView.this.getContext(), null);
						 Debug.logDebugOnly("JDP_DYNLOADIMAGES", "circuit " + cs.ID + " new view GameRowView v=" + rowView);
					 }

					 rowView.setCircuit(cs, null);
					 return rowView;

				 }
			
			 }
			
			 @Override
			 public int getChildrenCount(int listPosition) {
			     return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).size();
			 }
			
			 @Override
			 public Object getGroup(int listPosition) {
			     return this.expandableListTitle.get(listPosition);
			 }
			
			 @Override
			 public int getGroupCount() {
			     return this.expandableListTitle.size();
			 }
			
			 @Override
			 public long getGroupId(int listPosition) {
			     return listPosition;
			 }
			
			 @Override
			 public View getGroupView(int listPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			     String listTitle = (String) getGroup(listPosition);
			     if (convertView == null) {
			         LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			         convertView = layoutInflater.inflate(Settings.getLayoutId("jdp_listsection"), null);
			     }
			     ImageView switcher=(ImageView)convertView.findViewById(Settings.getResourceId("jdp_listsectionicon"));
			     // The icon follows the list view's own expanded state for this group.
			     if(listView.isGroupExpanded(listPosition))
			    	 switcher.setImageDrawable(Settings.getDrawable("jdp_listheaderopened"));
			     else
			    	 switcher.setImageDrawable(Settings.getDrawable("jdp_listheaderclosed"));
				 TextView listTitleTextView = (TextView) convertView.findViewById(Settings.getResourceId("jdp_listsectiontitle"));
			     listTitleTextView.setTypeface(null, Typeface.BOLD);
			     listTitleTextView.setText(listTitle);
			     // The title is hidden when there is only one section, which happens when the
			     // search bar is hidden.
			     if(expandableListTitle.size()<=1)
			    	 listTitleTextView.setVisibility(View.GONE);
			     else
			    	 listTitleTextView.setVisibility(View.VISIBLE);
			     return convertView;
			 }
			
			 @Override
			 public boolean hasStableIds() {
			     return false;
			 }
			
			@Override
			public boolean isChildSelectable(int arg0, int arg1) {
				return true;
			}
		}

	/**
	 * Hands downloaded results to setSearchResult, including null for a failed request.
	 */
	public void updateWithData(ArrayList<CircuitShort> searchResult) {
		this.setSearchResult(searchResult);
	}


	 
}
