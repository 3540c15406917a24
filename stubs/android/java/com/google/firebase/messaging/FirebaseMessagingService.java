// Stand-in for the Firebase class of this name (shipped with Google Play services), doing only
// what the app needs here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push service. No push host runs here: a run or a test calls onNewToken in
 * its place.
 */
public class FirebaseMessagingService extends Service {

    /** Called with each new registration token; does nothing here. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
