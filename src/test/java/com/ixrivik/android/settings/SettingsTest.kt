/*
 * Drives the settings tab of MainActivity under Robolectric and checks each change twice: once on
 * the server, through the Koin-provided SettingsApiService, and once on a freshly opened screen.
 * Every test first calls start() and then open(), which clicks the settings command and returns
 * the view of the destination shown in the left nav host. The helpers click, edit, pick and ok act
 * on that screen or on the newest dialog, and each one idles the main looper afterwards so that
 * queued UI work has run before the next step. Checks on the server go through server(), which
 * polls because the app sends its requests from another thread.
 */
package com.ixrivik.android.settings

import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixrivik.android.Launcher
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.LoginActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.DarkModeType
import com.ixrivik.android.fragment.dialogs.DialogAbout
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.model.CallStrategyWrapper
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.logging.PushMessageLogger
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.util.storage.SubDir
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.UserStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** The phone-line settings and the app preferences, from the settings tab against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Koin's global context outlives the activity, so stopping it after every test lets the next
     * test start a context of its own.
     */
    @After
    fun stopApp() = stopKoin()

    /**
     * Set anew by every open(). screen(), started(), dialog() and back() all act on the activity
     * that was opened last.
     */
    private lateinit var activity: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The service and the preferences are looked up on every use, so they always come from the
     * Koin context of the running test.
     */
    private val api get() = koin<SettingsApiService>()
    private val prefs get() = koin<IxrivikPreferences>()

    /**
     * Resolves T from the global Koin context, which only works once the app has started one.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * Advances the main looper 25 times by 100 ms, which is 2.5 s of looper time. It also sleeps
     * 20 ms of real time between steps, about half a second in all, so that background threads can
     * post their results before the looper is run again.
     */
    private fun idle() = repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    /** Signed in with a SIM in the phone. */
    private fun start() {
        // Reports a ready SIM before sign-in, so any code that reads the SIM state sees a phone
        // with a SIM in it.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_READY)
        StandIn.signIn()
    }

    private fun open(): View {
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // idle() then lets its first work finish before the settings command is clicked.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.tvCommandSettings).performClick(); idle()
        return screen().requireView()
    }

    /**
     * The settings screen is the primary navigation fragment of the host fragment in the left
     * container. Either !! fails the test if that screen is not shown.
     */
    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.activity_left_fragment_container)!!
        .childFragmentManager.primaryNavigationFragment!!

    /**
     * Looks the view up again on each click, because navigation replaces the fragment and its
     * views.
     */
    private fun click(id: Int) { screen().requireView().findViewById<View>(id).performClick(); idle() }

    /**
     * Removes the next recorded intent from the shadow activity, so each call returns a later
     * intent, or null once none is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Takes the last fragment of type T, which is the dialog added most recently when several are
     * open. requireView fails if that dialog has no view yet.
     */
    private inline fun <reified T : DialogFragment> dialog(): View = activity.supportFragmentManager.fragments.filterIsInstance<T>().last().requireView()

    /**
     * Clicking a field opens its input dialog. The text goes into the dialog's dialogInput field
     * and is confirmed with the positive button.
     */
    private fun edit(id: Int, text: String) {
        click(id)
        dialog<DialogFragment>().findViewById<EditText>(R.id.dialogInput).setText(text)
        ok()
    }

    /** The server's value, once the app's request from the io thread has reached it. */
    private fun <T> server(expected: T, actual: () -> T) = assertEquals(expected, Launcher.waitFor { actual().takeIf { it == expected } } ?: actual())

    /**
     * Confirms whichever DialogFragment was added last.
     */
    private fun ok() { dialog<DialogFragment>().findViewById<View>(R.id.dialog_button_positive).performClick(); idle() }

    /**
     * Selects the first adapter position whose item matches. first() throws when nothing matches,
     * so a wrong label fails at the pick rather than at a later assertion.
     */
    private fun pick(id: Int, match: (Any) -> Boolean) {
        val s = screen().requireView().findViewById<Spinner>(id)
        Launcher.select(s, (0 until s.adapter.count).first { match(s.adapter.getItem(it)) }); idle()
    }

    /**
     * The spinner's items are CallStrategyWrapper objects, so the match unwraps each one to
     * compare its strategy.
     */
    private fun strategy(s: CallStrategy) = pick(R.id.spinnerCallStrategy) { (it as CallStrategyWrapper).callStrategy == s }

    /**
     * Reads a spinner's selected item, or else a TextView's text, so one helper serves both kinds
     * of field. Any other kind of view fails the cast.
     */
    private fun text(v: View, id: Int) = v.findViewById<View>(id).let { (it as? Spinner)?.selectedItem ?: (it as TextView).text }.toString()

    private fun rows(root: View, list: Int): List<View> {
        val rv = root.findViewById<RecyclerView>(list)
        // The list is measured and laid out in a 5000 by 5000 px box so that every row is bound.
        // Without this layout, findViewHolderForAdapterPosition returns null and the !! fails.
        val spec = View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec); rv.layout(0, 0, 5000, 5000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun statusMessageDndRedirectMissedCallTargetAndCallerId() {
        start()
        val s = open()
        // The status message and redirect number are checked through their hints and the redirect
        // box through its label.
        assertEquals(listOf(R.string.status_message, R.string.redirect_number, R.string.redirect_active).map { app.getString(it) },
            listOf(s.findViewById<TextView>(R.id.xetMessage).hint, s.findViewById<TextView>(R.id.xetRedirectNumber).hint, s.findViewById<CheckBox>(R.id.cbRedirectActive).text).map { it.toString() })
        pick(R.id.spinnerUserStatus) { it == UserStatus.UNAVAILABLE }
        edit(R.id.xetMessage, "In a meeting")
        click(R.id.dndToggle)
        edit(R.id.xetRedirectNumber, "+31201230299")
        click(R.id.cbRedirectActive)
        pick(R.id.spinnerCallerId) { it.toString() == "+31201230200" }
        pick(R.id.spinnerMissedCallTarget) { it.toString() == "Do not answer" }
        // Choosing not to answer missed calls must leave both voicemail and fallback off on the
        // server.
        server(false) { api.getPhoneLineSettings().blockingGet().let { it.isVoicemailActive || it.isFallbackActive } }
        pick(R.id.spinnerMissedCallTarget) { it.toString() == "Choose a phone line" }
        val search = dialog<DialogSearchObjectReference>()
        // The 900 ms real sleep gives the search filter time to run before the results are read.
        // single() requires exactly one matching row.
        search.findViewById<EditText>(R.id.etDialogSearchObjectFilter).setText("Bram"); Thread.sleep(900); idle()
        rows(search, R.id.rvSearchResults).single().performClick(); idle()

        // Waits until the picked line is stored as the fallback, then reads all the line settings
        // in one call, so the combined assertion sees the final state.
        Launcher.waitUntil { api.getPhoneLineSettings().blockingGet().fallback?.oid == "301" }
        val line = api.getPhoneLineSettings().blockingGet()
        // Picking a line turns fallback on with that line while voicemail stays off, and picking a
        // caller ID leaves the line not anonymous.
        assertEquals(listOf("In a meeting", "+31201230299", true, false, true, "301", false),
            listOf(line.userStatusMessage, line.redirectionNumber, line.isRedirectionActive, line.isVoicemailActive, line.isFallbackActive, line.fallback?.oid, line.isAnonymous))
        server(UserStatus.UNAVAILABLE) { api.getUserStatus().blockingGet() }
        server(true) { api.getDoNotDisturb().blockingGet().value }
        server("+31201230200") { api.getCallerID(app).blockingGet().callerId }

        // A new activity and screen must load every stored value. The missed-call target now shows
        // the chosen line by its name and number.
        val v = open()
        assertEquals(listOf("In a meeting", "+31201230299", "UNAVAILABLE", "Bram Jansen (202)", "+31201230200"), listOf(R.id.xetMessage,
            R.id.xetRedirectNumber, R.id.spinnerUserStatus, R.id.spinnerMissedCallTarget, R.id.spinnerCallerId).map { text(v, it) })
        assertTrue(v.findViewById<CheckBox>(R.id.cbRedirectActive).isChecked)
        // The DND toggle is checked through the resource id its drawable was created from.
        assertEquals(R.drawable.block, shadowOf(v.findViewById<ImageView>(R.id.dndToggle).drawable).createdFromResId)
    }

    @Test
    fun ownNumberCallStrategyWithSipCallConfirmationAndDefaultDialer() {
        start()
        open()
        edit(R.id.xetOwnMobile, "+31612345001")
        strategy(CallStrategy.FORCED_ON_PBX)
        server(CallStrategy.FORCED_ON_PBX) { api.getCallStrategy().blockingGet() }
        // Clears the recorded services so that nextStartedService below returns only what the
        // switch to SIP starts.
        shadowOf(app).clearStartedServices()
        strategy(CallStrategy.SIP)
        server(CallStrategy.SIP) { api.getCallStrategy().blockingGet() }
        assertEquals(SIPManager::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        strategy(CallStrategy.DIRECT)
        server(CallStrategy.DIRECT) { api.getCallStrategy().blockingGet() }
        click(R.id.callConfirmationToggle)
        server(true) { api.getWaitForCallConfirmation().blockingGet() }

        // A reopened screen must show the own number, the DIRECT strategy and call confirmation
        // on.
        val v = open()
        assertEquals("+31612345001", text(v, R.id.xetOwnMobile))
        assertEquals(CallStrategy.DIRECT, (v.findViewById<Spinner>(R.id.spinnerCallStrategy).selectedItem as CallStrategyWrapper).callStrategy)
        assertTrue(v.findViewById<CheckBox>(R.id.callConfirmationToggle).isChecked)

        assertEquals(listOf(R.string.call_confirmation, R.string.default_dialer).map { app.getString(it) },
            listOf(R.id.callConfirmationToggle, R.id.cbDefaultDialer).map { v.findViewById<CheckBox>(it).text.toString() })
        // Ticking the box asks for the dialer role; being the dialer turns call confirmation off.
        click(R.id.cbDefaultDialer)
        // The dialer role is asked for by opening the system screen for default apps.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started().action)
        // Acts out the user's choice in the system screen: the app becomes the default dialer, and
        // a reopened screen then shows the box ticked.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        assertTrue(open().findViewById<CheckBox>(R.id.cbDefaultDialer).isChecked)
        server(false) { api.getWaitForCallConfirmation().blockingGet() }
        // Unticking it under the direct strategy switches to SIP first.
        click(R.id.cbDefaultDialer)
        // The switch to SIP is both sent to the server and stored in CapabilityPrefs before the
        // system screen is opened again.
        server(CallStrategy.SIP) { api.getCallStrategy().blockingGet() }
        assertEquals(CallStrategy.SIP, koin<CapabilityPrefs>().callStrategy)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started().action)
    }

    /**
     * Grants storage permissions and mounts external storage before opening, so that the cache,
     * log and feedback screens can read and write files. It then opens the extra settings list.
     */
    private fun preferences() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        start()
        open()
        click(R.id.tvExtraSettings)
    }

    /**
     * Leaves the current subscreen, so the next preference is clicked from the list.
     */
    private fun back() { activity.onBackPressed(); idle() }

    @Test
    fun aboutHelpFeedbackCacheLogsVoiceCommandsAndDarkMode() {
        val pm = shadowOf(app.packageManager)
        val handler = ComponentName("other.app", "Handler")
        // Registers one activity for speech recognition and for https views, so that intents for
        // those actions resolve to an activity.
        pm.addActivityIfNotPresent(handler)
        for (action in listOf(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Intent.ACTION_VIEW))
            pm.addIntentFilterForActivity(handler, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); if (action == Intent.ACTION_VIEW) addDataScheme("https") })
        preferences()

        click(R.id.prefAbout)
        assertEquals("7.5 (patch 0) (beta 0)", text(dialog<DialogAbout>(), R.id.dialog_about_server_version))
        click(R.id.prefHelp)
        assertEquals("https://www.vendor.example/en/accu-optimalisatie-smartphones/", started().dataString)
        // A log file exists before feedback is sent.
        LogFile.getLogFile(app).apply { parentFile!!.mkdirs(); writeText("app log") }
        click(R.id.prefFeedback)
        // Feedback is started as a chooser whose inner intent sends several files.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        val attachment = File(SubDir.ATTACHMENTS.fullStorageFilePath, "a.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }
        // Clearing the attachment cache, once confirmed, deletes the files in the attachments
        // directory.
        click(R.id.prefCache); click(R.id.prefAttachmentCache); ok()
        assertFalse(attachment.exists())
        back()

        val logger = koin<PushMessageLogger>()
        logger.saveLog(PushMessageLogger.Info("m-1", System.currentTimeMillis()).apply { body = "incoming call" })
        click(R.id.prefLogs); click(R.id.sendLogs)
        // Two files are shared. One of them is a pushlogs_ file in the TEMP directory that holds
        // the saved message.
        assertEquals(2, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        assertTrue(SubDir.TEMP.fullStorageFilePath.listFiles()!!.single { it.name.startsWith("pushlogs_") }.readText().contains("Message: incoming call"))
        // Deleting the logs, once confirmed, empties the logger's stored push messages.
        click(R.id.deleteLogs); ok()
        assertTrue(logger.allPushMessageLogs.isEmpty())
        back()

        click(R.id.prefVoiceCommands)
        assertTrue(rows(screen().requireView(), R.id.voice_commands_list).isNotEmpty())
        // Back from another screen, the list is built again, not added to.
        val commands = rows(screen().requireView(), R.id.voice_commands_list).size
        // Leaves the voice command screen for favourites and pops back to it. The second idle lets
        // the restored screen build its list.
        activity.findNavController(R.id.activity_left_fragment_container).run { navigate(R.id.favourites_dest); idle(); popBackStack() }
        idle()
        assertEquals(commands, rows(screen().requireView(), R.id.voice_commands_list).size)
        // The voice commands button flips the stored showVoiceCommands flag.
        val shown = prefs.showVoiceCommands
        click(R.id.set_voice_commands)
        assertEquals(!shown, prefs.showVoiceCommands)
        back()

        // Last: the new night mode recreates the activity.
        click(R.id.prefSystemSettings)
        // Activities that earlier tests in this JVM left open would be recreated with the night mode too.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        // Choosing DARK both saves the choice and sets the process-wide default night mode.
        pick(R.id.darkModeSpinner) { it == DarkModeType.DARK }
        assertEquals(DarkModeType.DARK, prefs.darkMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Restores the default so that later tests in the same JVM follow the system night mode
        // again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun credentialsAndLogout() {
        // As androidx.startup would from the work library's manifest (this build merges none).
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // The try block always ends in the finally block, even when an assertion fails, so
        // WorkManager is always reset.
        try {
            preferences()
            click(R.id.preferenceCredentials)
            val v = screen().requireView()
            // The user name, host and tenant are each read from the summary view of their
            // preference.
            assertEquals(listOf("anna", "localhost", "master"), listOf(R.id.keyIxrivikUserName, R.id.keyWebHost, R.id.keyIxrivikTenant)
                .map { text(v.findViewById(it), R.id.summary) })
            // Logging out opens LoginActivity and clears the signed-in flag.
            click(R.id.logout)
            assertEquals(LoginActivity::class.java.name, started().component!!.className)
            assertFalse(prefs.isAuthenticated)
        } finally {
            // Clears WorkManager's static instances so that a later test can initialize it again.
            // initialize throws if an instance already exists, which is why it is wrapped in
            // runCatching.
            listOf("sDefaultInstance", "sDelegatedInstance").forEach {
                Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(it).apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
