// Stand-in for Google Maps' UiSettings: the map's on-screen controls.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		// Only stored here; nothing shows or hides a button.
		myLocationButtonEnabled = enabled;
	}
}
