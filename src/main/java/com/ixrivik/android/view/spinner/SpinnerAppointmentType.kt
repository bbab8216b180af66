/*
 * Spinner listing every AppointmentType constant, with a listener interface narrowed to that enum
 * for selection changes.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import com.ixrivik.android.model.XCCAppointmentPeriod

class SpinnerAppointmentType : SimpleEnumSpinner<XCCAppointmentPeriod.AppointmentType> {
    interface OnAppointmentTypeChangedListener : BaseSpinner.OnItemChangedListener<XCCAppointmentPeriod.AppointmentType> {
        override fun onItemChanged(item: XCCAppointmentPeriod.AppointmentType)
    }

    /**
     * Only the one- and two-argument parent constructors are exposed, so no default style
     * attribute can be passed.
     */
    constructor(activityContext: Context) : super(activityContext)

    /**
     * Supplies the class token that the parent turns into the item list.
     */
    protected override fun getEnumType(): Class<XCCAppointmentPeriod.AppointmentType> =
        XCCAppointmentPeriod.AppointmentType::class.java

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)
}
