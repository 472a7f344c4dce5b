package com.oblavan.base;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavan.base.components.ShowViewActivity;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.system.PermissionsManager;
import com.oblavan.def.R;
import com.oblavan.furetutils.MeasureUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Tab screen (portal, engine) with a side menu that opens from the right over the content. The
 * layout (jdp_engine) holds the tabs in jdp_hidecontent, which hide() and show() toggle, and the
 * menu views.
 */
public class SideMenuTabActivity extends TabActivity {

	/**
	 * Runs when its row is tapped, after the menu has closed.
	 */
	public interface DrawerAction {
		void perform();
	}

	/**
	 * A row of the side menu: an icon (drawable name or game file), an optional text before a
	 * vertical line, the title. A subtitle row is smaller text under the row before it.
	 */
	public static class DrawerMenuItem {
		public String icon;
		public String preText;
		public String title;
		/**
		 * Minimum height of the row, converted by MeasureUtils.dipToPixel.
		 */
		public int height;
		public boolean subtitleRow;
		public boolean verticalLine;
		public DrawerAction action;

		/**
		 * No pre text, no subtitle style, no vertical line.
		 */
		public DrawerMenuItem(String icon, String title, int height, DrawerAction action) {
			this(icon, "", title, height, false, false, action);
		}

		public DrawerMenuItem(String icon, String preText, String title, int height, boolean subtitleRow, boolean verticalLine, DrawerAction action) {
			this.icon = icon;
			this.preText = preText;
			this.title = title;
			this.height = height;
			this.subtitleRow = subtitleRow;
			this.verticalLine = verticalLine;
			this.action = action;
		}
	}

