/*
 * Only supplies Recurrence.MonthRecurrenceType as the enum class; both constructors pass straight
 * through to SimpleEnumSpinner.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import com.ixrivik.restclient.model.Recurrence

/**
 * Items are all Recurrence.MonthRecurrenceType constants in declaration order.
 */
class SpinnerMonthRecurrenceType : SimpleEnumSpinner<Recurrence.MonthRecurrenceType> {
    /**
     * Fixes the base listener to this enum, so callers can implement a named interface instead of
     * the generic one.
     */
    interface OnMonthRecurrenceTypeChangedListener : BaseSpinner.OnItemChangedListener<Recurrence.MonthRecurrenceType> {
        override fun onItemChanged(item: Recurrence.MonthRecurrenceType)
    }

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    protected override fun getEnumType(): Class<Recurrence.MonthRecurrenceType> = Recurrence.MonthRecurrenceType::class.java
}
