/*
 * Maps each API error to a numeric code and a message template. The codes fall in ranges by their
 * messages: 10000s for login, 10020s for tokens and sessions, 10050s for phones, 10100s for
 * resources, 10200s for parameters, 11000s for server errors, and 99999 for unknown. Templates
 * containing {0} are filled in through MessageFormat.
 */
package com.ixrivik.restclient.core

import com.ixrivik.restclient.ErrorCode
import java.text.MessageFormat

enum class ApiErrorCode(private val code: Int, private val message: String) : ErrorCode {
    UNAUTHENTICATED(10000, "Unauthenticated"),
    NO_LOGIN_CREDENTIALS(10001, "Login credentials not specified"),
    NO_USER_NAME(10002, "User name not specified"),
    NO_PASSWORD(10003, "Password not specified"),
    WRONG_USER_PASSWORD_TENANT(10004, "Wrong user name, password or tenant"),
    MULTIPLE_LOGINS(10005, "User already logged in on host {0}"),
    ACCOUNT_DISABLED(10006, "Account disabled"),
    PASSWORD_EXPIRED(10007, "Password expired"),
    WRONG_VERSION(10008, "Wrong version. Server version: {0}"),
    LOGIN_FAILED(10009, "Login failed: {0}"),
    TOKEN_NOT_FOUND(10010, "Token not found"),

    INVALID_AUTHENTICATION(10020, "Invalid authentication"),
    ACCESS_TOKEN_NOT_FOUND(10021, "Access token not found"),
    ACCESS_TOKEN_EXPIRED(10022, "Access token expired"),
    NO_SESSION(10023, "Session gone"),
    TENANT_MISMATCH(10024, "Requested tenant mismatches session tenant"),

    NO_SESSION_REGISTERED_PHONE(10050, "No phone device registered with session"),
    PHONE_DEVICE_NOT_FOUND(10051, "The phone device is not found: {0}"),
    NO_PHONE_NUMBER_FOUND(10052, "No phone number found"),
    NO_TWIN_FOUND(10053, "No twinned phone found"),
    NO_USER_PHONE_LINE(10054, "User has no phone line"),

    RESOURCE_NOT_FOUND(10100, "Resource not found: {0}"),
    RESOURCE_NOT_ACCESSIBLE(10101, "Resource not accessible: {0}"),

    PARAMETER_MISSING(10200, "Required parameter is missing: {0}"),
    WRONG_PARAMETER_TYPE(10201, "Wrong parameter type for: {0}"),
    PARAMETER_MALFORMED(10202, "Parameter is malformed: {0}"),
    PARAMETER_INVALID(10203, "Parameter is invalid: {0}"),
    PARAMETER_MISSING_OR_MALFORMED(10204, "Parameter is missing or malformed: {0}"),

    INTERNAL_SERVER_ERROR(11000, "Internal server error: {0}"),
    SESSION_DISCONNECTED(11001, "User session disconnected"),

    UNKNOWN_ERROR(99999, "Unknown error");

    override fun code(): Int = code

    /**
     * Returns the raw template, so any {0} placeholder stays unfilled.
     */
    fun message(): String = message

    /**
     * With no arguments the template is returned as is, without going through MessageFormat. For
     * example, MULTIPLE_LOGINS.message("h1") gives "User already logged in on host h1". Arguments
     * with no matching placeholder are ignored.
     */
    fun message(vararg arguments: Any?): String {
        return if (arguments.isEmpty()) message else MessageFormat.format(message, *arguments)
    }

    /**
     * Shows the constant name and number but not the message, for example "NO_SESSION:
     * code=10023".
     */
    override fun toString(): String {
        return "$name: code=$code"
    }
}
