/*
 * Shows a day label above a group of list rows and lets its owner switch it between shown, gone
 * and invisible. setText turns a Calendar into the label through the companion's
 * createDateHeaderText, which can also be called without a header view.
 */
package com.ixrivik.android.view

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Calendar

/**
 * Header that shows the day of the items below it: "Today", "Yesterday" or the date.
 */
class DateHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {

    /**
     * The label is computed once when set, so a header left on screen past midnight keeps its old
     * wording until setText is called again.
     */
    fun setText(calendar: Calendar) {
        text = createDateHeaderText(context, calendar)
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    /**
     * Keeps the space of the header, so rows with and without a header line up.
     */
    fun hideButRetainHeight() {
        visibility = INVISIBLE
    }

    companion object {
        /**
         * Today and yesterday are named relative to now; older days show their weekday and date,
         * with the year only when it is not this year.
         */
        fun createDateHeaderText(context: Context, calendar: Calendar): String {
            val millis = calendar.timeInMillis
            // The second check catches yesterday: a time from yesterday plus one day lands in
            // today, e.g. 22:00 yesterday becomes 22:00 today.
            return if (DateUtils.isToday(millis) || DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS)) {
                // With a minimum resolution of one day, the relative text is given in whole days.
                DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
            } else {
                DateUtils.formatDateTime(context, millis,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY)
            }
        }
    }
}
