// Stand-in for the Vuforia samples' loading handler: message 1 shows the loading view, message 0 hides it.
package com.vuforia.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public class LoadingDialogHandler extends Handler {
	public View mLoadingDialogContainer;

	public LoadingDialogHandler(Activity activity) {
		// The activity is ignored in this stub.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (mLoadingDialogContainer != null)
			mLoadingDialogContainer.setVisibility(msg.what == 1 ? View.VISIBLE : View.GONE);
	}
}
