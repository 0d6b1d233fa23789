/*
 * Stand-in for Firebase's cloud identity service, which needs a Firebase project and Google Play
 * services. The instance id is made at random once, then stays the same.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * A new id in each process, whereas Firebase's id lasts across app starts.
     */
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }
}
