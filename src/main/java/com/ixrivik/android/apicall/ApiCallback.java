/*
 * A generic result sink: onSuccess receives the typed result, and onError receives the
 * RestResponse that describes the failure.
 */
package com.ixrivik.android.apicall;

import com.ixrivik.restclient.RestResponse;

/**
 * The outcome of an API call made outside Retrofit, such as a file upload: exactly one of the two
 * methods is called.
 */
public interface ApiCallback<T> {

    void onSuccess(T result);

    void onError(RestResponse restResponse);
}
