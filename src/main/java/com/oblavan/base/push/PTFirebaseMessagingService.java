/*
 * Shows Firebase Cloud Messaging messages through PushManager.displayNotification and passes new
 * tokens to PushManager.setRegistrationId. The text comes from the data payload's "message" key,
 * or from the notification body when that key is missing or empty.
 */
package com.oblavan.base.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PTFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null;
        int circuit_id = 0;

        if(remoteMessage.getData().size()>0) {
            title = remoteMessage.getData().get("message");

            if(remoteMessage.getData().containsKey("circuit_id")) {
                // Integer.parseInt throws NumberFormatException if the value is not a decimal
                // integer.
                circuit_id = Integer.parseInt(remoteMessage.getData().get("circuit_id"));
            }
        }

        if(title == null || title.length()==0) {
            if(remoteMessage.getNotification()!=null)
                title = remoteMessage.getNotification().getBody();
        }

        PushManager.getInstance().displayNotification(NOTIFICATION_ID, "", title, circuit_id);
    }

    @Override
    public void onNewToken(String token) {
        PushManager.getInstance().setRegistrationId(token);
    }

    /**
     * Differs from the local notification id (100), so a push and a local notification can be
     * shown at the same time, while each new push replaces the previous push.
     */
    public static final int NOTIFICATION_ID = 1;

}
