/*
 * Spinner view for a UserStatus value that maps each listed status to a square icon drawable and a
 * localized label from the activity context. VHUserStatusDropDown reuses this mapping with a
 * different row layout, so both layouts need ivUserStatusIcon and tvUserStatusName.
 */
package com.ixrivik.android.view.viewholder

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.UserStatus.*

open class VHUserStatus(private val activityContext: Context) : BaseViewHolder<UserStatus>(activityContext) {

    override fun getViewHolderResource(): Int {
        return R.layout.spinner_user_status_view
    }

    override fun loadData(userStatus: UserStatus) {
        // Resource id 0 makes setImageResource clear the image, so an unlisted status never keeps
        // the square from a previously bound status.
        var icon = 0
        var text = ""
        when (userStatus) {
            AVAILABLE -> {
                icon = R.drawable.ic_square_available
                text = activityContext.getString(R.string.status_available)
            }
            AT_APPOINTMENT -> {
                icon = R.drawable.ic_square_appointment
                text = activityContext.getString(R.string.status_at_appointment)
            }
            UNAVAILABLE -> {
                icon = R.drawable.ic_square_not_available
                text = activityContext.getString(R.string.status_unavailable)
            }
            DONT_DISTURB -> {
                icon = R.drawable.ic_square_dnd
                text = activityContext.getString(R.string.status_do_not_disturb)
            }
            SHORT_OUT_OF_OFFICE -> {
                icon = R.drawable.ic_square_short_out_of_office
                text = activityContext.getString(R.string.status_short_out_of_office)
            }
            LONG_OUT_OF_OFFICE -> {
                icon = R.drawable.ic_square_long_out_of_office
                text = activityContext.getString(R.string.status_long_out_of_office)
            }
            AUTOMATIC -> {
                icon = R.drawable.ic_square_login_status
                text = activityContext.getString(R.string.status_automatic)
            }
            else -> {
                // Other statuses show no icon and no text.
            }
        }
        // Both lookups are used without null checks, so a layout lacking either id throws when a
        // status is bound.
        findViewById<ImageView>(R.id.ivUserStatusIcon).setImageResource(icon)
        findViewById<TextView>(R.id.tvUserStatusName).text = text
    }
}
