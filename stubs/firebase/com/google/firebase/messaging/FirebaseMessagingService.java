// Stand-in for Firebase Cloud Messaging's service: push messages reach it from Google's servers,
// which don't run here; whoever delivers a message calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, unlike Firebase's own service.
        return null;
    }
}
