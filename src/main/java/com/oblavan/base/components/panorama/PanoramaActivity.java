/*
 * Shows a spherical panorama described by a JSON string, optionally as an answer screen where taps
 * on the image are checked against riddle zones. playPanorama packs the launch values into intent
 * extras and keeps the answer in PlayingManager; onCreate reads them, applies the gyro offset, may
 * start accelerometer horizon calibration, builds the panorama, and in answer mode creates a
 * ClickableImageController from the current answer and replays its saved marks. Taps become
 * normalized image coordinates for the controller, which calls back the tappedZone methods; each
 * sets _pendingZone, which blocks further taps until showMessageOver clears it and checkRetryOver
 * decides whether to end the answer. The static lastExitTime links one exit to the next launch,
 * which is held back until 3 seconds have passed.
 */
package com.oblavan.base.components.panorama;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.riddles.ClickableImageController;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.PointID;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.def.R;
import com.oblavan.furetutils.CircuitFileManager;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Point2D;
import com.oblavan.furetutils.components.ImageAndMiddleLegendView;
import com.oblavan.furetutils.components.QuantumProgressBarView;
import com.oblavan.utils.Debug;
import com.oblavan.utils.GUIUtils;
import com.oblavan.utils.JDPEventLogger;
import com.panoramagl.PLIView;
import com.panoramagl.PLImage;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.PLView;
import com.panoramagl.PLViewListener;
import com.panoramagl.computation.PLVector3;
import com.panoramagl.hotspots.PLHotspot;
import com.panoramagl.hotspots.PLIHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.loaders.PLILoader;
import com.panoramagl.structs.PLPosition;
import com.panoramagl.transitions.PLITransition;

import java.io.File;
import java.util.ArrayList;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own broadcast target (through ActivityReceiver), accelerometer listener and
 * tap delegate for the controller, so all these callbacks share the fields below.
 */
public class PanoramaActivity extends PLView implements ApplicationNotifiable, ClickableImageController.ClickableImageDelegate, SensorEventListener, ExtendedActivity.JDPUserActions {
	protected ImageButton exitButton;
	protected ImageButton rotateLeftButton;
	protected ImageButton rotateRightButton;
	protected ImageButton helpButton;
	protected QuantumProgressBarView quantumProgressBar;

	RelativeLayout mainView;
	protected ActivityReceiver receiver;
	String jsonStr;

	/**
	 * Stays hidden unless there is a controller with a positive maxfails and ParamsManager allows
	 * the display.
	 */
	protected ImageAndMiddleLegendView remainingLivesView=null;
	
	/**
	 * True when playPanorama got a non-null answer; gates tap handling, broadcast reactions, the
	 * help button and the lives and progress displays.
	 */
	boolean forAnswer=false;
	boolean autoCalibrateHorizon=false;
	
	/**
	 * Null outside answer mode, so the helpers that use it return early or are only reached
	 * through taps that answer mode lets through.
	 */
	ClickableImageController _controller=null;
	/**
	 * Size of the decoded, possibly downsampled, background bitmap; addHotSpot divides by bgWidth,
	 * so it is zero until loadPanorama decodes the image.
	 */
	float bgWidth=0;
	float bgHeight=0;

	PLSpherical2Panorama panorama = null;

	/**
	 * Only used when the device has no gyroscope and the camera is turned by finger.
	 */
	float fingerModeStartYaw=0;
	float fingerModeStartPitch=0;
	
	/**
	 * Each overlay is non-null exactly while shown; the rotate overlay has priority and keeps the
	 * scroll overlay invisible until it goes away.
	 */
	RelativeLayout _rotateMessage=null;
	RelativeLayout _scrollMessage=null;
	
	BagObject tutoObject=null;
	
	@Override
	public void userActionExit(){
		if (forAnswer) PlayingManager.getInstance().userQuitAnswer(); // do this before Destroy!
		if (panorama!=null){
			destroyByebye();
			panorama.destroy();
			panorama=null;
		}
		
		lastExitTime=System.currentTimeMillis();
		
		finish(); // this will destroy the view
	}

