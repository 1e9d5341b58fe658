// Stand-in for Firebase Performance Monitoring, which is not served here: no measuring service,
// so a connection is not wrapped and is returned as given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
