/*
 * Turns a permission-request result into a broadcast. onRequestPermissionsResult logs its inputs,
 * packs the request code, permission names and grant results into a Bundle under fixed keys, and
 * sends that Bundle from the given activity as an Intent with action Flags.PERMISSIONS_RECEIVED.
 */
package com.ixrivik.android.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ixrivik.android.util.logging.Log
import java.util.Arrays

class RequestPermissionResultHandler {

    private val TAG: String = Log.getTag(this, Log.Cat.PERMISSIONS)

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.i(TAG, "onRequestPermissionsResult:")
        Log.d(TAG, "requestCode = $requestCode")
        Log.d(TAG, "permissions = ${Arrays.toString(permissions)}")
        Log.d(TAG, "grantResults = ${Arrays.toString(grantResults)}")
        sendBroadcast(
            activity,
            getPermissionsBroadcastBundle(
                requestCode,
                permissions,
                grantResults
            )
        )
    }

    private fun getPermissionsBroadcastBundle(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Bundle {
        val bundle = Bundle()
        // Receivers must read these same three keys. Both arrays are stored exactly as passed, so
        // their index pairing is kept.
        bundle.putInt("REQUEST_CODE", requestCode)
        bundle.putStringArray("PERMISSIONS", permissions)
        bundle.putIntArray("GRANT_RESULTS", grantResults)
        return bundle
    }

    private fun sendBroadcast(activity: Activity, bundle: Bundle) {
        val i = Intent()
        i.action = Flags.PERMISSIONS_RECEIVED
        // No package or component is set, so this is an implicit broadcast sent through the
        // activity's context.
        i.putExtras(bundle)
        activity.sendBroadcast(i)
    }
}
