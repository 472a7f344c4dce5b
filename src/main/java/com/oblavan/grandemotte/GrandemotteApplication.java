/*
 * Sets the shared AppManager's application identifier to this app's value before the base
 * application starts up. Crashes are reported silently through ACRA to the configured form URI.
 */
package com.oblavan.grandemotte;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
        formUri = "https://console.vendor.example/index.php?r=webservices/androiderrorreport",
        mode = ReportingInteractionMode.SILENT,
        resToastText = com.oblavan.def.R.string.jdp_Crash)
public class GrandemotteApplication extends BaseApplication {
	@Override
    public void onCreate() {
		// Assigned before super.onCreate(), so any base setup that reads the identifier already
		// sees this app's value.
		AppManager.getInstance().application = AppManager.APPLICATION_GRANDEMOTTE;
		super.onCreate();
	}
}
