package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.android.server.util.ResponseParsingUtils
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import com.ixrivik.restclient.validation.Validateable
import com.ixrivik.restclient.validation.ValidationException
import com.ixrivik.restclient.validation.ValidatorHelper
import java.util.Calendar

/**
 * Data object for the login response.
 */
data class LoginResponsePayload(
        @SerializedName("authentication")   val authToken: String?,
        @SerializedName("renewalToken")     val refreshToken: String?,
        @SerializedName("validUntil")       val validUntil: String?, // (of authToken)

        @SerializedName("version")          val apiVersion: String?,
        @SerializedName("serverVersion")    val serverVersion: String?,
        @SerializedName("brand")            val serverBrand: String?,
        @SerializedName("buildNumber")      val apiBuildNumber: String?,
        @SerializedName("host")             val hostname: String?,
        @SerializedName("tenant")           val tenantName: String?,
        @SerializedName("userName")         val username: String?
): Validateable {
    /**
     * Order matters: the token is checked first, then the date must parse, be in the future and be
     * at least three weeks away.
     */
    @Throws(ValidationException::class)
    fun validate() {
        // 1: Make sure that the auth token exists
        ValidatorHelper.validateStringNotNullOrEmpty(authToken, LoginResponseValidationError.INVALID_TOKEN)

        // 2: Validate the 'valid until' date
        val validUntilCalendar = getValidUntilCalendar()

        ValidatorHelper.validateNotNull(validUntilCalendar, LoginResponseValidationError.NULL_DATE)

        val calendarOfToday = IxrivikCalendarUtil.getCalendarOfToday()

        // The earlier null check throws when the date is missing or unparseable, so the non-null
        // assertion only runs on a parsed value.
        if (validUntilCalendar!!.before(calendarOfToday)) {
            // Oops, the token is valid UNTIL a time in the past:
            throw ValidationException(LoginResponseValidationError.TOKEN_VALID_UNTIL_DATE_IN_PAST,
                    getExtraInfoForInvalidDate(validUntilCalendar, calendarOfToday))
        }

        val calendar3WeeksFromNow = getCalendarOf3WeeksInFuture()

        // Runs only after the past-date check, so a token expiring within three weeks but still
        // valid gets TOO_RECENT rather than IN_PAST.
        if (validUntilCalendar.before(calendar3WeeksFromNow)) {
            // Oops, the token is valid UNTIL a time less than 3 weeks from now:
            throw ValidationException(LoginResponseValidationError.TOKEN_VALID_UNTIL_DATE_TOO_RECENT,
                    getExtraInfoForInvalidDate(validUntilCalendar, calendarOfToday))
        }
    }

    /**
     * Parsed the 'valid until' value from the expiration of the auth token retrieved.
     */
    fun getValidUntilCalendar(): Calendar? {
        return ResponseParsingUtils.parseCalendar(validUntil)
    }

    /**
     * Returns a fresh calendar each call; adding three weeks to a shared one would shift later
     * comparisons.
     */
    private fun getCalendarOf3WeeksInFuture(): Calendar {
        val calendar = IxrivikCalendarUtil.getCalendarOfToday()
        calendar.add(Calendar.WEEK_OF_YEAR, 3)
        return calendar
    }

    private fun getExtraInfoForInvalidDate(validUntil: Calendar, now: Calendar): String {
        // The difference is negative when the date is already past, e.g. -3600000 for one hour
        // ago.
        return "Token is validUntil ${validUntil.timeInMillis - now.timeInMillis} millis in future"
    }

    enum class LoginResponseValidationError : ValidationException.ValidationErrorType {
        INVALID_TOKEN, NULL_DATE,
        TOKEN_VALID_UNTIL_DATE_IN_PAST, // we received a token which is already invalid
        TOKEN_VALID_UNTIL_DATE_TOO_RECENT // we received a token that is valid too short (< 3 weeks)
    }

    companion object {

        /**
         * Whether the exception was caused by a token whose 'valid until' date is in the past or too near.
         */
        fun isTokenDurationNotValid(retrofitException: RetrofitException): Boolean {
            // Only a ValidationException directly wrapped as the cause is inspected; a
            // deeper-nested one is not found.
            val throwable = retrofitException.cause

            var valid = false

            if (throwable is ValidationException) {
                val e = throwable
                // Only the two duration errors count; INVALID_TOKEN and NULL_DATE return false.
                if (e.validationErrorType == LoginResponseValidationError.TOKEN_VALID_UNTIL_DATE_IN_PAST ||
                        e.validationErrorType == LoginResponseValidationError.TOKEN_VALID_UNTIL_DATE_TOO_RECENT) {
                    valid = true
                }
            }

            return valid
        }
    }
}
