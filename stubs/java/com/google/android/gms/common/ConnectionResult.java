// Stand-in for Google Play services' ConnectionResult (status codes of the services check).
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
