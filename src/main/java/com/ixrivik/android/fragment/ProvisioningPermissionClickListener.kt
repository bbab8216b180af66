/*
 * A click listener that opens the provisioning dialog on the fragment held by the given handler.
 */
package com.ixrivik.android.fragment

import android.view.View

internal class ProvisioningPermissionClickListener(
    private val handler: ProvisioningPermissionListener
) : View.OnClickListener {

    override fun onClick(view: View) {
        handler.fragment.showProvisioningDialog()
    }
}
