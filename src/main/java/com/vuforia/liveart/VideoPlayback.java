/*
 * Runs the augmented-reality screen for one riddle answer, driven by a game engine Core built from
 * the answer's description or from saved state. The static launch method checks the device, stores
 * the answer in PlayingManager.currentAnswer and starts this activity. onCreate then builds the
 * Vuforia session, the Core, the textures and the loading overlay. The session calls back the
 * tracker lifecycle methods and onInitARDone, which creates the GL view and renderer and starts a
 * 200 ms timer. The timer positions overlay images from the renderer's projected points and polls
 * Core for the game result, which onPause reports to the answer controller and finish saves as
 * JSON state.
 */
package com.vuforia.liveart;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.oblavan.argame.engine.ActionInstanceDef;
import com.oblavan.argame.engine.Core;
import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.PopupManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.audio.AudioPlayerManager;
import com.oblavan.base.components.audio.AudioPlayerManagerListener;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.FuretMisc;
import com.oblavan.furetutils.M;
import com.oblavan.furetutils.Point2D;
import com.oblavan.utils.Files;
import com.oblavan.utils.JDPEventLogger;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.Matrix34F;
import com.vuforia.ObjectTracker;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;
import com.vuforia.Vuforia;
import com.vuforia.application.SampleApplicationControl;
import com.vuforia.application.SampleApplicationException;
import com.vuforia.application.SampleApplicationSession;
import com.vuforia.utils.LoadingDialogHandler;
import com.vuforia.utils.SampleApplicationGLView;
import com.vuforia.utils.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.acra.ErrorReporter;

/**
 * Vuforia session callbacks, sound-end callbacks, circuit download results and the user-quit
 * action all arrive on this one activity. The fields over, core and mRenderer are shared by the
 * timer, the lifecycle methods and the close button.
 */
public class VideoPlayback extends Activity implements SampleApplicationControl, AudioPlayerManagerListener, CircuitDownloader.ResultCircuit, ExtendedActivity.JDPUserActions
{
    private static final String LOGTAG = "VideoPlayback";
    
    /**
     * Tells the playing manager that the user quit the answer before finishing, so this path
     * differs from the plain finish() used by the close button after a win.
     */
    @Override
    public void userActionExit()
    {
        PlayingManager.getInstance().userQuitAnswer();
        finish();
    }

    /**
     * Passing null excludes no helper, so every video is paused before the exit path runs.
     */
    @Override
    public void onBackPressed()
    {
        pauseAll(null);
        userActionExit();
    }

    /**
     * Created in goOnAfterPermission with the withoutAR flag. Its initAR call drives the
     * doInit/doLoad/doStart callbacks below and finally onInitARDone.
     */
    SampleApplicationSession vuforiaAppSession;

    private SampleApplicationGLView mGlView;
    
    /**
     * Stays null until onInitARDone succeeds and calls initApplicationAR. The gesture handlers,
     * timer and pause/destroy code check for null so that input or lifecycle events before then do
     * nothing.
     */
    private VideoPlaybackRenderer mRenderer;
    
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;

    /**
     * canLaunch refuses to start when this returns false, because the native tracking library is
     * only run on ARM CPUs here.
     */
    protected static boolean cpuSupported()
    {
        return FuretMisc.isCpuArm();
    }

    /**
     * Bounds the loop in initApplicationAR that zeroes the renderer's targetPositiveDimensions
     * entries, so that array must hold at least this many elements.
     */
    public static final int NUM_TARGETS_MAX = 32;

    /**
     * Created, loaded and activated in doLoadTrackersData, then deactivated, destroyed and reset
     * to null in doUnloadTrackersData.
     */
    DataSet dataSetStonesAndChips = null;

    private boolean mFlash = false;
    private boolean mContAutofocus = false;
    private boolean mExtendedTracking = false;
    private boolean mPlayFullscreenVideo = false;
    
    private View mFlashOptionView;
    
    private RelativeLayout mUILayout;

    /**
     * Message 1 shows the loading indicator (sent from startLoadingAnimation) and message 0 hides
     * it (sent from onInitARDone).
     */
    private LoadingDialogHandler loadingDialogHandler = new LoadingDialogHandler(this);
    
    /**
     * When true, onResume requests landscape then portrait to force the orientation request
     * through again.
     */
    boolean mIsDroidDevice = false;
    /**
     * Set only at the end of a successful onInitARDone.
     */
    boolean mIsInitialized = false;
    
