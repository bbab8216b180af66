/*
 * Keeps client settings in step with the server through SettingsApiService, mirroring values into
 * CapabilityPrefs. loadCapabilities and loadCallStrategy return Completables that finish only
 * after the network work and preference writes are done, and errors reach the caller.
 * loadDoNotDisturbStatus starts its own request and returns at once. The call strategy logic
 * applies a strategy saved earlier in capabilityPrefs before anything else, or otherwise falls
 * back to SIP when no mobile number is known.
 */
package com.ixrivik.android.repository

import com.bosphere.filelogger.FL
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.Capabilities
import com.ixrivik.restclient.model.DoNotDisturb
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import org.koin.core.component.KoinComponent

class SettingsRepo(private val settingsApiService: SettingsApiService,
                   private val prefs: IxrivikPreferences,
                   private val versionPrefs: VersionPrefs,
                   private val capabilityPrefs: CapabilityPrefs) : KoinComponent {

    private val TAG = "SettingsRepo"

    /**
     * Pushes the stored dndLogOff flag to the server and updates Me on the main thread: on success
     * Me gets the stored flag, on failure it gets false.
     */
    fun loadDoNotDisturbStatus(me: Me): Completable {
        Log.i(TAG, "loadDoNotDisturbStatus()::")
        settingsApiService.setDoNotDisturb(DoNotDisturb(capabilityPrefs.dndLogOff))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    me.setDoNotDisturb(capabilityPrefs.dndLogOff)
                }, {
                    me.setDoNotDisturb(false)
                })
        // The request is subscribed internally, so this returns before it finishes and callers
        // cannot see whether it failed.
        return Completable.complete()
    }


    fun loadCapabilities(): Completable {
        Log.i(TAG, "loadCapabilities()::")
        // Capabilities are saved before the Completable completes, and any error from
        // getCapabilities passes through unchanged.
        return settingsApiService.getCapabilities().flatMapCompletable { capabilities ->
            capabilityPrefs.saveCapabilities(capabilities)
            return@flatMapCompletable Completable.complete()
        }
    }

    fun loadCallStrategy(): Completable {
        FL.i(TAG, "loadCallStrategy()::")
        if (versionPrefs.isCallStrategySupported) {
            return settingsApiService.getCallStrategy().flatMapCompletable { currentCallStrategy ->
                val callStrategyToApply = capabilityPrefs.callStrategyLogOff
                if (callStrategyToApply != null) {
                    FL.i(TAG, "loadCallStrategy()::from previous saved value")
                    return@flatMapCompletable settingsApiService.setCallStrategy(callStrategyToApply)
                            .doOnError { capabilityPrefs.callStrategyLogOff = null }
                            .doOnComplete { capabilityPrefs.callStrategyLogOff = null }
                    //when user has previous value of call strategy saved
                } else if (prefs.myMobileNumber.isEmpty() && versionPrefs.isSIPSupported) {
                    // SIP and DIRECT work without a mobile number, so the server value is kept
                    // locally and no update is sent.
                    if (currentCallStrategy == CallStrategy.SIP || currentCallStrategy == CallStrategy.DIRECT) {
                        capabilityPrefs.callStrategy = currentCallStrategy
                        return@flatMapCompletable Completable.complete()
                    }
                    // The server then holds some other strategy, so it is switched to SIP. A
                    // failed update still propagates after the local value is restored.
                    FL.i(TAG, "loadCallStrategy()::from callthrough and no number")
                    //In case the current call strategy is callthrough and the user has not provided their mobile number, set it to SIP
                    return@flatMapCompletable settingsApiService.setCallStrategy(CallStrategy.SIP)
                            //store locally the call strategy the server holds once the update finishes
                            .doOnError { capabilityPrefs.callStrategy = currentCallStrategy }
                            .doOnComplete { capabilityPrefs.callStrategy = CallStrategy.SIP }
                }

                // This covers the remaining cases, for example a known mobile number, where the
                // server value is stored as is.
                capabilityPrefs.callStrategy = currentCallStrategy

                return@flatMapCompletable Completable.complete()
            }

        } else {
            //Call strategy is not supported, so there is nothing to load
            return Completable.complete()
        }
    }
}
