/*
 * Maps a UserStatus to an icon drawable and to a label string through two parallel when blocks. It
 * builds the accessibility description from the label plus a do-not-disturb note. The
 * do-not-disturb state comes from the injected Me, not from the status passed in, so the two are
 * read independently.
 */
package com.ixrivik.android.util.display

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.ixrivik.android.R
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.model.UserStatus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Shows the user's own status, and the do-not-disturb set for this device, as icons.
 */
class StatusIconUtil(private val context: Context) : KoinComponent {

    private val me: Me by inject()

    fun setStatusIconImageViewForMeAndDevice(statusView: ImageView, dndView: ImageView, status: UserStatus) {
        statusView.setImageResource(getIconResId(status))
        // Read once and used for both the badge and the description, so the two always agree.
        val dndActive = me.isDoNotDisturbActivated
        dndView.visibility = if (dndActive) View.VISIBLE else View.GONE
        setContentDescriptionForMe(statusView, status, dndActive)
    }

    fun setContentDescriptionForMe(view: ImageView, status: UserStatus?, dndActive: Boolean) {
        val descriptions = ArrayList<String>()
        val statusResId = getLabelResId(status)
        // A status with no label, whether null or not listed, gives 0 and adds nothing. E.g.
        // AVAILABLE with do-not-disturb active gives the available text, ", ", and then the
        // do-not-disturb text.
        if (statusResId != 0) {
            descriptions.add(context.getString(statusResId))
        }
        if (dndActive) {
            descriptions.add(context.getString(R.string.status_do_not_disturb))
        }
        // Empty when neither part applies.
        view.contentDescription = descriptions.joinToString(", ")
    }

    /**
     * 0, which clears the image, for a status without an icon.
     */
    private fun getIconResId(status: UserStatus?): Int = when (status) {
        UserStatus.AVAILABLE -> R.drawable.ic_square_available
        UserStatus.AT_APPOINTMENT -> R.drawable.ic_square_appointment
        UserStatus.UNAVAILABLE -> R.drawable.ic_square_not_available
        UserStatus.DONT_DISTURB -> R.drawable.ic_square_dnd
        UserStatus.SHORT_OUT_OF_OFFICE -> R.drawable.ic_square_short_out_of_office
        UserStatus.LONG_OUT_OF_OFFICE -> R.drawable.ic_square_long_out_of_office
        UserStatus.AUTOMATIC -> R.drawable.ic_square_login_status
        else -> 0
    }

    /**
     * Lists the same statuses as getIconResId, so every status that shows an icon also gets a
     * description.
     */
    private fun getLabelResId(status: UserStatus?): Int = when (status) {
        UserStatus.AVAILABLE -> R.string.status_available
        UserStatus.AT_APPOINTMENT -> R.string.status_at_appointment
        UserStatus.UNAVAILABLE -> R.string.status_unavailable
        UserStatus.DONT_DISTURB -> R.string.status_do_not_disturb
        UserStatus.SHORT_OUT_OF_OFFICE -> R.string.status_short_out_of_office
        UserStatus.LONG_OUT_OF_OFFICE -> R.string.status_long_out_of_office
        UserStatus.AUTOMATIC -> R.string.status_automatic
        else -> 0
    }
}
