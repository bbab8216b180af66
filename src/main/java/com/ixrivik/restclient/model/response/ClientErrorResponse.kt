/*
 * Wraps a failure raised on the client side, such as a network exception, as an ErrorResponse
 * whose code comes from ClientErrorCode. One public constructor reuses a given throwable's
 * message. The other builds a placeholder throwable from a message, and both lead to the protected
 * constructor. The flag properties classify the stored throwable by its type and exact message
 * text.
 */
package com.ixrivik.restclient.model.response

import com.ixrivik.restclient.core.ClientErrorCode
import com.ixrivik.restclient.util.Objects
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Model used to hold Error Responses caused by the Client.
 */
open class ClientErrorResponse : ErrorResponse {
    val clientErrorCode: ClientErrorCode
    val throwable: Throwable
    @JvmField
    var payload: String? = null

    /**
     * A throwable whose message is null is stored with the literal message "NULL".
     */
    constructor(clientErrorCode: ClientErrorCode, throwable: Throwable) : this(clientErrorCode, throwable, throwable.message ?: "NULL")

    /**
     * If the message is null, the placeholder throwable embeds "error" while the stored message
     * becomes "NULL".
     */
    constructor(clientErrorCode: ClientErrorCode, message: String?) : this(clientErrorCode, getDefaultThrowable(message ?: "error"), message ?: "NULL")

    override val errorCodeToString: String
        get() = clientErrorCode.toString()

    protected constructor(clientErrorCode: ClientErrorCode, throwable: Throwable, message: String) : super(clientErrorCode.code(), message) {
        this.clientErrorCode = clientErrorCode
        this.throwable = throwable
    }

    val isConnectTimeout: Boolean
        get() {
            val message = throwable.message
            // Only SocketTimeoutException qualifies, and its message must be exactly "connect
            // timed out" or contain "failed to connect to".
            return throwable is SocketTimeoutException && message != null && (message == "connect timed out" || message.contains("failed to connect to"))
        }

    val isSocketTimeout: Boolean
        get() {
            val message = throwable.message
            // Exact string matches only; a timeout message with other wording makes this false.
            return throwable is SocketTimeoutException && message != null && (message == "timeout" || message == "Read timed out" || message == "SSL handshake timed out")
        }

    /**
     * Matched by type alone, so any subclass of either exception also counts.
     */
    val isHostRelatedError: Boolean
        get() = throwable is UnknownHostException || throwable is SocketException

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) {
            return false
        }
        other as ClientErrorResponse
        // payload is not compared, so two responses that differ only in payload are equal.
        return Objects.equals(clientErrorCode, other.clientErrorCode) &&
                Objects.equals(throwable, other.throwable)
    }

    override fun hashCode() = 31 * (31 * super.hashCode() + clientErrorCode.hashCode()) + throwable.hashCode()

    companion object {
        private fun getDefaultThrowable(message: String) = Throwable("No throwable reported. Message = $message")
    }
}
