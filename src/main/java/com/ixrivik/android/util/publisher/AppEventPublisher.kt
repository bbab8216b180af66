/*
 * Relays AppEvent values: submitEvent logs each event and pushes it into one PublishSubject that
 * observeEvents exposes.
 */
package com.ixrivik.android.util.publisher

import com.ixrivik.android.util.logging.Log
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.PublishSubject

class AppEventPublisher {

    private val eventPulisher: PublishSubject<AppEvent> = PublishSubject.create()

    fun observeEvents(): Flowable<AppEvent> {
        // There is no replay, so late subscribers miss earlier events, and events a slow
        // subscriber cannot take are dropped.
        return eventPulisher.toFlowable(BackpressureStrategy.DROP)
    }

    fun submitEvent(event: AppEvent) {
        Log.d(TAG, "submitEvent()::$event")
        eventPulisher.onNext(event)
    }


    companion object {
        private const val TAG = "AppEventPublisher"
    }
}
