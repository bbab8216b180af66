package com.ixrivik.android.fragment

import com.ixrivik.android.service.resetModules
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.restclient.IxrivikConnectParameters

/**
 * A runnable to be run on the ui thread when the provisioning call returned.
 */
class ProvisioningResponseRunnable(val callback: ProvisioningCallback, private val parameters: IxrivikConnectParameters, val number: String) : Runnable {

    /**
     * Parameters and user name are saved before modules are reset and login success is handled, so
     * both can read the new values.
     */
    override fun run() {
        // save parameters
        callback.fragment.prefs.saveConnectParameters(parameters)
        // save user name
        callback.fragment.prefs.saveUserName(number)
        // reset modules
        resetModules();
        // Errors from the server version load are ignored; login goes on even if it fails.
        callback.fragment.compositeDisposable.addAll(callback.fragment.viewModel.loadServerVersion().subscribe(EmptyAction, EmptyErrorConsumer))
        // handle login success
        callback.fragment.onLoginSuccess()
        // log to analytics
        callback.fragment.ixrivikAnalytics.logEvent(AnalyticsEvent.LOGIN_SUCCESS_PROVISIONING);
    }

}
