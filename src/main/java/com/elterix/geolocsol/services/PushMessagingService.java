package com.elterix.geolocsol.services;

import com.elterix.geolocsol.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Keeps the push token in the default preferences, where login and the settings screen read it
 * to send it to the server.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Utils.setSharedPreference(this, "PUSH_TOKEN", token);
    }
}
