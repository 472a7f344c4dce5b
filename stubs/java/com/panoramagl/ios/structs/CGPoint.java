// Stand-in for PanoramaGL's CGPoint: a point on screen, in pixels.
package com.panoramagl.ios.structs;

public class CGPoint {
	public float x;
	public float y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
