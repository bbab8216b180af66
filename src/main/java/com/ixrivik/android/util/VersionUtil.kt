/*
 * Checks whether the connected server and API meet minimum versions and shows an error dialog when
 * they do not. Every check reads the cached numbers from the injected VersionPrefs and returns
 * false until those prefs report isLoaded, whatever numbers they hold. Server versions are
 * compared on three parts (major, minor, patch) and API versions on two. The two dialog overloads
 * build the same message and differ only in the dialog type and the detail object they attach.
 */
package com.ixrivik.android.util

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogErrorDetail
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.server.error.DialogRetrofitErrorDetail
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.restclient.RestResponse
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * As a KoinComponent the class can resolve versionPrefs through inject() without it being passed
 * in.
 */
class VersionUtil(private val exceptionHandler: ExceptionHandler = ExceptionHandler()) : KoinComponent {
    companion object {
        /**
         * Minimums checked by supportsServerAndApiVersion: server 7.0 (any patch) and API 1.5.
         */
        private const val MINIMUM_MAJOR_SERVER = 7
        private const val MINIMUM_MINOR_SERVER = 0

        private const val MINIMUM_MAJOR_API = 1
        private const val MINIMUM_MINOR_API = 5
    }

    /**
     * Resolved lazily by Koin on first access, so the checks read whatever the prefs hold at call
     * time.
     */
    val versionPrefs: VersionPrefs by inject()

    /**
     * Both must pass; for example server 7.2 with API 1.4 gives false because of the API part.
     */
    fun supportsServerAndApiVersion(): Boolean {
        return isServerVersionAtLeast(MINIMUM_MAJOR_SERVER, MINIMUM_MINOR_SERVER)
                && isApiVersionAtLeast(MINIMUM_MAJOR_API, MINIMUM_MINOR_API);
    }

    fun isServerVersionAtLeast(requiredVersionMajor: Int, requiredVersionMinor: Int): Boolean {
        // Passing -1 as the patch means any stored patch of 0 or more passes once major and minor
        // match.
        return isServerVersionPatchAtLeast(requiredVersionMajor, requiredVersionMinor, -1)
    }

    fun isServerVersionPatchAtLeast(requiredVersionMajor: Int, requiredVersionMinor: Int, requiredVersionPatch: Int): Boolean {
        val versionMajor = versionPrefs.serverVersionMajor
        val versionMinor = versionPrefs.serverVersionMinor
        val versionPatch = versionPrefs.serverVersionPatch

        // isLoaded is tested first, so unloaded prefs give false before any number is compared.
        return (versionPrefs.isLoaded
                && compareTripleVersionNumbers(versionMajor, versionMinor, versionPatch, requiredVersionMajor, requiredVersionMinor, requiredVersionPatch))
    }

    fun isApiVersionAtLeast(requiredVersionMajor: Int, requiredVersionMinor: Int): Boolean {
        val versionMajor = versionPrefs.apiVersionMajor
        val versionMinor = versionPrefs.apiVersionMinor

        return (versionPrefs.isLoaded && compareDoubleVersionNumbers(versionMajor, versionMinor, requiredVersionMajor, requiredVersionMinor))
    }

    /**
     * The message is the base text, then ": server / api" only when isVersionInfoLoaded (a
     * separate flag from isLoaded), then ". " and the contact-admin text; response details are
     * attached only when restResponse is not null.
     */
    fun showServerOrApiVersionUnsupportedErrorDialog(activity: FragmentActivity, restResponse: RestResponse?, dissmissListener: DialogInterface.OnDismissListener?) {
        var errorMessage = activity.getString(R.string.error_message_server_or_api_version_not_supported)
        if (versionPrefs.isVersionInfoLoaded) errorMessage += ": " + versionPrefs.serverVersionFull + " / " + versionPrefs.apiVersionFull
        errorMessage += ". " + activity.getString(R.string.error_message_contact_admin)
        val errorDialog = DialogErrorDetail.newInstance(activity, errorMessage)
        if (restResponse != null) errorDialog.setDetailInfo(restResponse)
        if (dissmissListener != null) errorDialog.setDismissListener(dissmissListener)
        errorDialog.show(activity)
    }

    /**
     * Same message as the RestResponse overload, but it uses DialogRetrofitErrorDetail and always
     * attaches the exception.
     */
    fun showServerOrApiVersionUnsupportedErrorDialog(activity: FragmentActivity, retrofitException: RetrofitException, dissmissListener: DialogInterface.OnDismissListener?) {
        var errorMessage = activity.getString(R.string.error_message_server_or_api_version_not_supported)
        if (versionPrefs.isVersionInfoLoaded) errorMessage += ": " + versionPrefs.serverVersionFull + " / " + versionPrefs.apiVersionFull
        errorMessage += ". " + activity.getString(R.string.error_message_contact_admin)
        val errorDialog = DialogRetrofitErrorDetail.newInstance(activity, errorMessage)
        errorDialog.setDetailInfo(retrofitException)
        if (dissmissListener != null) errorDialog.setDismissListener(dissmissListener)
        errorDialog.show(activity)
    }

    fun supportsNewAllDayImplementation(): Boolean {
        // Uses the same 1.5 threshold as MINIMUM_MAJOR_API and MINIMUM_MINOR_API.
        return isApiVersionAtLeast(1, 5)
    }

    private fun compareDoubleVersionNumbers(versionMajor: Int, versionMinor: Int, requiredVersionMajor: Int, requiredVersionMinor: Int): Boolean {
        // Example: current 2.0 against required 1.5 passes on major; 1.4 against 1.5 fails because
        // the majors match and 4 < 5.
        return (versionMajor > requiredVersionMajor) || (versionMajor == requiredVersionMajor && versionMinor >= requiredVersionMinor)
    }

    private fun compareTripleVersionNumbers(versionMajor: Int, versionMinor: Int, versionExtraNumber: Int, requiredVersionMajor: Int, requiredVersionMinor: Int, requiredVersionExtraNumber: Int): Boolean {
        // Example: 7.1.0 against 7.0.5 passes because the minor is greater; 7.0.3 against 7.0.5
        // fails on the patch.
        return (versionMajor > requiredVersionMajor) || (versionMajor == requiredVersionMajor && versionMinor > requiredVersionMinor) || (versionMajor == requiredVersionMajor && versionMinor == requiredVersionMinor && versionExtraNumber >= requiredVersionExtraNumber)
    }
}
