/*
 * Shows week days as check box rows. Every row's view holder gets the same listener that was
 * passed to the constructor, so all check changes are reported to one place.
 */
package com.ixrivik.android.adapter

import android.content.Context

import com.ixrivik.android.view.viewholder.VHWeekDayCheckBox
import com.ixrivik.restclient.model.Recurrence

/**
 * ArrayAdapterWeekDays
 *
 * Module: com.ixrivik.android.adapter
 */

class ArrayAdapterWeekDays(
        activityContext: Context,
        weekdays: List<Recurrence.WeekRecurrences.WeekDay>,
        private val onWeekDayCheckedChangeListener: VHWeekDayCheckBox.OnWeekDayCheckedChangeListener)
    : BaseArrayAdapter<Recurrence.WeekRecurrences.WeekDay, VHWeekDayCheckBox>(activityContext, weekdays) {

    /**
     * The position is ignored, and every row gets the same kind of view holder.
     */
    override fun getNewView(position: Int, activityContext: Context): VHWeekDayCheckBox = VHWeekDayCheckBox(activityContext, onWeekDayCheckedChangeListener)
}
