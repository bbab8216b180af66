package com.ixrivik.restclient.json.readers;

import com.ixrivik.restclient.model.response.ApiErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an ApiErrorResponse from an error body together with the HTTP status set beforehand.
 */
public class ApiErrorResponseReader extends BaseReader<ApiErrorResponse> {

    private int httpConnectionResponseCode;

    @Override
    protected ApiErrorResponse getSingleObject(JSONObject jsonApiError) throws JSONException {
        // Unboxed into an int, so a missing errorCode throws a NullPointerException, and a
        // non-numeric one a NumberFormatException.
        int errorCode    = this.getIntegerOrNull(jsonApiError, "errorCode");
        String message   = this.getString(jsonApiError, "message", EMPTY_STRING);
        String info      = this.getString(jsonApiError, "info", EMPTY_STRING);
        return new ApiErrorResponse(this.httpConnectionResponseCode, errorCode, message, info);
    }

    /**
     * Returns this so it can be chained before getObject; the code stays 0 until set.
     */
    public ApiErrorResponseReader setHttpConnectionResponseCode(int code) {
        this.httpConnectionResponseCode = code;
        return this;
    }
}
