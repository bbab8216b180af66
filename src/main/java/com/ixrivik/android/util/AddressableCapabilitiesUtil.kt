/*
 * Shows an unable-to-execute dialog saying that a general, call, chat, SMS or calendar action is
 * unavailable for an addressable. Each method loads a localized template and fills it with the
 * addressable's common name. It then creates the dialog with the given activity and shows it
 * there. The methods differ only in which string resource they choose.
 */
package com.ixrivik.android.util

import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogUnableToExecute
import com.ixrivik.restclient.model.AddressableReference

class AddressableCapabilitiesUtil {

    fun showNotAvailableDialog(addressable: AddressableReference, activity: FragmentActivity) {
        // String.format fills the template's placeholder with the common name; a template without
        // a placeholder is shown unchanged, since extra arguments are ignored.
        val message = String.format(activity.getString(R.string.not_available_for_x), addressable.commonName)
        DialogUnableToExecute.newInstance(activity, message).show(activity)
    }

    fun showNotCallableDialog(addressable: AddressableReference, activity: FragmentActivity) {
        val message = String.format(activity.getString(R.string.not_available_for_x_call), addressable.commonName)
        DialogUnableToExecute.newInstance(activity, message).show(activity)
    }

    fun showNotChattableDialog(addressable: AddressableReference, activity: FragmentActivity) {
        val message = String.format(activity.getString(R.string.not_available_for_x_chat), addressable.commonName)
        DialogUnableToExecute.newInstance(activity, message).show(activity)
    }

    fun showNotSmsableDialog(addressable: AddressableReference, activity: FragmentActivity) {
        val message = String.format(activity.getString(R.string.not_available_for_x_sms), addressable.commonName)
        DialogUnableToExecute.newInstance(activity, message).show(activity)
    }

    fun showNotCalendarableDialog(addressable: AddressableReference, activity: FragmentActivity) {
        val message = String.format(activity.getString(R.string.not_available_for_x_calendar), addressable.commonName)
        DialogUnableToExecute.newInstance(activity, message).show(activity)
    }

}
