package com.oblavan.base;

import android.view.View;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.furetutils.components.NavBarView;

import java.util.ArrayList;

/**
 * A tab of the portal: its nav bar takes the portal look, and the game page on top gives its
 * options to the portal's side menu.
 */
public class PortalFlipperActivity extends FlipperActivity {

	@Override
	public void initNavBar(NavBarView navBar) {
		// The portal look is set after the default setup so that it prevails.
		super.initNavBar(navBar);
		Settings.initPortalNavBar(navBar);
	}

	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems() {
		// Empty when there is no flipper yet or the page on top is not a game page.
		View top = flipper == null ? null : flipper.getCurrentView();
		if (top instanceof GameView) return ((GameView) top).getMenuItems();
		return new ArrayList<>();
	}
}
