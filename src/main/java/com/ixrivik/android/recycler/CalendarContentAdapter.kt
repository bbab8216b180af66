/*
 * Lays out appointments in rows that are built entirely in code, without XML layouts. Each bind
 * compares an item with the one before it to decide which headers and which day label to show. The
 * rows therefore only make sense when the whole list arrives in date order through updateData.
 * Clicks go back to the AppointmentClickListener with the item and its adapter position, and the
 * tiles of empty days report only their date.
 */
package com.ixrivik.android.recycler

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.model.CalendarAppointment
import java.util.Calendar

/**
 * The calendar of an addressable: one row per appointment (a multi-day appointment has a row per
 * day), with a month and week header above the first row of each month or week, and the day
 * shown beside the first row of each day. An empty day has a tile to create an appointment on it.
 */
class CalendarContentAdapter(private val listener: AppointmentClickListener) :
    RecyclerView.Adapter<CalendarContentAdapter.AppointmentViewHolder>() {

    /**
     * The adapter owns this list. updateData copies the given elements into it, so later changes
     * to the caller's list are not seen.
     */
    private val items: MutableList<CalendarAppointment> = mutableListOf()

    interface AppointmentClickListener {
        fun onAppointmentClicked(appointment: CalendarAppointment, position: Int)
        fun onNoAppointmentClicked(date: Calendar, position: Int)
        fun onAppointmentLongClicked(appointment: CalendarAppointment, position: Int)
    }

    fun updateData(newItems: List<CalendarAppointment>) {
        items.clear()
        items.addAll(newItems)
        // The whole list is refreshed because each row's headers depend on the row before it.
        // Changing one item can therefore change how its neighbour looks.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppointmentViewHolder =
        AppointmentViewHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: AppointmentViewHolder, position: Int) {
        // At position 0 getOrNull gives null, so the first row is compared with nothing. The
        // start-comparison methods then decide its headers.
        holder.bind(items[position], items.getOrNull(position - 1), position)
    }

    /**
     * Each holder builds its whole view tree once, in init. bind only changes texts, visibility
     * and listeners, so every property that bind touches must be set in both of its branches.
     */
    inner class AppointmentViewHolder(private val root: LinearLayout) : RecyclerView.ViewHolder(root) {

        private val padding = root.resources.getDimensionPixelSize(R.dimen.padding_default)
        private val monthHeader = TextView(root.context).apply { setTypeface(null, Typeface.BOLD) }
        private val weekHeader = TextView(root.context)
        private val dayView = TextView(root.context).apply { gravity = Gravity.CENTER_HORIZONTAL }
        private val subjectView = TextView(root.context)
        private val timeView = TextView(root.context)

        init {
            listOf(monthHeader, weekHeader).forEach {
                // No bottom padding, so a header sits directly on the row below it.
                it.setPadding(padding, padding, padding, 0)
                root.addView(it)
            }
            val row = LinearLayout(root.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(padding, padding, padding, padding)
            }
            // The day column has a fixed width: 48 dp times the density, for example 144 px at
            // density 3.0. Subjects therefore line up whether or not a day label is shown.
            row.addView(dayView, LinearLayout.LayoutParams((DAY_COLUMN_WIDTH_DP * root.resources.displayMetrics.density).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT))
            val texts = LinearLayout(root.context).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(subjectView)
            texts.addView(timeView)
            // A width of 0 with weight 1 gives the text column all the width left after the day
            // column.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            root.addView(row)
        }

        fun bind(appointment: CalendarAppointment, previous: CalendarAppointment?, position: Int) {
            monthHeader.text = appointment.monthAndYearHeaderText
            monthHeader.visibility = if (appointment.startsSameMonth(previous)) View.GONE else View.VISIBLE
            weekHeader.text = appointment.weekNumberHeaderText
            weekHeader.visibility = if (appointment.startsSameWeek(previous)) View.GONE else View.VISIBLE
            // An empty string, rather than GONE, keeps the day column's width, so later rows of
            // the same day stay aligned.
            dayView.text = if (appointment.startsSameDay(previous)) ""
                else "${appointment.dayOfWeekShortText}\n${appointment.dayOfMonthText}"

            if (appointment.isNewAppointment) {
                // The tile of a day without appointments.
                subjectView.text = "+"
                // The colour is set in both branches because holders are recycled between
                // empty-day tiles and appointments.
                subjectView.setTextColor(root.context.getColor(R.color.ixrivikGrey))
                timeView.visibility = View.GONE
                itemView.setOnClickListener { listener.onNoAppointmentClicked(appointment.date, position) }
                // Cleared so that a recycled holder does not keep an appointment's long-click
                // handler.
                itemView.setOnLongClickListener(null)
            } else {
                subjectView.text = appointment.subject
                subjectView.setTextColor(appointment.appointmentType.color)
                timeView.text = if (appointment.isAllDay) "" else "${appointment.startText} - ${appointment.endText}"
                timeView.visibility = if (appointment.isAllDay) View.GONE else View.VISIBLE
                itemView.setOnClickListener { listener.onAppointmentClicked(appointment, position) }
                itemView.setOnLongClickListener {
                    listener.onAppointmentLongClicked(appointment, position)
                    // Returning true consumes the long press, so no click follows it.
                    true
                }
            }
        }
    }

    private companion object {
        const val DAY_COLUMN_WIDTH_DP = 48
    }
}
