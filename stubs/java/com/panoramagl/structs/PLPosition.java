// Stand-in for PanoramaGL's PLPosition: a point in the panorama's space.
package com.panoramagl.structs;

public class PLPosition {
	public float x;
	public float y;
	public float z;

	public PLPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
