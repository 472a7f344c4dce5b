// Stand-in for PanoramaGL's PLVector3: a 3D vector.
package com.panoramagl.computation;

public class PLVector3 {
	public float x;
	public float y;
	public float z;

	public PLVector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float dot(PLVector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public float magnitude() {
		return (float) Math.sqrt(dot(this));
	}
}
