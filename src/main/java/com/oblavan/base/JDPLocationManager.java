/*
 * Keeps one shared instance that, once the location permission is granted, registers a platform
 * listener per caller on each non-passive provider and forwards every update to that caller. Every
 * fix seen, whether an update or a provider's last known location, passes through newLocation,
 * which keeps the best one by the isBetter rule. The map from caller to platform listener lets
 * stopListening remove one caller's updates or all of them.
 */
package com.oblavan.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.oblavan.base.system.PermissionsManager;
import com.oblavan.base.system.PermissionsResultInterface;

import java.util.HashMap;

/**
 * Hands the device location to listeners once the location permission is granted, and keeps
 * the best location seen so far.
 */
public class JDPLocationManager {

	private static final JDPLocationManager INSTANCE = new JDPLocationManager();

	public static JDPLocationManager getInstance() {
		return INSTANCE;
	}

	public interface JDPLocationRequestListener {
		void locationReceived(Location location);
		void locationDenied();
	}

	static final long TWO_MINUTES = 2 * 60 * 1000;

	protected Location currentBestLocation = null;
	/**
	 * One platform listener per caller; the key lets stopListening find what to remove from the
	 * LocationManager.
	 */
	protected HashMap<JDPLocationRequestListener, LocationListener> listening = new HashMap<>();

	public Location getCurrentBestLocation() {
		return currentBestLocation;
	}

	/**
	 * Asks the location permission, then sends updates to the listener until stopListening.
	 * minTimeSec and minDistanceM space the updates; a last known location younger than
	 * maxAgeSec is sent at once. A negative value means none.
	 */
	public void startListening(PermissionsManager permissionsManager, final JDPLocationRequestListener listener,
			final float minTimeSec, final float maxAgeSec, final float minDistanceM) {
		permissionsManager.requestLocationPermission(PermissionsManager.APP_LOCATION_PERMISSION_CODE, new PermissionsResultInterface() {
			@Override
			public void permissionResult(int code, boolean granted) {
				if (granted)
					register(listener, minTimeSec, maxAgeSec, minDistanceM);
				else
					listener.locationDenied();
			}
		});
	}

	@SuppressLint("MissingPermission")
	protected void register(final JDPLocationRequestListener listener, float minTimeSec, float maxAgeSec, float minDistanceM) {
		// Without this, registering the same caller again would leave its old listener running
		// beside the new one.
		stopListening(listener);
		LocationManager lm = locationManager();
		LocationListener ll = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				newLocation(location);
				listener.locationReceived(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		listening.put(listener, ll);

		Location recent = null;
		for (String provider : lm.getAllProviders()) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider))
				continue;
			// Seconds become milliseconds, e.g. 1.5 gives 1500 ms; negative minTimeSec or
			// minDistanceM are clamped to 0. Updates arrive on the main looper.
			lm.requestLocationUpdates(provider, (long) Math.max(0, minTimeSec * 1000), Math.max(0, minDistanceM), ll, Looper.getMainLooper());
			Location last = lm.getLastKnownLocation(provider);
			if (last != null) {
				newLocation(last);
				// A last known fix is sent only when maxAgeSec is positive and the fix is younger,
				// e.g. with 30 a fix 20 s old qualifies and one 40 s old does not; among
				// qualifying fixes the best by isBetter is kept.
				if (maxAgeSec > 0 && System.currentTimeMillis() - last.getTime() < maxAgeSec * 1000 && isBetter(last, recent))
					recent = last;
			}
		}
		// The caller gets at most one location at once, the best recent one.
		if (recent != null)
			listener.locationReceived(recent);
	}

	public void stopListening(JDPLocationRequestListener listener) {
		LocationListener ll = listening.remove(listener);
		if (ll != null)
			locationManager().removeUpdates(ll);
	}

	public void stopListening() {
		for (LocationListener ll : listening.values())
			locationManager().removeUpdates(ll);
		listening.clear();
	}

	protected LocationManager locationManager() {
		return (LocationManager) Settings.getInstance().applicationContext.getSystemService(Context.LOCATION_SERVICE);
	}

	protected void newLocation(Location location) {
		if (isBetter(location, currentBestLocation))
			currentBestLocation = location;
	}

	/**
	 * A fix more than two minutes newer wins; otherwise the more accurate one.
	 */
	protected boolean isBetter(Location location, Location current) {
		if (current == null)
			return true;
		// Fix times in ms: a fix 3 minutes newer wins even if less accurate, one 3 minutes older
		// loses; within two minutes the smaller or equal accuracy radius wins, so a tie replaces
		// the current fix.
		long delta = location.getTime() - current.getTime();
		if (delta > TWO_MINUTES)
			return true;
		if (delta < -TWO_MINUTES)
			return false;
		return location.getAccuracy() <= current.getAccuracy();
	}
}
