// Stand-in for Firebase Cloud Messaging's instance id: the real token comes from Google Play
// services and Google's servers, which don't run here. One random token per app instance.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here, unlike Firebase, where getToken gives null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
