/*
 * Shows the games library in a view flipper. onCreate pushes a single game's page when a single
 * game ID is set, and otherwise the list of library games. The back key pops the top view, and a
 * LIBRARY_CHANGED broadcast refreshes the game list and game pages held in the flipper.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.utils.JDPEventLogger;

public class LibraryActivity extends PortalFlipperActivity
{
    public boolean back()
    {
        // Returns pop's result, which onKeyDown passes back for the back key.
        return pop(true);
    }
    @Override
    protected void registerReceiver()
    {
        super.registerReceiver();
        if (receiver==null)
        {
            receiver = new ActivityReceiver(this);
        }
        this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            // The back key is logged and handled by popping; other keys go to the superclass.
            JDPEventLogger.getInstance().addEvent("Back library");

            return this.back();
        }
        return super.onKeyDown(keyCode, event);
    }
    public void openOptionsMenu()
    {
        JDPEventLogger.getInstance().addEvent("Open options from library");
        Settings.getInstance().portalActivity.openOptionsMenu();
    }
    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Settings.getLayoutId("jdp_library"));
        flipper = (ViewFlipper)findViewById(Settings.getResourceId("jdp_libraryviewflipper"));

        // An ID above 0 selects the single-game page; 0 or less shows all library games.
        if (AppManager.getInstance().getSingleGameID()> 0)
        {
            GameView dcv = new GameView(this, Settings.getInstance().loadCircuitShort(AppManager.getInstance().getSingleGameID()), false, -1, null, true, "", -1);
            push(dcv, false);
        }
        else
        {
            push(new GamesView(this, Settings.getInstance().getLibraryShortCircuitsReverse(),false), false);
        }





    }
    public void libraryChanged()
    {
        // Refreshes each GamesView and GameView held in the flipper; the exact class comparison
        // skips subclasses of either.
        int childCount = flipper.getChildCount();
        for (int i=0; i< childCount; i++)
        {
            View child = flipper.getChildAt(i);
            if (child.getClass().equals(GamesView.class))
            {
                ((GamesView)child).updateMyGames();
            }
            if (child.getClass().equals(GameView.class))
            {
                ((GameView)child).updateUI();
            }
        }
    }
    @Override
    public void event(String name, Intent intent)
    {
        if (name.equals("com.oblavan.base.LIBRARY_CHANGED"))
        {
            libraryChanged();
        }
    }
}
