/*
 * Every implementer must itself be serializable, including any state it captures, or passing it as
 * an argument fails.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.restclient.model.Recurrence
import java.io.Serializable

/**
 * Receives the recurrence edited on the recurrence editor screen. Serializable, because it is
 * handed to that screen as a navigation argument.
 */
interface RecurrenceUpdateListener : Serializable {
    fun onRecurrenceUpdated(recurrence: Recurrence)
}
