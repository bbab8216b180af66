/*
 * Wraps a settings REST interface: each method calls one endpoint, moves the subscription onto the
 * IO scheduler and maps the wire response into an app model type. Getters return a Single and
 * setters a Completable, so nothing is sent until the caller subscribes. Conversions are delegated
 * to SettingsUtil or to getCallerId. The only state touched beyond the API is the injected Me,
 * whose status is overwritten as a side effect of fetching presence.
 */
package com.ixrivik.android.server.service

import android.content.Context
import com.ixrivik.android.model.CallerId
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.ISettingsApiService
import com.ixrivik.android.server.util.SettingsUtil
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.AddressablePresenceInfo
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.CallStrategyModel
import com.ixrivik.restclient.model.Capabilities
import com.ixrivik.restclient.model.DoNotDisturb
import com.ixrivik.restclient.model.PhoneCallConfirmation
import com.ixrivik.restclient.model.SIPInfo
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCPhoneLine
import com.ixrivik.restclient.model.XCCUserPhoneLine
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.core.component.inject

class SettingsApiService internal constructor(private val api : ISettingsApiService) : BaseApiService() {

    /**
     * Resolved lazily through Koin on first access; written only by getPresenceStatus.
     */
    val me by inject<Me>()

    fun getWaitForCallConfirmation() : Single<Boolean> {

        // subscribeOn(Schedulers.io()) moves the subscription, and so the request, off the
        // caller's thread; every method here repeats this step.
        return api.getWaitForCallConfirmation()
            .subscribeOn(Schedulers.io())
            .map { it.value }
    }

    fun putWaitForCallConfirmation(payload: WaitForPhoneCallConfirmation) : Completable{

        // Only the boolean flag of the payload is sent.
        return api.putWaitForCallConfirmation(payload.shouldWaitForConfirmation)
            .subscribeOn(Schedulers.io())
    }

    fun setCallStrategy(value : CallStrategy) : Completable {
        // The enum is sent in its toString form, which getCallStrategy parses back with
        // CallStrategy.fromString.
        return api.setCallStrategy(CallStrategyModel(value.toString()))
            .subscribeOn(Schedulers.io())
    }

    fun getCallStrategy() : Single<CallStrategy> {
        return api.getCallStrategy()
                  .subscribeOn(Schedulers.io())
                  .map { CallStrategy.fromString(it.value)!! }
    }

    fun getDoNotDisturb() : Single<DoNotDisturb> {
        return api.getDoNotDisturb()
            .subscribeOn(Schedulers.io())
            .map{ DoNotDisturb(it.value)}
    }

    fun setDoNotDisturb(payload: DoNotDisturb) : Completable {
        return api.setDoNotDisturb(payload.value)
            .subscribeOn(Schedulers.io())
    }

    fun setCallerID(value : String) : Completable {
        return api.setCallerID(value)
            .subscribeOn(Schedulers.io())
    }

    fun getCallerID(context: Context) : Single<CallerId> {

        return api.getCallerID()
                  .subscribeOn(Schedulers.io())
                  .map { getCallerId(context, it.value) }
    }

    fun getPBXCallerID() : Single<String> {

        return  api.getPBXCaller()
                   .subscribeOn(Schedulers.io())
                   .map { it.value }
    }

    fun getCallerIDList(context: Context) : Single<List<CallerId>> {
        return api.getCallerIDList()
            .subscribeOn(Schedulers.io())
            .map { it.value.orEmpty() }
            .flattenAsObservable{ it.toList() }
            .map { getCallerId(context, it)}
            .toList()
    }

    // Empty or "Default" values fall back to the default caller id.
    internal fun getCallerId(context: Context, callerIdString : String?) : CallerId {
        // A null string takes this branch as well, since isNullOrEmpty covers both null and "".
        return  if(callerIdString.isNullOrEmpty() || callerIdString == "Default") {
            CallerId.defaultCallerID(context)
        } else {
            CallerId(callerIdString)
        }
    }

    fun getCapabilities() : Single<Capabilities> {
        return api.getCapabilities()
            .subscribeOn(Schedulers.io())
            .map { result -> SettingsUtil.convertToCapabilities(result.capabilitiesObject); }
    }


    fun sendConfirmPhoneCall(value : PhoneCallConfirmation) : Completable {
        return api.sendConfirmPhoneCall(value)
            .subscribeOn(Schedulers.io())
    }

    fun getSIPInfo() : Single<SIPInfo> {
        return api.getSipInfo()
            .subscribeOn(Schedulers.io())
            .map { SettingsUtil.convertToSIPInfo(it.sipInfo) }
    }

    fun getPhoneLineSettings() : Single<XCCUserPhoneLine> {
        return api.getPhoneSettings()
            .subscribeOn(Schedulers.io())
            .map { SettingsUtil.convertToPhoneSettings(it.phoneSettings) }

    }

    fun getUserStatus() : Single<UserStatus> {
        return api.getUserStatus()
            .subscribeOn(Schedulers.io())
            .map { it.status!! }

    }

    fun getPresenceStatus() : Single<AddressablePresenceInfo> {
        return api.getUserPresence()
            .subscribeOn(Schedulers.io())
            .map {
                // This write runs inside map, so it happens on each subscription and before the
                // conversion, even if the subscriber later disposes.
                me.status = it.presence.status
                return@map SettingsUtil.convertToAddressablePresenceInfo(it.presence) }

    }

    fun setUserStatus(value : UserStatus) : Completable {
        return api.setUserStatus(value)
            .subscribeOn(Schedulers.io())
    }

    fun setIxrivikMessage(value: String) : Completable {
        return api.setIxrivikMessage(value)
            .subscribeOn(Schedulers.io())
    }

    fun getPhoneLines(filter: String) : Single<List<XCCPhoneLine>> {
        // The filter is sent as the name parameter of the request.
        return api.getPhoneLines(name = filter)
            .subscribeOn(Schedulers.io())
            .map{ it.data }
            .flattenAsObservable { responseData -> responseData.toList() }
            .map { SettingsUtil.convertToPhoneLine(it.phoneLine)}
            .toList()

    }

    fun patchPhoneLine(patch: PatchDocument) : Completable {
        // The patch document is handed to the API as is; the Completable completes or fails with
        // that call.
        return api.patchPhoneLine(patch).subscribeOn(Schedulers.io())
    }
}
