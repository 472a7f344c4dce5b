// Stand-in for Vuforia's Tool: projects a point of a target into the camera image (pinhole model).
package com.vuforia;

public class Tool {
	public static Vec2F projectPoint(CameraCalibration calibration, Matrix34F pose, Vec3F point) {
		float[] m = pose.getData();
		float[] v = point.getData();
		float[] p = new float[3];
		for (int r = 0; r < 3; r++)
			p[r] = m[r * 4] * v[0] + m[r * 4 + 1] * v[1] + m[r * 4 + 2] * v[2] + m[r * 4 + 3];
		float[] f = calibration.getFocalLength().getData();
		float[] c = calibration.getPrincipalPoint().getData();
		return new Vec2F(f[0] * p[0] / p[2] + c[0], f[1] * p[1] / p[2] + c[1]);
	}
}
