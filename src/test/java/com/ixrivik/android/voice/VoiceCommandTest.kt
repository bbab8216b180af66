/*
 * Drives voice commands through MainActivity, with Robolectric's shadows standing in for the
 * recogniser activity, SpeechRecognizer and TextToSpeech. start() installs a recogniser, signs in
 * and launches the activity. say() clicks the record button and feeds a phrase back as the
 * activity result. When several matches are read out, readBack() completes the engine's init and
 * returns the spoken prompt, and answer() then sends the follow-up phrase to the recogniser that
 * listens without a screen. The tests poll with waitFor on the navigation back stack or on call
 * records, because results arrive asynchronously.
 */
package com.ixrivik.android.voice

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.widget.ImageButton
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.fragment.dialogs.DialogDialPhoneNumberCountDown
import com.ixrivik.android.fragment.dialogs.DialogDialUserCountDown
import com.ixrivik.android.util.SpeechHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.CallStrategy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** Voice commands from the record button, with the recogniser and text-to-speech as the platform runs them. */
@RunWith(RobolectricTestRunner::class)
class VoiceCommandTest {
    /**
     * A getter, so the current test's application is looked up on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start(); every helper below needs start() to have run first.
     */
    private lateinit var main: MainActivity

    @After fun stopApp() = stopKoin()

    /**
     * Drains the main looper ten times with 20 ms sleeps between rounds, so background work can
     * post its results.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    /**
     * Polls up to 300 times until the value matches, then asserts once more, so a timeout reports
     * the last value seen.
     */
    private fun <T> waitFor(expected: T, actual: () -> T) { repeat(300) { if (actual() != expected) idle() }; assertEquals(expected, actual()) }

    /** With a recogniser installed the record button shows. */
    private fun start(callStrategy: CallStrategy? = null) {
        val recogniser = ComponentName("com.google.android.googlequicksearchbox", "VoiceSearchActivity")
        // Implicit intents only resolve to activities that declare CATEGORY_DEFAULT, so the filter
        // needs both the action and that category.
        shadowOf(app.packageManager).addActivityIfNotPresent(recogniser)
        shadowOf(app.packageManager).addIntentFilterForActivity(recogniser,
            IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Marks the default locale as available, so the engine can speak in it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        StandIn.signIn()
        // The call strategy and the user's own mobile number are written only when a strategy is
        // given, and before the activity is built.
        if (callStrategy != null) with(GlobalContext.get()) { get<CapabilityPrefs>().callStrategy = callStrategy; get<IxrivikPreferences>().myMobileNumber = "+31612345001" }
        // setup() runs the full lifecycle, so the record button exists once idle() returns.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** The recogniser's screen hands its results back to onActivityResult. */
    private fun say(phrase: String) = shadowOf(main).receiveResult(main.findViewById<ImageButton>(R.id.record).let { it.performClick(); shadowOf(main).nextStartedActivityForResult.intent },
        Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase)))

    /** The engine reports ready; after the read-back the recogniser listens without a screen. */
    private fun readBack(): String {
        // The engine is created asynchronously after the phrase, so the test waits until an
        // instance exists.
        waitFor(true) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow never finishes init by itself, so SUCCESS is delivered by hand; only then is
        // the prompt spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor(true) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        return tts.lastSpokenText
    }

    /**
     * Delivers the phrase to the latest recogniser's listener under RESULTS_RECOGNITION, as a real
     * recognition result would arrive.
     */
    private fun answer(phrase: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })

    /**
     * Returns the destination, the oid of the addressableReference argument, and the
     * communicationInputType argument of the top back stack entry, or null if that entry has no
     * arguments.
     */
    private fun opened() = main.findNavController(R.id.activity_left_fragment_container).currentBackStackEntry!!.let { e ->
        e.arguments?.run { Triple(e.destination.id, (getSerializable("addressableReference") as AddressableReference?)?.oid, getSerializable("communicationInputType")) }
    }

    @Test
    fun eachKeywordOpensItsScreenForTheNameAfterItAndOneOfSeveralIsChosenByVoice() {
        start()
        // Each phrase puts a different keyword before the same name, and each is expected to open
        // its own screen for that person, oid "101".
        for ((phrase, screen, type) in listOf(
            Triple("please open the account of bram jansen", R.id.addressable_overview_person_dest, null),
            Triple("start a chat with bram jansen", R.id.addressable_communication_dest, CommunicationInputType.CHAT),
            Triple("send an sms to bram jansen", R.id.addressable_communication_dest, CommunicationInputType.SMS),
            Triple("show me the calendar of bram jansen", R.id.addressable_calendar_dest, null))) {
            say(phrase)
            waitFor(Triple(screen, "101", type), ::opened)
        }
        // Several found: read out, listed, and the second chosen.
        say("account of an")
        assertEquals(app.getString(R.string.select_user), readBack())
        waitFor(true) { main.supportFragmentManager.fragments.any { it is DialogDialUserCountDown } }
        // The expected oid is taken from the dialog's own list, so the test does not depend on the
        // order of search results.
        val second = DialogDialUserCountDown.newAddressableSearchReferences[1]
        // "number two" picks index 1 of that list.
        answer("number two")
        waitFor(Triple(R.id.addressable_overview_person_dest, second.oid, null), ::opened)
    }

    @Test
    fun callIsReadBackAndTheNumberSaidIsCalledBack() {
        // The call strategy and the user's own number are both set, as the call path reads them.
        start(CallStrategy.FORCED_ON_PBX)
        // Counts the server's call records to one number, so the check works whatever calls
        // already exist.
        fun callsTo(number: String) = GlobalContext.get().get<PhoneApiService>().getCallsInfo().blockingGet().count { it.remoteNumber == number }
        val before = callsTo("+31687654321")
        say("could you call carla smit")
        waitFor(true) { main.supportFragmentManager.fragments.any { it is DialogDialPhoneNumberCountDown } }
        assertEquals(app.getString(R.string.select_phone), readBack())
        // No page before the first, and no fifth number: both are passed over.
        main.supportFragmentManager.fragments.filterIsInstance<DialogDialPhoneNumberCountDown>().single().run {
            onSpeechCommand(SpeechHandler.SpeechCommand.Page(forward = false))
            onSpeechCommand(SpeechHandler.SpeechCommand.Position(5))
        }
        // Whole words choose ("phone" holds "one"): the second number, Carla's mobile.
        answer("phone two")
        // Exactly one new call to Carla's mobile must appear; the commands passed over must not
        // have placed one.
        waitFor(before + 1) { callsTo("+31687654321") }
    }
}
