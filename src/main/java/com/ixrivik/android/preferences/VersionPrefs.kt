/*
 * Stores API and server version numbers taken from an IxrivikVersion in SharedPreferences and
 * derives display strings and feature flags from them. saveIxrivikVersion writes every field in
 * one edit, and the getters read them back with sentinel defaults: -2 for a major or minor version
 * that was never saved, and -1 for a value that is absent. The string properties omit parts that
 * hold a sentinel. The feature flags compare the stored numbers against fixed minimum versions
 * through checkDesiredAPIserver and checkDesiredServerVersion.
 */
package com.ixrivik.android.preferences

import android.content.Context
import androidx.core.content.edit
import com.ixrivik.android.model.dto.IxrivikVersion
import com.ixrivik.android.util.MyBuildConfig
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.util.AddSpaceBetweenAppendedStringsBuilder

class VersionPrefs(context: Context): BasePrefs(context) {
    private val TAG = Log.getTag(VersionPrefs::class.java.simpleName)

    // APP VERSION and STRUCTURE

    private val PREFKEY_API_VERSION_MAJOR = "keyApiVersionMajor"
    private val PREFKEY_API_VERSION_MINOR = "keyApiVersionMinor"
    private val PREFKEY_API_VERSION_PATCH = "keyApiVersionPatch"
    private val PREFKEY_API_BUILD_NUMBER = "keyApiBuildNumber"

    private val PREFKEY_SERVER_VERSION_MAJOR = "keyServerVersionMajor"
    private val PREFKEY_SERVER_VERSION_MINOR = "keyServerVersionMinor"
    private val PREFKEY_SERVER_VERSION_PATCH = "keyServerVersionPatch"
    private val PREFKEY_SERVER_VERSION_BETA = "keyServerVersionBeta"

    private val PREFKEY_IXRIVIK_CONTACT_VERSION = "keyIxrivikContactVersion"

    /**
     * This is a fixed literal, not read from preferences.
     */
    val appVersion: String get() {
        return "1.1.3"
    }

    // public getters for version information.

    val apiVersionMajor
        get() = prefs.getInt(PREFKEY_API_VERSION_MAJOR, VERSION_NUMBER_NOT_LOADED)
    /**
     * Reads -2 before any save, and -1 if the saved DTO had no value.
     */
    val apiVersionMinor
        get() = prefs.getInt(PREFKEY_API_VERSION_MINOR, VERSION_NUMBER_NOT_LOADED)
    val apiVersionPatch
        get() = prefs.getInt(PREFKEY_API_VERSION_PATCH, VERSION_NUMBER_NOT_LOADED)
    /**
     * The "BuildNumber" default acts as a sentinel that isLoaded tests against.
     */
    val apiBuildNumber: String?
        get() = prefs.getString(PREFKEY_API_BUILD_NUMBER, DEFAULT_API_BUILD_NUMBER_VALUE)

    val serverVersionMajor
        get() = prefs.getInt(PREFKEY_SERVER_VERSION_MAJOR, VERSION_NUMBER_NOT_LOADED)
    val serverVersionMinor
        get() = prefs.getInt(PREFKEY_SERVER_VERSION_MINOR, VERSION_NUMBER_NOT_LOADED)
    /**
     * Patch and beta default to -1, so serverVersionFull omits them until they are saved.
     */
    val serverVersionPatch
        get() = prefs.getInt(PREFKEY_SERVER_VERSION_PATCH, VERSION_NUMBER_DOES_NOT_EXIST)
    val serverVersionBeta
        get() = prefs.getInt(PREFKEY_SERVER_VERSION_BETA, VERSION_NUMBER_DOES_NOT_EXIST)

    /**
     * The patch is included only when it is non-negative: 1, 7, 3 gives "1.7.3", while a patch of
     * -1 or -2 gives "1.7".
     */
    val apiVersion: String
        get() = when (apiVersionPatch) {
            in 0..Int.MAX_VALUE -> "$apiVersionMajor.$apiVersionMinor.$apiVersionPatch"
            else -> "$apiVersionMajor.$apiVersionMinor"
        }

    val apiVersionFull: String
        get() {
            val stringBuilder =
                AddSpaceBetweenAppendedStringsBuilder(
                    apiVersion
                )

            // The build suffix is appended only in develop builds; a build number of 159 appends
            // "(build 159)", and an empty one appends "".
            if (MyBuildConfig.isDevelop()) {
                stringBuilder.append(getAdditionalVersionInfo("build", apiBuildNumber))
            }

            return stringBuilder.toString()
        }

    /**
     * Only major and minor are shown here; patch and beta appear only in serverVersionFull.
     */
    val serverVersion: String
        get() = "$serverVersionMajor.$serverVersionMinor"

    val serverVersionFull: String
        get() {
            val stringBuilder =
                AddSpaceBetweenAppendedStringsBuilder(
                    serverVersion
                )

            // Worked example: patch 1 and beta -1 append "(patch 1)" and "".
            stringBuilder.append(getOptionalVersionInfo("patch", serverVersionPatch))
            stringBuilder.append(getOptionalVersionInfo("beta", serverVersionBeta))

            return stringBuilder.toString()
        }

    /**
     * Becomes true after saveIxrivikVersion, which writes either the DTO's build number or "" in
     * place of the sentinel.
     */
    val isLoaded: Boolean
        get() = apiBuildNumber != DEFAULT_API_BUILD_NUMBER_VALUE
    /**
     * Both majors must be positive, so 0, -1 and -2 all count as not loaded.
     */
    val isVersionInfoLoaded: Boolean
        get() = serverVersionMajor > 0 && apiVersionMajor > 0

