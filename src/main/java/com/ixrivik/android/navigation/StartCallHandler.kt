/*
 * Starts an outgoing call for a contact reference or a chosen phone number, first filling the call
 * screen's caller-ID data and then handing off to the dialer. When a full Addressable is already
 * at hand it is used directly. A bare reference is fetched from the API, and its results are
 * observed on the Android main thread. Every path ends in the four-argument execute, which either
 * shows a not-callable dialog or passes the target to IxrivikDialerManager. Network subscriptions
 * are collected in one shared CompositeDisposable.
 */
package com.ixrivik.android.navigation

import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.AddressableToCall
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.communication.IxrivikDialerManager
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.CallStrategy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Each collaborator is obtained lazily through Koin's inject delegate, so it is resolved on first
 * access rather than at construction.
 */
class StartCallHandler : KoinComponent {
    val callScreenHandler: CallScreenHandler by inject()
    val callManager: CallManager by inject()
    val addressableCapabilitiesUtil: AddressableCapabilitiesUtil by inject()
    val ixrivikDialerManager: IxrivikDialerManager by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val addressableApiService: AddressableApiService by inject()

    /**
     * Collects the subscriptions created by the API fetches in the reference-based and
     * loadData-based execute overloads.
     */
    protected val compositeDisposable = CompositeDisposable()

    fun execute(
        addressableReference: AddressableReference,
        activity: FragmentActivity,
        messageListener: MessageListener
    ) {
        // A reference that is already a full Addressable needs no network round trip. Only the
        // NAME caller-ID entry under key "0" is recorded here, while the fetched paths also store
        // the ADDRESSABLE entry.
        if (addressableReference is Addressable) {
            callScreenHandler.callAddressable = addressableReference
            callScreenHandler.addCallerIDData(
                "0",
                CallScreenHandler.TypeValue.NAME,
                addressableReference.getCommonName()
            )

            // Under the FORCED_ON_PBX strategy the call manager is told to keep the addressable.
            // The same check is repeated in every path that obtains a full addressable.
            if (capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX) {
                callManager.keepAddressable = true
            }

            // loadData is false because the addressable is already complete, so no second fetch
            // happens.
            execute(AddressableToCall(addressableReference), activity, messageListener, false)
        } else {
            // Load Addressable
            compositeDisposable.add(
                addressableApiService.getAddressable(addressableReference.getOid())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { addressable: Addressable ->
                            if (activity != null && !activity.isDestroyed && !activity.isFinishing()) {
                                // Reached only while the activity is neither destroyed nor
                                // finishing. Otherwise the fetched addressable is discarded and no
                                // call is started.
                                callScreenHandler.callAddressable = addressable
                                callScreenHandler.addCallerIDData(
                                    "0",
                                    CallScreenHandler.TypeValue.NAME,
                                    addressable.getCommonName()
                                )
                                // Besides the display name, the whole fetched object is stored
                                // under the same key "0" with type ADDRESSABLE.
                                callScreenHandler.addCallerIDData(
                                    "0",
                                    CallScreenHandler.TypeValue.ADDRESSABLE,
                                    addressable
                                )

                                if (capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX) {
                                    callManager.keepAddressable = true
                                }

                                // The addressable was just loaded, so it is dispatched with
                                // loadData false to avoid fetching it again.
                                execute(AddressableToCall(addressable), activity, messageListener, false)
                            }
                        },
                        { e: Throwable ->
                            if (activity != null && !activity.isDestroyed && !activity.isFinishing()) {
                                // A fetch failure is converted with asRetrofitException and shown
                                // as a call-failed dialog, under the same activity-alive guard as
                                // the success case.
                                ixrivikDialerManager.showCallFailedDialog(e.asRetrofitException(), messageListener)
                            }
                        }
                    )
            )
        }
    }

    /**
     * A plain phone number is wrapped and dispatched immediately, with no lookup.
     */
    fun execute(chosenPhoneNumber: PhoneNumber, activity: FragmentActivity, messageListener: MessageListener) {
        execute(AddressableToCall(chosenPhoneNumber), activity, messageListener, false)
    }

    // loadData defines whether the full Addressable of the given one is loaded before calling
    fun execute(addressableToCall: AddressableToCall, activity: FragmentActivity, messageListener: MessageListener, loadData: Boolean) {
        // The callability check below reads this original reference, not the addressable fetched
        // in the loadData branch.
        val addressableReference = addressableToCall.addressable

        if (loadData) {
            // Reset it until the full addressable is loaded
            callScreenHandler.callAddressable = null
            // This path refreshes caller-ID data and the PBX flag from the server before deciding
            // whether to dial. The success handler does this without checking the activity's
            // state.
            compositeDisposable.add(
                addressableApiService.getAddressable(addressableReference.getOid())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { addressable: Addressable ->
                            callScreenHandler.callAddressable = addressable
                            callScreenHandler.addCallerIDData(
                                "0",
                                CallScreenHandler.TypeValue.NAME,
                                addressable.getCommonName()
                            )
                            callScreenHandler.addCallerIDData(
                                "0",
                                CallScreenHandler.TypeValue.ADDRESSABLE,
                                addressable
                            )

                            if (capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX) {
                                callManager.keepAddressable = true
                            }
                            // A non-callable target shows a dialog instead of dialing; for
                            // example, a reference with isCallable false never reaches the dialer
                            // manager.
                            if (!addressableReference.isCallable) {
                                addressableCapabilitiesUtil.showNotCallableDialog(
                                    addressableReference,
                                    activity
                                )
                            } else {
                                ixrivikDialerManager.execute(addressableToCall, activity, messageListener)
                            }
                        },
                        { e: Throwable ->
                            if (activity != null && !activity.isDestroyed && !activity.isFinishing()) {
                                ixrivikDialerManager.showCallFailedDialog(e.asRetrofitException(), messageListener)
                            }
                        }
                    )
            )
        } else {
            // Without loading, the callability decision is made at once using the caller-supplied
            // reference.
            if (!addressableReference.isCallable) {
                addressableCapabilitiesUtil.showNotCallableDialog(
                    addressableReference,
                    activity
                )
            } else {
                ixrivikDialerManager.execute(addressableToCall, activity, messageListener)
            }
        }
    }
}
