/*
 * Checkbox row for one weekday in a recurrence editor. loadData labels the box with the day's
 * visible string and registers the holder as its change listener. Every toggle is then forwarded,
 * together with this holder, to the listener passed at construction. setChecked sets the box from
 * code, and once loadData has run, a resulting change of state is forwarded as well.
 */
package com.ixrivik.android.view.viewholder

import android.content.Context
import android.widget.CheckBox
import android.widget.CompoundButton
import com.ixrivik.android.R
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay

class VHWeekDayCheckBox(activityContext: Context, private val onWeekDayCheckedChangeListener: OnWeekDayCheckedChangeListener) : BaseViewHolder<WeekDay>(activityContext), CompoundButton.OnCheckedChangeListener {

    interface OnWeekDayCheckedChangeListener {
        fun onCheckedChanged(viewHolderCheckBox: VHWeekDayCheckBox, isChecked: Boolean)
    }

    override fun getViewHolderResource() = R.layout.simple_checkbox_with_label

    override fun loadData(item: WeekDay) {
        val checkbox = findViewById<CheckBox>(R.id.simple_checkbox_with_label)
        checkbox.text = item.visibleString

        val cb = findViewById<CheckBox>(R.id.simple_checkbox_with_label)
        cb.setOnCheckedChangeListener(this)
    }

    fun setChecked(isChecked: Boolean) {
        val cb = findViewById<CheckBox>(R.id.simple_checkbox_with_label)
        cb.isChecked = isChecked
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        onWeekDayCheckedChangeListener.onCheckedChanged(this, isChecked)
    }
}
