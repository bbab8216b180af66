/*
 * Base error model that holds a numeric code, a message, optional info text and a Calendar set at
 * construction. toString gives "OK" for code 200. Otherwise it builds a bracketed summary from the
 * subclass's errorCodeToString, the non-empty message and info, and the formatted time. Equality
 * and hashing use code, message and info but not time.
 */
package com.ixrivik.restclient.model.response

import com.ixrivik.restclient.core.Conversions
import com.ixrivik.restclient.util.DateFormatter
import com.ixrivik.restclient.util.Objects
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import java.io.Serializable
import java.util.Calendar

/**
 * Base model for error responses.
 */
open class ErrorResponse : Serializable {
    val code: Int
    /**
     * Every assignment passes through Conversions.nullToEmpty, including the one in the
     * constructor.
     */
    var info: String = ""
        set(value) {
            field = Conversions.nullToEmpty(value)
        }

    val time: Calendar
    var message: String = ""

    protected open val errorCodeToString: String
        get() = "errorCode=$code"

    val readableTime: String
        get() = DateFormatter.format(time, "yyyy-MM-dd HH:mm:ss")

    @JvmOverloads
    constructor(responseCode: Int, message: String, info: String = "") {
        this.message = message
        this.code = responseCode
        this.info = info
        this.time = IxrivikCalendarUtil.getCalendarOfToday()
    }

    val isOK: Boolean
        get() = code == 200

    override fun toString() = if (code == 200) "OK" else errorResponseString

    private val errorResponseString: String
        get() {
            val msgStr = if (message.isEmpty()) "" else ", message=$message"
            val infoStr = if (info.isNotEmpty()) ", info=$info" else ""
            // For code 404, message "x" and empty info, this yields "ErrorResponse[errorCode=404,
            // message=x] caught at" followed by the time, using the runtime class name.
            return "${javaClass.simpleName}[${errorCodeToString}$msgStr$infoStr] caught at $readableTime"
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Runtime classes must match exactly, so a subclass never equals its base; this is what
        // lets subclasses cast other after super.equals.
        if (other == null || javaClass != other.javaClass) return false
        other as ErrorResponse
        return Objects.equals(code, other.code) &&
                Objects.equals(message, other.message) &&
                Objects.equals(info, other.info)
    }

    override fun hashCode() = 31 * (31 * code + message.hashCode()) + info.hashCode()
}
