// Stand-in for PanoramaGL's PLHotspot: an image placed in the panorama at a pitch (atv) and yaw (ath), in degrees;
// width and height are fractions of the panorama's full turn.
package com.panoramagl.hotspots;

import com.panoramagl.PLImage;

public class PLHotspot implements PLIHotspot {
	public final PLImage image;
	public final float atv, ath, width, height;

	public PLHotspot(long id, PLImage image, float atv, float ath, float width, float height) {
		// The id is dropped, unlike PanoramaGL.
		this.image = image;
		this.atv = atv;
		this.ath = ath;
		this.width = width;
		this.height = height;
	}
}
