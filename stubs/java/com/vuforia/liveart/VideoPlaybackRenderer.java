// Stand-in for the AR renderer: it draws nothing (no GL). Each frame it runs the game's Core and hands the started
// actions to VideoPlayback. Without camera, target 0 is laid out fitted to the screen (moved and zoomed by gestures)
// and is always seen; with a camera (there is none here) no target would be seen.
package com.vuforia.liveart;

import android.opengl.GLSurfaceView;

import com.oblavan.argame.engine.ActionInstanceDef;
import com.oblavan.argame.engine.ZoneDef;
import com.vuforia.CameraCalibration;
import com.vuforia.CameraDevice;
import com.vuforia.Matrix34F;
import com.vuforia.Renderer;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;
import com.vuforia.application.SampleApplicationSession;
import com.vuforia.utils.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoPlaybackRenderer implements GLSurfaceView.Renderer {
	/** Unit focal length, no offset: the pose matrices give camera image points directly. */
	public static CameraCalibration lastCamearCalibration = new CameraCalibration(new Vec2F(1, 1), new Vec2F(0, 0));

	public HashMap<String, VideoPlayerHelper> videoPlayerHelpers = new HashMap<String, VideoPlayerHelper>();
	public Matrix34F[] poseMatrix = new Matrix34F[VideoPlayback.NUM_TARGETS_MAX];
	/** Where the running check marks are, in fractions of their target, by action id. */
	public HashMap<String, Vec3F> checkPositions = new HashMap<String, Vec3F>();
	public ReentrantLock coreDataAccessLock = new ReentrantLock();
	public Vec2F[] targetPositiveDimensions = new Vec2F[VideoPlayback.NUM_TARGETS_MAX];
	public boolean mIsActive = false;

	private final VideoPlayback activity;
	private final SampleApplicationSession session;
	private final boolean withoutAR;
	private Vector<Texture> textures;
	private final HashMap<String, ActionInstanceDef> fullScreen = new HashMap<String, ActionInstanceDef>();
	private float panX = 0, panY = 0, zoom = 1;
	/** Target 0 on screen, in pixels. */
	private float left, top, width, height;

	public VideoPlaybackRenderer(VideoPlayback activity, SampleApplicationSession session, boolean withoutAR) {
		this.activity = activity;
		this.session = session;
		this.withoutAR = withoutAR;
		for (int i = 0; i < VideoPlayback.NUM_TARGETS_MAX; i++) {
			poseMatrix[i] = new Matrix34F();
			targetPositiveDimensions[i] = new Vec2F(0, 0);
		}
	}

	public void setTextures(Vector<Texture> textures) {
		this.textures = textures;
	}

	public void updateRenderingPrimitives() {
		if (withoutAR)
			layoutTarget();
	}

	public void scroll(float distanceX, float distanceY) {
		panX -= distanceX;
		panY -= distanceY;
	}

	public void zoomScaleFactor(float scale) {
		zoom *= scale;
	}

	public void manageTap(float x, float y) {
		if (!withoutAR || width <= 0 || activity.core == null)
			return;
		coreDataAccessLock.lock();
		activity.core.tap(0, (x - left) / width, (y - top) / height);
		coreDataAccessLock.unlock();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!mIsActive || activity.core == null)
			return;
		HashSet<Integer> seen = new HashSet<Integer>();
		if (withoutAR) {
			layoutTarget();
			seen.add(0);
		}
		ArrayList<ActionInstanceDef> started;
		ArrayList<ActionInstanceDef> toHide = new ArrayList<ActionInstanceDef>();
		coreDataAccessLock.lock();
		try {
			started = activity.core.update(seen);
			checkPositions.clear();
			for (ActionInstanceDef a : activity.core.getRunning()) {
				ZoneDef z = a.getZoneDef();
				if (a.getActionDef().getType().equals("CHECK") && z != null && seen.contains(z.target_index))
					checkPositions.put(a.getActionId(), new Vec3F(z.centerX(), z.centerY(), 0));
			}
			for (String id : new ArrayList<String>(fullScreen.keySet()))
				if (activity.core.getActionInstanceDef(id) != fullScreen.get(id))
					toHide.add(fullScreen.remove(id));
		} finally {
			coreDataAccessLock.unlock();
		}
		ArrayList<ActionInstanceDef> toShow = new ArrayList<ActionInstanceDef>();
		for (ActionInstanceDef a : started) {
			String type = a.getActionDef().getType();
			if (type.equals("FULLSCREEN")) {
				toShow.add(a);
				fullScreen.put(a.getActionId(), a);
			} else if (type.equals("POPUP"))
				activity.showPopup(a.getActionDef().getText());
			else if (type.equals("SOUND"))
				activity.playSound(a);
			else if (type.equals("CHALLENGE"))
				activity.startChallenge(a);
			else if (type.equals("CIRCUIT"))
				activity.startCircuit(a);
			else if (type.equals("VIDEO")) {
				// no media here: the video is over as soon as it starts
				videoPlayerHelpers.put(a.getActionId(), new VideoPlayerHelper());
				activity.core.doneWaitEnd(a);
			}
		}
		if (!toShow.isEmpty() || !toHide.isEmpty())
			activity.showFullScreenImages(toShow, toHide);
	}

	/**
	 * Fits target 0 in the screen, then sets its pose so that VideoPlayback's projection (pose, calibration, then
	 * camera image to screen) puts a point of the target, in fractions, at its place on screen.
	 */
	private void layoutTarget() {
		float sw = session.getScreenWidth(), sh = session.getScreenHeight();
		float[] t = activity.getWithoutARTargetSize().getData();
		float scale = Math.min(sw / t[0], sh / t[1]) * zoom;
		width = t[0] * scale;
		height = t[1] * scale;
		left = (sw - width) / 2 + panX;
		top = (sh - height) / 2 + panY;
		targetPositiveDimensions[0].setData(t);

		VideoMode vm = CameraDevice.getInstance().getVideoMode(-1);
		VideoBackgroundConfig c = Renderer.getInstance().getVideoBackgroundConfig();
		float cw = c.getSize().getData()[0], ch = c.getSize().getData()[1];
		float xOff = (sw - cw) / 2 + c.getPosition().getData()[0];
		float yOff = (sh - ch) / 2 - c.getPosition().getData()[1];
		float kx, ky;
		if (session.isPortrait()) {
			kx = vm.getWidth() / ch;
			ky = vm.getHeight() / cw;
			poseMatrix[0].setData(new float[] { 0, height * kx, 0, (top - yOff) * kx, -width * ky, 0, 0, vm.getHeight() - (left - xOff) * ky, 0, 0, 0, 1 });
		} else {
			kx = vm.getWidth() / cw;
			ky = vm.getHeight() / ch;
			poseMatrix[0].setData(new float[] { width * kx, 0, 0, (left - xOff) * kx, 0, height * ky, 0, (top - yOff) * ky, 0, 0, 0, 1 });
		}
	}
}
