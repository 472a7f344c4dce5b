/*
 * Opens a game page from a link. It reads the numeric "id" query parameter from the intent URI and
 * shows a wait layout while SearchDownloader searches for that ID on another thread. The first
 * search result then replaces the content with a GameViewF2 or GameView, depending on the app
 * mode. Errors show a toast.
 */
package com.oblavan.base.components.portal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;

import java.util.ArrayList;

public class GameViewActivity extends Activity implements CircuitSearchable {

	ProgressBar wait;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A link may start the app here: settings are loaded as on the other entry screens.
		Settings.getInstance().postInit(this);
		Settings.getInstance().load();
		
		Uri uri = this.getIntent().getData();
        // A missing or non-numeric "id" parameter finds no game: the screen closes.
		int circuitID = -1;
		try{
			circuitID = Integer.parseInt(uri.getQueryParameter("id"));
		}catch(Exception e){}
		if (circuitID <= 0) {
			Toast.makeText(this, Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

        SearchDownloader downloader = new SearchDownloader();
		// The query is "@ID" followed by the number, so id 42 searches "@ID42"; the answer arrives
		// in setSearchResult.
		downloader.searchOnThread("@ID"+circuitID, this);
		
		setContentView(Settings.getLayoutId("jdp_wait"));

		wait = (ProgressBar) this.findViewById(Settings.getResourceId("jdp_waitbar"));		
	}

	@Override
	public void setSearchResult(final ArrayList<CircuitShort> result) {
		if (wait != null) wait.setVisibility(View.GONE);
		if (result == null)	
		{
			// server error
			Toast.makeText(this, Settings.getString("jdp_CantReachServer"), Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.size() == 0)
		{
			Toast.makeText(this, Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT).show();
			return;
		}
		final CircuitShort circuit = result.get(0);
		
		if (AppManager.getInstance().isFuret2())
		{ 
    		// Both views get no warnings, no player id and no bag object, so the map button is
    		// hidden.
    		setContentView(new GameViewF2(this, circuit, false, -1, null));
		}
		else
		{
			setContentView(new GameView(this, circuit, false, -1, null, false, "", -1));
		}

    }
}
