// Stand-in for PanoramaGL's spherical panorama: one equirectangular image, a camera and hotspots.
package com.panoramagl;

import com.panoramagl.hotspots.PLHotspot;

import java.util.ArrayList;

public class PLSpherical2Panorama {
	PLImage image;
	final PLCamera camera = new PLCamera();
	final ArrayList<PLHotspot> hotspots = new ArrayList<PLHotspot>();

	public void setImage(PLImage image) {
		this.image = image;
	}

	public PLCamera getCamera() {
		return camera;
	}

	public void addHotspot(PLHotspot hotspot) {
		hotspots.add(hotspot);
	}

	public void destroy() {
		image = null;
		hotspots.clear();
	}
}
