/*
 * Checks how a dial request turns into a call under each call strategy: call-back asks the server
 * to ring, call-through dials the number the server returns, direct dials on the chosen SIM, and
 * SIP runs the SIP service up to the engine's refused licence. Each test dials through
 * StartCallHandler from a started main screen and then looks at the started activities, the
 * server's call list, the dialogs shown or the stored SIP settings. CallsKit, shared with the
 * call-screen tests, signs a user in, tracks the activities and services it starts so tearDown can
 * destroy them, and waits for the app's Rx work by idling the main looper in a loop. It also runs
 * the SIP service from the app's own last start request and clears the service's static instance
 * between tests.
 */
package com.ixrivik.android.calls

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.fragment.dialogs.BaseDialogFragment
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.restclient.model.AddressableReference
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
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

/** Dialling by call strategy, and the SIP account and SIP calls up to the engine's licence gate. */
@RunWith(RobolectricTestRunner::class)
class DiallingTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val koin get() = GlobalContext.get()
    private val prefs get() = koin.get<IxrivikPreferences>()
    /**
     * Getters for the same reason as the other Koin lookups: tearDown stops Koin after every test.
     */
    private val capabilityPrefs get() = koin.get<CapabilityPrefs>()

    @Before
    fun setUp() {
        CallsKit.setUp("anna")
        // Phone and contact permissions are granted up front; the denied-contacts test revokes the
        // contact ones itself.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_READY)
        prefs.myMobileNumber = "+31612345001"
        // The phone's own dialler takes ACTION_CALL tel:.
        val dialler = ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster")
        shadowOf(app.packageManager).addActivityIfNotPresent(dialler)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialler,
            IntentFilter(Intent.ACTION_CALL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
    }

    @After
    fun tearDown() = CallsKit.tearDown()

    /**
     * Dials through the same handler the app uses, passing the main screen for both arguments it
     * takes.
     */
    private fun dial(main: MainActivity, number: String) =
        koin.get<StartCallHandler>().execute(PhoneNumber(number), main, main)

    /**
     * The server's calls to one number; tests compare counts before and after, so calls already on
     * the server do not affect the outcome.
     */
    private fun serverCallsTo(number: String) =
        koin.get<PhoneApiService>().getCallsInfo().blockingGet().filter { it.remoteNumber == number }

    /**
     * Takes started activities until the first ACTION_CALL and returns it, or null if there is
     * none; every start it passes over is consumed.
     */
    private fun startedCall(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action == Intent.ACTION_CALL }

    /**
     * The message of the error dialog found by its tag, or null when no such dialog is shown.
     */
    private fun shownError(main: MainActivity): String? =
        (main.supportFragmentManager.findFragmentByTag(DialogError::class.java.name) as BaseDialogFragment?)?.message

    @Test
    fun callBackFromACardThroughTheNumberPickerAsksTheServerToRing() {
        capabilityPrefs.callStrategy = CallStrategy.FORCED_ON_PBX
        val main = CallsKit.startMain()

        val before = serverCallsTo("+31104567890").size
        // Dialling a person rather than a number makes the app ask which of the person's numbers
        // to use.
        koin.get<StartCallHandler>().execute(AddressableReference("102", AddressableType.PERSON, "Carla Smit"), main, main)
        // The picker is found by its simple class name, since the test does not refer to its
        // class.
        CallsKit.waitFor("the number picker") { main.supportFragmentManager.fragments.any { it.javaClass.simpleName == "DialogDialPhoneNumberCountDown" } }
        // The picker counts down and dials Carla's primary number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        // The call-back is a server request for the primary number, so no ACTION_CALL may be
        // started.
        CallsKit.waitFor("the call-back request") { serverCallsTo("+31104567890").size > before }
        assertNull(startedCall())
    }

    @Test
    fun callThroughDialsTheNumberTheServerGives() {
        capabilityPrefs.callStrategy = CallStrategy.THROUGH_IXRIVIK
        val main = CallsKit.startMain()
        val before = serverCallsTo("+31104567890").size

        // The number is given with spaces; the server's list below must still show it as one call
        // to the number without spaces.
        dial(main, "+31 10 456 7890")

        // Peeking leaves the start in the queue, so startedCall below still finds it.
        CallsKit.waitFor("the call-through call") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CALL }
        // The phone dials the number the server gave, not the one asked for; the plus sign is
        // encoded in the tel URI.
        assertEquals("tel:%2B31201230999", startedCall()!!.dataString)
        assertEquals(before + 1, serverCallsTo("+31104567890").size)
    }

    @Test
    fun deniedContactsPermissionDoesNotDropTheCall() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        capabilityPrefs.callStrategy = CallStrategy.THROUGH_IXRIVIK
        val main = CallsKit.startMain()

        dial(main, "+31104567890")
        // The dial first asks for the contacts permissions; the test waits for the write one to be
        // among those requested.
        CallsKit.waitFor("the contacts permission request") {
            shadowOf(main).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.WRITE_CONTACTS) == true
        }
        val request = shadowOf(main).lastRequestedPermission
        // Answering the request with every permission denied must not stop the call from going
        // out.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })

        CallsKit.waitFor("the call") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CALL }
        assertEquals("tel:%2B31201230999", startedCall()!!.dataString)
    }

    @Test
    fun directCallOnTwoSimsUsesTheChosenSim() {
        capabilityPrefs.callStrategy = CallStrategy.DIRECT
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Alpha").setNumber("+31612345001").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Beta").setNumber("+31612345999").buildSubscriptionInfo())
        val telecom = app.getSystemService(TelecomManager::class.java)
        // Two SIM accounts on the phone's connection service, with ids matching the subscription
        // ids above.
        val sims = listOf("1", "2").map { PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), it) }
        sims.forEach {
            telecom.registerPhoneAccount(PhoneAccount.builder(it, "SIM " + it.id).build())
            shadowOf(telecom).enablePhoneAccount(it, true)
        }
        val main = CallsKit.startMain()

        dial(main, "+31104567890")
        val picker = ShadowDialog.getLatestDialog()
        // The user's own number belongs to the first SIM, so the picker's other option names the
        // second SIM's carrier.
        assertTrue(picker.findViewById<TextView>(R.id.withSomeoneElse).text.contains("Beta"))
        picker.findViewById<TextView>(R.id.withSomeoneElse).performClick()

        val call = startedCall()!!
        assertEquals("tel:%2B31104567890", call.dataString)
        // Choosing the second SIM puts slot index 1 and that SIM's account handle on the call
        // intent.
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1))
        assertEquals(sims[1], call.getParcelableExtra<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
    }

    @Test
    fun telLinkIsConfirmedBeforeItIsDialled() {
        capabilityPrefs.callStrategy = CallStrategy.FORCED_ON_PBX
        val before = serverCallsTo("+31687654321").size
        // A tel link opened from outside starts the main screen with the number.
        val main = CallsKit.startMain(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tel:+31687654321")))

        val confirmation = ShadowDialog.getLatestDialog()
        assertEquals("+31687654321", confirmation.findViewById<EditText>(R.id.etNumber).text.toString())
        // Until confirmed, the link has asked nothing of the server.
        assertEquals(before, serverCallsTo("+31687654321").size)
        confirmation.findViewById<ImageView>(R.id.dialog_button_positive).performClick()

        CallsKit.waitFor("the confirmed call") { serverCallsTo("+31687654321").size > before }
        // After confirming, the main screen stays open instead of finishing with the link.
        assertFalse(main.isFinishing)
    }

    @Test
    fun sipCallStopsAtTheRefusedEngineLicence() {
        capabilityPrefs.callStrategy = CallStrategy.SIP
        shadowOf(app.getSystemService(TelecomManager::class.java)).setIsOutgoingCallPermitted(true)
        val main = CallsKit.startMain()
        // Switching to the SIP strategy asks the system to start the SIP service; the next line
        // runs that request.
        SIPManager.toggleSipService(app, prefs, CallStrategy.SIP, false)
        CallsKit.startSipServiceAsRequested()

        dial(main, "+31104567890")

        CallsKit.waitFor("the dial-failed dialog") { shownError(main) != null }
        // The message is also the assertion's text, so a failure shows what was actually shown.
        assertTrue(shownError(main)!!, shownError(main)!!.endsWith("SIP session cannot be established"))
        // The engine refused its licence, so no call screen is opened and no SIP sign-in is
        // recorded.
        assertNull(generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == IncomingCallActivity::class.java.name })
        assertFalse(prefs.isSipRegistered)
        assertNull(prefs.SIPcallerId)
    }

    @Test
    fun sipServiceFollowsTheCallStrategyAndStopsAtTheLicence() {
        capabilityPrefs.callStrategy = CallStrategy.SIP
        SIPManager.toggleSipService(app, prefs, CallStrategy.SIP, false)
        val service = CallsKit.startSipServiceAsRequested()
        val sip = service.get()

        // me/device/sip_info was fetched and kept; the engine refused its licence, so nothing is registered.
        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        // The SIP user and host were fetched from the server and stored even though registration
        // failed.
        assertEquals("201", stored.getString(app.getString(R.string.keySIPUser), null))
        assertEquals("sip.ixrivik.example", stored.getString(app.getString(R.string.keySIPHost), null))
        assertFalse(prefs.isSipRegistered)
        assertNull(prefs.SIPuserName)
        assertFalse(Flags.isLoginInProgress.get())
        assertFalse(koin.get<PortSipSdk>().isRegistered)
        // The service went to the foreground with this notification id despite the refused
        // licence.
        assertEquals(31414, shadowOf(sip).lastForegroundNotificationId)
        // Re-registering and logging off find no engine to talk to.
        assertFalse(sip.refreshSIPRegistration())
        assertFalse(sip.logoff())

        // Leaving the SIP strategy makes the service stop itself.
        SIPManager.toggleSipService(app, prefs, CallStrategy.DIRECT, false)
        assertTrue(shadowOf(sip).isStoppedBySelf)
    }

    @Test
    fun aRestartAfterReInitSignsInAgain() {
        capabilityPrefs.callStrategy = CallStrategy.SIP
        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        val user = app.getString(R.string.keySIPUser)

        // reInitSIP starts the service for a caller that signs in by itself.
        SIPManager.reInitSIP(app, false)
        // Destroying the service after reInitSIP leaves no stored SIP user and clears the static
        // instance.
        CallsKit.startSipServiceAsRequested().destroy()
        CallsKit.idle()
        assertNull(stored.getString(user, null))
        assertNull(SIPManager.instance)

        // Starting the service normally signs in again, which fetches and stores the SIP user.
        SIPManager.startSipService(app, false)
        CallsKit.startSipServiceAsRequested()
        assertEquals("201", stored.getString(user, null))
    }
}

