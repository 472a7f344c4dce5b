// Stand-in for the Vuforia samples' GL view: a GLSurfaceView that starts no GL thread; while resumed it calls
// its renderer's onDrawFrame on the main thread every 50 ms, with no GL context (the renderer stand-in draws nothing).
package com.vuforia.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

public class SampleApplicationGLView extends GLSurfaceView {
	private static final long FRAME_MS = 50;

	private Renderer renderer;
	private boolean running = false;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			renderer.onDrawFrame(null);
			postDelayed(this, FRAME_MS);
		}
	};

	public SampleApplicationGLView(Context context) {
		super(context);
	}

	/**
	 * depth and stencil are ignored here; the samples' view picks its EGL config by them.
	 */
	public void init(boolean translucent, int depth, int stencil) {
		if (translucent)
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
		renderer.onSurfaceCreated(null, null);
		onResume();
	}

	@Override
	public void onResume() {
		if (renderer == null || running)
			return;
		running = true;
		postDelayed(frame, FRAME_MS);
	}

	@Override
	public void onPause() {
		running = false;
		removeCallbacks(frame);
	}
}
