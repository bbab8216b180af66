/*
 * Wraps any throwable from a Retrofit call and classifies it once, at construction. For an
 * HttpException it keeps the request URL, converts the error body into an ErrorPayload through the
 * given Retrofit instance, and picks a Category from the payload's error code or else the HTTP
 * status. For other throwables the Category comes from connectivity and the exception type.
 * hasNoLicense and the two is-methods only match the parsed payload's error code and message
 * substrings.
 */
package com.ixrivik.android.server.model

import com.ixrivik.android.util.Network
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.core.ApiErrorCode
import okhttp3.ResponseBody
import org.json.JSONException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class RetrofitException(cause: Throwable, private val retrofit: Retrofit? = null)
    : Exception(cause), KoinComponent {

    private val TAG = "RetrofitException"

    val url: String

    val errorPayload: ErrorPayload?

    val category: Category

    var contextualMessage: String? = null

    val network: Network by inject()

    val hasNoLicense: Boolean
        get() {
            // Without a payload the code is -1 and the message empty, so this is false; it needs
            // the internal-server-error code plus both phrases, e.g. "Phone with number 123 has no
            // license".
            val errorCode = errorPayload?.errorCode ?: -1
            val message = errorPayload?.message ?: ""
            return (errorCode == ApiErrorCode.INTERNAL_SERVER_ERROR.code()
                    && message.contains("Phone with number")
                    && message.contains("has no license"))
        }


    init {
        val response: Response<*>? = (cause as? HttpException)?.response()

        // Without an HTTP response the ?. chain ends in null and Kotlin's toString turns that into
        // the text "null", so url is never a Kotlin null.
        url = response?.raw()?.request?.url.toString()


        // Conversion errors are logged and swallowed so that construction never fails on a
        // malformed error body.
        errorPayload = try {
            getErrorBodyAs(response, ErrorPayload::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse error payload: ${e.message}")
            null
        }

        // Must run after errorPayload is assigned, since both the HTTP and the JSON branches of
        // the classification read it.
        category = parseCategory()
    }

    fun isPhoneNumberAlreadyRegisteredByAnotherUser(): Boolean {
        val errorCode = errorPayload?.errorCode ?: -1
        val message = errorPayload?.message ?: ""
        return (errorCode == ApiErrorCode.INTERNAL_SERVER_ERROR.code()
                && message.contains("is already registered by another user"))
    }

    fun isDeviceNotRegistered(): Boolean {
        val errorCode = errorPayload?.errorCode ?: -1
        // Either of these codes counts as unregistered by itself; an internal server error counts
        // only if its message contains "unregistered" or "phone not found", matched
        // case-sensitively.
        val isErrorCodeOfAny = (errorCode == ApiErrorCode.NO_SESSION_REGISTERED_PHONE.code()
                || errorCode == ApiErrorCode.PHONE_DEVICE_NOT_FOUND.code())

        val isInternalServerError = errorCode == ApiErrorCode.INTERNAL_SERVER_ERROR.code()
        val message = errorPayload?.message ?: ""
        val phoneIsUnregistered = message.contains("unregistered")
        val phoneNotFound = message.contains("phone not found")

        return isErrorCodeOfAny || (isInternalServerError && (phoneIsUnregistered || phoneNotFound))
    }


    private fun <T> getErrorBodyAs(response: Response<*>?, type: Class<T>): T? {
        // A non-HTTP cause has no response, and a response may have no error body; both yield
        // null.
        val errorBody: ResponseBody = response?.errorBody() ?: return null
        // Without a Retrofit instance the payload is always null.
        return retrofit?.responseBodyConverter<T>(type, arrayOfNulls<Annotation>(0))?.convert(errorBody)
    }

    private fun parseCategory(): Category {
        val cause = cause

        return if (cause is HttpException) {
            fromHttpException(cause.code())
        } else {
            fromNonHttpException()
        }
    }

    private fun fromHttpException(httpCode: Int): Category {
        // A payload code of UNAUTHENTICATED wins over the status, e.g. a 500 carrying that code
        // becomes UNAUTHENTICATED.
        return if(errorPayload?.errorCode == ApiErrorCode.UNAUTHENTICATED.code()) {
            Category.UNAUTHENTICATED
        } else {
            getFromHttpCode(httpCode)
        }
    }

    private fun getFromHttpCode(httpCode: Int): Category {
        // Specific statuses are tested before the ranges: 404 gives REQUEST_ERROR but 408 gives
        // TIME_OUT; 503 gives SERVER_ERROR but 504 gives TIME_OUT; 600 is still SERVER_ERROR and
        // 302 falls to UNEXPECTED_ERROR.
        return when {
            (httpCode == 401) -> return Category.UNAUTHENTICATED
            (httpCode == 403) -> return Category.FORBIDDEN
            (httpCode == 408 || httpCode == 504) -> return Category.TIME_OUT
            (400 <= httpCode && httpCode < 500) -> Category.REQUEST_ERROR
            (500 <= httpCode && httpCode <= 600) -> Category.SERVER_ERROR
            else -> Category.UNEXPECTED_ERROR
        }
    }

    private fun fromNonHttpException(): Category {
        // Connectivity is checked before the cause type, so any non-HTTP failure while offline
        // becomes NO_NETWORK_CONNECTION.
        if (!network.hasConnection()) {
            return Category.NO_NETWORK_CONNECTION
        }

        val exception = cause
        // The socket, SSL, host, URL and encoding exceptions are all IOException subclasses, so
        // they must be matched before the general IOException branch.
        return when (exception) {
            is SocketTimeoutException -> if (isConnectTimeOut(exception)) Category.CONNECT_TIME_OUT else Category.TIME_OUT
            is SSLException -> Category.SSL_ERROR
            is SocketException, is UnknownHostException -> Category.HOST_ERROR
            is MalformedURLException, is UnsupportedEncodingException -> Category.REQUEST_PREPARATION_ERROR
            is JSONException -> {
                // message is this exception's own message, which the Exception(cause) constructor
                // sets to the cause's toString, so it holds the JSON error's class name and text.
                return if ((message?.contains("person not found") == true) || (errorPayload?.message?.contains("person not found") == true)) {
                    Category.NO_PERSON
                } else {
                    Category.RESPONSE_PROCESSING_ERROR
                }
            }
            is IOException -> Category.NETWORK_ERROR
            else -> Category.UNEXPECTED_ERROR
        }
    }

    private fun isConnectTimeOut(socketTimeoutException: SocketTimeoutException): Boolean {
        // A null message counts as not a connect timeout, so the result is TIME_OUT.
        return socketTimeoutException.message?.run {
            contains("timed out") || contains("failed to connect") || contains("timeout")
        } ?: false

    }

    override fun toString(): String {
        return "RetrofitException(cause=$message, url=$url, errorPayload=$errorPayload, category=${category.name}, contextualMessage=$contextualMessage)"
    }


    enum class Category {
        NO_NETWORK_CONNECTION,
        REQUEST_PREPARATION_ERROR,
        NETWORK_ERROR,
        CONNECT_TIME_OUT,
        TIME_OUT,
        HOST_ERROR,
        SSL_ERROR,
        REQUEST_ERROR,
        UNAUTHENTICATED,
        FORBIDDEN,
        SERVER_ERROR,
        RESPONSE_PROCESSING_ERROR,
        NO_PERSON,
        UNEXPECTED_ERROR
    }

    companion object {
        fun from(cause: Throwable, retrofit: Retrofit? = null): RetrofitException = RetrofitException(cause, retrofit)
    }

}
