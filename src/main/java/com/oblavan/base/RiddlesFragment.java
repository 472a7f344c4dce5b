/*
 * Sets up the riddles tab once its activity exists. It finds the flipper, pushes the played
 * circuit's game page as the root, then opens a riddle over it: the last played one, or else the
 * next unsolved unlocked one.
 */
package com.oblavan.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.furetutils.components.NavBarView;

/**
 * The riddles tab: the played game's page at the root, and the riddle on top of it (the last
 * played one, else the first one open).
 */
public class RiddlesFragment extends EngineFlipperFragment {

	@Override
	public int getFragmentId() {
		return RIDDLE_FRAGMENT_ID;
	}

	@Override
	protected void updateNavBarButtons(NavBarView navBar) {
		super.updateNavBarButtons(navBar);
		updateNavBarBackButtonFirstTab(navBar);
		navBarCheckEmptyMenu(navBar);
	}

	@Override
	protected boolean CanShowNavBarShowMapButton() {
		// Reads playedCircuit without a null check. The map button shows only when
		// showNavbarMapButton is above zero.
		return PlayingManager.getInstance().playedCircuit.showNavbarMapButton > 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is shared with other flipper fragments. The flipper inside it is looked up in
		// onActivityCreated.
		return inflater.inflate(Settings.getLayoutId("jdp_flipperfragment"), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		flipper = (ViewFlipper) getView().findViewById(Settings.getResourceId("jdp_fragmentviewflipper"));
		checkStartngView();
		Circuit circuit = PlayingManager.getInstance().playedCircuit;
		// Without a played circuit the flipper gets no pages.
		if (circuit == null) return;
		push(new GameView(getActivity(), PlayingManager.getInstance().playedCircuitShort, false, -1, null, false, "", -1), false);
		CircuitRiddle riddle = circuit.controller.lastPlayedRiddle;
		// If both choices are null, or the chosen riddle is locked, only the game page stays in
		// the flipper.
		if (riddle == null) riddle = circuit.controller.getNextUnsolvedUnlockedRiddle(null, false);
		// Not visible yet: showRiddle keeps it for onResume.
		if (riddle != null && !riddle.controller.isLocked()) showRiddle(riddle);
	}
}