	/**
	 * Receives the permission results passed on by onRequestPermissionsResult.
	 */
	public PermissionsManager permissionsManager = new PermissionsManager(this);
	/**
	 * show() and hide() do nothing while this is null.
	 */
	public View hideContent;
	protected View drawer;
	protected TextView drawerTitle;
	protected ListView drawerList;
	/** The app tutorial is considered once per run. */
	protected static boolean appTutorialChecked = false;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/** Called after setContentView. */
	public void initDrawer() {
		drawer = findViewById(R.id.jdp_drawer);
		drawerTitle = (TextView) findViewById(R.id.jdp_drawertitle);
		drawerList = (ListView) findViewById(R.id.jdp_drawerlist);
		// A tap beside the panel closes the menu.
		drawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DrawerMenuItem item = (DrawerMenuItem) parent.getItemAtPosition(position);
				// The menu closes before the action runs, so an action may open it again.
				closeMenu();
				if (item.action != null) item.action.perform();
			}
		});
	}

	/**
	 * No items here; subclasses return theirs.
	 */
	public ArrayList<DrawerMenuItem> getMenuItems() {
		return new ArrayList<>();
	}

	public void openMenuRight(String title, final ArrayList<DrawerMenuItem> items) {
		// Each opening replaces the rows with a new adapter over items.
		drawerTitle.setText(title);
		drawerList.setAdapter(new ArrayAdapter<DrawerMenuItem>(this, R.layout.jdp_draweritem, items) {
			@Override
			public boolean isEnabled(int position) {
				// Rows without an action can't be tapped.
				return getItem(position).action != null;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DrawerMenuItem item = getItem(position);
				// Rows are recycled, so every view's content and visibility is set on each call.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.jdp_draweritem, parent, false);
				row.setMinimumHeight(MeasureUtils.dipToPixel(item.height));
				ImageView icon = (ImageView) row.findViewById(R.id.jdp_drawericon);
				Drawable d = iconDrawable(item.icon);
				icon.setImageDrawable(d);
				// No drawable for the icon hides the icon view and frees its room.
				icon.setVisibility(d != null ? View.VISIBLE : View.GONE);
				TextView pre = (TextView) row.findViewById(R.id.jdp_drawerpretext);
				pre.setText(item.preText);
				// A null or empty pre text hides its view.
				pre.setVisibility(item.preText != null && item.preText.length() > 0 ? View.VISIBLE : View.GONE);
				row.findViewById(R.id.jdp_drawerline).setVisibility(item.verticalLine ? View.VISIBLE : View.GONE);
				TextView text = (TextView) row.findViewById(R.id.jdp_drawertext);
				text.setText(item.title);
				// setTextSize takes sp: subtitle rows are 12sp italic, other rows 16sp normal.
				text.setTextSize(item.subtitleRow ? 12 : 16);
				text.setTypeface(null, item.subtitleRow ? Typeface.ITALIC : Typeface.NORMAL);
				return row;
			}
		});
		drawer.setVisibility(View.VISIBLE);
	}

	protected boolean isMenuOpen() {
		// drawer is null before initDrawer, and then the menu counts as closed.
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	protected void closeMenu() {
		if (drawer != null) drawer.setVisibility(View.GONE);
	}

	/** A drawable of that name, else a file of the played game; null when none. */
	protected Drawable iconDrawable(String icon) {
		if (icon == null || icon.length() == 0) return null;
		// A drawable of that name wins over a game file; game files are searched only while a game
		// is played.
		Drawable d = Settings.getDrawableOrNull(icon);
		if (d == null && PlayingManager.getInstance().playedCircuit != null) {
			File f = PlayingManager.getInstance().getFilesDirectory(icon);
			if (f.isFile()) d = Drawable.createFromPath(f.getPath());
		}
		return d;
	}

	/** Back closes the side menu first. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the press and the release of Back are consumed while the menu is open, and it
		// closes on release, so Back doesn't also reach the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isMenuOpen()) {
			if (event.getAction() == KeyEvent.ACTION_UP) closeMenu();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void show() {
		if (hideContent != null) hideContent.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// INVISIBLE keeps the content's room in the layout, unlike GONE.
		if (hideContent != null) hideContent.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the app tutorial (option APP_TUTORIAL) the first time the app runs, or at every run
	 * when LAUNCH_APPLICATION_TUTO_EVERY_LAUNCH is set.
	 */
	public void checkAppTutorial() {
		// An empty APP_TUTORIAL turns the tutorial off without setting the flag, so later calls
		// check again.
		if (appTutorialChecked || ParamsManager.getInstance().APP_TUTORIAL().length() == 0) return;
		appTutorialChecked = true;
		SharedPreferences prefs = getSharedPreferences("tutos", MODE_PRIVATE);
		// -1 means nothing stored yet, that is, the app's first run.
		if (AppManager.LAUNCH_APPLICATION_TUTO_EVERY_LAUNCH || prefs.getInt("showAppTuto", -1) < 0) {
			// commit writes the mark before the tutorial opens.
			prefs.edit().putInt("showAppTuto", 1).commit();
			launchAppTutorial();
		}
	}

	/**
	 * APP_TUTORIAL lists the pictures like a tutorial object: "img1#ASPECT_FILL|img2"; a name that
	 * is not an absolute path is a file of the app's files directory.
	 */
	public void launchAppTutorial() {
		ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> images = new ArrayList<>();
		for (String part : ParamsManager.getInstance().APP_TUTORIAL().split("\\|")) {
			// Only ASPECT_FILL after # is read. Example: "img1#ASPECT_FILL|img2" gives files/img1
			// with ASPECT_FILL and files/img2 without.
			String[] p = part.split("#");
			File f = new File(p[0]);
			if (!f.isAbsolute()) f = new File(getFilesDir(), p[0]);
			images.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(f.getPath(), false, p.length > 1 && p[1].equals("ASPECT_FILL")));
		}
		ShowViewActivity.showView(new OfflineMapGallery(this, images, null, 1, 0), this);
	}

	public void addFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction t = getFragmentManager().beginTransaction().add(containerId, fragment, tag);
		// The tag also names the back stack entry.
		if (addToBackStack) t.addToBackStack(tag);
		// commit is asynchronous: the fragment is added after this returns.
		t.commit();
	}

	public void removeFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().remove(fragment).commit();
	}

	public void showHideFragment(Fragment fragment, boolean show, boolean animated) {
		FragmentTransaction t = getFragmentManager().beginTransaction();
		// The animations are set before show or hide so that they apply to it.
		if (animated) t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		if (show) t.show(fragment);
		else t.hide(fragment);
		t.commit();
	}
}
