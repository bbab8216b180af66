/*
 * Provides spinner rows for user statuses. Binding and view reuse come from the base spinner
 * adapter. This class only supplies the two view holder types: one for the closed spinner and one
 * for the drop-down rows.
 */
package com.ixrivik.android.adapter

import android.content.Context

import com.ixrivik.android.view.viewholder.VHUserStatus
import com.ixrivik.android.view.viewholder.VHUserStatusDropDown
import com.ixrivik.restclient.model.UserStatus

/**
 * ArrayAdapterUserStatus
 *
 * Module: com.ixrivik.android.adapter
 */

class ArrayAdapterUserStatus(activityContext: Context, alUserStatus: List<UserStatus>)
    : BaseSpinnerArrayAdapter<UserStatus, VHUserStatus, VHUserStatusDropDown>(activityContext, alUserStatus) {

    /**
     * Used for the closed spinner when there is no recycled view to reuse.
     */
    override fun getNewSpinnerMainView(activityContext: Context): VHUserStatus = VHUserStatus(activityContext)

    /**
     * Used for each row of the opened drop-down list.
     */
    override fun getNewSpinnerDropDownView(activityContext: Context): VHUserStatusDropDown = VHUserStatusDropDown(activityContext)
}
