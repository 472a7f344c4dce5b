// Stand-in for Vuforia's Vec2F: two floats.
package com.vuforia;

public class Vec2F {
	private float[] data = new float[2];

	public Vec2F(float x, float y) {
		data[0] = x;
		data[1] = y;
	}

	public float[] getData() {
		return data;
	}

	public void setData(float[] values) {
		data = values.clone();
	}
}
