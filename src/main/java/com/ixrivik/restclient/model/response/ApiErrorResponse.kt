/*
 * Holds an error returned by the API together with the HTTP status of the connection that carried
 * it. The base class keeps the numeric code, which is mapped to an ApiErrorCode on every read. The
 * flag properties combine that mapped code with case-sensitive substring checks on the message.
 * createFromPayload parses a payload and, if the JSON cannot be read, falls back to an
 * UNKNOWN_ERROR instance that carries the parse failure text.
 */
package com.ixrivik.restclient.model.response

import com.ixrivik.restclient.core.ApiErrorCode
import com.ixrivik.restclient.json.readers.ApiErrorResponseReader
import java.io.Serializable
import org.json.JSONException

/**
 * Model used to hold Error Responses from the API.
 */
class ApiErrorResponse : ErrorResponse, Serializable {
    /**
     * The connection status, kept apart from the API's own code; equals, hashCode and
     * errorCodeToString all use it.
     */
    val httpConnectionResponseCode: Int

    val apiErrorCode: ApiErrorCode
        get() {
            // This is a linear search on each access. The first constant whose code() matches
            // wins, and a code that no constant matches gives UNKNOWN_ERROR.
            for (errorCode in ApiErrorCode.values()) {
                if (code == errorCode.code()) {
                    return errorCode
                }
            }
            return ApiErrorCode.UNKNOWN_ERROR
        }

    fun hasNoLicense(): Boolean =
        apiErrorCode == ApiErrorCode.INTERNAL_SERVER_ERROR &&
                message.contains("Phone with number") &&
                message.contains("has no license")

    val isDeviceNotRegistered: Boolean
        get() {
            val notFound = apiErrorCode == ApiErrorCode.NO_SESSION_REGISTERED_PHONE
                    || apiErrorCode == ApiErrorCode.PHONE_DEVICE_NOT_FOUND
            val internalError = apiErrorCode == ApiErrorCode.INTERNAL_SERVER_ERROR
            val mentionsUnregistered = message.contains("unregistered")
            val mentionsPhoneNotFound = message.contains("phone not found")
            // && binds tighter than ||. Either of the two not-found codes matches on its own,
            // while INTERNAL_SERVER_ERROR counts only if the message has one of the two phrases.
            return notFound || internalError && (mentionsUnregistered || mentionsPhoneNotFound)
        }

    val isPhoneNumberAlreadyRegisteredByAnotherUser: Boolean
        get() = apiErrorCode == ApiErrorCode.INTERNAL_SERVER_ERROR &&
                message.contains("is already registered by another user")

    override val errorCodeToString: String
        get() = "$apiErrorCode ($httpConnectionResponseCode)"

    constructor(httpConnectionResponseCode: Int, apiResponseCode: Int, message: String, apiErrorResponseInfo: String?) : super(apiResponseCode, message, apiErrorResponseInfo!!) {
        this.httpConnectionResponseCode = httpConnectionResponseCode
    }

    /**
     * The fallback path uses this constructor, so the stored API code is always UNKNOWN_ERROR's
     * code.
     */
    protected constructor(httpConnectionResponseCode: Int, message: String, apiErrorResponseInfo: String?) : super(ApiErrorCode.UNKNOWN_ERROR.code(), message, apiErrorResponseInfo!!) {
        this.httpConnectionResponseCode = httpConnectionResponseCode
    }

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) {
            return false
        }
        // The cast holds because super.equals returns false unless both objects share the exact
        // runtime class.
        return httpConnectionResponseCode == (other as ApiErrorResponse).httpConnectionResponseCode
    }

    override fun hashCode() = 31 * super.hashCode() + httpConnectionResponseCode

    companion object {
        fun createFromPayload(responseCode:Int, apiErrorResponseInfo: String): ApiErrorResponse {
            try {
                // Only JSONException is caught; any other exception from the reader reaches the
                // caller.
                return ApiErrorResponseReader()
                        .setHttpConnectionResponseCode(responseCode)
                        .getObject(apiErrorResponseInfo) as ApiErrorResponse
            } catch (e: JSONException) {
                val s = "Corrupt Api ErrorResponse: " + e.message
                return getDefaultApiErrorResponse(responseCode, s, apiErrorResponseInfo)
            }
        }

        private fun getDefaultApiErrorResponse(httpConnectionResponseCode:Int, message: String, apiErrorResponseInfo: String?) =
                ApiErrorResponse(httpConnectionResponseCode, message, apiErrorResponseInfo)

        /**
         * A plain substring test with no parsing; whitespace between the key and the colon makes
         * it return false.
         */
        fun containsErrorResponseFromApi(responsePayload: String) = responsePayload.contains("\"errorCode\":")
    }
}
