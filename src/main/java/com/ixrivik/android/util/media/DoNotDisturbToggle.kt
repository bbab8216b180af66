/*
 * Flips the server's do-not-disturb setting when a view is clicked or long-clicked. The value sent
 * is the inverse of Me's current flag. Once the server accepts it, the new state is written to Me
 * and then copied to CapabilityPrefs, and the device vibrates and logs an analytics event. On
 * failure Me is left unchanged and an error dialog names the change that failed. Unlike the
 * call-confirmation toggle, this one reports no progress and resets no view state.
 */
package com.ixrivik.android.util.media

import android.content.Context
import android.view.View
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.model.DoNotDisturb
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DoNotDisturbToggle(private val context: Context) : KoinComponent {

    val me: Me by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()
    val settingsApiService: SettingsApiService by inject()
    val vibrationController: VibrationController by inject()
    val capabilityPrefs: CapabilityPrefs by inject()

    /**
     * Holds the subscription of every request made by toggleDnd.
     */
    protected val compositeDisposable: CompositeDisposable = CompositeDisposable()

    fun toggleDndOnClick(
            view: View,
            messageListener: MessageListener) {

        view.setOnClickListener {
            toggleDnd(messageListener)
        }
    }

    fun toggleDndOnLongClick(
            view: View,
            messageListener: MessageListener) {
        view.setOnLongClickListener {
            toggleDnd(messageListener)
            // Returning true consumes the long press, so the view's ordinary click handler does
            // not also fire after it.
            true
        }
    }

    fun toggleDnd(messageListener: MessageListener) {
        // A stored false means the request asks to turn do-not-disturb on.
        val shouldActivateDoNotDisturb = !me.isDoNotDisturbActivated
        val newDoNotDisturb = DoNotDisturb(shouldActivateDoNotDisturb)
        compositeDisposable.add(
                settingsApiService.setDoNotDisturb(newDoNotDisturb)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action {
                            // dndLogOff reads Me on the next line, so Me must be updated first.
                            me.setDoNotDisturb(newDoNotDisturb)
                            capabilityPrefs.dndLogOff = me.isDoNotDisturbActivated
                            vibrationController.vibrate(VibrationController.VibrationDuration.MEDIUM)
                            // The logged value is the requested one, which equals the state the
                            // server just accepted.
                            val dndValue = newDoNotDisturb.value
                            ixrivikAnalytics.logEvent(
                                    AnalyticsEvent.SET_DND,
                                    AnalyticsLabel.BOOLEAN, dndValue
                            )
                        }, Consumer { e ->
                            messageListener.showRetrofitErrorDialog(e.asRetrofitException(),
                                    getDoNotDisturbSetErrorMessage(!shouldActivateDoNotDisturb))
                        })
        )
    }

    /**
     * A true argument means do-not-disturb was on and the request tried to turn it off, which
     * selects the "not deactivated" message.
     */
    private fun getDoNotDisturbSetErrorMessage(wasDoNotDisturbActivatedBeforeApiCall: Boolean): String {
        return if (wasDoNotDisturbActivatedBeforeApiCall) {
            context.getString(R.string.error_message_dnd_not_deactivated)
        } else {
            context.getString(R.string.error_message_dnd_not_activated)
        }
    }
}
