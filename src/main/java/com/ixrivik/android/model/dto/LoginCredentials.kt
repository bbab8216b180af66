/*
 * Carries the values entered for a login. validate checks them in a fixed order and throws a
 * ValidationException tagged with the error type of the first field that fails.
 */
package com.ixrivik.android.model.dto

import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.restclient.validation.Validateable
import com.ixrivik.restclient.validation.ValidationException
import com.ixrivik.restclient.validation.ValidatorHelper

data class LoginCredentials(
    var username: String,
    var password: String,
    val userSpace: String?,
    val database: String?,
    val hostname: String?,
    val mobileNumber : PhoneNumber?,
    val shouldRememberPassword: Boolean?
): Validateable {

    enum class LoginCredentailsValidationError: ValidationException.ValidationErrorType {
        INVALID_USERNAME, INVALID_PASSWORD, INVALID_USERSPACE, NULL_DATABASE, NULL_HOST_NAME
    }

    /**
     * Callers can require userSpace to contain a given substring, and userSpace must still be
     * non-null for the check to pass.
     */
    @Throws(ValidationException::class)
    fun validate(userSpaceShouldContainString: String = "") {
        ValidatorHelper.validateStringNotNullOrEmpty(username, LoginCredentailsValidationError.INVALID_USERNAME)
        ValidatorHelper.validateStringNotNullOrEmpty(password, LoginCredentailsValidationError.INVALID_PASSWORD)
        ValidatorHelper.validateStringNotNullOrEmpty(userSpace, LoginCredentailsValidationError.INVALID_USERSPACE)
        // Runs after the non-empty check and reuses INVALID_USERSPACE, putting the offending value
        // in the message.
        if(userSpace == null || !userSpace.contains(userSpaceShouldContainString)) {
            throw ValidationException(LoginCredentailsValidationError.INVALID_USERSPACE, "userspace=$userSpace")
        }
        // Database and hostname only need to be non-null, not non-empty.
        ValidatorHelper.validateNotNull(database, LoginCredentailsValidationError.NULL_DATABASE)
        ValidatorHelper.validateNotNull(hostname, LoginCredentailsValidationError.NULL_HOST_NAME)
    }
}
