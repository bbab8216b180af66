/*
 * Sorts a failed RestResponse's error into one coarse category. getFrom chooses a path by the
 * error response's type. Client-side errors go by their client error code, and the I/O-failure
 * codes also go by the type of the attached throwable. API errors go by API error code and then by
 * HTTP status, and any other error goes by its code alone. `is` compares that result with an
 * expected category, so callers can test for a single case.
 */
package com.ixrivik.android.apicall.util

import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.core.ApiErrorCode
import com.ixrivik.restclient.core.ClientErrorCode
import com.ixrivik.restclient.model.response.ApiErrorResponse
import com.ixrivik.restclient.model.response.ClientErrorResponse
import com.ixrivik.restclient.model.response.ErrorResponse
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

enum class ErrorCategory {
    NO_NETWORK_CONNECTION,
    REQUEST_PREPARATION_ERROR,
    NETWORK_ERROR,
    CONNECT_TIME_OUT,
    TIME_OUT,
    SSL_ERROR,
    REQUEST_ERROR,
    UNAUTHENTICATED,
    FORBIDDEN,
    SERVER_ERROR,
    RESPONSE_PROCESSING_ERROR,
    NO_PERSON,
    UNEXPECTED_ERROR;

    companion object {
        fun `is`(expectedCategory: ErrorCategory, restResponse: RestResponse): Boolean {
            return getFrom(restResponse.errorResponse) == expectedCategory
        }

        /**
         * ClientErrorResponse and ApiErrorResponse are checked first, and only a response of
         * neither type is classified by errorResponse.code.
         */
        fun getFrom(errorResponse: ErrorResponse): ErrorCategory {
            return if (errorResponse is ClientErrorResponse)
                getFromClientErrorResponse(errorResponse)
            else if (errorResponse is ApiErrorResponse)
                getFromApiErrorCode(errorResponse)
            else
                getFromResponseCode(errorResponse.code)
        }

        private fun getFromClientErrorResponse(errorResponse: ClientErrorResponse): ErrorCategory {
            return when (errorResponse.clientErrorCode) {
                ClientErrorCode.NO_NETWORK_CONNECTION -> NO_NETWORK_CONNECTION
                ///REQUEST_PREPARATION_ERROR
                ClientErrorCode.UNEXPECTED_POST_BODY, ClientErrorCode.GET_URL_UNSUPPORTED_ENCODING_EXCEPTION, ClientErrorCode.GET_URL_MALFORMED_URL_EXCEPTION, ClientErrorCode.SET_REQUEST_METHOD_PROTOCOL_EXCEPTION -> REQUEST_PREPARATION_ERROR
                //NETWORK_ERROR
                ClientErrorCode.OPEN_HTTP_URL_CONNECTION_IO_EXCEPTION, ClientErrorCode.GET_OUTPUT_STREAM_IO_EXCEPTION, ClientErrorCode.GET_INPUT_STREAM_IO_EXCEPTION, ClientErrorCode.GET_RESPONSE_CODE_IO_EXCEPTION, ClientErrorCode.GET_RESPONSE_PAYLOAD_IO_EXCEPTION -> getFromThrowable(errorResponse)
                ClientErrorCode.REQUEST_VALIDATION_ERROR, ClientErrorCode.REQUEST_JSON_ERROR -> REQUEST_PREPARATION_ERROR
                // These become NO_PERSON only when the message contains "person not found"; a null
                // message makes the comparison false, so the result is RESPONSE_PROCESSING_ERROR.
                ClientErrorCode.RESPONSE_JSON_ERROR, ClientErrorCode.RESPONSE_VALIDATION_ERROR ->
                    if (errorResponse.message?.contains("person not found") == true) NO_PERSON else RESPONSE_PROCESSING_ERROR
                else -> UNEXPECTED_ERROR
            }
        }

        /**
         * Branch order matters because SocketTimeoutException and SSLException are IOException
         * subclasses and would otherwise land in NETWORK_ERROR; a null or non-IO throwable gives
         * UNEXPECTED_ERROR.
         */
        private fun getFromThrowable(errorResponse: ClientErrorResponse): ErrorCategory {
            val throwable = errorResponse.throwable

            return when (throwable) {
                is SocketTimeoutException -> if (errorResponse.isConnectTimeout) CONNECT_TIME_OUT else TIME_OUT
                is SSLException -> SSL_ERROR
                is IOException -> NETWORK_ERROR
                else -> UNEXPECTED_ERROR
            }

        }

        /**
         * Only the UNAUTHENTICATED API code is decided here; every other API code is classified by
         * the HTTP status of the connection.
         */
        private fun getFromApiErrorCode(errorResponse: ApiErrorResponse): ErrorCategory {
            return if (errorResponse.apiErrorCode == ApiErrorCode.UNAUTHENTICATED)
                UNAUTHENTICATED
            else
                getFromResponseCode(errorResponse.httpConnectionResponseCode)
        }

        private fun getFromResponseCode(responseCode: Int): ErrorCategory {
            // Branches are tried top to bottom, so the specific codes win over the ranges: 504
            // gives TIME_OUT, 503 gives SERVER_ERROR, 404 gives REQUEST_ERROR and 200 gives
            // UNEXPECTED_ERROR.
            return when {
                responseCode == 401 -> UNAUTHENTICATED
                responseCode == 403 -> FORBIDDEN
                responseCode == 408 || responseCode == 504 -> TIME_OUT
                responseCode in 400..499 -> REQUEST_ERROR
                responseCode in 500..599 -> SERVER_ERROR
                else -> UNEXPECTED_ERROR
            }
        }
    }
}