/** What the calls tests share: the signed-in app, the SIP service as the system runs it, waiting for the app's Rx work. */
internal object CallsKit {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers are kept so tearDown can destroy whatever a test started, whether or not the
     * test finished.
     */
    private val activities = ArrayList<ActivityController<*>>()
    private val services = ArrayList<ServiceController<*>>()

    fun setUp(user: String) {
        // These flags are static and outlive a test, so each test resets them before signing in.
        Flags.isLoginInProgress.set(false)
        Flags.skipLoginOnStartCommand = false
        forgetSipService()
        StandIn.signIn(user, "$user-secret")
    }

    fun tearDown() {
        // Activities are destroyed newest first; each call is guarded so one failing teardown does
        // not keep the rest from running.
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { runCatching { it.destroy() } }
        activities.clear()
        services.clear()
        forgetSipService()
        // The running-calls monitor polls on a timer, so it is cancelled before Koin stops; the
        // guard covers a graph without it.
        runCatching { GlobalContext.get().get<com.ixrivik.android.util.communication.RunningCallsMonitor>().cancelMonitor() }
        stopKoin()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the app's Rx work (io thread, then main thread) has done what is awaited. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Fails after 15 seconds instead of hanging the test run.
        val end = System.currentTimeMillis() + 15_000
        idle()
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Sleeping lets work on the io thread move on; idling then runs the results it posted
            // to the main thread.
            Thread.sleep(20)
            idle()
        }
    }

    fun <T : android.app.Activity> start(type: Class<T>, intent: Intent? = null): T {
        // Runs the activity through create, start and resume to visible before returning it.
        val controller = Robolectric.buildActivity(type, intent).setup()
        activities.add(controller)
        idle()
        return controller.get()
    }

    fun startMain(intent: Intent? = null) = start(MainActivity::class.java, intent)

    /** Runs the SIP service as the system does for the app's last start request, and waits for its sign-in to end. */
    fun startSipServiceAsRequested(): ServiceController<SIPManager> {
        // Drains queued service starts and keeps the last one for SIPManager; it throws if the app
        // never asked for it.
        val request = generateSequence { shadowOf(app).nextStartedService }
            .last { it.component?.className == SIPManager::class.java.name }
        // Creates the service and delivers one start command with the request's intent, as the
        // system would.
        val controller = Robolectric.buildService(SIPManager::class.java, request).create().startCommand(0, 1)
        services.add(controller)
        // The sign-in runs on the Rx threads, so the wait keeps idling until the service clears
        // the login flag.
        waitFor("the SIP sign-in to end") { !Flags.isLoginInProgress.get() }
        return controller
    }

    /** A new process starts without a SIPManager.instance; this clears one left by a service that was not destroyed. */
    fun forgetSipService() {
        // The field is static, so it is written with no receiver.
        SIPManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
