/*
 * Lets the user choose how calls are placed. The choices depend on whether a SIM card is present,
 * on the capability flags and on SIP support. The strategy stored in CapabilityPrefs is
 * preselected. The spinner listens to its own changes and writes each new choice back to
 * CapabilityPrefs before handing it to SIPManager. refreshSpinnerItem rebuilds the choices when
 * those conditions change.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import com.ixrivik.android.model.CallStrategyWrapper
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.restclient.model.CallStrategy
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class SpinnerCallStrategy :
        BaseSpinner<CallStrategyWrapper>,
        BaseSpinner.OnItemChangedListener<CallStrategyWrapper>,
        KoinComponent {

    interface OnCallStrategyChangedListener : BaseSpinner.OnItemChangedListener<CallStrategyWrapper> {
        override fun onItemChanged(item: CallStrategyWrapper): kotlin.Unit
    }

    private val ctx: Context
    val prefs: IxrivikPreferences by inject()

    companion object : KoinComponent {
        // Shared by every instance and resolved lazily from Koin on first access.
        val CAPABILITY_PREFS: CapabilityPrefs by inject()
    }

    constructor(activityContext: Context) : super(activityContext) {
        ctx = activityContext
    }

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs) {
        ctx = activityContext
    }

    protected override fun initSpinner() {
        super.initSpinner()
        // select the stored call strategy
        selectItem(CallStrategyWrapper(context, CAPABILITY_PREFS.callStrategy), true)
        // The listener is registered only after the stored strategy has been selected.
        setOnItemChangedListener(this)
    }

    /**
     * Reinstantiate the values from the spinner and set the new value
     */
    fun refreshSpinnerItem() {
        // The list is emptied before it is refilled, so entries are not duplicated, and the
        // adapter is notified before the stored strategy is selected again.
        getAllItems().clear()
        getAllItems().addAll(initAllItems())
        notifyDataSetChanged()
        selectItem(CallStrategyWrapper(context, CAPABILITY_PREFS.callStrategy), false)
    }

    protected override fun initAllItems(): List<CallStrategyWrapper> {
        val strategies: MutableList<CallStrategyWrapper> = ArrayList()
        val telephonyManagerWrapper = get<TelephonyManagerWrapper>()
        // With a SIM card, callback enabled, call-through disabled and SIP supported, the result
        // is FORCED_ON_PBX, DIRECT, SIP. Without a SIM card or SIP support, the list is empty.
        if (telephonyManagerWrapper.isSimCardPresent()) {
            if (CAPABILITY_PREFS.isCallThroughEnabled) {
                strategies.add(CallStrategyWrapper(context, CallStrategy.THROUGH_IXRIVIK))
            }
            if (CAPABILITY_PREFS.isCallBackEnabled) {
                strategies.add(CallStrategyWrapper(context, CallStrategy.FORCED_ON_PBX))
            }
            strategies.add(CallStrategyWrapper(context, CallStrategy.DIRECT))
        }
        val versionPrefs = get<VersionPrefs>()
        if (versionPrefs.isSIPSupported) {
            strategies.add(CallStrategyWrapper(context, CallStrategy.SIP))
        }
        return strategies
    }

    override fun onItemChanged(callStrategyWrapper: CallStrategyWrapper): kotlin.Unit {
        // The choice is persisted first, and the same strategy is then passed on to toggle the SIP
        // service.
        CAPABILITY_PREFS.callStrategy = callStrategyWrapper.callStrategy
        SIPManager.toggleSipService(context, prefs, callStrategyWrapper.callStrategy, false)

    }

    /**
     * When nothing is selected, the stored strategy stays unchanged.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>): kotlin.Unit {
    }
}
