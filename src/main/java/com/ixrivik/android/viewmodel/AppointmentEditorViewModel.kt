/*
 * Wraps appointment create and update calls so that their results arrive on the Android main
 * thread. A successful create stores the returned appointment in LiveData, which is exposed
 * read-only as response, while an update only signals completion or error.
 */
package com.ixrivik.android.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.server.service.AddressableApiService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

class AppointmentEditorViewModel(
    private val addressableApiService: AddressableApiService
) : ViewModel() {

    private val appointment = MutableLiveData<CalendarAppointment>()

    val response: LiveData<CalendarAppointment>
        get() = appointment

    fun addItem(context: Context, newAppointment: CalendarAppointment): Completable {
        return addressableApiService.createCalendarAppointment(context, newAppointment)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { appointment.value = it; Completable.complete()}
    }

    fun updateItem(
        newAppointment: CalendarAppointment,
        originalAppointment: CalendarAppointment
    ): Completable {
        return addressableApiService.updateCalendarAppointment(newAppointment, originalAppointment)
            .observeOn(AndroidSchedulers.mainThread())
    }
}
