/*
 * Measures the device's tilt before a panorama starts. playPanoramaCalibrage either starts the
 * panorama at once when there is no gyroscope, or opens this screen and records the riddle answer,
 * if any, as the current answer. While the screen is resumed, accelerometer readings are kept in
 * gravity. A tap turns the latest reading into an angle passed to PanoramaActivity.playPanorama.
 * Back quits the answer when there is one.
 */
package com.oblavan.base.components.panorama;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.utils.JDPEventLogger;

/**
 * Before a panorama on a device with a gyroscope: the player holds the device level with the
 * horizon and taps; the tilt read then is the horizon offset PanoramaActivity starts with. Without
 * a gyroscope the panorama starts at once, moved by the finger.
 */
public class PanoramaCalibrageActivity extends Activity implements SensorEventListener {
	String json;
	boolean forAnswer;
	SensorManager sensorManager;
	/**
	 * Holds the latest accelerometer values for x, y and z in m/s²; it stays null until the first
	 * reading arrives.
	 */
	float[] gravity = null;

	/**
	 * answer is null when the panorama is a bag object, not a riddle answer.
	 */
	public static void playPanoramaCalibrage(String json, RiddleAnswer answer) {
		if (!PanoramaActivity.checkGyro()) {
			PanoramaActivity.playPanorama(json, 0, 0.5f, 0, 0, answer, false);
			return;
		}
		if (answer != null)
			PlayingManager.getInstance().currentAnswer = answer;
		Intent intent = new Intent(PlayingManager.getInstance().engineActivity, PanoramaCalibrageActivity.class);
		intent.putExtra("json", json);
		// Only a flag travels in the intent; calibrated() reads the answer back from
		// PlayingManager.currentAnswer.
		intent.putExtra("answer", answer != null);
		JDPEventLogger.getInstance().addEvent("Start PanoramaCalibrageActivity");
		PlayingManager.getInstance().engineActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		json = getIntent().getStringExtra("json");
		forAnswer = getIntent().getBooleanExtra("answer", false);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.WHITE);
		ImageView image = new ImageView(this);
		image.setImageDrawable(Settings.getDrawable("jdp_rotationmessage"));
		int size = MeasureUtils.dipToPixel(200);
		root.addView(image, new LinearLayout.LayoutParams(size, size));
		TextView text = new TextView(this);
		text.setText(Settings.getString("jdp_PanoramaCalibrate"));
		text.setTextColor(Color.BLACK);
		text.setGravity(Gravity.CENTER);
		root.addView(text);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calibrated();
			}
		});
		setContentView(root);
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * The tilt out of the screen plane, as PanoramaActivity computes it; without a reading the
	 * panorama calibrates itself.
	 */
	protected void calibrated() {
		RiddleAnswer answer = forAnswer ? PlayingManager.getInstance().currentAnswer : null;
		// There is no reading on a device without an accelerometer, or when the tap comes before
		// the first event.
		if (gravity == null) {
			PanoramaActivity.playPanorama(json, 0, 0.5f, 0, 0, answer, true);
		} else {
			// The angle is the angle between gravity and the screen plane, acos(front/g). Held
			// upright, gravity is about (0, 9.8, 0), so front equals g and the angle is 0. With
			// y=8.49 and z=4.9, front/g is 0.866 and the angle is 30 degrees, which is passed as
			// -30. Because z's sign is lost, tilting forward or back by the same amount gives the
			// same angle.
			float x = Math.abs(gravity[0]), y = gravity[1], z = gravity[2];
			double g = Math.sqrt(x * x + y * y + z * z), front = Math.sqrt(x * x + y * y);
			// With a zero reading, or with the device lying flat so that front is 0, the angle is
			// set to 0 instead of being computed.
			float angle = (g == 0 || front == 0) ? 0 : (float)Math.toDegrees(Math.acos(front / g));
			PanoramaActivity.playPanorama(json, 0, -angle, 0, 0, answer, false);
		}
		// Closes this screen once the panorama has been launched.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Backing out of an answer's calibration tells PlayingManager that the player quit the
		// answer.
		if (forAnswer)
			PlayingManager.getInstance().userQuitAnswer();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Readings are taken only while the screen is resumed. Without an accelerometer, no
		// listener is registered and gravity stays null.
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The values are cloned because the event's array may be reused for later events.
		gravity = event.values.clone();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
