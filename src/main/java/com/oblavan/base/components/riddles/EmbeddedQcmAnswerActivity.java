package com.oblavan.base.components.riddles;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.components.EmbeddedQcmView;

/**
 * Answer types 3 and 25 when the app has an embedded QCM style: the choices as an HTML page. A
 * wrong choice asks to retry here (the page is rebuilt) or to give up (the screen closes).
 */
public class EmbeddedQcmAnswerActivity extends BaseAnswerActivity {

	public static void launch(RiddleAnswer currentAnswer) {
		start(EmbeddedQcmAnswerActivity.class, currentAnswer, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One receiver takes both retry replies; event() sorts them by action and by answer.
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.ANSWER_RETRY_CONFIRM_INTENT));
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.ANSWER_RETRY_CANCEL_INTENT));
		// The page is built only after the receiver is registered, so no reply to the first try
		// can arrive unheard.
		showChoices();
	}

	/** The title carries the remaining attempts, so the page is rebuilt for each try. */
	void showChoices() {
		setContentFrame(new EmbeddedQcmView(this, answer.title + answer.controller.getAttemptsTextSuffix(),
				Settings.getInstance().getHtmlEmbeddedQcmStyle(), AppManager.getInstance().getDefaultFontFamilyWebView(), 100,
				"file://" + PlayingManager.getInstance().getFilesDirectory().getPath() + "/", answer.choices,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answer.controller.answerStandaloneEmbeddedQCM(which, EmbeddedQcmAnswerActivity.this);
					}
				}));
	}

	@Override
	public void event(String action, Intent intent) {
		// The reply names its answer in paramInt0, so a reply for another answer neither rebuilds
		// nor closes this one. A reply without extras is ignored.
		boolean mine = intent.getExtras() != null && intent.getExtras().getInt("paramInt0") == answer.ID;
		if (action.equals(ActivityReceiver.ANSWER_RETRY_CONFIRM_INTENT)) {
			if (mine)
				showChoices();
		} else if (action.equals(ActivityReceiver.ANSWER_RETRY_CANCEL_INTENT)) {
			if (mine)
				userActionExit();
		} else {
			// Every other action keeps the base activity's handling.
			super.event(action, intent);
		}
	}
}