	@Override
	public void onBackPressed() {
		userActionExit();		
	}	

	
	/**
	 * Shared by all instances; the initial 0 lets the first launch start at once.
	 */
	public static long lastExitTime=0;

	public static Intent delayedIntent;
	
	/**
	 * Returns true only when the system reports a default gyroscope; it uses the application
	 * context from Settings, so it can be called without an activity instance.
	 */
	public static boolean checkGyro() {
		Context mContext = Settings.getInstance().applicationContext;
		SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor senSensor;
		senSensor=sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ;
		if (senSensor==null){
			return false;
		} 
		return true;
	}
	
	/**
	 * The answer object is not put in the bundle: it is stored in PlayingManager and the bundle
	 * only carries a flag saying whether one was given.
	 */
	public static void playPanorama(String json,float calibrageOffsetX,float calibrageOffsetY,
			float fingerModeStartPitch,float fingerModeStartYaw,
			RiddleAnswer currentAnswer,boolean calibrateHorizon) { // need answer for hotspots capture, if any
		
		Debug.log("PANORAMA","json="+json+" calibrageOffsetX="+calibrageOffsetX+" calibrageOffsetY="+calibrageOffsetY);

		Intent intent = new Intent();
		intent.setClass(PlayingManager.getInstance().engineActivity, PanoramaActivity.class);
		Bundle params = new Bundle();
		params.putString("json", json);
		params.putFloat("calibrageOffsetX", calibrageOffsetX);
		params.putFloat("calibrageOffsetY", calibrageOffsetY);
		params.putFloat("fingerModeStartPitch", fingerModeStartPitch);
		params.putFloat("fingerModeStartYaw", fingerModeStartYaw);
		// A null answer leaves the previously stored currentAnswer in place, while the flag below
		// still turns answer mode off.
		if (currentAnswer!=null) PlayingManager.getInstance().currentAnswer=currentAnswer;
		params.putBoolean("answer", currentAnswer!=null);
		params.putBoolean("calibrateHorizon", calibrateHorizon);
		intent.putExtras(params);

		
		JDPEventLogger.getInstance().addEvent("Start PanoramaActivity");

		// Example: exit at 10000 ms and launch at 11200 ms give a gap of 1200, so the engine
		// window ignores touches and the start is posted 1800 ms later, when the flag is cleared;
		// a launch at 13500 ms starts at once.
		long currentTime=System.currentTimeMillis();
	    if (currentTime-lastExitTime<3000){
	        PlayingManager.getInstance().engineActivity.getWindow().setFlags(0x10, 0x10); // FLAG_NOT_TOUCHABLE
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	              PlayingManager.getInstance().engineActivity.getWindow().clearFlags(0x10);
	              
	      			PlayingManager.getInstance().engineActivity.startActivity(intent);
	            }
	        }, 3000-(currentTime-lastExitTime));
	    } else 	PlayingManager.getInstance().engineActivity.startActivity(intent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// These flags are read before super.onCreate; onContentViewCreated reads forAnswer when
		// deciding whether to show the help button.
		if (getIntent().getExtras() != null) {
			Bundle params = getIntent().getExtras();
			jsonStr = params.getString("json");
			fingerModeStartYaw=params.getFloat("fingerModeStartYaw",0);
			fingerModeStartPitch=params.getFloat("fingerModeStartPitch",0);
			autoCalibrateHorizon=params.getBoolean("calibrateHorizon");
			forAnswer=params.getBoolean("answer");
		}

		
		super.onCreate(savedInstanceState);

		
		// Listens for the riddle-over and answer-over broadcasts until onDestroy unregisters the
		// receiver.
		registerReceiver();
		
		// Controls are disabled while the library loads or transitions and re-enabled on
		// completion, error or stop; only taps change the game state.
		this.setListener(new PLViewListener() {

			@Override
			public void onDidBeginLoader(PLIView view, PLILoader loader) {
				PanoramaActivity.this.setControlsEnabled(false);
			}

			@Override
			public void onDidCompleteLoader(PLIView view, PLILoader loader) {
				
				PanoramaActivity.this.setControlsEnabled(true);
			}

			@Override
			public void onDidErrorLoader(PLIView view, PLILoader loader, String url) {
				PanoramaActivity.this.setControlsEnabled(true);
			}

			@Override
			public void onDidBeginTransition(PLIView view, PLITransition transition) {
				PanoramaActivity.this.setControlsEnabled(false);
			}

			@Override
			public void onDidStopTransition(PLIView view, PLITransition transition, int samples) {
				PanoramaActivity.this.setControlsEnabled(true);
			}

			@Override
			public void onDidEndTransition(PLIView view, PLITransition transition) {
				PanoramaActivity.this.setControlsEnabled(true);
			}

			@Override
			public void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition hotspotPosition) {
				
			}

			@Override
			public void onDidTapScreenPoint(PLIView view, CGPoint screenPoint, PLPosition spacePoint, float touchLatitude, float touchLongitude) {
				// Longitude -180..180 maps to clicX 0..1 and latitude 90..-90 to clicY 0..1; for
				// example longitude 90 and latitude 45 give clicX 0.75 and clicY 0.25, the inverse
				// of addHotSpot's mapping.
				if (!forAnswer) return;
				float clicX=(float)(touchLongitude/360f)+0.5f;
				float clicY=(float)0.5f-(touchLatitude/180f);
				
				// While a zone message or its short delay is pending, further taps are dropped so
				// one tap is resolved before the next.
				if (_pendingZone!=null) return;
				
				_controller.tapDetected(new Point2D(clicX, clicY),PanoramaActivity.this);
			}
		});

		if (getIntent().getExtras() != null) {
			Bundle params = getIntent().getExtras();
			// A missing Y offset defaults to 0.5; horizon calibration, if started, replaces the
			// offset with setGyroOffset on each reading.
			setGyroOffset(params.getFloat("calibrageOffsetX",0),params.getFloat("calibrageOffsetY",0.5f));
			
			if (autoCalibrateHorizon) autoCalibrateHorizonStart();
			
			loadPanorama();
			
			if (forAnswer){
				// The controller is built after loadPanorama because importState adds hotspots to
				// the panorama; it takes the first correct answer, the saved controller state and
				// the circuit's file manager.
				_controller = new ClickableImageController(
						PlayingManager.getInstance().currentAnswer.correctAnswers.get(0),PlayingManager.getInstance().currentAnswer.controller.state,
						new CircuitFileManager(Settings.getInstance().getCircuitBaseDirectory(PlayingManager.getInstance().currentAnswer.circuitRiddle.circuit)));
				
				
				importState();

			} // end of answer controller init
		}
		
		
		// The progress bar is shown only in answer mode when the circuit supports it and more than
		// one win is needed; the drawable list must hold at least three entries.
		quantumProgressBar=(QuantumProgressBarView)mainView.findViewById(R.id.jdp_qpbar);
		if (forAnswer&&_controller!=null&&PlayingManager.getInstance().playedCircuit.controller.hasQuantumProgressBar()&&_controller.maxwins>1){
			quantumProgressBar.setVisibility(View.VISIBLE);
			ArrayList<Drawable> drawables=PlayingManager.getInstance().playedCircuit.controller.getQuantumProgressBarDrawables();
			quantumProgressBar.setParams(_controller.maxwins, drawables.get(0), drawables.get(1), drawables.get(2));
			quantumProgressBar.setStepsDone(_controller.greenPositions.size());
		}
		
	} // end of onCreate
	
	/**
	 * Removing the rotate overlay also reveals a scroll overlay that was created or hidden while
	 * it was up.
	 */
	protected void hideRotateMessage(){
		if (_rotateMessage==null) return; // just in case
		mainView.removeView(_rotateMessage);
		_rotateMessage=null;
		if (_scrollMessage!=null) _scrollMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Calling again while the overlay is shown does nothing, so repeated sensor readings do not
	 * stack overlays.
	 */
	protected void showRotateMessage(){
		if (_rotateMessage!=null) return;
		_rotateMessage=showFullScreenMessage("jdp_rotationmessage");

		if (_scrollMessage!=null) _scrollMessage.setVisibility(View.INVISIBLE);
	}

	
	protected void hideScrollMessage(){
		if (_scrollMessage==null) return; // just in case
		mainView.removeView(_scrollMessage);
		_scrollMessage=null;
	}
	
	/**
	 * When the rotate overlay is already up, the scroll overlay is created invisible and
	 * hideRotateMessage shows it later.
	 */
	protected void showScrollMessage(){
		if (_scrollMessage!=null) return;
		_scrollMessage=showFullScreenMessage("jdp_scrollmessage");
		if (_rotateMessage!=null) _scrollMessage.setVisibility(View.INVISIBLE);
	}

	/**
	 * The first finger drag removes the scroll hint for good; showScrollMessage is only called
	 * from loadPanorama.
	 */
	@Override
	protected void fingerMoved(){
		super.fingerMoved();
		hideScrollMessage();
	}
	
	/**
	 * Adds a white layer at alpha 127 over the whole main view with the named drawable centered at
	 * 256 dip square; the caller keeps the returned layout to remove it later.
	 */
	protected RelativeLayout showFullScreenMessage(String key){
		
		RelativeLayout fullscreen=new RelativeLayout(this);
		fullscreen.setPadding(0, 0, 0, 0);
		fullscreen.setBackgroundColor(Color.argb(127, 255, 255, 255));
		RelativeLayout.LayoutParams params;
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);		
		mainView.addView(fullscreen,params);
		
		ImageView image=new ImageView(this);
		image.setImageDrawable(Settings.getDrawable(key));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundColor(Color.TRANSPARENT);
		int size=MeasureUtils.dipToPixel(256);
		params=new RelativeLayout.LayoutParams(size,size);
		params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		fullscreen.addView(image,params);
						
		return fullscreen;
	}	
	
	
	private SensorManager senSensorManager;
	private Sensor senAccelerometer;

	
	/**
	 * A null senSensorManager doubles as the "not listening" flag, so a second call while
	 * calibrating registers nothing.
	 */
	private void autoCalibrateHorizonStart(){
		if (this.senSensorManager==null){ // first check
			senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
			senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	    	float x = event.values[0];
	    	float y = event.values[1];
	    	float z = event.values[2];
	    	
	    	// skip when both x and y are zero
	    	if (x!=0||y!=0) {
	    	
		    	// The angle is taken between the gravity vector and its projection onto the x-y
		    	// plane, turned from radians to degrees; example x=6.93, y=0, z=6.93 gives dot
		    	// 48.0 over magnitudes 9.8 times 6.93, cosine 0.707, so 45 degrees and
		    	// setGyroOffset(0, -45).
		    	PLVector3 vertical=new PLVector3(x,y,z);
		    	PLVector3 front=new PLVector3(x,y,0);
		    	if (x<0) front.x*=-1;
		    	float angle=(float)((float)Math.acos(vertical.dot(front)/(vertical.magnitude()*front.magnitude()))* (180f / Math.PI));
		    	Log.d("TMPTEST","x="+x+" y="+y+" z="+z+" angle="+angle);
	
		    	setGyroOffset(0, -angle);
	    	}
	    	
	    	// While x is below the size of y the rotate overlay is shown and listening goes on;
	    	// example x=2, y=9 keeps the overlay, while x=9, y=2 hides it and ends calibration.
	    	if (x<Math.abs(y)) showRotateMessage(); else {
	    		hideRotateMessage();
	    		senSensorManager.unregisterListener(this); // $$$ CRITICAL to switch off regularly for battery
	    		senSensorManager=null; // $$$ raccourci pour savoir si on est dedans
	    	} 
	    } 
	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onDestroy() {
		if (receiver!=null)	unregisterReceiver(receiver);
		if (senSensorManager!=null) {
			senSensorManager.unregisterListener(this);
			senSensorManager=null;
		}
		if (panorama!=null) {
			panorama.destroy();
			panorama=null;
		}
		super.onDestroy();
	}

	// ApplicationNotifiable
	@Override
	public void event(String action, Intent data) {
		// Outside answer mode the broadcasts are ignored; an answer-over broadcast closes the
		// screen only when its paramInt0 equals the current answer ID.
		if (!forAnswer) return;
		if (action.equals("com.oblavan.base.RIDDLE_OVER_INTENT"))
			finish();
		else if (action.equals("com.oblavan.base.ANSWER_OVER_INTENT")){
			if (data.getExtras()!=null){
				Bundle params = data.getExtras();
				int idAnswer=params.getInt("paramInt0");
				if (PlayingManager.getInstance().currentAnswer.ID==idAnswer) finish();
			}

		}
	}



	protected void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver,new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
		registerReceiver(receiver,new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
	}	


	/**
	 * Replays the marks stored in the controller's state, so a reopened answer shows earlier green
	 * and red taps and the current life count.
	 */
	protected void importState(){
		for (PointID p:_controller.greenPositions){
			addGreenMark(p);
		}
		for (PointID p:_controller.redPositions){
			addRedMark(p);
		}
		updateRemainingLives();
	}
	
	/**
	 * Writes the controller state back into the current answer so that the next launch can restore
	 * it through the constructor in onCreate.
	 */
	protected void exportState(){
		PlayingManager.getInstance().currentAnswer.controller.state=_controller.exportState();
	}
	
	protected void addGreenMark(PointID point){
		// Marks are drawn at half the bitmap's size relative to the background width.
		addHotSpot((float)point.x,(float)point.y,(BitmapDrawable) Settings.getDrawableClone("jdp_greenclick"),0.5f);
		
	}
	
	protected void addRedMark(PointID point){
		addHotSpot((float)point.x,(float)point.y,(BitmapDrawable) Settings.getDrawableClone("jdp_redclick"),0.5f);
	}
	
	/**
	 * Normalized coordinates become pitch (0.5-clicY)*180 and yaw (clicX-0.5)*360; example clicX
	 * 0.75, clicY 0.25 give pitch 45 and yaw 90, and a 64 px bitmap at scale 0.5 on a 4096 px
	 * background gives size 0.0078. It needs panorama and bgWidth set by loadPanorama.
	 */
	protected void addHotSpot(float clicX,float clicY,BitmapDrawable drawable,float scale){
		float bitmapWidth=drawable.getBitmap().getWidth();
		float bitmapHeight=drawable.getBitmap().getHeight();
		panorama.addHotspot(new PLHotspot(
				1,
		        new PLImage(drawable.getBitmap(),false), 
		        (float)((0.5-clicY)*180), 
		        (float)((clicX-0.5)*360),
		        (bitmapWidth*scale)/bgWidth, // UGLY may be different for x and y?
		        (bitmapHeight*scale)/bgWidth));		
	}
	
    @Override
    protected void cancelAutoRotate() {
    	super.cancelAutoRotate();
    	autorotateSpeed=0;
    }

	/**
	 * Pressing one rotate button steps through these speeds in order; the trailing 0 stops
	 * rotation before the cycle restarts.
	 */
	protected float[] autoRotateSpeeds={0.5f,1,1.5f,0};
    protected float autorotateSpeed=0;
    protected void autorotateToggle(int side){
    	// Example: speed 0 with side 1 matches the 0 entry at index 3, wraps to index 0 and gives
    	// 0.5; then 1, then 1.5, then 0. Pressing the other side while moving, such as -1 at speed
    	// 1, jumps straight to -0.5.
    	if (autorotateSpeed*side>=0){ // same side
    		
    		// find where we are in the rotation loop
    		int index=-1;
    		for (int i=0;i<autoRotateSpeeds.length;i++){
    			if (autoRotateSpeeds[i]*side==autorotateSpeed){
    				index=i;
    				break;
    			}
    		}
    		
    		// next in the rotation loop, with loop back
    		index++;
    		if (index>=autoRotateSpeeds.length) index=0;
    		autorotateSpeed=autoRotateSpeeds[index]*side;
    		
		} else autorotateSpeed=autoRotateSpeeds[0]*side; // change side
    	 	
    	
    	rotateAuto(autorotateSpeed);
    	
    }
    
	@Override
	protected View onContentViewCreated(View view) {
		// The panorama view is inserted at index 0 of the inflated layout so the buttons and
		// overlays are drawn above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		mainView = (RelativeLayout) getLayoutInflater().inflate(R.layout.jdp_panorama, null);		
		mainView.addView(view, 0);


		// 1 exit button
		exitButton = (ImageButton) mainView.findViewById(R.id.jdp_panoramaexitbutton);
        exitButton.setImageDrawable(getResources().getDrawable(R.drawable.jdp_panoramaexit));
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userActionExit();
			}
		}); 

		// 2 rotate left button
		rotateLeftButton = (ImageButton) mainView.findViewById(R.id.jdp_panoramarotateleftbutton);
		rotateLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.jdp_panoramarotateleft));
		rotateLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autorotateToggle(-1);
			}
		});
		// loadPanorama makes both rotate buttons visible when no gyroscope is found.
		rotateLeftButton.setVisibility(View.INVISIBLE); // can be made visible if direct pano
		

		// 3 rotate right button
		rotateRightButton = (ImageButton) mainView.findViewById(R.id.jdp_panoramarotaterightbutton);
		rotateRightButton.setImageDrawable(getResources().getDrawable(R.drawable.jdp_panoramarotateright));
		rotateRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autorotateToggle(1);
			}
		});
		rotateRightButton.setVisibility(View.INVISIBLE); // can be made visible if direct pano

		// Help Button 
		helpButton = (ImageButton) mainView.findViewById(R.id.jdp_panoramahelpbutton);
		helpButton.setImageDrawable(getResources().getDrawable(R.drawable.jdp_navbaranswerhelp));
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userActionHelp();
			}
		});
		helpButton.setVisibility(View.GONE); // can be made visible if some tuto help
		
		
		// The help button appears only in answer mode when the answer has a help object whose
		// controller yields a tutorial object.
		if (forAnswer){
			BagObject tuto=PlayingManager.getInstance().currentAnswer.controller.getAnswerHelpObject();
			if (tuto!=null){
				tutoObject=tuto.controller.getAnswerHelpTutoObject();
				if (tutoObject!=null){	
					helpButton.setVisibility(View.VISIBLE);
				}}}
		
		
		// remaining lives
		FrameLayout remainingLivesLayout = (FrameLayout) mainView.findViewById(R.id.jdp_panoramalives);

		// The lives view starts hidden; updateRemainingLives does nothing while _controller is
		// still null.
		remainingLivesView = GUIUtils.getRemaingLivesView(this);
		remainingLivesView.setVisibility(View.GONE);
		remainingLivesLayout.addView(remainingLivesView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));			
		updateRemainingLives();

		
		return super.onContentViewCreated(mainView);
	}
	
	protected void userActionHelp(){
		// The purchase and display of help are delegated to the current answer's controller, with
		// this activity as context.
		PlayingManager.getInstance().currentAnswer.controller.launchAndBuyHelp(this);		
	}
	
	protected void updateRemainingLives() {
		// insideAttempts is updated even when the lives display is turned off; lives are maxfails
		// minus red marks, so maxfails 3 with 4 reds shows 0.
		if (_controller==null) return; // too early called?
        PlayingManager.getInstance().currentAnswer.controller.insideAttempts=_controller.redPositions.size();
		if (!ParamsManager.getInstance().SHOW_REMAINING_LIVES_WHEN_POSSIBLE()) return;
		if (_controller.maxfails>0){
			remainingLivesView.setVisibility(View.VISIBLE);
			int lives=_controller.maxfails-_controller.redPositions.size();
			if (lives<0) lives=0; // avoid showing a negative count
            remainingLivesView.setLegendText(""+lives);
		}
	}
	
	protected void updateQuantumProgressBar() {
		// Only a visible bar is updated, so circuits without the bar or with a single win skip
		// this.
		if (_controller==null) return; // too early called?
		if (quantumProgressBar.getVisibility()==View.VISIBLE)
			quantumProgressBar.setStepsDone(_controller.greenPositions.size());
	}	
	
	private void setControlsEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

    private void loadPanorama()	{
    	try	{
    		
    		// Only the first entry of backgroundimages is used; its imgsrc is resolved within the
    		// played circuit's files directory.
    		JSONObject json = new JSONObject(jsonStr);
    		
    		JSONArray backgroundimages = json.getJSONArray("backgroundimages");
    		JSONObject backgroundimage = backgroundimages.getJSONObject(0);
    	    String imgsrc =	backgroundimage.getString("imgsrc");
    		
    		File panoFile = Settings.getInstance().getFilesDirectory(PlayingManager.getInstance().playedCircuit, imgsrc);
    		String pathStr=panoFile.getPath();

    		ArrayList<String> paths=new ArrayList<String>();
    		paths.add(pathStr);
    		paths.add(pathStr);
    		paths.add(pathStr);

    		
    		// The same path is passed three times together with a fixed limit, and the returned
    		// factor downsamples the decode through inSampleSize.
    		int tooBigFactor = Settings.getInstance().drawableManager.getBestImageSampleFactorForRemainingMemory(paths,3000000);

    		
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inSampleSize=tooBigFactor;
			options.inDensity=MeasureUtils.densityDpi();
			
			Bitmap background = BitmapFactory.decodeFile(pathStr, options);

			PLImage image1 = new PLImage(background,false);
			
			
			bgWidth=background.getWidth();
			bgHeight=background.getHeight();
			
			getApplicationContext();
			panorama=null;
			
			// The view stays locked while the panorama is replaced and configured, and is unlocked
			// once it is assigned.
			setLocked(true);	
			panorama = new PLSpherical2Panorama();
			panorama.setImage(image1);

	        // The field of view is changed only when the JSON has fov_android; otherwise the
	        // camera's value stays.
	        if (json.has("fov_android")) {

	        	float fov_android = (float) json.getDouble("fov_android");
	            panorama.getCamera().setFov(fov_android);
	        }
			
	        // JSON hotspots use the same normalized x and y as taps, and their size is passed as
	        // the scale to addHotSpot.
	        JSONArray  hotspots = json.getJSONArray("hotspots");
	        for(int i=0;i<hotspots.length();i++)
	        {
	        	JSONObject hotspot=(JSONObject)hotspots.getJSONObject(i);
	        	float size=(float) hotspot.getDouble("size");
	        	double x=hotspot.getDouble("x");
	        	double y=hotspot.getDouble("y");
	        	String hsimgsrc=hotspot.getString("imgsrc");

				addHotSpot((float)x,(float)y,(BitmapDrawable) PlayingManager.getInstance().getCurrentCircuitDrawable(hsimgsrc),size);

	        }
	        
	        
			reset();					
			
			// Assign the created panorama
			setPanorama(panorama);					
			setResetEnabled(false);
			setShakeResetEnabled(false);
			setScrollingEnabled(false);
			setLocked(false);

			// With a gyroscope the view follows the device; without one it switches to finger mode
			// at the given start yaw and offers the scroll hint and rotate buttons.
			boolean hasGyro=checkGyro();
			if (hasGyro){
				this.startSensorialRotation();
			} else {
				this.setFingerMode(true);
				panorama.getCamera().lookAt(0,fingerModeStartYaw);
				showScrollMessage();
				rotateLeftButton.setVisibility(View.VISIBLE);
				rotateRightButton.setVisibility(View.VISIBLE);
			}

			
    	}	catch (Throwable e)	{
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), Settings.getString("jdp_Crash"),Toast.LENGTH_SHORT).show();
	        ErrorReporter.getInstance().handleSilentException(e);
    	}
    	
    	
    	BaseApplication.getMemory();
    	

    }
	
	
	// tapped interface ClickableImageController.ClickableImageDelegate

	protected ClickableImageController.Zone _pendingZone=null;

	
	
	protected void showMessage(){
		// Points are added when the zone awards any; the modal dialog or a 100 ms delay keeps
		// _pendingZone set so taps stay blocked until showMessageOver.
		if (_pendingZone.addPointsWhenTapped>0){
    		PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.addPoints(_pendingZone.addPointsWhenTapped);
		}
		
		if (_pendingZone.showMessageWhenTapped!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(_pendingZone.showMessageWhenTapped).setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					showMessageOver();
				}
			});
		  	builder.setCancelable(false);
			builder.show();
		} else {
			// short delay before continuing
			mainView.postDelayed(new Runnable() {
				@Override
				public void run() {
					showMessageOver();
				}}, 100);
		}
	}
	
	
	
	protected void showMessageOver(){
		// Clearing the pending zone reopens tap handling before the end conditions are checked.
		_pendingZone=null;
		checkRetryOver();
	}
	
	protected void checkRetryOver(){
		// Failure is checked before success, so with maxfails 3 and 3 red marks the answer is
		// wrong even if the greens have reached maxwins; a maxfails or maxwins of 0 disables that
		// check.
		if (_controller.maxfails>0&&_controller.redPositions.size()>=_controller.maxfails){
			PlayingManager.getInstance().currentAnswer.controller.wrongAnswer(PlayingManager.getInstance().engineActivity,RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO,-1,null);

			finish(); 
		} else if (_controller.maxwins>0&&_controller.greenPositions.size()>=_controller.maxwins){
			PlayingManager.getInstance().currentAnswer.controller.rightAnswer(PlayingManager.getInstance().engineActivity,true,false,-1, true);
			finish();
		}		
	}
	
	
	public boolean	tappedZoneOKFirstTime(int zoneIndex,ClickableImageController.Zone zone,Point2D point){
		// Each callback records its mark, stores the zone and shows its message; the returned true
		// is passed back to the controller.
		addGreenMark(new PointID(zoneIndex,point.x,point.y));
    	_pendingZone=zone;
    	showMessage();
		return true;
	}
	
	public void	retappedSameZoneOK(int zoneIndex,ClickableImageController.Zone zone,Point2D point){
		
	}	
	
	public boolean	tappedZoneKO(int zoneIndex,ClickableImageController.Zone zone,Point2D point){
		// A wrong tap adds a red mark, which counts toward maxfails in checkRetryOver and
		// updateRemainingLives.
		addRedMark(new PointID(zoneIndex,point.x,point.y));
    	_pendingZone=zone;
    	showMessage();
		return true;
	}
	
	public void tappedZoneINACTIVE(int zoneIndex,ClickableImageController.Zone zone,Point2D point){
    	// An inactive zone adds no mark but still shows the zone's message and blocks taps while
    	// it is pending.
    	_pendingZone=zone;
    	showMessage();
	}

	public void updateMarks(){
		// State is exported first so that the current answer holds the new marks before the life
		// count and progress bar are refreshed.
		exportState();
		updateRemainingLives();
		updateQuantumProgressBar();
	}
	
}
