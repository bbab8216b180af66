/*
 * Robolectric tests hand push messages to FCMService the way the push host would. Each test then
 * follows the push through handlers, WorkManager workers, notifications, local broadcasts and the
 * test server reached through StandIn.server. PushKit owns each test's lifecycle. Its setUp runs
 * the app's process start and signs a user in. Its tearDown destroys the activities and services
 * it built, cancels work, and clears WorkManager's and JobIntentService's static singletons and
 * Koin, so each test starts like a new process. Work runs on other threads, so results are awaited
 * with waitFor, which keeps idling the main looper until a condition holds or 20 seconds pass.
 */
package com.ixrivik.android.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.widget.TextView
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.ixrivik.android.Launcher
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.AlarmMessageActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.fragment.dialogs.DialogAlarm
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.pushmessages.IncomingPhoneCallPushHandler
import com.ixrivik.android.pushmessages.PhoneCallPushHandler
import com.ixrivik.android.pushmessages.PushedPhoneCallAddressableReader
import com.ixrivik.android.pushmessages.PutDeliveredWorker
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.service.FCMService
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.WakeLockHandler
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.ChatContents
import com.ixrivik.restclient.model.PhoneCallConfirmation
import com.ixrivik.restclient.model.UserStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** Pushes handed to FCMService as the push host does, each through the handler, worker and notification the code joins. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * The caller's number, shared by the pushes and the assertions on notification text.
     */
    private companion object {
        const val CALLER = "+31201239876"
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val koin get() = GlobalContext.get()
    /**
     * The shadow of NotificationManager, used to read what was posted and what was cancelled.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * WakeLockHandler's lock, looked up fresh because Koin restarts for each test.
     */
    private val wakeLock get() = koin.get<WakeLockHandler>().getWakeLock()

    @Before
    fun setUp() = PushKit.setUp()

    @After
    fun tearDown() = PushKit.tearDown()

    /** A call-back the server holds for the user's confirmation, as it does before pushing INCOMING_CALL. */
    private fun pendingConfirmation(): String {
        val settings = koin.get<SettingsApiService>()
        // A snapshot of the ids held before, so the new one can be found as the difference.
        val earlier = StandIn.server.confirmationIds("anna")
        // Waiting is turned on only around the call-back, so the server holds just this one call;
        // it is turned off again so later calls are not held.
        settings.putWaitForCallConfirmation(WaitForPhoneCallConfirmation(true)).blockingAwait()
        koin.get<PhoneApiService>().callBackDialer(CALLER).blockingAwait()
        settings.putWaitForCallConfirmation(WaitForPhoneCallConfirmation(false)).blockingAwait()
        // single() fails unless the call-back added exactly one confirmation id.
        return (StandIn.server.confirmationIds("anna") - earlier.toSet()).single()
    }

    /**
     * Builds an INCOMING_CALL push with callId call-7. push() writes the pairs in order and
     * putString overwrites, so the extra pairs in more replace defaults: the unreadable case
     * overrides remoteAddressable this way.
     */
    private fun incomingCall(confirmationId: String, vararg more: Pair<String, String>) = PushKit.push(
        "type" to "INCOMING_CALL", "confirmationId" to confirmationId, "callId" to "call-7", "number" to CALLER,
        "remoteAddressable" to """{"name":"Daan Bakker","oid":"103","objectType":"Person"}""",
        "localAddressable" to """{"name":"Anna de Vries","oid":"100","objectType":"Person"}""",
        "phoneLine" to """{"name":"Reception (200)","oid":"302","objectType":"XCCPhoneLine"}""", *more)

    /**
     * With no activity running, the pushed call is confirmed by the worker and the wake lock is
     * given back.
     */
    @Test
    fun incomingCallPushIsConfirmedByTheWorkerOnAColdStart() {
        koin.get<CapabilityPrefs>().callStrategy = CallStrategy.FORCED_ON_PBX
        val confirmationId = pendingConfirmation()

        // No activity runs: the push starts the work. The push carries no callType: a normal call.
        incomingCall(confirmationId)
        // The lock is already held right after the push, before any work runs.
        assertTrue(wakeLock.isHeld)

        // The server drops the id once it is confirmed.
        PushKit.waitFor("the confirmation") { confirmationId !in StandIn.server.confirmationIds("anna") }
        PushKit.waitFor("the wake lock") { !wakeLock.isHeld }
        // The worker is found by its class-name tag and must end in SUCCEEDED.
        PushKit.waitFor("the work's success") { PushKit.work(IncomingPhoneCallPushHandler::class.java).state == WorkInfo.State.SUCCEEDED }
        // The pushed callId is stored as the SIP caller id.
        assertEquals("call-7", koin.get<IxrivikPreferences>().SIPcallerId)
        // Without personalLine the line is the user's own: no landline is shown.
        assertNull(koin.get<CallScreenHandler>().getCallerIDValue("0", CallScreenHandler.TypeValue.LANDLINE))
        // No incoming-call notification stays behind after the confirmation.
        assertNull(notifications.getNotification(Flags.incomingCallNotificationID))

        // Two reads of the same push are the same call.
        val push = PersistableBundle().apply {
            putString("number", CALLER)
            putString("remoteAddressable", """{"name":"Daan Bakker","oid":"103","objectType":"Person"}""")
            putString("localAddressable", """{"name":"Anna de Vries","oid":"100","objectType":"Person"}""")
        }
        val reader = PushedPhoneCallAddressableReader()
        // Reading the same bundle twice must give equal addressables.
        assertEquals(reader.getPushedPhoneCallAddressable(app, push), reader.getPushedPhoneCallAddressable(app, push))
    }

    /**
     * A confirmation id the server does not hold still releases the wake lock and the call
     * notification. An unreadable push starts no work.
     */
    @Test
    fun incomingCallPushTheServerRefusesReleasesTheWakeLockAndTheCallNotification() {
        koin.get<CapabilityPrefs>().callStrategy = CallStrategy.FORCED_ON_PBX
        // The app counts as in the background here, so the registering-call notification is
        // posted.
        Flags.inForeground = false
        PhoneCallPushHandler().handleRegisteringCall(app)
        // The notification is looked up by tag SIP_NOTIFICATION and id 2.
        assertNotNull(notifications.getNotification(IxrivikNotifications.NotificationActionType.SIP_NOTIFICATION, 2))

        // With personalLine false, the pushed phone line becomes the landline the call screen
        // shows.
        incomingCall("Confirmation-unknown", "personalLine" to "false", "callType" to "normal")

        // The lock is released even though the server refused the confirmation.
        PushKit.waitFor("the wake lock") { !wakeLock.isHeld }
        assertEquals("Reception (200)", koin.get<CallScreenHandler>().getCallerIDValue("0", CallScreenHandler.TypeValue.LANDLINE))
        // The refusal also cancels the registering-call notification.
        assertNull(notifications.getNotification(IxrivikNotifications.NotificationActionType.SIP_NOTIFICATION, 2))

        // A push that cannot be read starts no work and gives the wake lock back.
        incomingCall("Confirmation-unreadable", "remoteAddressable" to "{not json")
        // Checked with no wait: for an unreadable push the lock is released during push handling
        // itself.
        assertFalse(wakeLock.isHeld)
        // The one work is still the one from the earlier push, so the unreadable push added none.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(IncomingPhoneCallPushHandler::class.java.name).get().size)
    }

    /**
     * Under the SIP strategy the worker starts the SIP service and fetches the account, but the
     * call stays unconfirmed.
     */
    @Test
    fun sipIncomingCallPushOnAColdStartStopsAtTheRefusedEngineLicence() {
        koin.get<CapabilityPrefs>().callStrategy = CallStrategy.SIP
        val confirmationId = pendingConfirmation()

        // Only the worker's own start of the SIP service counts: the system creates the service a little later.
        generateSequence { shadowOf(app).nextStartedService }.count()
        // callType normal is sent explicitly, unlike the cold-start test above.
        incomingCall(confirmationId, "callType" to "normal")
        // Builds the SIP service from the worker's start request, as the system would.
        val service = PushKit.startSipServiceAsRequested()

        PushKit.waitFor("the wake lock") { !wakeLock.isHeld }
        assertNotNull(service.get())
        // The login flag is cleared even though registration failed.
        assertFalse(Flags.isLoginInProgress.get())
        assertFalse(koin.get<IxrivikPreferences>().isSipRegistered)
        // The SIP account was fetched from the server; the engine refused its licence, so the call is not confirmed.
        assertEquals("201", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.keySIPUser), null))
        // The id is still held, because the call was never confirmed.
        assertTrue(confirmationId in StandIn.server.confirmationIds("anna"))
        // Answers the still-pending confirmation with DENY, so the server no longer holds it.
        koin.get<SettingsApiService>().sendConfirmPhoneCall(PhoneCallConfirmation(confirmationId).apply { status = PhoneCallConfirmation.DialConfirmation.DENY }).blockingAwait()
    }

    /**
     * Missed-call and voicemail notifications count per caller and open the launcher activity.
     */
    @Test
    fun missedCallAndVoicemailPushesShowCountedNotificationsThatOpenTheApp() {
        val caller = """{"name":"Daan Bakker","oid":"103","objectType":"Person"}"""
        // The same caller twice: one notification whose count rises to 2.
        PushKit.push("type" to "MISSED_CALL", "addressable" to caller, "callingNumber" to CALLER)
        PushKit.push("type" to "MISSED_CALL", "addressable" to caller, "callingNumber" to CALLER)
        // Each caller's calls have a notification of their own (the oid is its id).
        PushKit.push("type" to "MISSED_CALL", "addressable" to """{"name":"Carla Smit","oid":"102","objectType":"Person"}""", "callingNumber" to CALLER)
        // A voicemail from a third caller gets its own notification.
        PushKit.push("type" to "VOICEMAIL", "addressable" to """{"name":"Bram Jansen","oid":"101","objectType":"Person"}""", "callingNumber" to CALLER)

        val shown = notifications.allNotifications
        val titles = shown.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // filterNotNull drops notifications posted without a title, and sorting makes the
        // comparison independent of posting order.
        assertEquals(listOf("Missed(1) Carla Smit", "Missed(2) Daan Bakker", "Voicemail(1) Bram Jansen"), titles.filterNotNull().sorted())
        // The text of each notification is the calling number.
        shown.forEach { assertEquals(CALLER, it.extras.getString(Notification.EXTRA_TEXT)) }
        // API 31+ (the manifest targets 34) refuses a PendingIntent without its mutability.
        shown.forEach { assertTrue(shadowOf(it.contentIntent).isImmutable) }
        // savedIntent is the intent wrapped in the PendingIntent.
        val opened = shadowOf(shown.first().contentIntent).savedIntent
        assertEquals(IxrivikNotifications.NotificationActionType.FCM_PUSH_NOTIFICATION, opened.action)
        // Opening a notification leads to the activity the launcher would start.
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, opened.component)
    }

    /**
     * A user chat push with notificationToCreator set to false; the oid names the communication
     * that the delivered receipt marks.
     */
    private fun chat(oid: String, text: String) = PushKit.push(
        "type" to "CHAT", "chatSessionType" to "user", "notificationToCreator" to "false", "contents" to text,
        "communicationOid" to oid, "clientId" to "client-1", "sessionOid" to "600",
        "addressable" to """{"name":"Bram Jansen","oid":"101","objectType":"Person"}""",
        "creator" to """{"name":"Bram Jansen","oid":"101","objectType":"Person"}""")

    /**
     * With the app in the background, a chat push becomes a notification and the server marks it
     * delivered.
     */
    @Test
    fun chatPushInTheBackgroundIsANotificationAndIsReportedDelivered() {
        // Bram writes; the server pushes his message to Anna's phone.
        PushKit.signIn("bram")
        // Sent as the other user, so the server has a real communication oid to mark.
        val sent = koin.get<ChatApiService>().sendChat("600", ChatContents().apply { text = "Are you there?"; clientId = "client-1" }).blockingGet()
        // Signed back in as the receiver, who gets the push.
        PushKit.signIn("anna")
        val communications = koin.get<CommunicationApiService>()
        // An empty deliveredToReceiver is the state before the receipt.
        assertEquals("", communications.getCommunication(sent.oid).blockingGet().deliveredToReceiver)
        // A paused main screen makes the push handling post a notification.
        MainActivity.isPaused = true

        chat(sent.oid, "Are you there?")

        // single() fails unless the push posted exactly one notification.
        val shown = notifications.allNotifications.single()
        assertEquals("(1) Bram Jansen", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Are you there?", shown.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(shown.contentIntent).isImmutable)
        // PutDeliveredWorker sets the server's delivered mark, so this waits for that background
        // work.
        PushKit.waitFor("the server's delivered mark") { communications.getCommunication(sent.oid).blockingGet().deliveredToReceiver.isNotEmpty() }
        assertEquals(WorkInfo.State.SUCCEEDED, PushKit.work(PutDeliveredWorker::class.java).state)
    }

    /**
     * With the main screen open, a chat push updates the contact and reaches the screen's
     * receiver.
     */
    @Test
    fun chatPushWithTheAppOpenReachesTheOpenScreen() {
        // test() subscribes an Rx TestObserver that collects every published event.
        val events = koin.get<AppEventPublisher>().observeEvents().test()
        val main = PushKit.startMain()

        chat("2001", "Are you there?")

        // Exactly one ContactUpdated event is expected, carrying the chat as its last
        // communication.
        val contact = (events.values().single { it is AppEvent.ContactUpdated } as AppEvent.ContactUpdated).contact
        assertEquals("Are you there?", contact.lastCommunication.contentSummary)
        // The app's broadcast reached the main screen's receiver, which shows the chat as it is not open.
        assertEquals("(1) Bram Jansen", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // The push must not close the main screen.
        assertFalse(main.isFinishing)
        // Only the end of the delivered work is awaited here, not its success.
        PushKit.waitFor("the delivered receipt") { PushKit.work(PutDeliveredWorker::class.java).state.isFinished }
    }

    /**
     * The GSM and SIP call notifications carry immutable intents, and their hang-up controls work.
     */
    @Test
    fun callNotificationsHangUpFromTheirActions() {
        val ixrivikNotifications = koin.get<IxrivikNotifications>()
        val prefs = koin.get<IxrivikPreferences>()
        val hangUps = ArrayList<Intent>()
        // Collects the local hang-up broadcasts so they can be counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { hangUps.add(intent) }
        }, IntentFilter(Flags.HANGUP_GSM_BROADCAST))

        // A phone call, as the call screen shows it.
        ixrivikNotifications.showGSMCall(app)
        // The GSM notification uses tag GSM_NOTIFICATION and id 1.
        val gsm = notifications.getNotification(IxrivikNotifications.NotificationActionType.GSM_NOTIFICATION, 1)
        // single() fails unless the notification has exactly one action, the hang-up.
        val hangUp = gsm.actions.single()
        assertEquals(app.getString(R.string.sip_hangUp), hangUp.title)
        assertTrue(shadowOf(gsm.contentIntent).isImmutable)
        assertTrue(shadowOf(hangUp.actionIntent).isImmutable)
        // Sending fires the action's broadcast; idle then delivers it.
        hangUp.actionIntent.send()
        PushKit.idle()
        // One tap gives exactly one hang-up broadcast.
        assertEquals(1, hangUps.size)
        // From API 31 the shade closes by itself and an app targeting 31+ may not ask for it.
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS })

        // An incoming SIP call: its own view with answer and hang-up buttons.
        prefs.isGSMCall = false
        ixrivikNotifications.showCustomIncomingSIPCall(app, "Incoming call", "Daan Bakker", null)
        val sip = notifications.getNotification(IxrivikNotifications.NotificationActionType.SIP_NOTIFICATION, 2)
        assertTrue(shadowOf(sip.contentIntent).isImmutable)
        // contentView is a RemoteViews; applying it into a real parent gives views whose buttons
        // can be clicked.
        val view = sip.contentView.apply(app, android.widget.FrameLayout(app))
        assertEquals("Daan Bakker", view.findViewById<TextView>(R.id.callerNameTextView).text.toString())
        // The click sends the button's pending intent, and the idle below delivers it.
        view.findViewById<android.view.View>(R.id.hangupSIP).performClick()
        PushKit.idle()
        assertTrue(prefs.isGSMCall)
        ixrivikNotifications.removeSIPNotification()
        // Removing the notification cancels it under the same tag and id.
        assertNull(notifications.getNotification(IxrivikNotifications.NotificationActionType.SIP_NOTIFICATION, 2))
    }

    /**
     * Status and DND pushes update the user and the open screen, and DND silences later
     * notifications.
     */
    @Test
    fun statusAndDoNotDisturbPushesUpdateTheOpenAppAndSilenceNotifications() {
        val me = koin.get<Me>()
        val settings = koin.get<SettingsApiService>()
        // The server status is set first, so the main screen loads a known value.
        settings.setUserStatus(UserStatus.AVAILABLE).blockingAwait()
        PushKit.startMain()
        // The main screen loads the status itself (on an io thread); the pushes come after that.
        PushKit.waitFor("the main screen's status") { me.status == UserStatus.AVAILABLE }
        // An extra half second so the screen's own status load is over before the pushes arrive.
        Thread.sleep(500)
        val reloads = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { reloads.add(intent) }
        }, IntentFilter(Flags.RELOAD_STATUS))

        // The server changes the status before it tells of it.
        settings.setUserStatus(UserStatus.AT_APPOINTMENT).blockingAwait()
        // The USER_STATUS push causes exactly one RELOAD_STATUS broadcast.
        PushKit.push("type" to "USER_STATUS", "phoneLineStatus" to "at_appointment")
        // "true" is the DND value that switches do-not-disturb on.
        PushKit.push("type" to "DND", "dnd" to "true")

        assertEquals(UserStatus.AT_APPOINTMENT, me.status)
        assertEquals(1, reloads.size)
        assertTrue(me.isDoNotDisturbActivated)
        // With DND on, a missed call posts nothing.
        PushKit.push("type" to "MISSED_CALL", "addressable" to """{"name":"Daan Bakker","oid":"103"}""", "callingNumber" to CALLER)
        assertTrue(notifications.allNotifications.isEmpty())

        // A status the validator refuses changes nothing.
        PushKit.push("type" to "USER_STATUS", "phoneLineStatus" to "no_status")
        // "yes" is not accepted as a DND value, so DND stays on.
        PushKit.push("type" to "DND", "dnd" to "yes")
        assertEquals(UserStatus.AT_APPOINTMENT, me.status)
        assertTrue(me.isDoNotDisturbActivated)
    }

    /**
     * An alarm push starts the alarm screen and vibrates until its dialog is closed.
     */
    @Test
    fun alarmPushRingsUntilItsDialogIsClosed() {
        PushKit.push("type" to "ALARM", "label" to "Fire alarm", "message" to "Leave the building",
            "communication" to """{"name":"Reception","oid":"200"}""")

        // The push starts the alarm screen directly.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AlarmMessageActivity::class.java.name, started.component!!.className)
        // The vibrator's shadow shows whether vibration is running.
        val vibrator = shadowOf(app.getSystemService(android.os.Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // Nothing is in the foreground: the alarm is also a notification.
        PushKit.idle(400)
        // The alarm notification uses tag ALARM_NOTIFICATION and id 3.
        assertEquals("Fire alarm", notifications.getNotification(IxrivikNotifications.NotificationActionType.ALARM_NOTIFICATION, 3)
            .extras.getString(Notification.EXTRA_TITLE))

        // Built from the recorded intent, so the screen receives the push's extras.
        val activity = PushKit.start(AlarmMessageActivity::class.java, started)
        // single() fails unless exactly one DialogAlarm is shown.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogAlarm>().single()
        assertEquals("Leave the building", dialog.requireView().findViewById<TextView>(R.id.dialog_message).text.toString())
        // The positive button closes the alarm.
        dialog.requireView().findViewById<TextView>(R.id.dialog_button_positive).performClick()
        PushKit.idle()

        // Closing the dialog also finishes the screen.
        assertTrue(activity.isFinishing)
        assertFalse(vibrator.isVibrating)
        // A second alarm rings again: the first one was stopped through BroadcastReceiverIxrivik.
        PushKit.push("type" to "ALARM", "label" to "Fire alarm", "communication" to """{"name":"Reception","oid":"200"}""")
        // A new start shows the first alarm did not leave the app in a state that swallows the
        // next one.
        assertEquals(AlarmMessageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * A CALL_TRANSFERRED push moves the caller data to the new call id and names conference calls.
     */
    @Test
    fun callTransferredPushMovesTheCallerToTheNewCall() {
        val screen = koin.get<CallScreenHandler>()
        val updates = ArrayList<Intent>()
        // Collects UPDATE_CALLS broadcasts so they can be counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates.add(intent) }
        }, IntentFilter(Flags.UPDATE_CALLS))

        PushKit.push("type" to "CALL_TRANSFERRED", "oldCallId" to "call-1", "newCallId" to "call-2",
            "addressable" to """{"name":"Carla Smit","oid":"102","objectType":"Person"}""")

        // The addressable for the new call arrives from the server, so the test waits for it.
        PushKit.waitFor("the caller from the server") { screen.getCallerIDValue("call-2", CallScreenHandler.TypeValue.ADDRESSABLE) != null }
        assertEquals("Carla Smit", screen.getCallerIDValue("call-2", CallScreenHandler.TypeValue.NAME))
        // The old call's entry is gone after the move.
        assertNull(screen.getCallerIDValue("call-1", CallScreenHandler.TypeValue.NAME))
        // The transfer sent exactly two UPDATE_CALLS broadcasts.
        assertEquals(2, updates.size)

        // A transfer into a conference names the call as one.
        PushKit.push("type" to "CALL_TRANSFERRED", "oldCallId" to "call-3", "newCallId" to "call-4",
            "addressable" to """{"name":"_conference_201","oid":"100","objectType":"Person"}""")
        // Waits until the conference name has been set.
        PushKit.waitFor("the conference") { screen.getCallerIDValue("call-4", CallScreenHandler.TypeValue.NAME) != null }
        // An addressable named in this form is shown as the conference string instead of its own
        // name.
        assertEquals(app.getString(R.string.conference), screen.getCallerIDValue("call-4", CallScreenHandler.TypeValue.NAME))
    }

    /**
     * CALL_STRATEGY pushes set the strategy; unknown pushes and foreign pushes post nothing.
     */
    @Test
    fun callStrategyPushSwitchesTheStrategyAndCallEndedPushIsHandled() {
        val capabilityPrefs = koin.get<CapabilityPrefs>()
        // "direct" maps to DIRECT.
        PushKit.push("type" to "CALL_STRATEGY", "callStrategy" to "direct")
        assertEquals(CallStrategy.DIRECT, capabilityPrefs.callStrategy)
        // "callBack" maps to FORCED_ON_PBX.
        PushKit.push("type" to "CALL_STRATEGY", "callStrategy" to "callBack")
        assertEquals(CallStrategy.FORCED_ON_PBX, capabilityPrefs.callStrategy)
        // An unknown value leaves the strategy as it was.
        PushKit.push("type" to "CALL_STRATEGY", "callStrategy" to "unknown")
        assertEquals(CallStrategy.FORCED_ON_PBX, capabilityPrefs.callStrategy)

        // Unknown types and foreign pushes without a notification are dropped.
        PushKit.push("type" to "CALL_ENDED")
        // A type the app does not know is dropped.
        PushKit.push("type" to "SOMETHING_NEW")
        // A push without a type and without a notification is dropped too.
        PushKit.push("other" to "value")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /**
     * A new push token is stored and flagged, and it is registered at the server on the next
     * startup.
     */
    @Test
    fun newPushTokenRegistersTheDeviceAtTheNextStart() {
        val prefs = koin.get<IxrivikPreferences>()
        // The flag starts out false after sign-in.
        assertFalse(prefs.isFcmTokenRefreshed)

        StandIn.handPushToken("renewed-token")
        // A new token marks it as refreshed until it is registered.
        assertTrue(prefs.isFcmTokenRefreshed)
        assertEquals("renewed-token", prefs.fcmToken)

        // The next start (a new process: nothing loaded) registers the device with the new token.
        com.ixrivik.android.service.resetModules()
        // Fetched after the modules were reset, so the view model starts with nothing loaded.
        val viewModel = koin.get<AuthViewModel>()
        // false is passed as the startup's first argument.
        viewModel.initStartup(false, koin.get<Me>()).blockingAwait()
        // A successful registration clears the refreshed flag.
        assertFalse(koin.get<IxrivikPreferences>().isFcmTokenRefreshed)
        // The server holds exactly the new token for the user.
        assertEquals(listOf("renewed-token"), StandIn.server.pushTokens("anna"))
    }
}

/** What the push tests share: the signed-in app, WorkManager as the manifest's startup provider makes it, waiting for the app's work. */
internal object PushKit {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Activities and services the kit built, recorded so tearDown can close them.
     */
    private val activities = ArrayList<ActivityController<*>>()
    private val services = ArrayList<ServiceController<*>>()

    /**
     * Runs the app's process start, clears the static login flag and any leftover SIP service
     * instance, then signs in, which needs the fresh process.
     */
    fun setUp(user: String = "anna") {
        Launcher.process(app)
        Flags.isLoginInProgress.set(false)
        forgetSipService()
        signIn(user)
    }

    /**
     * The password is the user name followed by -secret.
     */
    fun signIn(user: String) = StandIn.signIn(user, "$user-secret")

    fun tearDown() {
        // Clears the property startMain sets, so later tests do not check receiver export flags.
        System.clearProperty("robolectric.validateReceiverExportFlags")
        // Activities are closed newest first; runCatching keeps one failing teardown from skipping
        // the rest.
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { runCatching { it.destroy() } }
        activities.clear()
        services.clear()
        forgetSipService()
        // Cancels all work and blocks until the cancel is done, before the instance is dropped.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // A new process starts without WorkManager and without JobIntentService's job-scheduler handles.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            // Nulls WorkManagerImpl's static instances, so the next getInstance creates a new
            // WorkManager.
            Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The next setUp starts Koin again.
        stopKoin()
    }

    /**
     * With 0 ms it runs only what is due now; with more it also moves the clock forward and runs
     * tasks delayed up to then.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    /** Runs the main looper until the app's background work (Rx io threads, WorkManager) has done what is awaited. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Gives up after 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        // Tasks already posted run before the first check.
        idle()
        while (!done()) {
            // check throws an IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The sleep gives background threads time to run; idle(20) then moves the looper clock
            // forward, so main-thread tasks delayed by the work fire too.
            Thread.sleep(20)
            idle(20)
        }
    }

    /** The push host hands a message to FCMService with its data keys. */
    fun push(vararg data: Pair<String, String>) {
        // Pairs are written in order, so a later pair with the same key overwrites an earlier one.
        val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        // RemoteMessage reads the send time from this key.
        bundle.putLong("google.sent_time", System.currentTimeMillis())
        // A new FCMService for each push, called directly as the push host would call it.
        Robolectric.buildService(FCMService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        idle()
    }

    /**
     * single() fails unless exactly one work is tagged with the worker's class name.
     */
    fun work(worker: Class<*>): WorkInfo = WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().single()

    /**
     * setup() takes the activity through create, start and resume to visible; the controller is
     * recorded for tearDown.
     */
    fun <T : android.app.Activity> start(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        activities.add(controller)
        idle()
        return controller.get()
    }

    /** The main screen, with receivers registered at runtime held to API 34's rule on their exported state. */
    fun startMain(): MainActivity {
        // Set before the activity starts, so its runtime receiver registrations are checked.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        return start(MainActivity::class.java)
    }

    /** Runs the SIP service as the system does for the app's last start request. */
    fun startSipServiceAsRequested(): ServiceController<SIPManager> {
        var request: Intent? = null
        waitFor("the SIP service start") {
            // Drains every recorded start request and keeps the last one for SIPManager. Start
            // requests for other services are consumed as well.
            request = generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.component?.className == SIPManager::class.java.name }
            request != null
        }
        // Creates the service and delivers the request with flags 0 and start id 1.
        val controller = Robolectric.buildService(SIPManager::class.java, request).create().startCommand(0, 1)
        services.add(controller)
        idle()
        return controller
    }

    /**
     * Clears SIPManager's static instance, so a new service does not find the one from the
     * previous test.
     */
    fun forgetSipService() {
        SIPManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

}
