/*
 * Reads the current Firebase instance ID token whenever it is refreshed and passes it to
 * sendRegistrationToServer, which formats it into a message string.
 */
package com.cydalin.vlogit.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService{
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String message = "Firebase Refreshed token: " + refreshedToken;

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        String message = "Firebase token=" + token;
    }
}
