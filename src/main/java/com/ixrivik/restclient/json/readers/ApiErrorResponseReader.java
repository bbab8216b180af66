/*
 * Reads an API error body into an ApiErrorResponse, combining its errorCode, message and info with
 * an HTTP status code set beforehand through the chainable setter.
 */
package com.ixrivik.restclient.json.readers;

import com.ixrivik.restclient.core.ApiErrorCode;
import com.ixrivik.restclient.model.response.ApiErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiErrorResponseReader extends BaseReader<ApiErrorResponse> {

    /**
     * Stays 0 unless setHttpConnectionResponseCode is called before reading.
     */
    private int httpConnectionResponseCode;

    @Override
    protected ApiErrorResponse getSingleObject(JSONObject jsonApiError) throws JSONException {
        // A missing errorCode becomes UNKNOWN_ERROR's code, and a non-numeric one throws a
        // NumberFormatException.
        Integer errorCodeOrNull = this.getIntegerOrNull(jsonApiError, "errorCode");
        int errorCode    = errorCodeOrNull != null ? errorCodeOrNull : ApiErrorCode.UNKNOWN_ERROR.code();
        // Absent message or info become empty strings.
        String message   = this.getString(jsonApiError, "message", EMPTY_STRING);
        String info      = this.getString(jsonApiError, "info", EMPTY_STRING);
        return new ApiErrorResponse(this.httpConnectionResponseCode, errorCode, message, info);
    }

    /**
     * Returns this so the code can be set and the read started in one expression.
     */
    public ApiErrorResponseReader setHttpConnectionResponseCode(int code) {
        this.httpConnectionResponseCode = code;
        return this;
    }
}
