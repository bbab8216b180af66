/*
 * Receives the result of the CALL permission request started by DialerCheckedChangeListener. When
 * every permission is granted, it asks the hosting MainActivity to check the default dialer with
 * true. A partial denial and a do-not-ask-again denial both end in the same need-permission
 * dialog.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.fragment.dialogs.DialogShowNeedPermission
import com.ixrivik.android.util.PermissionRequester

class DialerPermissionListener(
    private val listener: DialerCheckedChangeListener,
    private val permissionInfo: PermissionInfo
) : PermissionRequester.PermissionRequestListener {

    override fun allPermissionsGranted() {
        (listener.fragment.activity as MainActivity).checkDefaultDialer(
            true
        )
    }

    override fun notAllPermissionsGranted() {
        showCallPermissionDeniedDialog()
    }

    override fun anyPermissionDeniedAndDoNotAskAgain() {
        showCallPermissionDeniedDialog()
    }

    /**
     * Shared by both denial callbacks.
     */
    private fun showCallPermissionDeniedDialog() {
        DialogShowNeedPermission.newInstance(
            listener.fragment.requireActivity(),
            permissionInfo
        ).show(listener.fragment.activity)
    }
}
