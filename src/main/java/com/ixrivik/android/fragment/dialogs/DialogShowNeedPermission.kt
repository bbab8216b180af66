/*
 * Shows a dialog saying a permission is needed. It has a cancel button and a Settings button that
 * opens this app's details page in system settings. Both companion factories set the same fixed
 * title, and the message comes either directly or from a PermissionInfo's denied-dialog text.
 * initRootView adds the buttons, and the Settings click runs openAppSettings through
 * OpenSettingsScreenClicked.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.ixrivik.android.R
import com.ixrivik.android.enums.PermissionInfo

class DialogShowNeedPermission : BaseDialogFragment() {


    companion object {

        /**
         * Delegates to the String overload, so the two factories differ only in where the message
         * comes from.
         */
        fun newInstance(context: Context, permissionInfo: PermissionInfo): DialogShowNeedPermission {
            return newInstance(context, permissionInfo.permissionsDeniedDialogText)
        }

        fun newInstance(context: Context, message: String): DialogShowNeedPermission {
            val dialog = DialogShowNeedPermission()
            dialog.setTitle(context.getString(R.string.need_permission))
            dialog.setMessage(message)
            return dialog
        }
    }

    override fun initRootView(view: ViewGroup): ViewGroup {
        val returnValue = super.initRootView(view)
        initCancelButton(returnValue)
        initPositiveButton(returnValue, requireActivity().getString(R.string.Settings), OpenSettingsScreenClicked())
        return returnValue
    }

    private inner class OpenSettingsScreenClicked : View.OnClickListener {
        override fun onClick(view: View) {
            openAppSettings()
        }

    }

    private fun openAppSettings() {
        // Reads the host activity once; when the fragment is detached it is null and the click
        // does nothing.
        val activity = activity
        if (activity != null) {
            // The package-scheme URI points the settings screen at this app's own package.
            val uri = Uri.fromParts("package", context?.packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivityForResult(intent, 0)
        }
    }
}
