/*
 * Drives the app's call handling under Robolectric as if Telecom, the server and SIP signalling
 * were present. The nested Telecom class plays the system side of the in-call service: it posts
 * calls into the service's own handler, records what the app asks of each call through the
 * adapter, and reports back the state that request leads to. Every test starts from CallsKit.setUp
 * with a signed-in user and the forced-on-PBX strategy, and CallsKit.tearDown destroys what the
 * test started and stops Koin. The tests cover the call screen's controls and finishing, the
 * banner back to a running call, the transfer of the server's running calls, and the headers a SIP
 * session reads.
 */
package com.ixrivik.android.calls

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.ParcelableCall
import android.telecom.Phone
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.internal.telecom.IInCallAdapter
import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.dialer.IxrivikCallService
import com.ixrivik.android.fragment.dialogs.DialogRunningCall
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.android.service.RunningCallJobService
import com.ixrivik.android.sip.SIPSession
import com.ixrivik.android.model.notification.NotificationId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The phone side when the app is the default dialer, the call screen, running calls from the server. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Getters rather than stored values, because tearDown stops Koin after every test, so each
     * access reads from the graph that is current for the running test.
     */
    private val koin get() = GlobalContext.get()
    private val prefs get() = koin.get<IxrivikPreferences>()

    /**
     * Telecom's side of the in-call service: calls reach the service through its own handler as Telecom
     * sends them; what the app asks of a call comes back through the in-call adapter, and Telecom answers.
     */
    private class Telecom(val service: IxrivikCallService) : IInCallAdapter.Default() {
        // Every request the app makes through the adapter, in order; tests compare the whole list,
        // so an extra answer or DTMF tone fails them.
        val requests = ArrayList<String>()
        // Per call id, the number and the direction fixed on first sight: a call first seen
        // ringing is incoming, any other first state makes it outgoing. Later updates reuse both,
        // so an answered call stays incoming.
        private val numbers = HashMap<String, Pair<String, Int>>()
        // The service's private handler, reached by reflection; posting to it runs the service's
        // own message handling on the main looper, in the order the messages were sent.
        private val handler: Handler = ReflectionHelpers.getField(service, "mHandler")

        init {
            // Telecom binds the service and hands it the adapter.
            handler.obtainMessage(1, this).sendToTarget()
            // Idling lets the posted message run; the check fails at once if the service did not
            // build its Phone from the adapter.
            CallsKit.idle()
            checkNotNull(ReflectionHelpers.getField<Phone?>(service, "mPhone"))
        }

        // Sends one state for a call and then runs the main looper, so the service, its listeners
        // and any activity they start have reacted before the test looks.
        fun call(id: String, number: String, state: Int, connectTime: Long = 0) {
            send(id, number, state, connectTime)
            CallsKit.idle()
        }

        // Builds the parcel Telecom would send for a call. Only a disconnected state carries a
        // REMOTE cause, every other state UNKNOWN, so a disconnect here always reads as the far
        // end hanging up.
        private fun send(id: String, number: String, state: Int, connectTime: Long) {
            val known = numbers.containsKey(id)
            val direction = numbers.getOrPut(id) {
                number to if (state == Call.STATE_RINGING) Call.Details.DIRECTION_INCOMING else Call.Details.DIRECTION_OUTGOING
            }.second
            val parcel = ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(Uri.fromParts("tel", number, null)).setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setDisconnectCause(DisconnectCause(if (state == Call.STATE_DISCONNECTED) DisconnectCause.REMOTE else DisconnectCause.UNKNOWN))
                .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
                .setIntentExtras(Bundle()).setExtras(Bundle()).setConnectTimeMillis(connectTime)
                .setCreationTimeMillis(System.currentTimeMillis()).setCallDirection(direction)
                .createParcelableCall()
            // The first message for an id uses a different code from every later one, so the
            // service takes the call in once and treats the rest as changes to it.
            handler.obtainMessage(if (known) 3 else 2, parcel).sendToTarget()
        }

        // Answers a request with the number from the call's first send; going active stamps the
        // connect time as now, other states send 0. It does not idle, so the reply runs the next
        // time the caller idles the looper.
        private fun later(id: String, state: Int) =
            send(id, numbers[id]!!.first, state, if (state == Call.STATE_ACTIVE) System.currentTimeMillis() else 0)

        // Each override records the request and reports the state it leads to; the DTMF override
        // only records, since a tone leaves the call's state as it is.
        override fun answerCall(callId: String, videoState: Int) { requests += "answer"; later(callId, Call.STATE_ACTIVE) }
        override fun rejectCall(callId: String, rejectWithMessage: Boolean, textMessage: String?) { requests += "reject"; later(callId, Call.STATE_DISCONNECTED) }
        override fun disconnectCall(callId: String) { requests += "disconnect"; later(callId, Call.STATE_DISCONNECTED) }
        override fun playDtmfTone(callId: String, digit: Char) { requests += "dtmf $digit" }
    }

    @Before
    fun setUp() {
        CallsKit.setUp("bram")
        // Bram's phone is registered; he calls by call-back, as the server has it.
        prefs.myMobileNumber = "+31612345002"
        // With this strategy a dial becomes a call-back request to the server, which is what the
        // incoming-call test asks for before the PBX rings.
        koin.get<CapabilityPrefs>().callStrategy = CallStrategy.FORCED_ON_PBX
    }

    @After
    fun tearDown() = CallsKit.tearDown()

    /**
     * The in-call service is bound only for the default dialer, so the package is made default
     * before the service is created and handed its adapter.
     */
    private fun defaultDialer(): Telecom {
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        return Telecom(Robolectric.buildService(IxrivikCallService::class.java).create().get())
    }

    private fun openedCallScreen(): IncomingCallActivity {
        // Drains every queued activity start and keeps the last one for the call screen; last
        // throws if the screen was never asked for, and earlier starts are dropped.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == IncomingCallActivity::class.java.name }
        return CallsKit.start(IncomingCallActivity::class.java, intent)
    }

    @Test
    fun incomingPhoneCallShowsTheServersCallerIsAnsweredAndHungUp() {
        val main = CallsKit.startMain()
        // The ringing call below comes from this same number, so the test waits until the app
        // holds it before the call arrives.
        CallsKit.waitFor("the PBX caller id") { prefs.pbxCallerId == "+31201230202" }
        prefs.proximitySensorOn = false
        val telecom = defaultDialer()

        // Bram asked for a call-back to Carla: the PBX rings his phone, and the server tells whom it is for.
        koin.get<PhoneApiService>().callBackDialer("+31687654321").blockingAwait()
        telecom.call("1", "+31201230202", Call.STATE_RINGING)
        val screen = openedCallScreen()
        // A second of looper time lets the screen's delayed work run, such as filling in the
        // caller's name from the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        CallsKit.waitFor("the caller's name") { screen.findViewById<TextView>(R.id.call_item_name_remote).text.toString() == "Carla Smit" }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.answerCall).visibility)
        // Answer and decline show their white signs on green and red.
        assertEquals(listOf(R.color.call_status_connected, R.color.ixrivikRed).map { app.getColor(it) },
            listOf(R.id.answerCall, R.id.declineCall).map { (screen.findViewById<View>(it).background as ColorDrawable).color })
        assertFalse(prefs.proximitySensorOn)
        // With the preference off, the latest wake lock, if any, must not carry the call screen's
        // tag.
        assertNotEquals(PROXIMITY, ShadowPowerManager.getLatestWakeLock()?.let { shadowOf(it).tag })

        // Answering sends "answer", and the reply makes the call active; the hash key then sends
        // one DTMF tone.
        screen.findViewById<ImageView>(R.id.answerCall).performClick()
        CallsKit.idle()
        assertEquals("#", screen.findViewById<TextView>(R.id.btnNumpadHash).text.toString())
        screen.findViewById<View>(R.id.btnNumpadHash).performClick()
        // Back in the main screen the banner leads back to the running call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.back_to_calls).visibility)
        assertEquals(R.drawable.ic_call_green, shadowOf(main.findViewById<View>(R.id.back_to_calls).foreground).createdFromResId)
        main.findViewById<View>(R.id.back_to_calls).performClick()
        // The banner's click opens the call screen again rather than starting a new call.
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Once the call is answered, the decline button ends it through disconnectCall, not
        // rejectCall, as the expected request list shows.
        screen.findViewById<ImageView>(R.id.declineCall).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("answer", "dtmf #", "disconnect"), telecom.requests)
        assertTrue(screen.isFinishing)
        // After the disconnect arrives the call manager holds no call, so no banner or state is
        // left for the next call.
        assertEquals(0, koin.get<CallManager>().myCalls.size)
    }

    @Test
    fun outgoingPhoneCallIsShownUntilTheFarEndHangsUp() {
        val telecom = defaultDialer()

        // A first state of dialing makes this call outgoing, so the screen hides the answer
        // control.
        telecom.call("2", "+31104567890", Call.STATE_DIALING)
        val screen = openedCallScreen()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.answerCall).visibility)
        // Going active with a connect time keeps the screen open; only a disconnect closes it.
        telecom.call("2", "+31104567890", Call.STATE_ACTIVE, System.currentTimeMillis())
        assertFalse(screen.isFinishing)

        // The far end hangs up: Telecom reports the disconnect without the app asking for
        // anything, hence the empty request list.
        telecom.call("2", "+31104567890", Call.STATE_DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.isFinishing)
        assertTrue(telecom.requests.isEmpty())
    }

    @Test
    fun runningCallsFromTheServerAreShownAndTransferred() {
        val phoneApi = koin.get<PhoneApiService>()
        // Two calls run on Bram's line.
        phoneApi.callBackDialer("+31687654321").blockingAwait()
        phoneApi.callBackDialer("+31612345001").blockingAwait()
        // The phone reports itself off-hook, as a call-back in progress would leave it.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)

        val main = CallsKit.startMain()
        // Starting the main screen enqueued the running-calls job; the system does not run queued
        // work here, so the test builds the service and calls its protected onHandleWork by
        // reflection.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(2))
        // The system runs the enqueued job.
        val job = Robolectric.buildService(RunningCallJobService::class.java).create().get()
        RunningCallJobService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(job, Intent(app, RunningCallJobService::class.java))

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        CallsKit.waitFor("the running-calls dialog") { main.supportFragmentManager.findFragmentByTag(DialogRunningCall::class.java.name) != null }
        assertNotNull(notifications.getNotification(NotificationId.runningCallsId.id))

        val dialog = main.supportFragmentManager.findFragmentByTag(DialogRunningCall::class.java.name) as DialogFragment
        // The count before the transfer; the assertion below expects exactly the two latest calls
        // to have gone.
        val running = phoneApi.getCallsInfo().blockingGet().size
        // Confirming the dialog asks the server to transfer, which should close the dialog and
        // clear the running-calls notification.
        dialog.dialog!!.findViewById<View>(R.id.dialog_button_positive).performClick()

        // A poll of the running-calls monitor (every 5 s) that was under way may show the notification again; the next removes it.
        CallsKit.waitFor("the transfer") { main.supportFragmentManager.findFragmentByTag(DialogRunningCall::class.java.name) == null
            && notifications.getNotification(NotificationId.runningCallsId.id) == null }
        // The server connected the two latest calls with each other and left them.
        assertEquals(running - 2, phoneApi.getCallsInfo().blockingGet().size)
    }

    @Test
    fun serversCallIdInTheInviteReachesTheSession() {
        val session = SIPSession(false, "201", "", "", "", 7, false)

        // A header value without a space after the colon is still read, and the internal call type
        // sets the session's internal flag.
        assertTrue(session.processSIPMessage("INVITE sip:201@sip.ixrivik.example SIP/2.0\r\nX-Ixrivik-Id:Kall-12\r\nX-Ixrivik-CallType: internal\r\n"))
        assertEquals("Kall-12", session.ixrivikCallId)
        assertTrue(session.isIxrivikInternal)
        // A later message with a new id replaces the one the session held.
        session.processSIPMessage("X-Ixrivik-Id: Kall-13")
        assertEquals("Kall-13", session.ixrivikCallId)
        // An empty id keeps the one the session has.
        session.processSIPMessage("X-Ixrivik-Id: \r\nX-Ixrivik-From: \"Carla Smit\" <sip:+31687654321@sip.ixrivik.example>")
        assertEquals("Kall-13", session.ixrivikCallId)
        assertEquals("Carla Smit", session.remoteName)
    }

    private companion object {
        /**
         * The call screen's tag, used to check whether the latest wake lock is the one the screen
         * takes for the proximity sensor.
         */
        val PROXIMITY: String = IncomingCallActivity.TAG
    }
}
