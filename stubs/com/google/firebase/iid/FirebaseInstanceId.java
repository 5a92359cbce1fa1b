/*
 * Stand-in for Firebase Cloud Messaging (the push service is not here): only the members the app
 * calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The registration token, made once and kept. */
    public String getToken() {
        return token;
    }
}
