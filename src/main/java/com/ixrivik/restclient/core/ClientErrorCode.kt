/*
 * Gives every client-side failure a fixed number through ErrorCode.code(). The number is the
 * constructor argument, not the ordinal, so the codes stay 1 to 14 whatever order the constants
 * are in.
 */
package com.ixrivik.restclient.core

import com.ixrivik.restclient.ErrorCode

/**
 * Errors raised on the client side, before or while talking to the server. Codes are numbered 1-14,
 * apart from HTTP status codes and ApiErrorCode's ranges.
 */
enum class ClientErrorCode(private val code: Int) : ErrorCode {
    NO_NETWORK_CONNECTION(1),
    UNEXPECTED_POST_BODY(2),
    GET_URL_UNSUPPORTED_ENCODING_EXCEPTION(3),
    GET_URL_MALFORMED_URL_EXCEPTION(4),
    SET_REQUEST_METHOD_PROTOCOL_EXCEPTION(5),
    OPEN_HTTP_URL_CONNECTION_IO_EXCEPTION(6),
    GET_OUTPUT_STREAM_IO_EXCEPTION(7),
    GET_INPUT_STREAM_IO_EXCEPTION(8),
    GET_RESPONSE_CODE_IO_EXCEPTION(9),
    GET_RESPONSE_PAYLOAD_IO_EXCEPTION(10),
    REQUEST_VALIDATION_ERROR(11),
    REQUEST_JSON_ERROR(12),
    RESPONSE_JSON_ERROR(13),
    RESPONSE_VALIDATION_ERROR(14);

    /**
     * For example, REQUEST_JSON_ERROR returns 12, while its ordinal is 11.
     */
    override fun code(): Int = code
}
