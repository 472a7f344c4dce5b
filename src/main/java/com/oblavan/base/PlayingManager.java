/*
 * Holds the state of the circuit being played and the activities involved, and starts play.
 * launchGame blocks re-entry through _launchingGame, which gameLaunched or the server-check
 * callback clears. _launchGame loads the circuit if needed and may wait for a server update check.
 * It then sets playedCircuit and playedCircuitShort, drops cached bitmaps and starts either
 * EngineActivity or SplashViewActivity from the portal activity. The chain-answer methods hide the
 * engine while a RiddleAnswer is active and show it again afterwards, and the remaining getters
 * pass playedCircuit to Settings or ReassembledImageFactory, so they depend on a launch having set
 * it.
 */
package com.oblavan.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.oblavan.base.components.ReassembledImageFactory;
import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.ObjectReportManager;
import com.oblavan.base.gamelogic.ProgressReportManager;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.utils.Files;
import com.oblavan.utils.JDPEventLogger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PlayingManager {
    private static final PlayingManager INSTANCE = new PlayingManager();

    /**
     * These activity references are public and assigned from outside this class; engineActivity
     * can be null, since _launchGame clears it.
     */
    public BagActivity bagActivity;
    public EngineActivity engineActivity;
    public RiddlesActivity riddlesActivity;
    public CircuitShort playedCircuitShort = null;
    public Circuit playedCircuit = null;
    public RiddleAnswer currentAnswer;
    /**
     * Non-null exactly while a chain answer is in progress, which is also while the engine is
     * hidden.
     */
    protected RiddleAnswer modeChainAnswser = null;
    /**
     * True from launchGame until gameLaunched or the server-check callback resets it; while it is
     * set, further launchGame calls return without doing anything.
     */
    protected boolean _launchingGame = false;
    /**
     * Both bitmaps are built lazily from playedCircuit and reset at every launch, so a previous
     * circuit's images are not reused.
     */
    protected Bitmap circuitListCellBackgroundImage = null;
    protected Bitmap circuitNavBarBackgroundImage = null;


    private PlayingManager() {}

    public static PlayingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Requires engineActivity to be non-null, because hide is called on it directly.
     */
    public void startChainAnswer(RiddleAnswer riddleAnswer){
        modeChainAnswser = riddleAnswer;
        engineActivity.hide();
    }

    public void stopChainAnswer () {
        modeChainAnswser = null;
        engineActivity.show();
    }

    public RiddleAnswer getChainAnswer() {
        return modeChainAnswser;
    }

    /**
     * Quitting an answer has the same effect as stopping the chain: the answer is cleared and the
     * engine is shown again.
     */
    public void userQuitAnswer() {
        stopChainAnswer();
    }

    /**
     * An owned and downloaded circuit is launched locally; otherwise a CircuitDownloader fetches
     * it, and completion is handed to the downloader.
     */
    public void launchGameFromGame(int id, String shortTitle, final CircuitDownloader.ResultCircuit completion) {
        if (Settings.getInstance().isCircuitOwnedAndDownloaded(id)) {
            if (AppManager.MODE_DIVERSITY_SCAN) {
                Settings.getInstance().setDynamicStartingCircuitId(id);
            }
            // The reference is copied because _launchGame may finish the engine and set the field
            // to null. The saved activity is then finished after launchGame returns, even when the
            // launch was deferred or ignored.
            EngineActivity engineActivity = this.engineActivity;
            launchGame(id, null, false);
            if (engineActivity != null) {
                engineActivity.finish();
            }
        } else {
            CircuitDownloader circuitDownloader = new CircuitDownloader(Settings.getInstance().applicationContext, id, shortTitle, 0,-1);
            circuitDownloader.asyncCircuitDownload(this.engineActivity, 1, completion);
        }
    }

    /**
     * Must run once the launched screen is up, or every later launchGame call is silently ignored.
     */
    public void gameLaunched() {
        _launchingGame = false;
    }
    public void launchGame(final int gameId, Circuit circuit, boolean firstLaunch)
    {
        if (_launchingGame) {
            return;
        }

        _launchingGame = true;
        _launchGame(gameId, circuit, firstLaunch);
    }

    /**
     * When no Circuit is passed, it is loaded from Settings by gameId.
     */
    private void _launchGame(int gameId, Circuit circuit, final boolean firstLaunch)
    {
        Circuit fullCircuit = circuit;
        if (fullCircuit == null){
            fullCircuit = Settings.getInstance().loadCircuit(gameId, Settings.getInstance().portalActivity);
        }

        // When play is blocked, a wait popup is shown and the server is asked for an update. The
        // callback re-reads playBlockedByServer on the same circuit object: it either blocks play
        // or calls _launchGame directly, bypassing the guard, and then clears _launchingGame.
        if (AppManager.BLOCK_PLAY_WHEN_CIRCUIT_DISABLED && fullCircuit.controller.playBlockedByServer) {
            PopupManager.getInstance().showWait(true);
            // A final copy is needed so the anonymous callback can capture the circuit.
            final Circuit finalFullCircuit = fullCircuit;
            WebSerivceManager.getInstance().circuitCheckUpdate(fullCircuit, new WebSerivceManager.CircuitUpdateCheckResult() {
                @Override
                public void circuitUpdateCheckResult(Circuit circuit) {
                    PopupManager.getInstance().showWait(false);
                    if (finalFullCircuit.controller.playBlockedByServer) {
                        AppManager.getInstance().blockPlay(false);
                    } else {
                        PlayingManager.getInstance()._launchGame(finalFullCircuit.ID, finalFullCircuit, firstLaunch);
                    }
                    _launchingGame = false;
                }
            });
            return;
        }

        // playedCircuit must be set before gameWillStart and before any bitmap getter runs,
        // because all of them read it.
        playedCircuit = fullCircuit;
        playedCircuitShort = new CircuitShort(fullCircuit);
        resetCircuitCache();
        playedCircuit.controller.gameWillStart();

        Intent myIntent = new Intent();
        // Example: on first launch with a single-game id of 12 and an empty openingImage, the
        // engine opens directly. The second branch also skips the splash when the flag is set and
        // no opening image exists. Otherwise SplashViewActivity starts with gameScreen=true.
        if (firstLaunch && AppManager.getInstance().getSingleGameID() > 0 && playedCircuit.openingImage.length() == 0) {
            //single game mode - no more portal
            JDPEventLogger.getInstance().addEvent("Start Engine from Settings");
            myIntent.setClass(Settings.getInstance().portalActivity, EngineActivity.class);
        } else if (AppManager.GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME && playedCircuit.openingImage.length() == 0) {
            //open engine if no splashscreen defined while mode GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME
            JDPEventLogger.getInstance().addEvent("Start Engine from Settings");
            myIntent.setClass(Settings.getInstance().portalActivity, EngineActivity.class);
        } else {
            myIntent.putExtra("gameScreen", true);
            JDPEventLogger.getInstance().addEvent("Start SplashView from Settings");
            myIntent.setClass(Settings.getInstance().portalActivity, SplashViewActivity.class);
        }
        if (engineActivity != null) {
            //on veut fermer l'engine courant
            engineActivity.finish();
            // Cleared so nothing keeps using the finished activity until the field is assigned
            // again.
            engineActivity = null;
        }

        //instantiate report managers before starting the activity
        ProgressReportManager.getInstance();
        ObjectReportManager.getInstance();

        Settings.getInstance().portalActivity.startActivity(myIntent);
        ProgressReportManager.getInstance();
    }

    /**
     * Uses the first readable file among the circuit's CSS files whose path ends with
     * embeddedqcm.css. Unreadable matches are skipped, and the app-wide style from Settings is
     * returned when nothing matches or no circuit is playing.
     */
    public String getHtmlEmbeddedQcmStyle(){
        if (playedCircuit != null) {
            for (File file : playedCircuit.controller.getCssFilesUrls()) {
                if (file.getPath().endsWith("embeddedqcm.css")) {
                    try {
                        return Files.getStringFromFile(file);
                    } catch (Exception e) {
                        //Ignore if not readable
                    }
                }
            }
        }
        return Settings.getInstance().getHtmlEmbeddedQcmStyle();
    }

    /**
     * Needs playedCircuit to be set. It returns true when a riddles screen exists and the riddle
     * is not locked, but the riddle is only shown 100 ms later: a Timer thread posts the work to
     * engineActivity's UI thread, so engineActivity must still be non-null then.
     */
    public Boolean showRiddle(int idRiddle){
        final CircuitRiddle riddle = playedCircuit.controller.getRiddleWithId(idRiddle);
        if (riddlesActivity != null && !riddlesActivity.getEngineFlipperFragment().checkRiddleLocked(riddle)) {
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    engineActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            engineActivity.selectRiddles(true);
                            riddlesActivity.getEngineFlipperFragment().showRiddle(riddle);

                        }
                    });
                }
            }, 100);
            return true;
        }
        return false;

    }
    private void resetCircuitCache() {
        circuitListCellBackgroundImage = null;
        circuitNavBarBackgroundImage = null;
    }
    /**
     * A null result from the factory is not cached, so each call asks the factory again until it
     * returns a bitmap.
     */
    public Bitmap getCircuitListCellBackgroundImage(){
        if (circuitListCellBackgroundImage == null) {
            circuitListCellBackgroundImage = ReassembledImageFactory.getInstance().getListCellBackgroundImage(playedCircuit);
        }
        return circuitListCellBackgroundImage;
    }

    /*circuit+navbar image*/

    public Bitmap getCircuitNavBarBackgroundImage(){
        if (circuitNavBarBackgroundImage == null) {
            circuitNavBarBackgroundImage = ReassembledImageFactory.getInstance().getNavBarBackgroundImage(playedCircuit);
        }
        return circuitNavBarBackgroundImage;
    }

    /*directories*/

    public File getCircuitBaseDirectory(){
        // This getter and those that follow pass playedCircuit straight to Settings, so before any
        // launch they pass null.
        return Settings.getInstance().getCircuitBaseDirectory(playedCircuit);
    }
    public void savePlayedCircuitProgress(){
        Settings.getInstance().saveCircuitProgress(playedCircuit);
    }

    public String getButtonDisabledImageProviderUrl(){
        return Settings.getInstance().getButtonDisabledImageProviderUrl(playedCircuit);
    }
    public String getButtonPressedImageProviderUrl(){
        return Settings.getInstance().getButtonPressedImageProviderUrl(playedCircuit);
    }
    public String getButtonNormalImageProviderUrl(){
        return Settings.getInstance().getButtonNormalImageProviderUrl(playedCircuit);
    }
    public Drawable getButtonDisabledImage(){
        return Settings.getInstance().getButtonDisabledImage(playedCircuit);
    }
    public Drawable getButtonPressedImage(){
        return Settings.getInstance().getButtonPressedImage(playedCircuit);
    }
    public Drawable getButtonNormalImage(){
        return Settings.getInstance().getButtonNormalImage(playedCircuit);
    }

    public Drawable getCurrentCircuitDrawable(String name){
        return Settings.getInstance().getCircuitDrawable(playedCircuit,name);
    }
    public String getCurrentCircuitTextFile(String name){
        return Settings.getInstance().getCircuitTextFile(playedCircuit,name);
    }
    public Drawable getBackgroundRow(){
        return Settings.getInstance().getBackgroundRow(playedCircuit);
    }

    public Drawable getBackgroundScreen1(){
        return Settings.getInstance().getBackgroundScreen1(playedCircuit);
    }
    public String getBackgroundScreen0ProviderUrl(){
        return Settings.getInstance().getBackgroundScreen0ProviderUrl(playedCircuit);
    }
    public Drawable getBackgroundScreen0(){
        return Settings.getInstance().getBackgroundScreen0(playedCircuit);
    }
    public File getFilesDirectory(){
        return Settings.getInstance().getFilesDirectory(playedCircuit);
    }
    public File getFilesDirectory(String name){
        return Settings.getInstance().getFilesDirectory(playedCircuit,name);
    }

}
