// Stand-in for Cocos2d-x's GL view: a plain view (the native game draws nothing here) that starts the game once it
// has a size and passes the player's touches on as input.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	/** Set when the activity finishes: the game takes no more input. */
	public boolean ending = false;
	private Cocos2dxActivity starter;
	private Cocos2dxEditText textField;
	private boolean started = false;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxStarter(Cocos2dxActivity starter) {
		this.starter = starter;
	}

	/** The field the game's text entry goes through. */
	public void setTextField(Cocos2dxEditText textField) {
		this.textField = textField;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!started && starter != null && w > 0 && h > 0) {
			started = true;
			starter.cocos2dxInit(w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!ending)
			Cocos2dxGame.input();
		return true;
	}

	/**
	 * Empty here; in Cocos2d-x this pauses the view's GL rendering thread.
	 */
	public void onPause() {
	}

	public void onResume() {
	}
}
