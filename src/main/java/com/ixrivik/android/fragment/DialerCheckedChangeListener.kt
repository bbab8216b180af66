/*
 * Reacts to the dialer switch. Turning it on first requests the CALL permission through the
 * fragment's permission requester, and a DialerPermissionListener handles the result. Turning it
 * off goes straight to the activity's default-dialer check with false.
 */
package com.ixrivik.android.fragment

import android.widget.CompoundButton
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.PermissionInfo

class DialerCheckedChangeListener(
    val fragment: SettingsFragment
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            fragment.permissionRequester.requestPermissionsAndCallbackIfAllGranted(fragment.activity,
                DialerPermissionListener(
                    this,
                    PermissionInfo.CALL
                ),
                PermissionInfo.CALL
            )
        } else {
            (fragment.activity as MainActivity).checkDefaultDialer(
                false
            )
        }
    }
}
