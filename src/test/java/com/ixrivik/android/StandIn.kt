/*
 * Starts one server per test JVM, lazily, and reseeds it whenever a new App appears. signIn runs
 * the app's own preference, module and AuthViewModel steps in order. After signing in, static Lazy
 * fields in the listed classes may still hold objects from an earlier test's Koin, so
 * renewInjections swaps their cached values for this test's instances. signIn needs the current
 * App's Koin to be running.
 */
package com.ixrivik.android

import com.ixrivik.android.apicall.FileUploader
import com.ixrivik.android.apicall.LoginProvisioningRequest
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverAirplaneMode
import com.ixrivik.android.broadcastreceivers.SimStateChangedReceiver
import com.ixrivik.android.fragment.dialogs.DialogCallConfirmation
import com.ixrivik.android.fragment.dialogs.DialogErrorNetworkConnection
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailViewer
import com.ixrivik.android.fragment.dialogs.DialogProvisioningData
import com.ixrivik.android.fragment.dialogs.DialogUserDetailsViewer
import com.ixrivik.android.fragment.dialogs.Init
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.model.IxrivikContact
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.view.spinner.SpinnerCallStrategy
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
import org.robolectric.RuntimeEnvironment

/** The stand-in REST server (stubs/server), started once per test JVM, and sign-in through the app's own classes. */
object StandIn {
    /** On a port the sign-in form takes (IxrivikConnectParametersValidator: 1-65535), the proxy on the next one. */
    private val started: IxrivikStandIn by lazy {
        // Draws random ports from 2000 to 9990 until a start succeeds: a start that throws, for
        // instance on a taken port, becomes null, and the next port is tried. The sequence never
        // ends, so if no port ever opens, this never returns; the upper bound keeps the next port
        // well inside 65535.
        generateSequence { (2000..9990).random() }
            .firstNotNullOf { port -> runCatching { IxrivikStandIn().start(port) }.getOrNull() }.installInThisJvm()
    }
    /**
     * The App the server was last reseeded for, compared by identity, so each new App triggers
     * exactly one reseed however often server is read.
     */
    private var servedApp: Any? = null

    /** The server, back at its seed's state for each test (each test has its own App). */
    val server: IxrivikStandIn
        get() = started.also { if (servedApp !== RuntimeEnvironment.getApplication()) it.reseed().also { servedApp = RuntimeEnvironment.getApplication() } }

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

    /** Signs in as LoginFragment does after its checks: parameters saved, modules reset, the server's version, login, initStartup. */
    fun signIn(user: String = "anna", password: String = "anna-secret", webHost: String = "localhost") {
        // Each call creates a new FCMService, so every sign-in hands the token over again.
        handPushToken()
        val koin = GlobalContext.get()
        val prefs = koin.get<IxrivikPreferences>()
        // Drops a token left from an earlier sign-in before the new parameters are saved.
        prefs.clearAuthToken()
        prefs.saveConnectParameters(connectParameters(webHost))
        resetModules()
        val credentials = LoginCredentials(user, password, "master", "", "", null, true)
        val viewModel = koin.get<AuthViewModel>()
        // Each step blocks until its Completable finishes and rethrows its error. A failing step
        // therefore fails the test right here, and the three steps run strictly one after another.
        viewModel.loadServerVersion().blockingAwait()
        viewModel.login(credentials).blockingAwait()
        // Me is fetched from Koin only now, after login has completed.
        viewModel.initStartup(true, koin.get<Me>()).blockingAwait()
        // What the app looks up in companion objects lives as long as the process: in a test JVM, the first test's.
        listOf(App::class.java, SIPManager::class.java, DialogFullScreenEmailComposer::class.java, DialogUserDetailsViewer::class.java,
            DialogErrorNetworkConnection::class.java, DialogCallConfirmation::class.java, SpinnerCallStrategy::class.java,
            CalendarAppointment::class.java, IxrivikContact::class.java, Init::class.java, FileUploader::class.java,
            LoginProvisioningRequest::class.java, SimStateChangedReceiver::class.java, BroadcastReceiverAirplaneMode::class.java,
            DialogProvisioningData::class.java, DialogFullScreenEmailViewer::class.java).forEach(::renewInjections)
    }

    /** Koin lookups that [owner] keeps in static lazies live as long as the test JVM: point them at this test's Koin. */
    fun renewInjections(owner: Class<*>) = owner.declaredFields
        .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && Lazy::class.java.isAssignableFrom(it.type) }
        .forEach { field ->
            val lazy = field.apply { isAccessible = true }.get(null) as Lazy<*>
            // Only initialized lazies are touched. The private _value field of the Lazy object is
            // overwritten with the current Koin's instance of the old value's runtime class. A
            // Lazy class without _value throws NoSuchFieldException, and an initialized lazy
            // holding null fails on the !!.
            if (lazy.isInitialized()) lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                .set(lazy, GlobalContext.get().get<Any>(lazy.value!!::class))
        }
}
