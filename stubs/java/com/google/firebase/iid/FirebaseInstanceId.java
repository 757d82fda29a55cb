/* Stand-in for the Firebase instance id (a push service): an id for this app instance that
 * deleteInstanceId forgets; a new one is made when next asked for. */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    public synchronized boolean hasId() {
        return id != null;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
    }
}
