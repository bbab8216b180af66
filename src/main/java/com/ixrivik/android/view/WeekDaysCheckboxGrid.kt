/*
 * A grid of checkboxes, one for each WeekDay enum value in declaration order, that shows and edits
 * a WeekRecurrences. Every constructor calls init, which builds the adapter with this grid as its
 * checkbox listener and expands the grid to full height. setCheckedWeekdays replaces the held
 * recurrences and pushes each day's state into the view holders that exist. A user toggle comes
 * back through onCheckedChanged, which updates the held recurrences and then notifies the optional
 * listener.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet

import com.ixrivik.android.adapter.ArrayAdapterWeekDays
import com.ixrivik.android.view.viewholder.VHWeekDayCheckBox
import com.ixrivik.restclient.model.Recurrence

class WeekDaysCheckboxGrid : ExpandableHeightGridView,
        VHWeekDayCheckBox.OnWeekDayCheckedChangeListener{

    private var adapter: ArrayAdapterWeekDays? = null

    /**
     * The object passed to setCheckedWeekdays is held by reference, not copied, and
     * onCheckedChanged calls setRecurrentOnDay on it.
     */
    var weekRecurrences =
        Recurrence.WeekRecurrences()
        private set
    private var checkValueChangedListener: CheckValueChangedListener? =
        null

    /**
     * Each access builds a new list from values(), so a list index equals the enum's ordinal. The
     * adapter and findItemPositionInList both rely on this same ordering.
     */
    val allItems: List<Recurrence.WeekRecurrences.WeekDay>
        get() = Recurrence.WeekRecurrences.WeekDay.values().toList()

    constructor(context: Context): super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet):
            super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        adapter = ArrayAdapterWeekDays(context,
            allItems,
            this)
        setAdapter(adapter)
        setExpanded(true)
    }

    fun setCheckedWeekdays(weekRecurrences: Recurrence.WeekRecurrences) {
        this.weekRecurrences = weekRecurrences
        for (weekDay in allItems) {
            setChecked(findItemPositionInList(weekDay), weekRecurrences.isRecurrentOnDay(weekDay))
        }
    }

    private fun setChecked(position: Int, checked: Boolean) {
        if (adapter != null) {
            // Days whose view holder is null are skipped, so their checkbox keeps its state until
            // the view holder exists.
            val viewHolder = adapter!!.allViewHolders[position]
            if (viewHolder != null) {
                adapter!!.getViewHolder(position).setChecked(checked)
            }
        }
    }

    override fun onCheckedChanged(
        viewHolderCheckBox: VHWeekDayCheckBox,
        isChecked: Boolean
    ) {
        val weekDay = viewHolderCheckBox.item
        weekRecurrences.setRecurrentOnDay(
            weekDay,
            isChecked
        )
        // The listener runs after weekRecurrences has been updated, so it sees the new state for
        // weekDay.
        if (checkValueChangedListener != null) checkValueChangedListener!!.onCheckValueChanged(
            weekDay,
            isChecked
        )
    }

    /**
     * The lookup compares by identity and returns the index, for example 2 for the third enum
     * value. A day not in allItems would give allItems.size.
     */
    private fun findItemPositionInList(weekDay: Recurrence.WeekRecurrences.WeekDay): Int {
        var i = 0
        for (list in allItems) {
            if (list === weekDay) break
            i++
        }
        return i
    }

    fun setCheckValueChangedListener(checkValueChangedListener: CheckValueChangedListener) {
        this.checkValueChangedListener = checkValueChangedListener
    }

    interface CheckValueChangedListener {
        fun onCheckValueChanged(
            weekDay: Recurrence.WeekRecurrences.WeekDay,
            isChecked: Boolean
        )
    }
}
