/*
 * Flips the server's call-confirmation setting when a checkbox is clicked and keeps the local copy
 * in Me in step with it. The value to send is the inverse of Me's flag, and Me changes only after
 * the server accepts the request. If the request fails, the checkbox is set back to its pre-click
 * state and an error dialog explains which change failed. The progress listener is told when the
 * request starts and again after either outcome, so its busy state always ends.
 */
package com.ixrivik.android.util.media

import android.content.Context
import android.widget.CheckBox
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.ApiCallProgressListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.util.data.Me
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Its dependencies come from Koin through inject(), which resolves each one lazily on first
 * access, so Koin must be started before a toggle runs.
 */
class CallConfirmationToggle(private val context: Context) : KoinComponent {

    val me: Me by inject()
    val settingsApiService: SettingsApiService by inject()
    /**
     * Holds the subscription of every request made by toggleCallConfirmation.
     */
    protected val compositeDisposable: CompositeDisposable = CompositeDisposable()

    fun toggleCallConfirmationOnClick(
            checkbox: CheckBox,
            apiCallProgressListener: ApiCallProgressListener,
            messageListener: MessageListener) {
        // Every click starts a full request, and a second click before the response reads Me
        // unchanged and sends the same value again.
        checkbox.setOnClickListener {
            toggleCallConfirmation(checkbox, apiCallProgressListener, messageListener)
        }
    }

    fun toggleCallConfirmation(
            checkbox: CheckBox,
            apiCallProgressListener: ApiCallProgressListener,
            messageListener: MessageListener) {
        apiCallProgressListener.onApiCallInProgress()
        // The target comes from Me, not from the checkbox, so a stale checkbox cannot change the
        // direction: a stored false sends true.
        val shouldActivateCallConfirmation = !me.isCallConfirmationActivated
        val payload = WaitForPhoneCallConfirmation(shouldActivateCallConfirmation)
        compositeDisposable.add(
                settingsApiService.putWaitForCallConfirmation(payload)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action {
                            FL.i("SettingsViewModel",
                                    "WaitForCallConfirmation PUT response: ${payload.shouldWaitForConfirmation}")
                            // Both Me fields take the confirmed value, so they agree after every
                            // successful toggle.
                            me.isCallConfirmationActivated = payload.shouldWaitForConfirmation
                            me.nonSIPCallConfirmationValue = payload.shouldWaitForConfirmation
                            apiCallProgressListener.onApiCallFinished()
                        }, Consumer<Throwable> { e ->
                            checkbox.isChecked = !shouldActivateCallConfirmation
                            // Errors that are not RetrofitException are wrapped around their
                            // cause, or around a plain "Unknown" Throwable when the cause is null,
                            // so the dialog always gets a RetrofitException.
                            when (e) {
                                is RetrofitException ->
                                    onCallConfirmationActivationError(e, !shouldActivateCallConfirmation, messageListener)
                                else -> onCallConfirmationActivationError(
                                        RetrofitException(e.cause
                                                ?: Throwable("Unknown")),
                                        !shouldActivateCallConfirmation, messageListener)
                            }
                            // This runs on the error path too, so progress ends whether or not the
                            // call succeeded.
                            apiCallProgressListener.onApiCallFinished()
                        })
        )
    }

    private fun onCallConfirmationActivationError(
            restResponse: RetrofitException, previousValue: Boolean, messageListener: MessageListener) {
        messageListener.showRetrofitErrorDialog(restResponse,
                getCallConfirmationActivationSetErrorMessage(previousValue))
    }

    /**
     * A true argument means call confirmation was on and the request tried to turn it off.
     */
    private fun getCallConfirmationActivationSetErrorMessage(wasActivatedBeforeApiCall: Boolean): String {
        return if (wasActivatedBeforeApiCall) {
            context.getString(R.string.error_message_call_confirmation_not_deactivated)
        } else {
            context.getString(R.string.error_message_call_confirmation_not_activated)
        }
    }
}
