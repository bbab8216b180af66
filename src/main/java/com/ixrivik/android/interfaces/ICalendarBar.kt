/*
 * Controls a calendar bar: its click listener, background color, visibility and the refresh of
 * today's appointments.
 */
package com.ixrivik.android.interfaces

import android.view.View

interface ICalendarBar {
    fun setLayoutOnClickListener(l: View.OnClickListener?)

    fun updateAppointmentsOfToday()

    fun showCalendarBar(shouldShow: Boolean)

    fun setLayoutBackgroundColor(color: Int)
}
