/*
 * Switches the call strategy between SIP and the previously used strategy in response to SIM state
 * broadcasts. When the SIM is reported absent and no active subscription remains, or phone-state
 * permission is missing, onAbsent saves the current strategy in callStrategyLogOff, restarts SIP,
 * asks the server to use SIP, logs into the SIP server and then turns on wait-for-call
 * confirmation. When the SIM becomes ready, the companion's switchBackToPreferredCallStrategy
 * restores the saved strategy on the server and clears it. capabilityPrefs is the shared state
 * linking the two paths, and stateChanging marks a switch in progress.
 */
package com.ixrivik.android.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.telephony.SubscriptionManager
import androidx.core.app.ActivityCompat
import com.bosphere.filelogger.FL
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.sip.SIPLoginHandler
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.CallStrategy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

open class SimStateChangedReceiver : BroadcastReceiver(), KoinComponent {
  val me: Me by inject()
  val settingsApiService: SettingsApiService by inject()
  protected val compositeDisposable = CompositeDisposable()
  /**
   * True while a switch to SIP is in flight; cleared by a 2000 ms timer, by either login callback,
   * or when the server rejects the change.
   */
  var stateChanging: Boolean = false
  private val EXTRA_SIM_STATE = "ss"

  override fun onReceive(context: Context, intent: Intent) {
    val extras = intent.extras ?: return
    // Intents without extras, or without a string under this key, are ignored; state strings not
    // matched below fall through with no action.
    val state = extras.getString(EXTRA_SIM_STATE) ?: return
    FL.i(TAG, "SIM state is $state")
    when (state) {
      "READY",
      "LOADED" -> onReady()

      "ABSENT" -> {
        // Without READ_PHONE_STATE the subscription list cannot be read, so an ABSENT report is
        // acted on directly.
        if (ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_PHONE_STATE
          ) ==
          PackageManager.PERMISSION_GRANTED
        ) {
          val subscriptionManager = context.getSystemService(
            Context.TELEPHONY_SUBSCRIPTION_SERVICE
          ) as SubscriptionManager

          val subs = subscriptionManager.activeSubscriptionInfoList
          subs?.forEach {
            Log.i(TAG, "Subscription info = [${it.simSlotIndex}] ${it.number}")
          }
          // An ABSENT broadcast while a subscription is still active (e.g. a list of size 1) is
          // handled like READY, so the saved strategy is restored instead of falling back to SIP.
          if ((subscriptionManager.activeSubscriptionInfoList?.size ?: 0) > 0) {
            onReady()
          } else
            onAbsent(context)

        } else
          onAbsent(context)
      }

      "NETWORK_LOCKED" -> onLocked()
    }
  }

  // Falls back to SIP calling while no SIM is present, remembering the previous strategy.
  private fun onAbsent(context: Context) {
    // Skipping this when the strategy is already SIP keeps repeated ABSENT broadcasts from
    // overwriting callStrategyLogOff with SIP and losing the strategy to return to.
    if (capabilityPrefs.callStrategy != CallStrategy.SIP) {
      capabilityPrefs.callStrategyLogOff = capabilityPrefs.callStrategy
      FL.i(TAG, "SIM::onAbsent()::CallStrategy LogOff will be: " + capabilityPrefs.callStrategyLogOff)
      stateChanging = true
      Handler().postDelayed({ stateChanging = false }, 2000)
      SIPManager.reInitSIP(context, noForeground = false)
      // The outer request goes through the companion's disposable and service, while the nested
      // confirmation request below uses this instance's.
      Companion.compositeDisposable.add(Companion.settingsApiService.setCallStrategy(CallStrategy.SIP)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          Log.d(TAG, "Successfuly submitted new call strategy")
          // The local strategy changes only after the server accepts SIP.
          capabilityPrefs.callStrategy = CallStrategy.SIP
          SIPManager.instance?.let {
            it.loginToIxrivikServer(object : SIPLoginHandler {
              override fun onLoginSuccess(message: String) {
                stateChanging = false
                FL.i("SettingsViewModel", "WaitForCallConfirmation PUT ABSENT")
                if (!capabilityPrefs.canRemoveWaitForCallSipPUT) {
                  val waitForPhoneCallConfirmation =
                    WaitForPhoneCallConfirmation(true)
                  compositeDisposable.add(settingsApiService.putWaitForCallConfirmation(
                    waitForPhoneCallConfirmation
                  ).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                      // The confirmation setting from before SIP is kept in
                      // nonSIPCallConfirmationValue, then replaced by the value just sent, which
                      // is true.
                      me.nonSIPCallConfirmationValue = me.isCallConfirmationActivated
                      me.isCallConfirmationActivated =
                        waitForPhoneCallConfirmation.shouldWaitForConfirmation
                    }, {
                      Log.e(TAG, "putWaitForCallConfirmation()::Failed: ${it.asRetrofitException()}")
                    }))
                }
              }

              override fun onLoginFailure(errorMessage: String) {
                stateChanging = false
                FL.i(TAG, "SIM STATE IS ABSENT Login Failed: $errorMessage")
              }
            })
          }
        }, {
          // On server failure the SIP service started above is stopped, callStrategy stays as it
          // was, and callStrategyLogOff keeps the saved strategy.
          SIPManager.instance?.stopSelf()
          stateChanging = false
          FL.i(TAG, "SIM STATE IS ABSENT Login Failed: ${it.asRetrofitException()}")
        }))
    }
  }

  private fun onReady() {
    switchBackToPreferredCallStrategy()
  }

  private fun onLocked() {
  }

  companion object : KoinComponent {
    /**
     * Shared by every receiver instance and used by switchBackToPreferredCallStrategy.
     */
    protected val compositeDisposable = CompositeDisposable()
    val capabilityPrefs: CapabilityPrefs by inject()
    val settingsApiService: SettingsApiService by inject()
    const val TAG = "SimState"


    /**
     * Does nothing while callStrategyLogOff is null, meaning no fallback to SIP is pending. On
     * success it restores the strategy, clears the saved value and stops SIP; on failure it still
     * sets the local callStrategy but keeps callStrategyLogOff, so a later READY repeats the
     * server call.
     */
    fun switchBackToPreferredCallStrategy() {
      val strategy = capabilityPrefs.callStrategyLogOff
      if (strategy != null) {
        FL.i(TAG, "SIM state will change back to correct state")
        compositeDisposable.add(settingsApiService.setCallStrategy(strategy)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            capabilityPrefs.callStrategy = strategy
            capabilityPrefs.callStrategyLogOff = null
            FL.i(TAG, "SIM::switchBackToPreferredCallStrategy()::CallStrategy LogOff will be: " + capabilityPrefs.callStrategyLogOff)
            SIPManager.instance?.stopSelf()

          }, {
            capabilityPrefs.callStrategy = strategy
          }))
      }
    }
  }
}
