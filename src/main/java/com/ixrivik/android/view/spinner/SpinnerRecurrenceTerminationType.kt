/*
 * Only supplies Recurrence.TerminationType as the enum class; both constructors pass straight
 * through to SimpleEnumSpinner.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import com.ixrivik.restclient.model.Recurrence

/**
 * Items are all Recurrence.TerminationType constants in declaration order.
 */
class SpinnerRecurrenceTerminationType : SimpleEnumSpinner<Recurrence.TerminationType> {
    /**
     * Fixes the base listener to this enum, so callers can implement a named interface instead of
     * the generic one.
     */
    interface OnRecurrenceTerminationTypeChangedListener : BaseSpinner.OnItemChangedListener<Recurrence.TerminationType> {
        override fun onItemChanged(item: Recurrence.TerminationType)
    }

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    protected override fun getEnumType(): Class<Recurrence.TerminationType> = Recurrence.TerminationType::class.java
}
