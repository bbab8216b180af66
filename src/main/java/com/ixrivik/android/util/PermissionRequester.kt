/*
 * Offers two ways of asking for permissions. requestPermissionsAndCallbackIfAllGranted follows one
 * request through to a listener. The requestXRequiredAppPermissions methods only ask for what is
 * missing and never report back. Every request takes a fresh code from nextRequestCode, which is
 * shared state, so a ResultCallback can ignore results meant for other requests.
 */
package com.ixrivik.android.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverRequestPermissions
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.util.logging.Log
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Checks and requests runtime permissions. The result of a request reaches the activity, whose
 * RequestPermissionResultHandler broadcasts it; a BroadcastReceiverRequestPermissions registered
 * per request hands it to the listener and unregisters itself.
 */
class PermissionRequester : KoinComponent {

    /**
     * Exactly one of these is called for each answered request; onResult decides which one from
     * the grant results.
     */
    interface PermissionRequestListener {
        fun allPermissionsGranted()
        fun notAllPermissionsGranted()
        fun anyPermissionDeniedAndDoNotAskAgain()
    }

    private val TAG = Log.getTag(this, Log.Cat.PERMISSIONS)

    private val context: Context by inject()

    /**
     * Last code handed out; it starts at 0, so the first code is 1 and 0 is never used.
     */
    private var lastRequestCode = 0

    fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun areAllPermissionsGranted(permissionInfo: PermissionInfo): Boolean =
        permissionInfo.permissions.all { isPermissionGranted(it) }

    /**
     * Calls back at once when all permissions are granted; otherwise asks for them, and the listener
     * hears the user's answer. Without an activity nothing can be asked.
     *
     * @return true when the permissions are granted or have been asked for.
     */
    fun requestPermissionsAndCallbackIfAllGranted(
        activity: Activity?,
        listener: PermissionRequestListener,
        permissionInfo: PermissionInfo
    ): Boolean {
        if (areAllPermissionsGranted(permissionInfo)) {
            listener.allPermissionsGranted()
            return true
        }
        if (activity == null) {
            Log.d(TAG, "Not granted and no activity to ask for $permissionInfo")
            return false
        }
        requestPermissions(activity, permissionInfo, listener)
        return true
    }

    /**
     * A VoIP call needs the microphone besides the phone permissions.
     */
    fun requestCallRequiredAppPermissions(activity: Activity) {
        // Adding a String to the array gives a new array with RECORD_AUDIO at the end; only the
        // permissions still missing are asked for.
        requestMissingPermissions(activity, PermissionInfo.CALL.permissions + Manifest.permission.RECORD_AUDIO)
    }

    fun requestAllRequiredAppPermissions(activity: FragmentActivity) {
        requestMissingPermissions(activity, PermissionInfo.ALL.permissions)
    }

    private fun requestMissingPermissions(activity: Activity, permissions: Array<String>) {
        // Granted permissions are left out; when none are missing, no dialog is shown and no
        // request code is used up.
        val missingPermissions = permissions.filter { !isPermissionGranted(it) }
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), nextRequestCode())
        }
    }

    private fun requestPermissions(activity: Activity, permissionInfo: PermissionInfo, listener: PermissionRequestListener) {
        // The receiver is created and attached before the request goes out, because a result that
        // arrives while receiver is null is dropped.
        val resultCallback = ResultCallback(activity, nextRequestCode(), listener)
        resultCallback.receiver = BroadcastReceiverRequestPermissions(activity, resultCallback)
        ActivityCompat.requestPermissions(activity, permissionInfo.permissions, resultCallback.requestCode)
    }

    /**
     * Takes the result of one request only, then unregisters its receiver.
     */
    private inner class ResultCallback(
        val activity: Activity,
        val requestCode: Int,
        val listener: PermissionRequestListener
    ) : BroadcastReceiverRequestPermissions.CallbackRequestPermissions {

        var receiver: BroadcastReceiverRequestPermissions? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val receiver = this.receiver
            // A different code belongs to another request. A null receiver means this callback has
            // already handled its result, so a repeated broadcast is ignored.
            if (requestCode != this.requestCode || receiver == null) {
                return
            }
            // Unregistered before the listener runs, so the receiver never stays registered on the
            // activity after its one result.
            activity.unregisterReceiver(receiver)
            this.receiver = null
            onResult(activity, permissions, grantResults, listener)
        }
    }

    private fun onResult(activity: Activity, permissions: Array<String>, grantResults: IntArray, listener: PermissionRequestListener) {
        // An interrupted request gives empty arrays: nothing was granted then.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        when {
            // With empty arrays nothing is denied, so the any check below is false and
            // notAllPermissionsGranted is called.
            permissions.isNotEmpty() && denied.isEmpty() -> listener.allPermissionsGranted()
            // One denied permission for which no rationale should be shown is enough to report
            // denial with do-not-ask-again.
            denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                listener.anyPermissionDeniedAndDoNotAskAgain()
            else -> listener.notAllPermissionsGranted()
        }
    }

    /**
     * FragmentActivity accepts only the lower 16 bits as a request code.
     */
    private fun nextRequestCode(): Int {
        // Cycles through 1 to 65535: after 65535, 65535 % 0xFFFF is 0, so the next code is 1
        // again.
        lastRequestCode = lastRequestCode % 0xFFFF + 1
        return lastRequestCode
    }
}
