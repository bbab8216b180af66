/*
 * Same status icon and label binding as VHUserStatus, but inflated with the dropdown row layout.
 */
package com.ixrivik.android.view.viewholder

import android.content.Context
import com.ixrivik.android.R

class VHUserStatusDropDown(activityContext: Context) : VHUserStatus(activityContext) {

    override fun getViewHolderResource(): Int {
        return R.layout.spinner_user_status_row
    }
}
