/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of firebase-iid (not served by any
 * registry). Tokens are issued by the Firebase servers, which nothing here reaches, so no token is
 * ever available: getToken() answers null, as the library does before its first token arrives.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The current token, or null while none has been issued.
     */
    public String getToken() {
        return token;
    }
}
