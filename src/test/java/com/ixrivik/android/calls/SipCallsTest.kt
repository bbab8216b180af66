/*
 * Drives a SIP call each way under Robolectric, with every collaborator taken from the current
 * Koin global context. setUp signs in through CallsKit, grants phone and contact permissions and
 * selects SIP as the call strategy before Launcher.process runs. The test starts the SIP service
 * and repeats the engine's sign-in by hand in signInBehindTheLicence. An outgoing call then goes
 * through StartCallHandler into Telecom, whose shadow must allow it, and is answered, held and
 * ended through the engine. An incoming call is simulated by the engine, Telecom's part is done by
 * the test, and the call is answered from IncomingCallActivity.
 */
package com.ixrivik.android.calls

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.widget.ImageView
import android.widget.TextView
import com.ixrivik.android.Launcher
import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.voip.IxrivikConnection
import com.ixrivik.android.voip.IxrivikConnectionService
import com.ixrivik.restclient.model.CallStrategy
import com.portsip.PortSipSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** SIP calls from behind the engine's licence check, which the engine stand-in keeps refusing. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SipCallsTest.DeviceTelecom::class])
class SipCallsTest {

    /** A device's Telecom lets a self-managed account take an incoming call; Robolectric's refuses it. */
    @Implements(TelecomManager::class)
    class DeviceTelecom : ShadowTelecomManager() {
        /**
         * Returns true for every handle, null included, so incoming calls for the test's
         * self-managed account are not turned away.
         */
        @Implementation
        protected fun isIncomingCallPermitted(handle: PhoneAccountHandle?) = true
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each access reads the current global Koin context instead of keeping one, so the getters
     * below always see the context of the running test.
     */
    private val koin get() = GlobalContext.get()
    private val prefs get() = koin.get<IxrivikPreferences>()
    private val engine get() = koin.get<PortSipSdk>()

    @Before
    fun setUp() {
        // Runs before anything else in the test reads koin.
        CallsKit.setUp("anna")
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // The strategy is stored before Launcher.process, so the process start already sees SIP.
        koin.get<CapabilityPrefs>().callStrategy = CallStrategy.SIP
        // The process's start, with WorkManager: a registration schedules keep-alive work.
        Launcher.process(app)
    }

    @After
    fun tearDown() {
        CallsKit.tearDown()
        // WorkManagerImpl holds its instances in static fields that outlive a Robolectric test;
        // clearing both lets the next test's Launcher.process set WorkManager up for its own
        // application.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach { ReflectionHelpers.setStaticField(Class.forName("androidx.work.impl.WorkManagerImpl"), it, null) }
    }

    /** The engine refused the licence and was reset: the engine steps again, then what login() runs after setLicenseKey. */
    private fun signInBehindTheLicence(sip: SIPManager) {
        // The account is read from the default shared preferences under the keySIPUser,
        // keySIPPassword, keySIPHost and keySIPPort string resources; the port is stored as text,
        // so a missing port fails at !! before anything registers.
        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        fun account(key: Int) = stored.getString(app.getString(key), null)
        // The engine is pointed at this SIPManager for call management and events before
        // initialize, so whatever the later steps raise reaches sip.
        engine.CreateCallManager(sip)
        engine.setOnPortSIPEvent(sip)
        engine.initialize(0, "::", 5060, -1, null, 10, "Ixrivik SIP", 0, 0, null, "", false, null)
        engine.setUser(account(R.string.keySIPUser), "", "", account(R.string.keySIPPassword), "",
            account(R.string.keySIPHost), account(R.string.keySIPPort)!!.toInt(), "", 0, "", 0)
        // configPreferences, initialiseKeepAlive and registerServer are reached by reflection, in
        // that order, and instanceId is read from sip only after the first two have run.
        ReflectionHelpers.callInstanceMethod<Unit>(sip, "configPreferences", from(Context::class.java, sip),
            from(SharedPreferences::class.java, stored))
        ReflectionHelpers.callInstanceMethod<Unit>(sip, "initialiseKeepAlive")
        engine.setInstanceId(ReflectionHelpers.getField(sip, "instanceId"))
        ReflectionHelpers.callInstanceMethod<Boolean>(sip, "registerServer")
        prefs.SIPuserName = account(R.string.keySIPUser)
    }

