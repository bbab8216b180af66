/*
 * Each implementation maps the data Bundle to one payload type T and signals bad content by
 * throwing instead of returning null.
 */
package com.ixrivik.android.pushmessages;

import android.os.Bundle;

import com.ixrivik.restclient.validation.ValidationException;

/**
 * Reads one kind of push payload from the FCM data bundle and rejects it when it is invalid.
 */
public interface PushMessageReaderAndValidator<T> {
    T readAndValidatePushMessage(Bundle data) throws ValidationException;
}
