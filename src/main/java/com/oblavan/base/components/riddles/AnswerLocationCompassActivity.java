/*
 * Turns a compass toward the nearest goal of a location answer, while the parent activity keeps
 * listening for positions and decides when a goal is reached. Each position update recomputes the
 * bearing and distance to the nearest goal. Each accelerometer or magnetic reading recomputes the
 * device's heading. Both paths end in turn(), which combines the two angles. The sensors are
 * registered in onResume and released in onPause, apart from the parent's location listening.
 */
package com.oblavan.base.components.riddles;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.RiddleAnswer;

/**
 * Answer type 6: a compass whose needle points from the device to the nearest goal, turned with
 * the magnetic sensor; answered like type 2 when a goal is reached.
 */
public class AnswerLocationCompassActivity extends AnswerLocationActivity implements SensorEventListener {

	SensorManager sensorManager;
	ImageView dial, north, needle;
	TextView distanceText;
	float[] gravity, geomagnetic;
	float azimuth = 0, bearing = 0;

	/**
	 * Kept apart from the parent's launch so that start opens this class; like the parent's, it
	 * does not open the screen when location is unavailable.
	 */
	public static void launch(RiddleAnswer currentAnswer) {
		if (canLocate())
			start(AnswerLocationCompassActivity.class, currentAnswer, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent sets the shared layout, so the compass views found below exist only after
		// this call.
		super.onCreate(savedInstanceState);
		findViewById(Settings.getResourceId("jdp_compass")).setVisibility(View.VISIBLE);
		Circuit c = PlayingManager.getInstance().playedCircuit;
		dial = (ImageView) findViewById(Settings.getResourceId("jdp_compassdial"));
		dial.setImageDrawable(circuitDrawable(c.compassBackgroundImage, "jdp_compassdial"));
		north = (ImageView) findViewById(Settings.getResourceId("jdp_compassnorth"));
		north.setImageDrawable(circuitDrawable(c.compassNeedleImage, "jdp_compassnorth"));
		needle = (ImageView) findViewById(Settings.getResourceId("jdp_compassneedle"));
		needle.setImageDrawable(circuitDrawable(c.directionNeedleImage, "jdp_compassneedle"));
		distanceText = (TextView) findViewById(Settings.getResourceId("jdp_compassdistance"));
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void showLocation(Location location) {
		super.showLocation(location);
		Location goal = nearestGoal(location);
		// Without goals, the last bearing and distance stay on screen.
		if (goal == null)
			return;
		bearing = location.bearingTo(goal);
		distanceText.setText(String.format(Settings.getString("jdp_CompassDistance"), (int) location.distanceTo(goal)));
		turn();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event updates only its own sensor's reading; copies are kept because the system may
		// reuse the event's array.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values.clone();
		float[] r = new float[9];
		// No heading is computed until both sensors have reported, or when getRotationMatrix
		// returns false; the needles then stay as they were.
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(r, orientation);
			azimuth = (float) Math.toDegrees(orientation[0]);
			turn();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** The dial and north needle follow north; the direction needle points at the goal. */
	void turn() {
		// With the goal due east (bearing 90) and the device facing 30 degrees east of north
		// (azimuth 30), the dial turns -30 and the needle 60, so the needle points east on the
		// screen.
		dial.setRotation(-azimuth);
		north.setRotation(-azimuth);
		needle.setRotation(bearing - azimuth);
	}
}