    val currentIxrivikContactVersion: Int
    get() = prefs.getInt(PREFKEY_IXRIVIK_CONTACT_VERSION, 0)

    /**
     * SIP requires API 1.7 or later and server 7.2.1 or later.
     */
    val isSIPSupported: Boolean
        get() = checkDesiredAPIserver(apiVersionMajor = 1, apiVersionMinor = 7) && checkDesiredServerVersion(
            7, 2, 1
        )

    val isNativeDialerSupported: Boolean
        get() = checkDesiredAPIserver(apiVersionMajor = 1, apiVersionMinor = 7)

    val isCallStrategySupported: Boolean
        get() = checkDesiredAPIserver(apiVersionMajor = 1, apiVersionMinor = 6)

    val isChatConceptSupported: Boolean
        get() = checkDesiredServerVersion(serverVersionMajor = 7, serverVersionMinor = 4, serverVersionPatch = 0)

    /**
     * Compares major first, then minor: a stored 2.0 passes against 1.7, and a stored 1.6 fails.
     */
    private fun checkDesiredAPIserver(
        apiVersionMajor: Int,
        apiVersionMinor: Int
    ): Boolean {
        return when {
            this.apiVersionMajor > apiVersionMajor -> true
            this.apiVersionMajor == apiVersionMajor && this.apiVersionMinor >= apiVersionMinor -> true
            else -> false
        }
    }

    /**
     * Compares major, then minor, then patch in order: a stored 7.3 passes against 7.2.1 whatever
     * its patch, while 7.2 with a missing patch (-1) fails.
     */
    private fun checkDesiredServerVersion(
        serverVersionMajor: Int,
        serverVersionMinor: Int,
        serverVersionPatch: Int
    ): Boolean {
        return when {
            this.serverVersionMajor > serverVersionMajor -> true
            this.serverVersionMajor == serverVersionMajor && this.serverVersionMinor > serverVersionMinor -> true
            this.serverVersionMajor == serverVersionMajor && this.serverVersionMinor == serverVersionMinor && this.serverVersionPatch >= serverVersionPatch -> true
            else -> false
        }
    }

    /**
     * Return formatted optional version info with additional, enclosing brackets,
     * or an empty string when the version number does not exist.
     * Example: (patch 159)
     */
    private fun getOptionalVersionInfo(infoKey: String, optionalVersionNumber: Int): String {
        return if (optionalVersionNumber != VERSION_NUMBER_DOES_NOT_EXIST) {
            getAdditionalVersionInfo(infoKey, optionalVersionNumber.toString())
        } else {
            ""
        }
    }

    /**
     * Return formatted version info with additional, enclosing brackets.
     * Example: (patch 159)
     */
    private fun getAdditionalVersionInfo(infoKey: String, additionalVersionNumber: String?): String {
        // A null or empty value yields "", so the caller can append the result unconditionally.
        return if (!additionalVersionNumber.isNullOrEmpty()) {
            "($infoKey $additionalVersionNumber)"
        } else {
            ""
        }
    }

    /**
     * Null DTO fields are stored as -1, not -2, so after a save they read as "does not exist"
     * rather than "not loaded"; all values go into a single edit.
     */
    fun saveIxrivikVersion(ixrivikVersion: IxrivikVersion) {
        prefs.edit {
            putInt(PREFKEY_API_VERSION_MAJOR, ixrivikVersion.apiVersionMajor ?: VERSION_NUMBER_DOES_NOT_EXIST)
            putInt(PREFKEY_API_VERSION_MINOR, ixrivikVersion.apiVersionMinor ?: VERSION_NUMBER_DOES_NOT_EXIST)
            putInt(PREFKEY_API_VERSION_PATCH, ixrivikVersion.apiVersionPatch ?: VERSION_NUMBER_DOES_NOT_EXIST)
            // A null build number is stored as "", which still differs from the sentinel, so
            // isLoaded turns true.
            putString(PREFKEY_API_BUILD_NUMBER, ixrivikVersion.buildNumber ?: "")

            putInt(PREFKEY_SERVER_VERSION_MAJOR, ixrivikVersion.serverVersionMajor ?: VERSION_NUMBER_DOES_NOT_EXIST)
            // The stored minor version comes from the DTO's serverVersionUpdate field.
            putInt(PREFKEY_SERVER_VERSION_MINOR, ixrivikVersion.serverVersionUpdate ?: VERSION_NUMBER_DOES_NOT_EXIST)
            putInt(PREFKEY_SERVER_VERSION_PATCH, ixrivikVersion.serverVersionPatch ?: VERSION_NUMBER_DOES_NOT_EXIST)
            putInt(PREFKEY_SERVER_VERSION_BETA,ixrivikVersion.serverVersionBeta ?: VERSION_NUMBER_DOES_NOT_EXIST)
        }
    }

    /**
     * Overwrites the stored value; currentIxrivikContactVersion returns 0 until this has been
     * called.
     */
    fun updateCurrentIxrivikContactVersion(version: Int) {
        Log.i(TAG, "updateCurrentIxrivikContactVersion()::", Log.Cat.CONTACT)
        prefs.edit{
            putInt(PREFKEY_IXRIVIK_CONTACT_VERSION, version)
        }
    }

    companion object {
        /**
         * Marks a version part the server did not supply; getOptionalVersionInfo omits any part
         * with this value.
         */
        const val VERSION_NUMBER_DOES_NOT_EXIST = -1
        /**
         * The default for major, minor and API patch before any version has been saved.
         */
        const val VERSION_NUMBER_NOT_LOADED = -2
        private const val DEFAULT_API_BUILD_NUMBER_VALUE = "BuildNumber"
    }
}
