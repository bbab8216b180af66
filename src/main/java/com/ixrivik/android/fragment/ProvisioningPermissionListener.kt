/*
 * Reacts to the outcome of the permission request made before provisioning: on full grant it wires
 * the back_to_tan_code image to a ProvisioningPermissionClickListener and asks the LoginFragment
 * to show the provisioning dialog after a delay; on any refusal it shows a dialog explaining the
 * needed permission.
 */
package com.ixrivik.android.fragment

import android.view.View
import android.widget.ImageView
import com.ixrivik.android.R
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.fragment.dialogs.DialogShowNeedPermission
import com.ixrivik.android.util.PermissionRequester

/**
 * This class listens to the responses of the permission requester before the provisioning dialog is shown.
 */
class ProvisioningPermissionListener(val fragment: LoginFragment, private val rootView : View, private val permissionInfo: PermissionInfo) : PermissionRequester.PermissionRequestListener {

    override fun allPermissionsGranted() {
        rootView.findViewById<ImageView>(R.id.back_to_tan_code).setOnClickListener(
            ProvisioningPermissionClickListener(this)
        )

        fragment.showProvisioningDialogDelayed()
    }

    override fun notAllPermissionsGranted() {
        showNeedPermissionDialog()
    }

    override fun anyPermissionDeniedAndDoNotAskAgain() {
        showNeedPermissionDialog()
    }

    private fun showNeedPermissionDialog() {
        // Skipped when the fragment is not added, as requireActivity would throw then.
        if (fragment.isAdded) {
            DialogShowNeedPermission.newInstance(fragment.requireActivity(), permissionInfo)
                .show(fragment.requireActivity())
        }
    }
}
