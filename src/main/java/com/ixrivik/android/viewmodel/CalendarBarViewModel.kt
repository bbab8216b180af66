/*
 * Loads an oid's calendar appointments for today and keeps them in LiveData that starts as an
 * empty list and is read through getItems. Each fetchData call computes the day range afresh and
 * replaces the stored list on the main thread.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixrivik.android.model.Period
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import java.util.ArrayList
import java.util.Calendar

class CalendarBarViewModel(
    private val addressableApiService: AddressableApiService
) : ViewModel() {
    private val TAG = "CalendarBarViewModel"

    private val appointments = MutableLiveData<List<XCCAppointment>>(ArrayList())

    /**
     * Recomputed on each access, the range runs from the start of today to the start of tomorrow.
     * For example, a call made at 15:00 gives that day at 00:00 up to the next day at 00:00.
     */
    private val periodToLoad: Period
        get() {
            val calendar = IxrivikCalendarUtil.getCalendarOfToday()
            val periodStart = IxrivikCalendarUtil.getStartOfThisDay(calendar)
            val periodEnd = IxrivikCalendarUtil.getStartOfThisDay(calendar)
                .apply { add(Calendar.DAY_OF_YEAR, 1) }
            val period = Period(startTime = periodStart, endTime = periodEnd)
            Log.d(TAG, "periodToLoad: $period")
            return period
        }

    fun getItems(): LiveData<List<XCCAppointment>> = appointments

    fun fetchData(oid: String): Completable {
        return addressableApiService.getAllCalendarAppointments(oid, periodToLoad)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { appointments.value = it; Completable.complete() }
    }
}