    @Test
    fun sipCallsGoOutAndComeInFromBehindTheLicence() {
        val main = CallsKit.startMain()
        // The service is requested with SIP as the strategy; CallsKit then hands back the started
        // SIPManager, so the sign-in runs against that instance.
        SIPManager.toggleSipService(app, prefs, CallStrategy.SIP, false)
        val sip = CallsKit.startSipServiceAsRequested().get()
        signInBehindTheLicence(sip)
        CallsKit.waitFor("the registrar's answer") { prefs.isSipRegistered }
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // The shadow records placed calls but creates no connection until allowOutgoingCall is
        // called for one.
        telecom.setIsOutgoingCallPermitted(true)

        // An outgoing call: Telecom creates its connection, the far end answers; held and hung up from the system's side.
        koin.get<StartCallHandler>().execute(PhoneNumber("+31104567890"), main, main)
        CallsKit.waitFor("the placed call") { telecom.allOutgoingCalls.isNotEmpty() }
        // allowOutgoingCall has the connection service build the connection; its callId leads to
        // the SIPManager session, whose sessionId is the engine's handle for the call.
        val outgoing = telecom.allowOutgoingCall(telecom.lastOutgoingCall) as IxrivikConnection
        val dialled = sip.getSessionByCallId(outgoing.callId)!!.sessionId
        engine.remoteAnswer(dialled)
        // Runs pending work so the answer reaches the connection before its state is checked.
        CallsKit.idle()
        assertEquals(Connection.STATE_ACTIVE, outgoing.state)
        // onHold and onDisconnect are Telecom's callbacks, called here as the system would; each
        // must reach the engine, shown by the session's onHold flag and then by the session being
        // gone.
        outgoing.onHold()
        assertEquals(Connection.STATE_HOLDING, outgoing.state)
        assertTrue(engine.getSession(dialled).onHold)
        outgoing.onDisconnect()
        assertEquals(Connection.STATE_DISCONNECTED, outgoing.state)
        assertNull(engine.getSession(dialled))

        // An incoming call, its caller in the INVITE as the server's PBX sends it. The test does Telecom's part (Robolectric's
        // takes no null extras): it creates the connection and, from Android P on, has a self-managed one show the call.
        val ringing = engine.simulateIncomingCall("+31687654321", "", "201", "",
            "INVITE sip:201@sip.ixrivik.example SIP/2.0\r\nX-Ixrivik-From: \"Carla Smit\" <sip:+31687654321@sip.ixrivik.example>\r\n")
        CallsKit.waitFor("the incoming call for Telecom") { telecom.allIncomingCalls.isNotEmpty() }
        // The phone account Telecom got with the incoming call is reused for the request the test
        // hands to the connection service.
        val handle = telecom.lastIncomingCall.phoneAccount
        val incoming = Robolectric.setupService(IxrivikConnectionService::class.java)
            .onCreateIncomingConnection(handle, ConnectionRequest(handle, null, Bundle()))
        incoming.onShowIncomingCallUi()
        // Showing the incoming call UI must start vibration and post exactly one notification
        // tagged SIP_NOTIFICATION; single fails on none or several.
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications
            .single { it.tag == IxrivikNotifications.NotificationActionType.SIP_NOTIFICATION }.notification
        // A tap on the notification opens the call screen.
        val screen = CallsKit.start(IncomingCallActivity::class.java, shadowOf(shown.contentIntent).savedIntent)
        CallsKit.waitFor("the caller from the server") { screen.findViewById<TextView>(R.id.call_item_name_remote).text.toString() == "Carla Smit" }

        // Answering from the screen must make the connection active, stop the vibration and
        // connect the engine's session.
        screen.findViewById<ImageView>(R.id.answerCall).performClick()
        CallsKit.idle()
        assertEquals(Connection.STATE_ACTIVE, incoming.state)
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertTrue(engine.getSession(ringing).connected)

        // A caller the INVITE does not name: the server's search by the number finds the person it belongs to.
        val unnamed = engine.simulateIncomingCall("+31698765432", "", "201", "", "INVITE sip:201@sip.ixrivik.example SIP/2.0\r\n")
        // find, not single, because the session may not be listed yet; the caller is looked up by
        // number asynchronously, so the wait is on remoteAddressable.
        CallsKit.waitFor("the caller found by the number") { sip.sessions.find { it.sessionId == unnamed }?.remoteAddressable != null }
        val found = sip.sessions.single { it.sessionId == unnamed }
        assertEquals("103", found.remoteAddressable!!.oid)
        assertEquals("Daan Bakker", found.remoteName)
    }
}
