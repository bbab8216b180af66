/*
 * Carries the device registration sent to the server, serialized by Gson under the annotated keys,
 * and checks its own fields through ValidatorHelper, tagging each check with its own
 * RegisterDeviceRequestValidationError constant.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.validation.Validateable
import com.ixrivik.restclient.validation.ValidationException
import com.ixrivik.restclient.validation.ValidatorHelper

data class RegisterDeviceRequestPayload(
        /***
         * Represents the device uuid.
         */
        @SerializedName("uuid") val uuid: String,
        @SerializedName("phoneNumber") val phoneNumber: String? = null,
        @SerializedName("pushServiceRegistrationId") val pushServiceRegistrationId: String? = null,
        @SerializedName("pushServiceId") val pushServiceId: PushServiceId? = null): Validateable {

    /**
     * Fields are checked in declaration order; phoneNumber gets only a not-null check, while uuid
     * and pushServiceRegistrationId get the string not-null-or-empty check, and the defaults of
     * null let a payload be built with just a uuid before this runs.
     */
    fun validate() {
        ValidatorHelper.validateStringNotNullOrEmpty(uuid, RegisterDeviceRequestValidationError.INVALID_UUID)
        ValidatorHelper.validateNotNull(phoneNumber, RegisterDeviceRequestValidationError.INVALID_PHONE_NUMBER)
        ValidatorHelper.validateStringNotNullOrEmpty(pushServiceRegistrationId, RegisterDeviceRequestValidationError.INVALID_PUSH_SERVICE_REGISTRATION_ID)
        ValidatorHelper.validateEnumNotNull(pushServiceId, RegisterDeviceRequestValidationError.INVALID_PUSH_SERVICE_TYPE)
    }

    enum class RegisterDeviceRequestValidationError : ValidationException.ValidationErrorType {
        INVALID_PHONE_NUMBER,
        INVALID_PUSH_SERVICE_REGISTRATION_ID,
        INVALID_PUSH_SERVICE_TYPE,
        INVALID_UUID
    }

    enum class PushServiceId {
        /**
         * Gson writes and reads these constants as the annotated names rather than as the Kotlin
         * constant names.
         */
        @SerializedName("GoogleCloudMessaging")
        GOOGLE_CLOUD_MESSAGING,
        @SerializedName("FirebaseCloudMessaging")
        FIREBASE_CLOUD_MESSAGING
    }
}
