/*
 * Shows the played circuit's bag as a stack of views in a ViewFlipper. The object list sits at
 * index 0 and, when the circuit has a home object, that object is pushed on top of it.
 * playedCircuitChanged rebuilds the stack. It first resets the search parameters and lets the
 * controller check references and reorder objects. It runs when the view is created and when the
 * played-circuit broadcast arrives. With a home object, index 1 acts as the root, so popping and
 * returning to root stop at the home object instead of the list.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ViewFlipper;

import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.CircuitController;
import com.oblavan.furetutils.components.NavBarView;

import java.util.ArrayList;

public class BagFragment extends EngineFlipperFragment {
	@Override
	public int getFragmentId()
	{
		return BAG_FRAGMENT_ID;
	}
	
	@Override
	public void initNavBar(NavBarView navbarview) {
		super.initNavBar(navbarview);
	}
	
	@Override
	protected void updateNavBarButtons(NavBarView navBar) {
		super.updateNavBarButtons(navBar);
		updateNavBarBackButtonFirstTab(navBar);
		navBarCheckShowHomeButton(navBar);
		navBarCheckDynamicLists(navBar);
		navBarCheckEmptyMenu(navBar);
	}
	
	@Override
	protected boolean CanShowNavBarShowMapButton() {
		// Any positive value shows the map button.
		return (PlayingManager.getInstance().playedCircuit.showNavbarMapButton > 0);
	}
	
	@Override
	public boolean canPop() {
		// Example: with a home object, child 1 is that object, so popping is allowed only when
		// child 2 or higher is displayed.
		if (PlayingManager.getInstance().playedCircuit.homeObjectId > 0) {
			return (flipper.getDisplayedChild() > 1);
		}
		return super.canPop();
	}
	
	@Override
	public boolean root(boolean animated) {
		if (PlayingManager.getInstance().playedCircuit.homeObjectId > 0) {
			// Index 1 is the home object view pushed by playedCircuitChanged.
			return backToIndex(1,animated);
		}
		return super.root(animated);
	}
	
	public void showObjectFromRoot(BagObject o, boolean animated) {
		root(false);
		showObject(o, animated);
	}
	
	protected void registerReceiver() {
		super.registerReceiver();
		// The receiver is created once and reused, and it listens for gold and object changes as
		// well as whatever the superclass registers.
		if (receiver == null) {
			receiver = new ActivityReceiver(this);
		}
		getActivity().registerReceiver(receiver, new IntentFilter(ActivityReceiver.GOLD_CHANGED_INTENT));
		getActivity().registerReceiver(receiver, new IntentFilter(ActivityReceiver.OBJECTS_CHANGED_INTENT));
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(Settings.getLayoutId("jdp_bag"), container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		flipper = (ViewFlipper)getView().findViewById(Settings.getResourceId("jdp_bagviewflipper"));
		// The flipper must be found before playedCircuitChanged, which clears it and pushes into
		// it.
		checkStartngView();
		playedCircuitChanged();
	}
	
	public void playedCircuitChanged() {
		Circuit pc = PlayingManager.getInstance().playedCircuit;
		// When no circuit is played, the current views are left untouched.
		if (pc == null) {
			return;
		}
		flipper.removeAllViews();
		// topLevel is reset at the same time the flipper is cleared, so the two stay in step.
		topLevel = -1;

		CircuitController controller = pc.controller;
		ArrayList<BagObject> aList = controller.bagObjects;


		// These run before the list view is built, so the view shows the reset search and the
		// reordered objects.
		controller.bagSearchParameters.reset();
		controller.checkHiddenExternalCircuitObjectReference();
		controller.reorderObjectsIfNeeded();

	   BagObjectsView baglist = new BagObjectsView(getActivity(),aList);

		backToIndex(0, false);
		push(baglist, false);
		
		// The home object is pushed above the list without animation.
		if (pc.homeObjectId > 0) {
			showObject(pc.controller.getObjectWithId(pc.homeObjectId), false);
		}
	}
	
	public void event(String event, Intent intent) {
		// Actions other than these three are ignored.
		if (event.equals(ActivityReceiver.PLAYED_CIRCUIT_CHANGED_INTENT)) {
			playedCircuitChanged();
		} else if (event.equals(ActivityReceiver.OBJECTS_CHANGED_INTENT)) {
			objectsChanged();
		} else if (event.equals(ActivityReceiver.GOLD_CHANGED_INTENT)) {
			goldChanged();
		} 
	}
	
	public ArrayList<BagObject> getCurrentlySelectedList() {
		BagObjectsView baglist;
		// Scans children from the last one backwards to find the topmost view whose class is
		// exactly BagObjectsView. It returns a new list copied from that view's adapter, or null
		// if no such view exists.
		int count = flipper.getChildCount();
		while(count>0) {
			View v = flipper.getChildAt(--count);
			if (v.getClass().equals(BagObjectsView.class)) {	
				ArrayList<BagObject> bagArray =new ArrayList<BagObject>();
				baglist = (BagObjectsView) v;  
				
				int c =  ((ArrayAdapter<BagObject>)baglist.bagListView.getAdapter()).getCount();
				for(int i=0;i<c;i++)
				{
					bagArray.add(((ArrayAdapter<BagObject>)baglist.bagListView.getAdapter()).getItem(i));
				}
				return bagArray;
			}
		}
		return null;
	}
}
