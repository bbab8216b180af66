/*
 * Holds one REST call's result: the link, the raw payload and the error response, plus byte
 * counters for sent, received and compression savings. Equality and hashing use only the link, the
 * payload and the error response. The byte counters and the connect parameters are ignored.
 */
package com.ixrivik.restclient

import com.ixrivik.android.util.logging.LogUtils
import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.model.response.ErrorResponse

open class RestResponse(val link: HATEOASLink?, val responsePayload: String, val errorResponse: ErrorResponse) {

    @JvmField
    var bytesSent: Int = 0
    @JvmField
    var bytesReceived: Int = 0

    /**
     * @return The size of the response in bytes.
     */
    // Assuming UTF-8 encoding.
    val responseSizeInBytes: Int
        get() = responsePayload.length

    var ixrivikConnectParameters: IxrivikConnectParameters? = null

    val responseCode: Int get() = errorResponse.code

    val isOK: Boolean get() = errorResponse.isOK

    /**
     * Payload length minus bytes received: a 1000-char payload with 400 bytes received gives 600.
     * The result is negative if more was received than the payload length.
     */
    val bytesSavedWithCompression: Int
        get() = responseSizeInBytes - bytesReceived

    override fun toString(): String {
        // An empty payload adds nothing. A non-empty one goes through LogUtils.findAndHidePassword
        // before it is shown.
        val strPayload = if (responsePayload.isNotEmpty()) "\nResponse payload: " + LogUtils.findAndHidePassword(responsePayload) else ""

        return "RestResponse[$errorResponse,\n$link$strPayload]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as RestResponse

        if (link != other.link) return false
        if (responsePayload != other.responsePayload) return false
        return errorResponse == other.errorResponse
    }

    override fun hashCode(): Int {
        return ((link?.hashCode() ?: 0) * 31 + responsePayload.hashCode()) * 31 + errorResponse.hashCode()
    }
}
