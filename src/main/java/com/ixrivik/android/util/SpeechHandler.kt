/*
 * Drives voice control for finding a contact and acting on it. A spoken command is recognised, and
 * its keyword picks a call, chat, SMS, calendar or address-book action. The rest of the phrase
 * becomes a server search term. One search hit is acted on at once; several are read out by
 * text-to-speech and shown in a countdown dialog, after which the recogniser listens again so the
 * user can say a position, a page move or cancel. The mutable voiceCommand field is the state that
 * routes every batch of recognition results and every finished prompt. The recogniser and the TTS
 * engine are created on demand, reused, and torn down by destroySpeechRecogniser, onDialogDismiss
 * and destroyTTS.
 */
package com.ixrivik.android.util

import android.app.Activity
import android.content.Intent
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.fragment.BaseFragment
import com.ixrivik.android.fragment.dialogs.BaseDialogFragmentTimedSelector
import com.ixrivik.android.fragment.dialogs.DialogDialPhoneNumberCountDown
import com.ixrivik.android.fragment.dialogs.DialogDialUserCountDown
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.navigation.StartCalendarHandler
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.navigation.StartChatHandler
import com.ixrivik.android.navigation.StartSmsHandler
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.communication.IxrivikDialerManager
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.core.RequestOptionType
import com.ixrivik.restclient.model.AddressableSearchReference
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

/**
 * Resolves its collaborators through Koin and keeps all recognition, prompt and dialog state in
 * mutable fields, so one instance carries a whole voice session from command to chosen action.
 */
class SpeechHandler : KoinComponent {
    internal val TAG = SpeechHandler::class.java.simpleName
    /**
     * Each handler and service below is resolved from Koin on first access;
     * onIxrivikObjectReferenceClicked picks one of the start handlers by search type.
     */
    val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()
    val startCalendarHandler: StartCalendarHandler by inject()
    val startCallHandler: StartCallHandler by inject()
    val startChatHandler: StartChatHandler by inject()
    val startSmsHandler : StartSmsHandler by inject()
    /**
     * Its dialogPhone is the phone selection dialog: it gets microphone level updates and, in
     * SELECT_NUMBER mode, the parsed selection commands.
     */
    val ixrivikDialerManager: IxrivikDialerManager by inject()

    /**
     * Supplies English copies of keyword strings, so several commands match both in the device
     * language and in English.
     */
    val langUtils: LangUtils by inject()
    val analytics: IxrivikAnalytics by inject()


    val addressableApiService: AddressableApiService by inject()
    /**
     * Holds the search subscription made by voiceCommandNavigation.
     */
    protected val compositeDisposable = CompositeDisposable()
    /**
     * Set by callTTS when several users match; gets microphone level updates and, in SELECT_USER
     * mode, the spoken selection commands.
     */
    var dialogDialUserCountDown: DialogDialUserCountDown? = null
    /**
     * Latch so handleVoiceRecogMatches acts on only one batch of results per listening session,
     * since partial and final results could both trigger an action; reset whenever listening
     * starts.
     */
    var resultReceived: Boolean = false

    /**
     * SEARCH_USER reads recognised text as a command keyword plus a name; SELECT_USER and
     * SELECT_NUMBER read it as a choice in the user or phone selection dialog.
     */
    enum class VOICE_COMMANDS {
        SEARCH_USER,
        SELECT_USER,
        SELECT_NUMBER
    }

    /**
     * Commands sent to the active selection dialog: Position carries a slot from 1 to 5, Page
     * moves forward for the "more" word and back for the "back" word, Cancel for the cancel word.
     */
    sealed class SpeechCommand {
        data class Position(val pos: Int) : SpeechCommand()
        data class Page(val forward: Boolean) : SpeechCommand()
        object Cancel : SpeechCommand()
    }

