/*
 * Relays permission results sent as a PERMISSIONS_RECEIVED broadcast to a callback. The base class
 * registers the receiver for that action, and the handler unpacks the request code, permission
 * names and grant results from the extras under the BundleArgs keys.
 */
package com.ixrivik.android.broadcastreceivers

import android.app.Activity
import android.content.IntentFilter
import android.os.Bundle
import com.ixrivik.android.util.Flags

class BroadcastReceiverRequestPermissions(
    activity: Activity,
    private val callback: CallbackRequestPermissions
) : BaseBroadcastReceiver(activity) {

    override fun addActions(intentFilter: IntentFilter) {
        intentFilter.addAction(Flags.PERMISSIONS_RECEIVED)
    }

    override fun handleOnReceive(action: String, bundle: Bundle) {
        if (action == Flags.PERMISSIONS_RECEIVED) {
            // A missing request code becomes REQUEST_CODE_NOT_FOUND and missing arrays become
            // empty, so the callback always gets non-null values, even from an empty bundle.
            val requestCode = bundle.getInt(
                BundleArgs.REQUEST_CODE,
                Flags.REQUEST_CODE_NOT_FOUND
            )
            val permissions = bundle.getStringArray(BundleArgs.PERMISSIONS) ?: emptyArray()
            val grantResults = bundle.getIntArray(BundleArgs.GRANT_RESULTS) ?: intArrayOf()

            // Notify the callback of the permission result
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    object BundleArgs {
        const val REQUEST_CODE = "REQUEST_CODE"
        const val PERMISSIONS = "PERMISSIONS"
        const val GRANT_RESULTS = "GRANT_RESULTS"
    }

    interface CallbackRequestPermissions {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    }
}
