/*
 * Adapts the phone API to app models, with each request subscribed on the io scheduler. Dialer
 * calls send a string value. Call-through wraps the returned value in a PhoneNumber, and transfer
 * reports only completion. The three list calls share one shape: they take the response's data,
 * emit each element, convert its nested contact or runningCall, and collect the results in their
 * original order.
 */
package com.ixrivik.android.server.service

import com.ixrivik.android.model.Call
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IPhoneApiService
import com.ixrivik.android.server.util.SettingsUtil
import com.ixrivik.restclient.model.Caller
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class PhoneApiService internal constructor(private val api: IPhoneApiService) : BaseApiService() {

    fun callBackDialer(value: String): Completable =
            api.callBackDialer(value)
                    .subscribeOn(Schedulers.io())

    fun callThroughDialer(value: String): Single<PhoneNumber> =
            api.callThroughDialer(value)
                    .subscribeOn(Schedulers.io())
                    .map { data -> PhoneNumber(data.value) }

    fun transfer(): Completable =
            api.transfer()
                    .subscribeOn(Schedulers.io())

    /**
     * Each element's contact goes through SettingsUtil.convertToCall, so callers receive Call
     * models rather than raw response items.
     */
    fun getCallersInfo(): Single<List<Call>> =
            api.getCallersInfo()
                    .subscribeOn(Schedulers.io())
                    .map { it.data }
                    .flattenAsObservable {
                        it.toList()
                    }
                    .map {
                        SettingsUtil.convertToCall(it.contact)
                    }
                    .toList()

    /**
     * This pipeline matches getCallsInfoLegacy apart from the endpoint, so both return Caller
     * lists built by convertToCaller.
     */
    fun getCallsInfo(): Single<List<Caller>> =
            api.getRunningCalls()
                    .subscribeOn(Schedulers.io())
                    .map { it.data }
                    .flattenAsObservable {
                        it.toList()
                    }
                    .map {
                        SettingsUtil.convertToCaller(it.runningCall)
                    }
                    .toList()

    /**
     * Reads the legacy running-calls endpoint; the conversion is identical.
     */
    fun getCallsInfoLegacy(): Single<List<Caller>> =
            api.getRunningCallsLegacy()
                    .subscribeOn(Schedulers.io())
                    .map { it.data }
                    .flattenAsObservable {
                        it.toList()
                    }
                    .map {
                        SettingsUtil.convertToCaller(it.runningCall)
                    }
                    .toList()

}
