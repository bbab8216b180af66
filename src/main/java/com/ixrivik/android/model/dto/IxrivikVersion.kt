/*
 * Holds version details read by Gson, with every field nullable so that missing JSON keys stay
 * null. A companion helper splits a dot-separated build number into at most two parts and reports
 * bad input as InvalidBuildNumberFormat.
 */
package com.ixrivik.android.model.dto

import com.google.gson.annotations.SerializedName
import java.util.regex.Pattern

data class IxrivikVersion(
        @SerializedName("apiVersionMajor") val apiVersionMajor: Int?,
        @SerializedName("apiVersionMinor") val apiVersionMinor: Int?,
        @SerializedName("apiVersionPatch") val apiVersionPatch: Int?,
        @SerializedName("buildNumber") val buildNumber: String?,
        @SerializedName("serverVersionMajor") val serverVersionMajor: Int?,
        @SerializedName("serverVersionUpdate") val serverVersionUpdate: Int?,
        @SerializedName("serverVersionPatch") val serverVersionPatch: Int?,
        @SerializedName("serverVersionBeta") val serverVersionBeta: Int?,
        @SerializedName("brand") val brand: String?) {

    companion object {
        private const val BUILD_NUMBER_SEPERATOR = "."
        private fun getBuildNumberFractions(buildNumber: String?): Array<String> {
            try {
                // Pattern.quote makes the dot literal, since an unquoted dot matches any
                // character. A null build number fails requireNotNull here.
                val buildNumberFractions = requireNotNull(buildNumber).split(Pattern.quote(BUILD_NUMBER_SEPERATOR).toRegex()).toTypedArray()
                // For example, "1.2.3" gives three fractions and is rejected, while "1.2" returns
                // two.
                if(buildNumberFractions.size > 2) {
                    throw InvalidBuildNumberFormat("Number of fractions seperated by $BUILD_NUMBER_SEPERATOR: ${buildNumberFractions.size}")
                }
                return buildNumberFractions
            } catch (e: Exception) {
                throw InvalidBuildNumberFormat(cause = e)
            }
        }
    }
    /**
     * Extends Throwable rather than Exception, so the catch above does not rewrap the
     * fraction-count error, and handlers that catch only Exception miss it.
     */
    class InvalidBuildNumberFormat(message: String ?= null, cause: Throwable? = null): Throwable(message, cause)
}
