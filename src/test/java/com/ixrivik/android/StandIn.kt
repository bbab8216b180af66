package com.ixrivik.android

import com.ixrivik.android.util.data.Me
import com.ixrivik.android.model.dto.LoginCredentials
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.service.FCMService
import com.ixrivik.android.service.resetModules
import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.restclient.IxrivikConnectParameters
import com.ixrivik.standin.IxrivikStandIn
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric

/** The stand-in REST server (stubs/server), started once per test JVM, and sign-in through the app's own classes. */
object StandIn {
    /** On a port the sign-in form takes (IxrivikConnectParametersValidator: 1-9999), the proxy on the next one. */
    val server: IxrivikStandIn by lazy {
        generateSequence { (2000..9990).random() }
            .firstNotNullOf { port -> runCatching { IxrivikStandIn().start(port) }.getOrNull() }.installInThisJvm()
    }

    /**
     * The connect parameters that the sign-in screen saves, pointed at the stand-in server; the web host
     * app4.pbx-vendor.example (one CapabilityPrefs enables e-mail for) reaches it through its proxy.
     */
    fun connectParameters(webHost: String = "localhost") = IxrivikConnectParameters(
        webHost, server.port(), "", "", "master", null, null, null, 30000, 30000
    )

    /** The push host hands the app its token through FCMService, as Firebase does on a device. */
    fun handPushToken(token: String = "standin-push-token") =
        Robolectric.buildService(FCMService::class.java).create().get().onNewToken(token)

    /** Signs in as LoginFragment does after its checks: parameters saved, modules reset, login, initStartup. */
    fun signIn(user: String = "anna", password: String = "anna-secret", webHost: String = "localhost") {
        handPushToken()
        val koin = GlobalContext.get()
        val prefs = koin.get<IxrivikPreferences>()
        prefs.clearAuthToken()
        prefs.saveConnectParameters(connectParameters(webHost))
        resetModules()
        val credentials = LoginCredentials(user, password, "master", "", "", null, true)
        val viewModel = koin.get<AuthViewModel>()
        viewModel.login(credentials).blockingAwait()
        viewModel.initStartup(true, koin.get<Me>()).blockingAwait()
    }
}
