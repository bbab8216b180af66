package com.ixrivik.android.view

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar

/**
 * A date and a time that the user can change by tapping them; an all-day value shows the date only.
 */
class DateAndTimeEditable @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    interface DateOrTimeChangedListener {
        fun onDateOrTimeChanged()
    }

    var calendar: Calendar = Calendar.getInstance()
        private set

    private var dateOrTimeChangedListener: DateOrTimeChangedListener? = null
    private val dateView = TextView(context)
    private val timeView = TextView(context)

    init {
        orientation = HORIZONTAL
        addView(dateView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(timeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        dateView.setOnClickListener { showDatePicker() }
        timeView.setOnClickListener { showTimePicker() }
        render()
    }

    /**
     * Shows a copy of the given calendar, so later edits do not change the caller's calendar; a
     * null calendar (a recurrence without an end date yet) keeps the one shown.
     */
    @JvmOverloads
    fun initWithCalendar(calendar: Calendar?, allDay: Boolean = false) {
        this.calendar = (calendar ?: this.calendar).clone() as Calendar
        timeView.visibility = if (allDay) GONE else VISIBLE
        render()
    }

    fun setOnDateOrTimeChangedListener(listener: DateOrTimeChangedListener) {
        dateOrTimeChangedListener = listener
    }

    /**
     * An all-day start is at the start of its day.
     */
    fun setAllDayStart(allDay: Boolean) {
        setAllDay(allDay, 0, 0)
    }

    /**
     * An all-day end is at the last minute of its day.
     */
    fun setAllDayEnd(allDay: Boolean) {
        setAllDay(allDay, 23, 59)
    }

    private fun setAllDay(allDay: Boolean, hourOfDay: Int, minute: Int) {
        if (allDay) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }
        timeView.visibility = if (allDay) GONE else VISIBLE
        render()
    }

    private fun showDatePicker() {
        DatePickerDialog(context, { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            onChanged()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showTimePicker() {
        TimePickerDialog(context, { _, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            onChanged()
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show()
    }

    private fun onChanged() {
        render()
        dateOrTimeChangedListener?.onDateOrTimeChanged()
    }

    private fun render() {
        dateView.text = DateFormat.getMediumDateFormat(context).format(calendar.time)
        timeView.text = DateFormat.getTimeFormat(context).format(calendar.time)
    }
}
