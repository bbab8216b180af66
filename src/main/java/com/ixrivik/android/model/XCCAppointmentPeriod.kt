/*
 * Ties a Period to the XCCAppointment it came from, taking the start and end times from that
 * appointment. The time-only constructor builds a bare appointment through the builder, so both
 * construction paths leave xccAppointment set. appointmentType classifies the appointment as
 * internal or external, and its enum supplies a localized label and a color for each kind.
 * Equality depends only on the wrapped appointment.
 */
package com.ixrivik.android.model

import com.ixrivik.android.App
import com.ixrivik.android.R
import com.ixrivik.restclient.model.XCCAppointment
import java.util.Calendar
import org.koin.core.component.KoinComponent

open class XCCAppointmentPeriod : Period {
    val xccAppointment: XCCAppointment

    constructor(startTime: Calendar, endTime: Calendar) : this(
        XCCAppointment.Builder(startTime, endTime)
            .build()
    ) {
    }

    constructor(xccAppointment: XCCAppointment) : super(
        xccAppointment.startTime,
        xccAppointment.endTime
    ) {
        // Assigned after the super call, by which point the Period already holds the appointment's
        // start and end times.
        this.xccAppointment = xccAppointment
    }

    val appointmentType: AppointmentType
        get() = if (xccAppointment.isInternal()) {
            AppointmentType.Internal
        } else {
            AppointmentType.External
        }

    /**
     * Label and color are resolved once, when the enum class is first used, through App.res;
     * they do not follow a later change of locale or theme.
     */
    enum class AppointmentType(stringId: Int, colorId: Int) : KoinComponent {
        Internal(R.string.internal, R.color.ixrivikBlue), External(
            R.string.external,
            R.color.ixrivikRed
        );

        /**
         * App.res is read during enum initialization, so resources must be available before
         * AppointmentType is first used.
         */
        private val string: String = App.res.getString(stringId)
        val color: Int
        @Override
        override fun toString(): String {
            return string
        }

        init {
            color = App.res.getColor(colorId)
        }
    }

    @Override
    override fun equals(o: Any?): Boolean {
        if (o === this) {
            return true
        }
        if (o == null || javaClass != o.javaClass) {
            return false
        }
        val that = o as XCCAppointmentPeriod
        // Only the wrapped appointments are compared; no state held by Period is checked here.
        return xccAppointment == that.xccAppointment
    }

    @Override
    override fun toString(): String {
        return javaClass.simpleName + "[" + xccAppointment.getSubject() + ", " + super.toString() + "]"
    }
}