    /**
     * Checks run in order and the first failure returns false with a log line under the tag "RA":
     * OpenGL ES version, then CPU support, then (only in AR mode) camera availability.
     * reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0.
     */
    public static boolean canLaunch(boolean withoutARMode)
    {
        // Is the OpenGL ES 2.0 supported by the device ?
        boolean supportsEs2 = false;
        ActivityManager activityManager = (ActivityManager) PlayingManager.getInstance().engineActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        supportsEs2 = (configurationInfo.reqGlEsVersion >= 0x20000);
        if (!supportsEs2)
        {
            Log.d("RA","canLaunch return false (supportsEs2=false) configurationInfo.reqGlEsVersion="+configurationInfo.reqGlEsVersion);
            return false;
        }
        
        // Is our native library currently supported ?
        if (!cpuSupported())
        {
            Log.d("RA","canLaunch return false (cpu is not supported)");
            return false;
        }
        
        // the camera is only needed when running with AR
        if (!withoutARMode)
        {
            // Sorry, we can't launch :(
            if (!AppManager.getInstance().isCameraAvailable())
            {
                Log.d("RA","canLaunch return false (camera is not available)");
                return false;
            }
        }
        
        // Found no reason to prevent launch
        return true;
    }
    
    
    /**
     * On refusal it shows the hardware warning and records a user quit, so the answer is left as
     * if abandoned. Otherwise the two flags travel as intent extras that onCreate reads back. The
     * answer object itself goes through PlayingManager.currentAnswer, set before startActivity so
     * goOnAfterPermission finds it.
     */
    public static void launch(RiddleAnswer ra, boolean bvalidate,boolean bwithoutAR)
    {
        if (!canLaunch(bwithoutAR))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
            
            builder.setTitle("");
            builder.setMessage(Settings.getString("jdp_WarningRAHardware"));
            builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            
            builder.show();
            PlayingManager.getInstance().userQuitAnswer();
        }
        else
        {
            Intent intent = new Intent();

            // Without camera permission the permission-request activity is started instead,
            // receiving the same extras.
            if (PlayingManager.getInstance().engineActivity.permissionsManager.hasAlreadyCameraPermission()==true)
                intent.setClass(PlayingManager.getInstance().engineActivity, VideoPlayback.class);
            else
                intent.setClass(PlayingManager.getInstance().engineActivity, VideoPlaybackAuthoriz.class);
            
            Bundle b = new Bundle();
            b.putBoolean("validate", bvalidate);
            b.putBoolean("withoutAR", bwithoutAR);
            
            intent.putExtras(b);
            
            PlayingManager.getInstance().currentAnswer = ra;
            
            JDPEventLogger.getInstance().addEvent("Start VideoPlayback");
            PlayingManager.getInstance().engineActivity.startActivity(intent);
        }
    }
    
    
    /**
     * Assigned in goOnAfterPermission; onActivityResult uses it to re-lock portrait orientation.
     */
    Activity mActivity;
    Button close;
    
    protected boolean acquired = false;
    /**
     * Replaced by doLoadTrackersData: each name attribute in the data set file maps to its order
     * of appearance, and the empty name maps to -2.
     */
    protected HashMap<String,Integer> targetIndexesByName = new HashMap<String,Integer>();
    /**
     * Built lazily by getWithoutARTargetSize from withoutARTargetSize2D, which initFromAnswer
     * fills only in no-AR mode.
     */
    protected Vec2F withoutARTargetSize = null;
    protected Point2D withoutARTargetSize2D = null;
    
    /**
     * Converts the double-based point to a float Vec2F on the first call and caches it. It returns
     * null when not in no-AR mode or when the controller gave no size.
     */
    @Override
    public Vec2F getWithoutARTargetSize()
    {
        if (withoutARTargetSize==null && withoutARTargetSize2D!=null)
            withoutARTargetSize = new Vec2F((float)withoutARTargetSize2D.x,(float)withoutARTargetSize2D.y);
        return withoutARTargetSize;
    }
    
    /**
     * Built by initFromAnswer. The timer polls it for the result, finish exports it, and the
     * overlay methods look up action definitions in it.
     */
    public Core core = null;

    /**
     * Read from the launch extras. When false, onPause never reports a right or wrong answer,
     * whatever the game result.
     */
    protected boolean validate = true;
    
    protected boolean withoutAR = false;
    
    /**
     * Index layout handed to the renderer: 0 to 6 are fixed UI images, the Core's textures follow
     * from 7, and the rest are padded with the empty image.
     */
    private Vector<Texture> mTextures; 
    
    /**
     * Picks the Core description by priority: AR_CHECK answers get a generated scene, answers with
     * saved controller state resume from it, and others use description 0. displaySymbol is false
     * only when resuming from saved state.
     */
    protected void initFromAnswer(RiddleAnswer ra)
    {
        if (withoutAR)
            withoutARTargetSize2D = ra.controller.getWithoutARTargetSize();
        
        String s;
        boolean displaySymbol = true;
        if (ra.type == RiddleAnswer.ANSWER_TYPE_AR_CHECK)
        {
            s = ra.controller.getDescriptionFromIndex(0);   // picture
            ra.controller.getDescriptionFromIndex(1);
            ra.controller.getDescriptionFromIndex(2);
            // Generated scene: one zone covering all of target 0 in normalised coordinates (0,0 to
            // 1,1), an IMAGE action showing the picture with FIT scaling, and an AUTO event. That
            // event starts the image and ends with eventWIN, which runs the WIN action.
            s = "{ "+
                "\"zones\":["+
                "{\"id\":\"zonefull\", \"target_index\":0 , \"rect\":{ \"tlx\":0,\"tly\":0 , \"brx\":1.0,\"bry\":1.0}}"+
                "] ,"+
                " \"actions\":[ "+
                " {\"id\":\"showimage\",\"zone_id\":\"zonefull\",\"type\":\"IMAGE\",\"scale_type\":\"FIT\",\"asset\":\""+s+"\"},"+
                "{\"id\":\"actionWIN\",\"type\":\"WIN\"}"+
                "]," +
                "\"events\":[ " +
                " {\"id\":\"autoshowimage\",\"trigger\":\"AUTO\",\"start_actions\":[ {\"action_id\":\"showimage\" , \"end_events\":[\"eventWIN\"]} ]},"+
                "{\"id\":\"eventWIN\",\"start_actions\":[\"actionWIN\"]}"+
                "] }";
            displaySymbol = true;
        }
        else if (ra.controller.state!=null && ra.controller.state.length()>0)
        {
            // This is the JSON that finish() stores via core.exportToJsonString, so reopening the
            // answer restores the earlier progress.
            s = ra.controller.state;
            displaySymbol = false;
        }
        else
            s = ra.controller.getDescriptionFromIndex(0);   // default descriptions
        
        core = new Core(s,displaySymbol);
        // For each action linked to another riddle that the circuit already marks concluded, the
        // challenge points are applied to the action's end event and the challenge is closed. This
        // pairs with launchARChallenge in startChallenge, which passes the same riddle,
        // circuit-riddle and answer ids.
        ArrayList<ActionInstanceDef> alAID = core.getRiddleActionInstanceDefList();
        for(ActionInstanceDef a : alAID)
        {
            CircuitRiddle r2 = ra.circuitRiddle.circuit.controller.getRiddleWithId(a.getActionDef().getRiddleId());
            if (r2.controller.isConcluded())
            {
                int points = ra.circuitRiddle.circuit.controller.getARChallengePointsForRiddleId(r2.ID);
                core.pointsExecuteAndEndEvent(a,points);
                ra.circuitRiddle.circuit.controller.closeARChallenge(r2.ID,ra.circuitRiddle.ID,ra.ID);
            }
        }
        
        // load textures
        loadTextures();
    }
    
    
    // load textures
    protected void loadTextures()
    {
        // Order matters because the renderer receives this list by position. For example, with 3
        // Core textures the assets land at indices 7, 8 and 9, and indices 10 to 99 hold the empty
        // image, giving 100 entries. With more than 93 Core textures no padding is added and the
        // list grows past 100.
        mTextures = new Vector<Texture>();
        mTextures.add(Texture.loadTextureFromApk("jdp_play.png", getAssets()));
        mTextures.add(Texture.loadTextureFromApk("jdp_busy.png", getAssets()));
        mTextures.add(Texture.loadTextureFromApk("jdp_error.png", getAssets()));
        mTextures.add(Texture.loadTextureFromApk("jdp_paused.png", getAssets()));
        mTextures.add(Texture.loadTextureFromApk("JDPgreenclick.png", getAssets()));
        mTextures.add(Texture.loadTextureFromApk("JDPredclick.png", getAssets()));
        mTextures.add(Texture.loadTextureFromApk("JDPempty.png", getAssets()));
        
        int i = mTextures.size();
        ArrayList<String> al = core.getTextures();
        for(String s : al)
        {
            // Core texture names are resolved to absolute paths through the playing manager's
            // files directory, not the APK assets.
            mTextures.add(Texture.loadTextureFromAbsolutePath(PlayingManager.getInstance().getFilesDirectory(s).getPath(), s));
            i++;
        }

        // fill up with empty textures until 100
        for(;i<100;i++)
            mTextures.add(Texture.loadTextureFromApk("JDPempty.png", getAssets()));
    }
    

    // Called when the activity first starts or the user navigates back
    // to an activity.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any exception during setup, including a launch without extras (b would be null), ends
        // the answer as a user quit. It is then reported silently to ACRA and a hardware warning
        // is shown on the engine activity.
        Log.d(LOGTAG, "onCreate");
        try
        {
            super.onCreate(savedInstanceState);
            Bundle b = getIntent().getExtras();
            validate = b.getBoolean("validate");
            withoutAR = b.getBoolean("withoutAR");
            
            // Android requires requestWindowFeature before any content is added, so this must stay
            // ahead of goOnAfterPermission, which adds the overlay view.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setBackgroundColor(0xff000000);
            goOnAfterPermission();
        }
        catch(Exception e)
        {
            userActionExit();

            e.printStackTrace();
            ErrorReporter.getInstance().handleSilentException(e);
            PopupManager.getInstance().info(PlayingManager.getInstance().engineActivity, null, Settings.getString("jdp_WarningRAHardware"), null);
        }
    }

    /**
     * Order matters: initFromAnswer needs PlayingManager.currentAnswer set by launch and fills
     * mTextures before initAR. The overlay exists before initAR so onInitARDone can bring it to
     * the front. initAR completes asynchronously through onInitARDone.
     */
    protected void goOnAfterPermission()
    {
        vuforiaAppSession = new SampleApplicationSession(this, withoutAR);
        mActivity  = this;
        
        initFromAnswer(PlayingManager.getInstance().currentAnswer);
        
        startLoadingAnimation();

        vuforiaAppSession.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Do some initializations
        
        mGestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() 
        {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
            {
                // Scroll distances go to the renderer unchanged; a scroll before the renderer
                // exists is consumed and ignored.
                if (mRenderer != null)
                {
                    mRenderer.scroll(distanceX, distanceY);
                }
                return true;
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps pass raw view coordinates to the renderer, which decides what was hit.
                if (mRenderer != null)
                {
                    mRenderer.manageTap(e.getX(),e.getY());
                }
                return true;
            }
        });
        
        mScaleGestureDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            private PointF focus = new PointF();
            
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                focus.x = detector.getFocusX();
                focus.y = detector.getFocusY();
                return true;
            }
            
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The factor is relative to the previous scale event, so 1.1 means the pinch span
                // grew by 10% since the last call.
                float scale = detector.getScaleFactor();
                
                // As in the scroll and tap handlers, a pinch before AR initialisation finishes is
                // ignored.
                if (mRenderer != null)
                    mRenderer.zoomScaleFactor(scale);
                return true;
            }
        });
    }
    
    // Called when the activity will start interacting with the user.
        @Override
        protected void onResume()
        {
            // The timer is restarted here only if the renderer already exists. On the first start
            // it is posted by initApplicationAR instead.
            Log.d(LOGTAG, "onResume");
            super.onResume();
            
            if (mIsDroidDevice)
            {
                // force the orientation to be requested again
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            
            // Resumes the camera and tracking; the GL view is shown again only once it exists.
            vuforiaAppSession.onResume();
            
            if (mGlView != null)
            {
                mGlView.setVisibility(View.VISIBLE);
                mGlView.onResume();
            }
            
            if (mRenderer!=null)
                timerHandler.postDelayed(timerRunnable,100);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) 
        {
            // Request code 1 re-locks portrait orientation whatever the result.
            if (requestCode == 1)
            {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (resultCode == RESULT_OK)
                {
                    data.getStringExtra("movieName");
                }
            }
        }


        @Override
        public void onConfigurationChanged(Configuration config)
        {
            Log.d(LOGTAG, "onConfigurationChanged");
            super.onConfigurationChanged(config);
            
            // Lets the session react to rotation or screen-size changes.
            vuforiaAppSession.onConfigurationChanged();
        }


        // Called when the system is about to start resuming a previous activity.
        @Override
        protected void onPause()
        {
            // Stops both handler loops so no callback touches the views while paused. It then
            // releases all video helpers, reports the game result and pauses AR last.
            Log.d(LOGTAG, "onPause");
            super.onPause();
            
            cameraFocusHandler.removeCallbacks(cameraFocusRunnable);
            timerHandler.removeCallbacks(timerRunnable);
            
            if (mGlView != null)
            {
                mGlView.setVisibility(View.INVISIBLE);
                mGlView.onPause();
            }
            
            pauseAll(null);
            
            if (mRenderer!=null)
            {
                // Every helper is deinitialised and the map emptied, so no video player survives a
                // pause.
                for(String s : mRenderer.videoPlayerHelpers.keySet())
                {
                    mRenderer.videoPlayerHelpers.get(s).deinit();
                }
                mRenderer.videoPlayerHelpers.clear();
            }
            
            // The result is reported only in validating mode, once the game is decided and while
            // the answer is still open. A positive over counts as a right answer and a negative
            // one as a wrong answer with a popup.
            if (validate && over!=0 && PlayingManager.getInstance().currentAnswer!=null && PlayingManager.getInstance().currentAnswer.controller.isOpened())
            {
                if (over>0)
                {
                    PlayingManager.getInstance().currentAnswer.controller.rightAnswer(PlayingManager.getInstance().engineActivity, true, false, 1, true);
                }
                else
                {
                    PlayingManager.getInstance().currentAnswer.controller.wrongAnswer(PlayingManager.getInstance().engineActivity, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, 2, null);
                }
            }
            
            if (mFlashOptionView != null && mFlash)
            {
                // The flash option view is a Switch from API 17 onwards and a CheckBox before, so
                // the cast must follow the same version test.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Switch flashToggle = (Switch) mFlashOptionView;
                    flashToggle.setChecked(false);

                } else
                {
                    CheckBox flashCheckBox = (CheckBox) mFlashOptionView;
                    flashCheckBox.setChecked(false);

                }
            }
            
            // AR is paused after the result and UI handling so the camera stops last.
            vuforiaAppSession.pauseAR();
        }


        /**
         * Saves the Core's JSON into the answer controller so the next initFromAnswer resumes from
         * it. Any exception (for example a null core or no current answer) is swallowed, and the
         * activity still finishes.
         */
        @Override
        public void finish()
        {
            {
                try
                {
                    PlayingManager.getInstance().currentAnswer.controller.state = core.exportToJsonString();
                }
                catch(Exception e)
                {
                    
                }
                super.finish();
            }
        }
        
        
        // The final call you receive before your activity is destroyed.
        @Override
        protected void onDestroy()
        {
            // Exceptions are only printed, so a failure here (for example mTextures being null
            // after a failed setup) still lets the activity be destroyed.
            Log.d(LOGTAG, "onDestroy");
        try
        {
            super.onDestroy();
            
            if (mRenderer!=null)
            {
                for(String s : mRenderer.videoPlayerHelpers.keySet())
                {
                    mRenderer.videoPlayerHelpers.get(s).deinit();
                }
                mRenderer.videoPlayerHelpers.clear();
            }
            
            // Stops AR, which runs the tracker stop, unload and deinit callbacks below.
            vuforiaAppSession.stopAR();
            
            mTextures.clear();
            mTextures = null;
            System.gc();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        }

    /**
     * Compares by reference, so only the given helper keeps playing; null pauses every helper.
     */
    public void pauseAll(VideoPlayerHelper except)
    {
        if (mRenderer!=null)
        {
            for(String s : mRenderer.videoPlayerHelpers.keySet())
            {
                VideoPlayerHelper vph = mRenderer.videoPlayerHelpers.get(s);
                if (vph!=except)
                    vph.pause();
            }
        }
        
    }
    
    /**
     * Builds the overlay above the camera view with a black background, which onInitARDone later
     * makes transparent. It also adds the bottom-centred close button. On click, a won game (over
     * > 0) finishes without recording a quit, while an undecided or lost game exits through
     * userActionExit.
     */
    private void startLoadingAnimation()
    {
        // Inflates the Overlay Layout to be displayed above the Camera View
        LayoutInflater inflater = LayoutInflater.from(this);
        mUILayout = (RelativeLayout) inflater.inflate(Settings.getLayoutId("jdp_camera_overlay"), null, false);
        
        mUILayout.setVisibility(View.VISIBLE);
        mUILayout.setBackgroundColor(Color.BLACK);
        
        // Gets a reference to the loading dialog
        loadingDialogHandler.mLoadingDialogContainer = mUILayout.findViewById(Settings.getResourceId("jdp_loading_indicator"));
        
        // Shows the loading indicator at start
        loadingDialogHandler.sendEmptyMessage(1);
        
        addContentView(mUILayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        close = new Button(this);
        close.setText(Settings.getString("jdp_Close"));
        close.setTextColor(0xffffffff);
        RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(M.d(122), M.d(42));
        rel_btn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rel_btn.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rel_btn.setMargins(M.d(10), M.d(10), M.d(10), M.d(10));
        mUILayout.addView(close, rel_btn);
        close.setOnClickListener(new View.OnClickListener()
        {
           @Override
           public void onClick(View v)
           {
               // Covers the screen in black before leaving so the camera view is not seen during
               // the exit.
               hideBlackBeforeFinish();
               // on failure, quit the answer
               if (over>0)
                finish();
               else
                userActionExit();
           }
        });
        
        UpdateCloseButton();
    }

    /**
     * Adds a full-screen black view on top of every existing content view.
     */
    protected void hideBlackBeforeFinish()
    {
        View view = new View(this);
        view.setVisibility(View.VISIBLE);
        view.setBackgroundColor(Color.BLACK);
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Overlay images keyed by action id. checkDrawable is keyed by asset id, so actions showing
     * the same asset share one Drawable.
     */
    protected HashMap<String,View> checkViews = new HashMap<String,View>();
    protected HashMap<String,Drawable> checkDrawable = new HashMap<String,Drawable>();
    protected HashMap<String,View> fullScreenViews = new HashMap<String,View>();
    
    /**
     * Creates the view on first request, using the first texture the action displays at the
     * action's width and height. The huge negative margins keep it off screen until
     * updateCheckViews gives it a real position.
     */
    protected View getCheckView(String actionId)
    {
        View result = checkViews.get(actionId);
        if (result==null)
        {
            ActionInstanceDef a = core.getActionInstanceDef(actionId);
            String assetId = a.getTexturesToDisplay().get(0);
            Drawable d = checkDrawable.get(assetId);
            if (d==null)
            {
                d = Settings.getInstance().getCircuitDrawable(PlayingManager.getInstance().playedCircuit,assetId);
                checkDrawable.put(assetId, d);
            }
            
            
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(d);
            
            RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(M.d(a.getActionDef().getWidth()), M.d(a.getActionDef().getHeight()));
            // start off screen until the first position update
            {
                rel_btn.leftMargin = -1000000;
                rel_btn.rightMargin = -1000000;
            }
            mUILayout.addView(iv, rel_btn);
            result = iv;
            checkViews.put(actionId,iv);
        }
        return result;
    }
    
    // update the checks positions
    public void updateCheckViews(HashMap<String,Vec3F> checkPositions)
    {
        // init all of them with visibility gone
        for(String s : checkViews.keySet())
        {
            View v = checkViews.get(s);
            v.setVisibility(View.GONE);
        }
        
        // then update the visibility and position
        for(String s : checkPositions.keySet())
        {
            View v = getCheckView(s);
            Vec3F pos = checkPositions.get(s);
            
            ActionInstanceDef a = core.getActionInstanceDef(s);
            if (a!=null)
            {
                // The pose comes from the target that the action's zone is attached to, so the 3D
                // point is projected relative to that target.
                Matrix34F poseMatrix = mRenderer.poseMatrix[a.getZoneDef().target_index];
                Vec2F pos2D = getScreenPoint(pos,poseMatrix);

                RelativeLayout.LayoutParams rel_btn = (RelativeLayout.LayoutParams)v.getLayoutParams();
                rel_btn.leftMargin = (int)(pos2D.getData()[0]-v.getWidth()*0.5f);
                rel_btn.topMargin = (int)(pos2D.getData()[1]-v.getHeight()*0.5f);
                v.setLayoutParams(rel_btn);
                v.setVisibility(View.VISIBLE);
            }
            else
            {
                // Actions that Core no longer knows lose their view, which is also dropped from
                // the cache.
                ViewGroup vg = (ViewGroup)v.getParent();
                vg.removeView(v);
                checkViews.remove(s);
            }
        }
    }
    
    /**
     * Game result from Core: 0 undecided, positive won, negative lost. The timer copies it once
     * when it first becomes non-zero and never polls again.
     */
    protected int over = 0;

    /**
     * Resets the label to the default first, so a missing custom resource leaves the plain close
     * text. Undecided shows the bad background at half opacity with the red label. Won shows the
     * good background with the green label, and lost shows the bad background with the red label,
     * both fully opaque.
     */
    protected void UpdateCloseButton()
    {
        close.setText(Settings.getString("jdp_Close"));
        if (over==0)
        {
            close.setBackgroundResource(Settings.getDrawableId("jdp_button_ra_bad"));
            close.setAlpha(0.5f);
            if (Settings.isStringResourceExists("jdp_AdvancedARQuitButtonRed"))
                close.setText(Settings.getString("jdp_AdvancedARQuitButtonRed"));
        }
        else
        {
            close.setAlpha(1);
            if (over>0)
            {
                close.setBackgroundResource(Settings.getDrawableId("jdp_button_ra_good"));
                if (Settings.isStringResourceExists("jdp_AdvancedARQuitButtonGreen"))
                    close.setText(Settings.getString("jdp_AdvancedARQuitButtonGreen"));
            }
            else
            {
                close.setBackgroundResource(Settings.getDrawableId("jdp_button_ra_bad"));
                if (Settings.isStringResourceExists("jdp_AdvancedARQuitButtonRed"))
                    close.setText(Settings.getString("jdp_AdvancedARQuitButtonRed"));
            }
        }
    }

    
    // looper to update checks and game over state
    Handler
        timerHandler = new Handler();
    /**
     * First run 100 ms after start or resume, then every 200 ms through self-reposting until
     * onPause removes it. The renderer's coreDataAccessLock is held while reading checkPositions
     * so the map is not read while the renderer holds the same lock.
     */
    Runnable
        timerRunnable = new Runnable()
    {
        
        @Override
        public void run()
        {
            if (mRenderer!=null)
            {
                mRenderer.coreDataAccessLock.lock();
                updateCheckViews(mRenderer.checkPositions);
                mRenderer.coreDataAccessLock.unlock();
            }
            
            if (over==0)
            {
                // Polling stops once a result appears, so later Core changes do not alter over or
                // the button.
                over = core.getOver();
                if (over!=0)
                {
                    UpdateCloseButton();
                }
            }
            
            // and loop
            timerHandler.postDelayed(this,200);
        }
    };

    // looper to update camera focus
    Handler
        cameraFocusHandler = new Handler();
    /**
     * Runs once per posting, scheduled 2 seconds after onVuforiaStarted and cancelled in onPause.
     */
    Runnable
        cameraFocusRunnable = new Runnable()
    {
        
        @Override
        public void run()
        { 
            {
                // set the focus mode to continuous-auto, if supported,
                // else fall back to the other modes
                
                if(!CameraDevice.getInstance().setFocusMode(2))
                {
                    if(!CameraDevice.getInstance().setFocusMode(1))
                        CameraDevice.getInstance().setFocusMode(0);
                }
            }
        }
    };

    /**
     * Shows the text with a single OK button that only dismisses the dialog.
     */
    public void showPopup(String def)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(def);
        builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        
        builder.show();
    }
    
    /**
     * A null text falls back to the default confirmation string, and an empty string launches the
     * challenge at once with no dialog. Otherwise the user must confirm. Either way the riddle is
     * launched through the circuit controller and this answer is exited; initFromAnswer later
     * closes it when concluded.
     */
    public void startChallenge(ActionInstanceDef a)
    {
        String challenge = a.getActionDef().getText();
        String popupText = challenge;
        if (popupText==null)
            popupText = Settings.getString("jdp_ConfirmAdvancedARChallenge");
        final int goRiddleId = a.getActionDef().getRiddleId();
        if (popupText.equals(""))
        {
            PlayingManager.getInstance().playedCircuit.controller.launchARChallenge(goRiddleId,PlayingManager.getInstance().currentAnswer.circuitRiddle.ID,PlayingManager.getInstance().currentAnswer.ID);
            userActionExit();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setMessage(popupText);
            builder.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    PlayingManager.getInstance().playedCircuit.controller.launchARChallenge(goRiddleId,PlayingManager.getInstance().currentAnswer.circuitRiddle.ID,PlayingManager.getInstance().currentAnswer.ID);
                    userActionExit();
                }
            });
            
            builder.show();
        }
    }
    
    /**
     * A null or empty text launches the circuit directly; any other text is shown as a
     * confirmation with Cancel and OK.
     */
    public void startCircuit(ActionInstanceDef a)
    {
        String circuitText = a.getActionDef().getText();
        final int goCircuitId = a.getActionDef().getCircuitId();
        if (circuitText==null || circuitText.length()==0)
        {
            launchCircuit(goCircuitId);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setMessage(circuitText);
            builder.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    launchCircuit(goCircuitId);
                }
            });
            
            builder.show();
        }
    }

    /**
     * The answer is exited before the new game starts. This activity is passed along and, as a
     * CircuitDownloader.ResultCircuit, can receive the outcome in resultCircuit.
     */
    protected void launchCircuit(int goCircuitId)
    {
        userActionExit();
        PlayingManager.getInstance().launchGameFromGame(goCircuitId, null, this);
    }
    
    /**
     * Always exits this answer. With a circuit it broadcasts a library change and launches that
     * circuit. The engine activity is read before launchGame, and that instance is the one
     * finished afterwards.
     */
    @Override
    public void resultCircuit(Circuit circuit)
    {
        userActionExit();
        if (circuit!=null)
        {
            Intent intent = new Intent();
            intent.setAction("com.oblavan.base.LIBRARY_CHANGED");
            sendBroadcast(intent);
            EngineActivity a = PlayingManager.getInstance().engineActivity;
            PlayingManager.getInstance().launchGame(circuit.ID, null, false);
            if (a!=null)
                a.finish();
        }
    }
    
    /**
     * Hides first, then shows, so an action in both lists ends up shown as a new view. An action
     * already shown is left untouched. Crop scaling becomes CENTER_CROP, fit becomes FIT_CENTER,
     * and anything else stretches with FIT_XY.
     */
    public void showFullScreenImages(ArrayList<ActionInstanceDef> toShow, ArrayList<ActionInstanceDef> toHide)
    {
        // first remove the ones we must hide now
        if (toHide!=null)
        {
            for(ActionInstanceDef aid : toHide)
            {
                View v = fullScreenViews.get(aid.getActionId());
                if (v!=null)
                {
                    ViewGroup vg = (ViewGroup)v.getParent();
                    if (vg!=null)
                        vg.removeView(v);
                    fullScreenViews.remove(aid.getActionId());
                }
            }
        }
        // then create the ones we must display now
        if (toShow!=null)
        {
            for(ActionInstanceDef aid : toShow)
            {
                View v = fullScreenViews.get(aid.getActionId());
                if (v==null)
                {
                    String assetId = aid.getTexturesToDisplay().get(0);
                    Drawable d = Settings.getInstance().getCircuitDrawable(PlayingManager.getInstance().playedCircuit,assetId);
                    
                    ImageView iv = new ImageView(this);
                    iv.setImageDrawable(d);
                    
                    RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    {
                        rel_btn.addRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    if (aid.getActionDef().isScaleTypeCrop())
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    else
                    if (aid.getActionDef().isScaleTypeFit())
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    mUILayout.addView(iv, rel_btn);
                    fullScreenViews.put(aid.getActionId(),iv);
                }
            }
        }
    }

    /**
     * The one sound action whose end Core is waiting for; null when none.
     */
    ActionInstanceDef playinSoundActionInstance = null;
    
    /**
     * The previous sound's action is reported done to Core before being replaced, so soundOver
     * reports only the newest one. Each call creates its own player with this activity as
     * listener. The last argument is true when the action has no icons or no user interactions.
     */
    public void playSound(ActionInstanceDef aid)
    {
        if (playinSoundActionInstance!=null)
        {
            core.doneWaitEnd(playinSoundActionInstance);
        }
        playinSoundActionInstance = aid;
        AudioPlayerManager apm = new AudioPlayerManager(true);
        apm.audioPlayerManagerListener = this;
        apm.playSound(aid.getActionDef().getAsset(), this, false, aid.getActionDef().getShowIcons()==0 || aid.getActionDef().getUserInteractions()==0);
    }
    
    /**
     * Clears the field after reporting, so a repeated callback does not end the same action twice.
     */
    @Override
    public void soundOver()
    {
        if (playinSoundActionInstance!=null)
        {
            core.doneWaitEnd(playinSoundActionInstance);
            playinSoundActionInstance = null;
        }
    }
    
    /**
     * Projects a point given in target space first to camera-image pixels using the target pose,
     * then to screen pixels.
     */
    public Vec2F getScreenPoint(Vec3F vec, Matrix34F poseMatrix)
    {
        Vec2F point2D = getCameraPoint(vec, poseMatrix);
        Vec2F point2D2 = cameraPointToScreenPoint(point2D);
        
        return point2D2;
    }

    /**
     * The offsets centre the video background on screen and add its configured position (the y
     * position is subtracted). In portrait the camera image is rotated. For a 1280x720 video mode
     * on a 1080x1920 background filling the screen, camera point (640, 360) maps to x = (720 -
     * 360) * 1080 / 720 = 540 and y = 640 * 1920 / 1280 = 960. In landscape, a 1280x720 mode on a
     * 1920x1080 screen maps the same point to (960, 540).
     */
    public Vec2F cameraPointToScreenPoint(Vec2F cameraPoint)
    {
        // default video mode
        VideoMode vm = CameraDevice.getInstance().getVideoMode(-1);
        
        VideoBackgroundConfig config = Renderer.getInstance().getVideoBackgroundConfig();

        int xOffset = (int) (((int) vuforiaAppSession.getScreenWidth() - config.getSize().getData()[0]) / 2.0f + config.getPosition().getData()[0]);
        int yOffset = (int) (((int) vuforiaAppSession.getScreenHeight() - config.getSize().getData()[1]) / 2.0f - (config.getPosition().getData()[1]));

        if (vuforiaAppSession.isPortrait())
        {

            float x = (float) ((int) (vm.getHeight() - cameraPoint.getData()[1]) * config.getSize().getData()[0]) / (float) vm.getHeight() + xOffset;
            float y = (float) ((int) cameraPoint.getData()[0] * config.getSize().getData()[1]) / (float) vm.getWidth() + yOffset;
     
            return new Vec2F(x, y);
        }
        
        else
        {
            float x = cameraPoint.getData()[0] * config.getSize().getData()[0] / (float) vm.getWidth() + xOffset;
            float y = cameraPoint.getData()[1] * config.getSize().getData()[1] / (float) vm.getHeight() + yOffset;
        
            return new Vec2F(x, y);
        }
    }


        /**
         * Uses the camera calibration last stored by the renderer in a static field, so
         * projections depend on the renderer having run at least one frame.
         */
        public Vec2F getCameraPoint(Vec3F vec, Matrix34F poseMatrix)
        {
            CameraDevice.getInstance();
            
            Vec2F point2D = Tool.projectPoint(VideoPlaybackRenderer.lastCamearCalibration, poseMatrix, vec);

            return point2D;
        }


        // Initializes AR application components.
        private void initApplicationAR()
        {
            // Do application initialization
            Vuforia.requiresAlpha();
    
            // The renderer takes the textures prepared by loadTextures, so initFromAnswer must
            // have run before AR initialisation completes.
            mGlView = new SampleApplicationGLView(this);
            mGlView.init(false, 16, 0);
            mRenderer = new VideoPlaybackRenderer(this,vuforiaAppSession,withoutAR);
            mRenderer.setTextures(mTextures);
            mGlView.setRenderer(mRenderer);
            
            // Every target slot starts with zero dimensions until the renderer measures the
            // targets.
            for (int i = 0; i < NUM_TARGETS_MAX; i++)
            {
                float[] textSize = { 0, 0 };
                mRenderer.targetPositiveDimensions[i].setData(textSize);
            }
            

            // Starts the overlay/result timer for the first time; onResume restarts it later only
            // when the renderer exists.
            timerHandler.postDelayed(timerRunnable,100);
       
        }
        
        
        // Called by Android when the user touches the screen, passes us a
        // "MotionEvent" object
        // with the touch information
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {    
            // the gesture detector only gets the event when no scale is in progress
            mScaleGestureDetector.onTouchEvent(event);
            boolean result = true;
            
            if (!mScaleGestureDetector.isInProgress())
                result = mGestureDetector.onTouchEvent(event);
            
            return result;
        }

        // load the data associated to the trackers
        @Override
        public boolean doLoadTrackersData()
        {
            // Get the image tracker:
            ObjectTracker objectTracker = (ObjectTracker) TrackerManager
                .getInstance().getTracker(ObjectTracker.getClassType());
            
            if (objectTracker == null)
            {
                Log.d(LOGTAG,
                    "Failed to load tracking data set because the ImageTracker has not been initialized.");
                return false;
            }
            
            // Create the data sets:
            dataSetStonesAndChips = objectTracker.createDataSet();
            if (dataSetStonesAndChips == null)
            {
                Log.d(LOGTAG, "Failed to create a new tracking data.");
                return false;
            }
            
            String s = PlayingManager.getInstance().getFilesDirectory(PlayingManager.getInstance().currentAnswer.correctAnswers.get(0)).getPath();
            
            // index the target names found in the data set file
            targetIndexesByName = new HashMap<String,Integer>();
            try
            {
                String sxml = Files.getStringFromFile(s);
                int i = 0;
                targetIndexesByName.put("",-2);
                int index = sxml.indexOf("name=\"");
                while (index>=0)
                {
                    index += 6;
                    int index2 = sxml.indexOf("\"",index);
                    if (index2>=0)
                    {
                        String name = sxml.substring(index, index2);
                        targetIndexesByName.put(name,i);
                        index2++;
                        i++;
                        index = sxml.indexOf("name=\"",index2);
                    }
                    else
                        index = index2;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            
            // 2: absolute storage path
            if (!dataSetStonesAndChips.load(s,2))
            {
                Log.d(LOGTAG, "Failed to load data set "+s);
                return false;
            }   
            
            // Activate the data set:
            if (!objectTracker.activateDataSet(dataSetStonesAndChips))
            {
                Log.d(LOGTAG, "Failed to activate data set "+s);
                return false;
            }
            Log.d(LOGTAG, "Successfully loaded and activated data set.");
            return true;
        }


        // register the current implementation of the ImageTracker
        @Override
        public boolean doInitTrackers()
        {
            // Indicate if the trackers were initialized correctly
            boolean result = true;

            Tracker tracker;
            
            // Trying to initialize the image tracker
            tracker = TrackerManager.getInstance().initTracker(ObjectTracker.getClassType());
            if (tracker == null)
            {
                Log.d(LOGTAG, "Failed to initialize ImageTracker.");
                result = false;
            }
            
            return result;
        }

        // start the current implementation of the ImageTracker
        @Override
        public boolean doStartTrackers()
        {
            // Indicate if the trackers were started correctly
            boolean result = true;
            
            Tracker objectTracker = TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
            if (objectTracker != null)
            {
                objectTracker.start();
                Vuforia.setHint(0l,2);
            }
            else
                result = false;
            
            return result;
        }

        @Override
        public void onVuforiaUpdate(State state)
        {
        }

        public void onQCARUpdate(State state)
        {
            
        }

        
        // stop the current implementation of the ImageTracker
        @Override
        public boolean doStopTrackers()
        {
            // Indicate if the trackers were stopped correctly
            boolean result = true;
            
            Tracker objectTracker = TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
            
            if (objectTracker != null)
                objectTracker.stop();
            else
                result = false;
            
            return result;
        }
        
        // unload the data associated to the trackers
        @Override
        public boolean doUnloadTrackersData()
        {
            // Indicate if the trackers were unloaded correctly
            boolean result = true;
            
            // Get the image tracker:
            ObjectTracker objectTracker = (ObjectTracker) TrackerManager
                .getInstance().getTracker(ObjectTracker.getClassType());
            if (objectTracker == null)
            {
                Log.d(
                    LOGTAG,
                    "Failed to destroy the tracking data set because the ImageTracker has not been initialized.");
                return false;
            }
            
            if (dataSetStonesAndChips != null)
            {
                if (objectTracker.getActiveDataSets().at(0) == dataSetStonesAndChips
                    && !objectTracker.deactivateDataSet(dataSetStonesAndChips))
                {
                    Log
                        .d(LOGTAG,
                            "Failed to destroy the tracking data set StonesAndChips because the data set could not be deactivated.");
                    result = false;
                }
                else if (!objectTracker.destroyDataSet(dataSetStonesAndChips))
                {
                    Log
                        .d(LOGTAG,
                            "Failed to destroy the tracking data set StonesAndChips.");
                    result = false;
                }
                
                dataSetStonesAndChips = null;
            }
            
            return result;
        }

        // deinitialize the image tracker
        @Override
        public boolean doDeinitTrackers()
        {
            // Indicate if the trackers were deinitialized correctly
            boolean result = true;
            
            TrackerManager tManager = TrackerManager.getInstance();
            tManager.deinitTracker(ObjectTracker.getClassType());
            
            return result;
        }


        /**
         * The name must be a key of targetIndexesByName; the empty name yields -2.
         */
        public int getTargetIndex(String name)
        {
            return targetIndexesByName.get(name).intValue();
        }

        /**
         * Includes the empty-name entry, so a file with two names gives 3.
         */
        public int getTargetsCount()
        {
            return targetIndexesByName.size();
        }

        // This callback is called after the Vuforia is initialized
        @Override
        public void onInitARDone(SampleApplicationException e)
        {
            // On success the GL view and renderer are built, the renderer is marked active, the GL
            // view is added and the overlay brought in front of it. The loader is then hidden and
            // the overlay made transparent before AR starts. On failure the error is logged and
            // the answer exited as a user quit.
            if (e == null)
            {
                initApplicationAR();
                
                // Now add the GL surface view. It is important
                // that the Vuforia OpenGL view be added
                // before the camera is started and video
                // background is configured.
                if (mRenderer != null)
                    mRenderer.mIsActive = true;
                addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
                
                // Sets the UILayout to be drawn in front of the camera
                mUILayout.bringToFront();
                
                // Hides the Loading Dialog
                loadingDialogHandler.sendEmptyMessage(0);
                
                // Makes the UILayout background transparent
                mUILayout.setBackgroundColor(Color.TRANSPARENT);
                
                // Start Vuforia Tracker
                
                vuforiaAppSession.startAR();
                
                mIsInitialized = true;
            }
            else
            {
                Log.e(LOGTAG, e.getString());
                userActionExit();
            }
        }
        
        
        @Override
        public void onVuforiaResumed()
        {
            // Shows and resumes the GL view only if it was already created by onInitARDone.
            if (mGlView != null)
            {
                mGlView.setVisibility(View.VISIBLE);
                mGlView.onResume();

                
            }
            
        }


        /**
         * Refreshes the renderer's rendering primitives and schedules the focus setup 2 seconds
         * later; both are skipped without a renderer.
         */
        @Override
        public void onVuforiaStarted()
        {
            if (mRenderer != null)
                mRenderer.updateRenderingPrimitives();
            
            if (mRenderer != null)
            {
                // set the camera focus mode after 2 seconds
                cameraFocusHandler.postDelayed(cameraFocusRunnable, 2000);
            }
        }

    
    // Shows toasts
    private void showToast(final String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
}