    /**
     * Created once by startVoiceRecognitionActivityNoUI and reused; null means the next call
     * builds a new recogniser and listener.
     */
    var speechRecogniser: SpeechRecognizer? = null
    /**
     * Gate for automatic restarts: recogniser errors and finished TTS prompts start listening
     * again only while this is true; onDialogDismiss clears it.
     */
    var speechON = false
    /**
     * Routes results in handleVoiceRecogMatches and picks both the spoken prompt and the next
     * listening mode in callTTS.
     */
    var voiceCommand = VOICE_COMMANDS.SEARCH_USER
    /**
     * Holds the 10 second stop-listening timeout posted by startListening; each recogniser
     * callback that signals progress or an ending clears it.
     */
    var timer = Handler(Looper.getMainLooper())
    var handlerDirectCall: Handler = Handler(Looper.getMainLooper())
    /**
     * Carries the post from a finished TTS prompt that restarts listening; cleared on dismiss and
     * when a reference is acted on, so a late restart does not fire.
     */
    var handlerTTS: Handler = Handler(Looper.getMainLooper())
    var tts: TextToSpeech? = null
    /**
     * Parameters for speak(), filled by initTTS.
     */
    var ttsParams = Bundle()

    /**
     * Receiver of parsed selection commands; handleSelectUserOrPhone calls it on the user or phone
     * dialog for the current mode.
     */
    interface OnSpeechCommandListener {
        fun onSpeechCommand(command: SpeechCommand)
    }


    /**
     * Stops the current session, then on the UI thread starts a new one in a selection mode:
     * SELECT_USER is kept, while any other mode, SEARCH_USER included, restarts as SELECT_NUMBER.
     * Called by the recogniser error handler.
     */
    fun willRestartTheSpeechRecognizer(activity: FragmentActivity) {
        if (speechRecogniser != null) speechRecogniser!!.stopListening()
        activity.runOnUiThread {
            if (voiceCommand == VOICE_COMMANDS.SELECT_USER) startVoiceRecognitionActivityNoUI(
                activity,
                VOICE_COMMANDS.SELECT_USER
            ) else startVoiceRecognitionActivityNoUI(
                activity,
                VOICE_COMMANDS.SELECT_NUMBER
            )
        }
    }

