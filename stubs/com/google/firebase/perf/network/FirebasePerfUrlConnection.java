// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), not served by Maven here.
package com.google.firebase.perf.network;

/**
 * Nothing is traced: the connection is handed back unchanged.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
