// Stand-in for the app's customised Cocos2d-x activity: the Java side of a native game (the native library cannot
// run here, see Cocos2dxGame), with the app's broadcast receiver and navigation bar hooks.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.components.NavBarView;

public class Cocos2dxActivity extends Activity implements ApplicationNotifiable {
	protected ActivityReceiver receiver;
	/** Where the native side finds the APK's assets. */
	protected String packageName;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/** Creates the receiver; subclasses register it for their broadcasts. */
	protected void registerReceiver() {
		receiver = new ActivityReceiver(this);
	}

	@Override
	public void event(String action, Intent intent) {
	}

	/** The game's view has its size: the game starts. */
	public void cocos2dxInit(int width, int height) {
		Cocos2dxGame.start();
	}

	/** Called with the navigation bar when one is shown for this activity (the stand-in shows none itself). */
	public void initNavBar(NavBarView navBar) {
	}

	/** Adds the help button when the current answer has a help. */
	public void updateNavbarAnswerHelpButton(NavBarView navBar) {
		final RiddleAnswer a = PlayingManager.getInstance().currentAnswer;
		if (a == null || !a.controller.canDisplayHelpButon())
			return;
		navBar.addImageButton(Settings.getDrawable("jdp_navbaranswerhelp"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a.controller.launchAndBuyHelp(Cocos2dxActivity.this);
			}
		}, false, true, "answerhelp");
	}
}
