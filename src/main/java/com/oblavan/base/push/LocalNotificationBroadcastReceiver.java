/*
 * Receives the alarm broadcasts that scheduleLocalNotif arms and shows their message through
 * PushManager.displayNotification. The title it passes is empty, so displayNotification uses the
 * application label instead.
 */
package com.oblavan.base.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Fired by the AlarmManager for local notifications scheduled in PushManager.scheduleLocalNotif
public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String title = intent.getExtras().getString("title", "");
        String message = intent.getExtras().getString("message", "");
        // A missing circuit_id gives -1, which fails displayNotification's circuit_id > 0 test, so
        // the notification opens PortalActivity.
        int circuit_id = intent.getExtras().getInt("circuit_id", -1);
        int player_id = intent.getExtras().getInt("player_id", -1);
        int icon = intent.getExtras().getInt("icon", -1);

        PushManager.getInstance().displayNotification(NOTIFICATION_ID, "", message, circuit_id);
    }

    /**
     * Every local notification is posted under this id, so a newer one replaces the one still
     * shown.
     */
    public static final int NOTIFICATION_ID = 100;
}