    //-----------------------------------
    //        SPEECH RECOGNIZER
    //-----------------------------------
    /**
     * Used in a case where the speech recognizer UI is required
     *
     * @param value : The value to determine which type of Voice command is executed
     * with result
     */
    fun startVoiceRecognitionActivity(activity: Activity, value: VOICE_COMMANDS) {
        // Launches the system recognition screen; its result comes back through the activity's
        // result callback under Flags.VOICE_RECOGNITION_REQUEST_CODE.
        try {
            // The latch is reset and the mode stored before launching, so the returned matches are
            // handled once and by the matching branch.
            resultReceived = false
            voiceCommand = value
            val speechRecognizerIntent: Intent =
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                "Input Command"
            )
            // The recognition language is fixed to US English here and in startListening, whatever
            // the device locale.
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            activity.startActivityForResult(speechRecognizerIntent, Flags.VOICE_RECOGNITION_REQUEST_CODE)
        } catch (e: Exception) {
            FL.e(TAG, "Error trying to ")
        }
    }

    /**
     * Stops, cancels and destroys in that order, then nulls the field, so the next no-UI start
     * creates a fresh recogniser whose listener captures the new activity.
     */
    fun destroySpeechRecogniser() {
        if (speechRecogniser != null) {
            speechRecogniser!!.stopListening()
            speechRecogniser!!.cancel()
            speechRecogniser!!.destroy()
            speechRecogniser = null
        }
    }

    //-----------------------------------
    //        TTS
    //-----------------------------------

    fun onDialogDismiss() {
        // Clearing speechON and the pending TTS post stops both restart paths, onError and the
        // prompt's onDone, before the recogniser is torn down.
        speechON = false
        handlerTTS.removeCallbacksAndMessages(null)
        destroySpeechRecogniser()
    }


    /**
     * Nulling tts makes onIxrivikObjectReferenceClicked build a new engine through initTTS the
     * next time a call is placed.
     */
    fun destroyTTS() {
        if (tts != null) {

            tts!!.stop()
            tts!!.shutdown()

            tts = null
        }
    }


    // METHODS
    fun handleVoiceRecogMatches(activity: FragmentActivity, matches: ArrayList<String>?) {
        // Only the first batch per listening session is handled; a null batch still sets the
        // latch, so later results from that session are ignored.
        if (!resultReceived) {
            resultReceived = true
            if (matches != null) {
                when (voiceCommand) {
                    VOICE_COMMANDS.SEARCH_USER -> handleVoiceCommandToSearchUser(
                        activity,
                        matches
                    )
                    // Both selection modes share one parser, which picks the target dialog from
                    // voiceCommand itself.
                    VOICE_COMMANDS.SELECT_NUMBER -> handleSelectUserOrPhone(
                        activity,
                        matches
                    )
                    VOICE_COMMANDS.SELECT_USER -> handleSelectUserOrPhone(
                        activity,
                        matches
                    )
                }
            }
        }
    }


    /**
     * Builds the recogniser and its listener only on first use, so the listener keeps the activity
     * from that first call until destroySpeechRecogniser runs; later calls only start a new
     * session.
     */
    internal fun startVoiceRecognitionActivityNoUI(activity: FragmentActivity, value: VOICE_COMMANDS) {
        Log.i(TAG, "SPEECH Results startVoiceRecognitionActivityNoUI")
        if (speechRecogniser == null) {
            speechRecogniser = SpeechRecognizer.createSpeechRecognizer(activity)
            speechRecogniser?.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    FL.i(TAG, "SPEECH Results onReadyForSpeech")
                }

                override fun onBeginningOfSpeech() {
                    FL.i(TAG, "SPEECH Results onBeginningOfSpeech")
                    // A margin of 30 is the resting value; onRmsChanged shrinks it as the level
                    // rises.
                    if (dialogDialUserCountDown != null) dialogDialUserCountDown!!.setRMSMarin(30f)
                }

                override fun onRmsChanged(rmsdB: Float) {
                    // The margin is 30 minus 3 times rmsdB: 0 dB gives 30, 5 dB gives 15, 10 dB
                    // gives 0, and negative levels give more than 30, e.g. -2 dB gives 36. Each
                    // dialog that is present gets the same value.
                    if (dialogDialUserCountDown != null) dialogDialUserCountDown!!.setRMSMarin(30f - (3f * rmsdB))
                    if (ixrivikDialerManager.dialogPhone != null) ixrivikDialerManager.dialogPhone?.setRMSMarin(30f - (3f * rmsdB))
                }

                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {
                    // Speech has ended, so the 10 second stop timeout is no longer needed.
                    timer.removeCallbacksAndMessages(null)
                    FL.i(TAG, "SPEECH Results onEndOfSpeech")
                    if (dialogDialUserCountDown != null) dialogDialUserCountDown!!.setRMSMarin(30f)
                }

                override fun onError(error: Int) {
                    timer.removeCallbacksAndMessages(null)
                    FL.i(TAG, "SPEECH Results onError: $error")
                    // Codes 7 and 2 restart at once and code 6 restarts after 500 ms, each only if
                    // the recogniser still exists and speechON is set; other codes leave
                    // recognition stopped.
                    if (error == 7 || error == 2) {
                        if (speechRecogniser != null && speechON) willRestartTheSpeechRecognizer(
                            activity
                        )
                    }
                    else if(error == 6) {
                        // This delayed restart uses a new main-looper Handler, so onDialogDismiss
                        // does not remove it; the speechON check when it runs decides instead.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (speechRecogniser != null && speechON) willRestartTheSpeechRecognizer(
                                activity)}, 500)
                        }
                }

                override fun onEvent(eventType: Int, params: Bundle?) {
                    FL.i(TAG, "SPEECH Results onEvent")
                }

                // Partial text can be acted on right away; the resultReceived latch then turns the
                // later final results into a no-op.
                override fun onPartialResults(partialResults: Bundle?) {
                    timer.removeCallbacksAndMessages(null)
                    Log.i(TAG, "SPEECH Results onPartialResults")
                    val matches =
                        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    val additionalText =
                        partialResults?.getStringArrayList("android.speech.extra.UNSTABLE_TEXT")
                    if (matches != null) {
                        val matchesToSend: ArrayList<String> = ArrayList()
                        for (i in matches.indices) {
                            // Appends the unstable tail at the same index with no separator, e.g.
                            // "call jo" plus "hn" gives "call john"; a missing tail adds nothing.
                            matchesToSend.add(matches[i] + additionalText?.get(i).orEmpty())
                        }
                        handleVoiceRecogMatches(activity, matchesToSend)
                    }
                    FL.i(TAG, "SPEECH Results onPartialResults")
                }

                // Final results go through the same latch, so they are ignored if partial results
                // were already handled.
                override fun onResults(results: Bundle?) {
                    timer.removeCallbacksAndMessages(null)
                    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (matches != null) FL.i(TAG, "SPEECH Results are: " + matches.toString()) else FL.i(
                        TAG,
                        "SPEECH Results are NULL"
                    )
                    handleVoiceRecogMatches(activity, matches)
                }
            })
        }
        // The mode is stored after listening starts; handleVoiceRecogMatches reads it only when
        // results come back.
        startListening()
        voiceCommand = value
    }

    /**
     * Starts one session with the free-form model and arms a 10 second timer that calls
     * stopListening, so a session without speech does not stay open.
     */
    private fun startListening(){
        resultReceived = false
        val speechRecognizerIntent: Intent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            "en-US"
        )
        speechRecogniser?.startListening(speechRecognizerIntent)
        // Removing first keeps at most one pending timeout.
        timer.removeCallbacksAndMessages(null)
        timer.postDelayed({
            speechRecogniser?.stopListening()
        }, 10000)
    }
    /**
     * Shows the error toast when asked, then listens again only in a selection mode; in
     * SEARCH_USER only the toast appears.
     */
    internal fun willRetryToCall(activity: FragmentActivity, showError: Boolean) {
        FL.i(TAG, "SPEECH Results willRetryToCall TRUE?")
        if (showError) Toast.makeText(
            activity,
            activity.getString(R.string.error_speech),
            Toast.LENGTH_SHORT
        ).show()
        if (voiceCommand != VOICE_COMMANDS.SEARCH_USER) {
            // DO RETRY
            startVoiceRecognitionActivityNoUI(activity, voiceCommand)
        }
    }

    /**
     * Scans the recogniser's alternatives in order and acts on the first one holding a known
     * keyword. Within one alternative the keywords are tried in a fixed order, and the spoken text
     * is lowercased before each check.
     */
    private fun handleVoiceCommandToSearchUser(
        activity: FragmentActivity,
        matches: ArrayList<String>
    ) {
        var found = false
        loop@ for (value in matches) {
            Log.i(TAG, "Voice Values will be:$value")
            // Dial and the localised call word are tried before the English call word, so a
            // localised phrase has its own keyword cut away.
            if ((value.lowercase(Locale.getDefault())).contains(activity.getString(R.string.dial))) {
                // The name follows the keyword wherever it stands: "please call john smith" leaves "john smith".
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.PHONE,
                    activity.getString(R.string.dial)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault())).contains(activity.getString(R.string.call))) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.PHONE,
                    activity.getString(R.string.call)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault()))
                    .contains(langUtils.getEnglishString(activity, R.string.call))
            ) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.PHONE,
                    langUtils.getEnglishString(activity, R.string.call)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault())).contains(activity.getString(R.string.ring))) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.PHONE,
                    activity.getString(R.string.ring)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault()))
                    .contains(activity.getString(R.string.chat_with))
            ) {
                // The "with", "to" and "of" keyword variants are tried before their short forms,
                // so when both occur, the compound keyword is what gets cut before the name.
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.CHAT,
                    activity.getString(R.string.chat_with)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault())).contains(activity.getString(R.string.chat))) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.CHAT,
                    activity.getString(R.string.chat)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault())).contains(activity.getString(R.string.sms_to))) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.SMS,
                    activity.getString(R.string.sms_to)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault())).contains(activity.getString(R.string.sms))) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.SMS,
                    activity.getString(R.string.sms)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault()))
                    .contains(activity.getString(R.string.calendar_of))
            ) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.CALENDAR,
                    activity.getString(R.string.calendar_of)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault()))
                    .contains(activity.getString(R.string.account_of))
            ) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.ADDRESS_BOOK,
                    activity.getString(R.string.account_of)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault()))
                    .contains(langUtils.getEnglishString(activity, R.string.calendar).lowercase(Locale.getDefault()))
            ) {
                // The English calendar word is lowercased for the check; voiceCommandNavigation
                // lowercases the keyword again before locating it.
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.CALENDAR,
                    langUtils.getEnglishString(activity, R.string.calendar)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault()))
                    .contains(activity.getString(R.string.calendar))
            ) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.CALENDAR,
                    activity.getString(R.string.calendar)
                )
                found = true
                break@loop
            } else if ((value.lowercase(Locale.getDefault())).contains(activity.getString(R.string.account))) {
                voiceCommandNavigation(
                    activity, value, IxrivikSearchType.ADDRESS_BOOK,
                    activity.getString(R.string.account)
                )
                found = true
                break@loop
            }
        }
        // No alternative held a keyword: show the invalid-command dialog, whose OK opens the
        // voice-commands preferences screen.
        if (!found) {
            val dialogOkCancel: DialogOkCancel = DialogOkCancel.newInstance(
                activity.getString(R.string.invalid_command),
                activity.getString(R.string.invalid_command_subtitle)
            )
                .setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                    override fun onDialogOkClick(message: String) {
                        super.onDialogOkClick(message)
                    }

                    override fun onDialogOkClick() {
                        // Navigation expects the activity to host activity_left_fragment_container
                        // and the current destination to have this action.
                        activity.findNavController(R.id.activity_left_fragment_container)
                            .navigate(
                                R.id.action_preferences_fragment_dest_to_preferences_voice_commands_fragment_dest
                            )
                    }
                })
            dialogOkCancel.show(activity)
        }
    }

    /**
     * Parses a selection spoken while a user or phone dialog is open and forwards it to that
     * dialog as a SpeechCommand.
     */
    private fun handleSelectUserOrPhone(context: FragmentActivity, matches: ArrayList<String>) {
        var found = false
        loop@ for (value in matches) {
            Log.i(TAG, "handleSelectUserOrPhone()::$value")
            // If the dialog for the current mode is null, continue skips every alternative, found
            // stays false and a retry starts.
            val listener = if (voiceCommand == VOICE_COMMANDS.SELECT_USER) {
                dialogDialUserCountDown ?: continue
            } else {
                ixrivikDialerManager.dialogPhone ?: continue
            }
            when {
                // Positions 1 to 5 are matched by localised word or digit as whole words ("phone" is
                // not "one"), checked in that order, so a phrase holding several numbers picks the lowest listed first.
                value.lowercase(Locale.getDefault()).split(" ").run {
                    contains(context.getString(R.string.one)) || contains("1")
                } -> {
                    listener.onSpeechCommand(SpeechCommand.Position(1))
                    found = true
                    break@loop
                }
                // Ordinal words are matched as substrings, not as whole words.
                value.lowercase(Locale.getDefault()).contains(context.getString(R.string.first)) -> {
                    listener.onSpeechCommand(SpeechCommand.Position(1))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault()).split(" ").run {
                    contains(context.getString(R.string.two)) || contains("2")
                } -> {
                    listener.onSpeechCommand(SpeechCommand.Position(2))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault())
                    .contains(context.getString(R.string.second)) -> {
                    listener.onSpeechCommand(SpeechCommand.Position(2))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault()).split(" ").run {
                    contains(context.getString(R.string.three)) || contains("3")
                } -> {
                    listener.onSpeechCommand(SpeechCommand.Position(3))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault()).contains(context.getString(R.string.third)) -> {
                    listener.onSpeechCommand(SpeechCommand.Position(3))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault()).split(" ").run {
                    contains(context.getString(R.string.four)) || contains("4")
                } -> {
                    listener.onSpeechCommand(SpeechCommand.Position(4))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault()).contains(context.getString(R.string.fourth)) -> {
                    listener.onSpeechCommand(SpeechCommand.Position(4))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault()).split(" ").run {
                    contains(context.getString(R.string.five)) || contains("5")
                } -> {
                    listener.onSpeechCommand(SpeechCommand.Position(5))
                    found = true
                    break@loop
                }
                value.lowercase(Locale.getDefault()).contains(context.getString(R.string.fifth)) -> {
                    listener.onSpeechCommand(SpeechCommand.Position(5))
                    found = true
                    break@loop
                }
                (value.lowercase(Locale.getDefault())).contains(context.getString(R.string.more), true)
                        || value.lowercase(Locale.getDefault())
                    .contains(langUtils.getEnglishString(context, R.string.more), true) -> {
                    // The more, back and cancel words are matched case-insensitively in both their
                    // localised and English forms, and only after no position matched.
                    listener.onSpeechCommand(SpeechCommand.Page(forward = true))
                    found = true
                    break@loop
                }
                (value.lowercase(Locale.getDefault())).contains(context.getString(R.string.back), true)
                        || value.lowercase(Locale.getDefault())
                    .contains(langUtils.getEnglishString(context, R.string.back), true) -> {
                    listener.onSpeechCommand(SpeechCommand.Page(false))
                    found = true
                    break@loop
                }
                (value.lowercase(Locale.getDefault()))
                    .contains(context.getString(R.string.cancel_speech), true)
                        || value.lowercase(Locale.getDefault())
                    .contains(langUtils.getEnglishString(context, R.string.cancel_speech), true) -> {
                    listener.onSpeechCommand(SpeechCommand.Cancel)
                    found = true
                    break@loop
                }
            }
        }
        // Nothing usable was found: show the error toast and listen again in the same mode through
        // willRetryToCall.
        if (!found) {
            Log.i(TAG, "handleSelectUserOrPhone()::Not found, retrying...")
            willRetryToCall(context, true)
        }
    }

    /**
     * Cuts the keyword and whatever precedes it from the phrase, cleans the rest into a search
     * term and searches addressables. The number of hits decides whether to act at once, to ask
     * through TTS and a dialog, or to retry.
     */
    private fun voiceCommandNavigation(
        activity: FragmentActivity,
        value: String,
        ixrivikSearchType: IxrivikSearchType,
        keyword: String
    ) {
        // Start of the name is the keyword position plus the keyword length plus 1 for the space;
        // for "chat anna" with keyword "chat" that is 0 + 4 + 1 = 5, giving "anna".
        val index = value.lowercase(Locale.getDefault()).indexOf(keyword.lowercase(Locale.getDefault())) + keyword.length + 1

        var requestOptionType: RequestOptionType? = null
        // Only chat searches are narrowed, to chattable results; every other type searches with no
        // option.
        if (ixrivikSearchType == IxrivikSearchType.CHAT) requestOptionType = RequestOptionType.chattable
        var searchTerm = ""
        // If nothing follows the keyword, the term stays empty and the search is still sent.
        if (index < value.length) {
            val subValue = value.substring(index, (value.length))
            val parts = subValue.split(" ")
            for (part in parts) {
                // Words longer than one character get a trailing space, while single characters
                // are joined, so spelled "j o e" becomes "joe". Any word containing dash or space
                // becomes a blank, so "anna dash lee" gives "anna  lee ".
                if (part.length > 1) searchTerm += if (part.contains("dash") || part.contains("space") ) " "
                else ""+ part +" "
                else searchTerm += part
            }
        }
        // The result is observed on the main thread, where dialogs and TTS are started.
        compositeDisposable.add(
            addressableApiService.getAddressableSearchReferences(searchTerm, requestOptionType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { newAddressableSearchReferences: List<AddressableSearchReference> ->
                        if (activity != null) {
                            if (newAddressableSearchReferences.size > 0) {
                                // Exactly one hit: switch to SELECT_NUMBER so the phone prompt and
                                // any listening that follows run in number mode, then act on it
                                // directly.
                                if (newAddressableSearchReferences.size == 1) {
                                    // Lets do tha request, xD
                                    voiceCommand = VOICE_COMMANDS.SELECT_NUMBER
                                    val addressableSearchReferenceToCall =
                                        newAddressableSearchReferences.first()
                                    onIxrivikObjectReferenceClicked(
                                        IxrivikObjectReference(addressableSearchReferenceToCall),
                                        activity, ixrivikSearchType
                                    )
                                } else {
                                    try {
                                        // Several hits: the list is read out and shown only once
                                        // the TTS engine reports success with a supported
                                        // language.
                                        initTTS(activity, object : ActivityToFragmentCommunicationCallback {
                                                override fun sendData(value: String) {
                                                    callTTS(
                                                        activity, newAddressableSearchReferences,
                                                        ixrivikSearchType
                                                    )
                                                }
                                            })
                                    } catch (e: Exception) {
                                        FL.e(
                                            "SearchFragment",
                                            "Error trying to select user: " + e.message
                                        )
                                    }
                                }
                            } else {
                                // No hit: show the toast; listening restarts only if the mode is
                                // not SEARCH_USER.
                                willRetryToCall(activity, true)
                            }
                        }
                    },
                    { e: Throwable ->
                        if (activity is MainActivity) {
                            val visibleFragment =
                                activity.getVisibleFragment()
                            // The visible fragment is cast to BaseFragment, and the converted
                            // error is shown through its message listener; hosts other than
                            // MainActivity show nothing.
                            val messageListener = (visibleFragment as BaseFragment).messageListener
                            val retrofitException = asRetrofitException(e)
                            messageListener.showRetrofitErrorDialog(retrofitException)
                        }
                    })
        )
    }


    //---------------------------------
    //      TEXT TO SPEECH
    //---------------------------------

    fun initTTS(
        activity: FragmentActivity,
        activityToFragmentCommunicationCallback: ActivityToFragmentCommunicationCallback?
    ) {
        // Refills the shared speak() parameters, then shuts down any previous engine before
        // creating the next, so tts holds a single engine.
        ttsParams.putInt("streamType", 3)
        ttsParams.putInt("volume", 1)
        tts?.shutdown()
        tts = TextToSpeech(activity) { status ->
            val mAudioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            tts?.setAudioAttributes(mAudioAttributes)
            Log.i("", "Status is: $status")
            if (tts != null) {
                // The callback is told to continue only on a successful init with the default
                // locale available; otherwise the flow ends here with a log entry.
                if (status == TextToSpeech.SUCCESS) {
                    val langResult: Int =
                        tts!!.setLanguage(Locale.getDefault())
                    if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported")
                    } else activityToFragmentCommunicationCallback?.sendData("")
                }
            }
        }
    }

    fun speak(string: String) {
        // QUEUE_ADD plays after any prompt already queued; the utterance listener set in callTTS
        // also reacts when this utterance finishes.
        if (tts != null) tts!!.speak(string, TextToSpeech.QUEUE_ADD, ttsParams, "SpeechChannel")
    }

    /**
     * Speaks the prompt for the current mode and arms the listener that starts the next listening
     * session when the prompt ends. In SEARCH_USER with a list, it also opens the user countdown
     * dialog.
     */
    internal fun callTTS(
        activity: FragmentActivity,
        newAddressableSearchReferences: List<AddressableSearchReference>?,
        ixrivikSearchType: IxrivikSearchType
    ) {
        // Uses its own parameters rather than ttsParams, with QUEUE_FLUSH so the prompt cuts off
        // any queued speech.
        val params = Bundle()
        params.putInt("streamType", 0)
        params.putInt("volume", 1)
        if (voiceCommand == VOICE_COMMANDS.SEARCH_USER) {
            tts?.speak(
                activity.getString(R.string.select_user),
                TextToSpeech.QUEUE_FLUSH,
                params,
                "SpeechChannel"
            )
            if (newAddressableSearchReferences != null) {
                // The dialog receives a mutable copy of the list and this handler.
                dialogDialUserCountDown = DialogDialUserCountDown.newInstance(newAddressableSearchReferences.toMutableList(), this@SpeechHandler)
                dialogDialUserCountDown!!.setDialListener(object :
                    BaseDialogFragmentTimedSelector.DialListener {
                    override fun onDialCountDownCancelled() {}
                    // When the countdown picks an entry, SEARCH_USER becomes SELECT_USER and any
                    // other mode becomes SELECT_NUMBER, then the entry is acted on.
                    override fun onDialCountDownFinished(chosen: Any) {
                        // Lets do tha request, xD
                        if (voiceCommand == VOICE_COMMANDS.SEARCH_USER) voiceCommand =
                            VOICE_COMMANDS.SELECT_USER else voiceCommand =
                            VOICE_COMMANDS.SELECT_NUMBER
                        onIxrivikObjectReferenceClicked(
                            IxrivikObjectReference(chosen as AddressableSearchReference),
                            activity, ixrivikSearchType
                        )
                    }

                    // Dismissing the dialog stops all speech restarts through onDialogDismiss.
                    override fun onDismiss() {
                        onDialogDismiss()
                    }
                }).show(activity)
            }
        } else {
            // In any mode other than SEARCH_USER, the phone prompt is spoken and no dialog is
            // created here.
            tts?.speak(
                activity.getString(R.string.select_phone),
                TextToSpeech.QUEUE_FLUSH,
                params,
                "SpeechChannel"
            )
        }
        // Replaces any earlier listener, so it fires for every finished utterance on this engine,
        // including ones queued through speak().
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { /* DO NOTHING */ }
            override fun onDone(utteranceId: String?) {
                if (speechON) {
                    // Posting through handlerTTS runs the restart on the main looper and lets
                    // onDialogDismiss or onIxrivikObjectReferenceClicked cancel it while it is
                    // still pending.
                    handlerTTS.post {
                        // SEARCH_USER listens for a user choice next; any other mode listens for a
                        // number choice.
                        if (voiceCommand == VOICE_COMMANDS.SEARCH_USER) {
                            startVoiceRecognitionActivityNoUI(
                                activity,
                                VOICE_COMMANDS.SELECT_USER
                            )
                        } else {
                            startVoiceRecognitionActivityNoUI(
                                activity,
                                VOICE_COMMANDS.SELECT_NUMBER
                            )
                        }
                    }
                }
            }

            override fun onError(utteranceId: String?) { /* DO NOTHING */
            }
        })
    }

    /**
     * Acts on one chosen reference according to the search type; a null addressableReference
     * throws at the !!.
     */
    internal fun onIxrivikObjectReferenceClicked(
        ixrivikObjectReference: IxrivikObjectReference,
        activity: FragmentActivity,
        ixrivikSearchType: IxrivikSearchType
    ) {
        // Drops restarts queued by an earlier prompt before starting the action.
        handlerDirectCall.removeCallbacksAndMessages(null)
        handlerTTS.removeCallbacksAndMessages(null)
        val addressableReference = ixrivikObjectReference.addressableReference
        when (ixrivikSearchType) {
            IxrivikSearchType.PHONE -> {
                // Static flag on the phone countdown dialog marking that this call came from
                // voice.
                DialogDialPhoneNumberCountDown.dialFromVoice = true
                // The activity must also be a MessageListener, or the cast throws.
                startCallHandler.execute(addressableReference!!, activity, activity as MessageListener)
                analytics.logEvent(AnalyticsEvent.CALL_SELECTED_ADDRESSABLE)
                // Next the user is asked for a number. After the paths above the mode is
                // SELECT_NUMBER or SELECT_USER, never SEARCH_USER, so callTTS speaks the phone
                // prompt and then listens in SELECT_NUMBER. Without an engine, one is built first.
                if (tts != null) callTTS(
                    activity,
                    null,
                    ixrivikSearchType
                ) else initTTS(activity, object : ActivityToFragmentCommunicationCallback {
                        override fun sendData(value: String) {
                            callTTS(activity, null, ixrivikSearchType)
                        }
                    })
            }
            IxrivikSearchType.CHAT -> {
                // Chat, SMS, calendar and address-book picks only open a screen and log an event;
                // no prompt or further listening follows.
                startChatHandler.openChatScreen(addressableReference!!, activity)
                analytics.logEvent(AnalyticsEvent.CHAT_SELECTED_ADDRESSABLE)
            }
            IxrivikSearchType.SMS -> {
                startSmsHandler.openSmsScreenIfSmsable(addressableReference!!, activity)
                analytics.logEvent(AnalyticsEvent.SMS_SELECTED_ADDRESSABLE)
            }
            IxrivikSearchType.CALENDAR -> {
                startCalendarHandler.openCalendarScreenIfCalendarable(addressableReference!!, activity)
                analytics.logEvent(AnalyticsEvent.CALENDAR_SELECTED_ADDRESSABLE)
            }
            IxrivikSearchType.ADDRESS_BOOK -> {
                startAddressableOverviewHandler.openAddressableOverviewIfPossible(
                    addressableReference!!,
                    activity
                )
                analytics.logEvent(AnalyticsEvent.SHOW_SELECTED_ADDRESSABLE)
            }
            else -> FL.e(TAG, "onIxrivikObjectReferenceClicked SearchType is: $ixrivikSearchType")
        }
    }
}
