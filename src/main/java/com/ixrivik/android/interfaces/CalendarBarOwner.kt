/*
 * Lets a component expose the calendar bar it holds as an ICalendarBar.
 */
package com.ixrivik.android.interfaces

interface CalendarBarOwner {
    val calendarBar: ICalendarBar
}
