// Stand-in for Vuforia's Matrix34F: a 3x4 pose matrix, 12 floats row by row.
package com.vuforia;

public class Matrix34F {
	private float[] data = new float[12];

	public float[] getData() {
		return data;
	}

	public void setData(float[] values) {
		data = values.clone();
	}
}
