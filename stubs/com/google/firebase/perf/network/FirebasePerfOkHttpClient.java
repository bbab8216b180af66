// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), not served by Maven here.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Nothing is traced: the call is handed on to OkHttp unchanged.
 */
public final class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
