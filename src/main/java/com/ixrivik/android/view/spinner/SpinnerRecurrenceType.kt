/*
 * Only supplies Recurrence.RecurrenceType as the enum class; both constructors pass straight
 * through to SimpleEnumSpinner.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import com.ixrivik.restclient.model.Recurrence

/**
 * Items are all Recurrence.RecurrenceType constants in declaration order.
 */
class SpinnerRecurrenceType : SimpleEnumSpinner<Recurrence.RecurrenceType> {
    /**
     * Fixes the base listener to this enum, so callers can implement a named interface instead of
     * the generic one.
     */
    interface OnRecurrenceTypeChangedListener : BaseSpinner.OnItemChangedListener<Recurrence.RecurrenceType> {
        override fun onItemChanged(item: Recurrence.RecurrenceType)
    }

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    protected override fun getEnumType(): Class<Recurrence.RecurrenceType> = Recurrence.RecurrenceType::class.java
}
