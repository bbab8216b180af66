/*
 * Runs the app from launch and checks the screens it reaches: first start, sign-in with the form,
 * provisioning by SMS code, logout and a token the server refuses at start. Each test launches
 * with Launcher.launch and moves on through Launcher.follow, with Launcher.waitFor and waitUntil
 * waiting for steps that finish on other threads. Before each test StandIn.server is referenced
 * and a push token is handed over, and Launcher.close runs after each test. Most tests mark the
 * first start as finished, so that the launch leads to sign-in or, once signed in, to the main
 * screen.
 */
package com.ixrivik.android.start

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.Launcher
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.FirstStartupActivity
import com.ixrivik.android.activity.InitializationActivity
import com.ixrivik.android.activity.LoginActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.fragment.CalendarBar
import com.ixrivik.android.fragment.CommandBar
import com.ixrivik.android.fragment.dialogs.DialogProvisioningData
import com.ixrivik.android.fragment.dialogs.DialogTrimLoginForm
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.error.DialogRetrofitErrorDetail
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.storage.LogFile
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The start as the launcher makes it, first start, sign-in (form and SMS code) and logout, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The application and preferences are read on every use, so they always belong to the app of
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = GlobalContext.get().get<IxrivikPreferences>()

    @Before
    fun serverAndPushToken() {
        // The server is referenced, and a push token is handed over, before any test launches the
        // app.
        StandIn.server
        StandIn.handPushToken()
    }

    @After
    fun stopApp() = Launcher.close()

    @Test
    fun firstStartAsksForThePermissionsAndGoesOnToSignIn() {
        val first = Launcher.follow(Launcher.launch())
        assertTrue(first is FirstStartupActivity)
        // Exactly one permission request is made, and it names the permissions of
        // PermissionInfo.ALL in that order. single() fails if there is none or more than one.
        assertEquals(PermissionInfo.ALL.permissions.toList(), Launcher.asked.single { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // The start button leads on to sign-in and marks the first-start screen as done.
        assertTrue(Launcher.tap(first, R.id.btnStartScreen) is LoginActivity)
        assertFalse(prefs.showFirstStartupScreen())
        // App.onCreate set up the file log where LogFile says; the start wrote to it
        assertTrue(File(LogFile.getLogDir(app), "ixrivik/ixrivik_log.txt").readText().contains("InitActivity"))
    }

    @Test
    fun signInWithTheFormOpensTheMainScreen() {
        // a space after the user name: the trim dialog asks first, and its OK signs in with the name trimmed
        val login = signIn("anna ", "anna-secret") as FragmentActivity
        // Waits until the trim dialog is resumed, so its view exists before the checkbox is
        // ticked.
        val trim = Launcher.waitFor { login.supportFragmentManager.fragments.filterIsInstance<DialogTrimLoginForm>().firstOrNull()?.takeIf { it.isResumed } }!!
        trim.view.findViewById<CheckBox>(R.id.cbTrimUsername).isChecked = true
        trim.requireDialog().findViewById<View>(R.id.dialog_button_positive).performClick()
        // Follows for up to 20 s until the main screen appears, because sign-in runs through
        // server calls.
        val main = Launcher.follow(login, Duration.ofSeconds(20)) { it is MainActivity } as MainActivity
        assertTrue(prefs.isAuthenticated)
        // The main screen must hold the command bar and the calendar bar, with navigation at the
        // graph's start destination.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.command_bar_fragment) is CommandBar)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.calendar_bar_fragment) is CalendarBar)
        val nav = main.findNavController(R.id.activity_left_fragment_container)
        assertEquals(nav.graph.startDestinationId, nav.currentDestination!!.id)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        val login = signIn("anna", "wrong")
        val dialog = Launcher.waitFor { (login as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogRetrofitErrorDetail>().firstOrNull() }!!
        // The dialog carries the error code that the server returned for the wrong password.
        assertEquals("10004", dialog.code)
        assertTrue(Launcher.visibleTexts().contains(app.getString(R.string.error_message_invalid_user_password_tenant)))
        assertFalse(prefs.isAuthenticated)
        // Following for one more second must still find LoginActivity, so the failed sign-in never
        // moves on.
        assertTrue(Launcher.follow(login, Duration.ofSeconds(1)) is LoginActivity)
    }

    @Test
    fun provisioningBySmsCodeSignsIn() {
        // With every permission granted and the first start done, the launch shows the
        // provisioning sheet instead of the first-start screen.
        shadowOf(app).grantPermissions(*PermissionInfo.ALL.permissions)
        prefs.onFirstStartupFinished()
        val login = Launcher.follow(Launcher.launch())
        val sheet = Launcher.waitFor { (ShadowDialog.getLatestDialog() as? DialogProvisioningData)?.takeIf { it.isShowing } }!!
        fun title() = sheet.findViewById<TextView>(R.id.provisioningTitle).text.toString()
        // The first page offers one way on, which says what it does.
        assertEquals(app.getString(R.string.code_dialog_no_code_button) to View.GONE,
            sheet.findViewById<TextView>(R.id.manualLogin).text.toString() to sheet.findViewById<TextView>(R.id.autoLogin).visibility)
        sheet.findViewById<TextView>(R.id.manualLogin).performClick()
        assertTrue(Launcher.waitUntil { title() == app.getString(R.string.code_dialog_page_edit_title) })
        // The number is typed in national form with country code 31. It is expected back as
        // +31612345001, both for the SMS code and in the saved preferences.
        sheet.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(31)
        sheet.findViewById<EditText>(R.id.phoneNumberET).setText("0612345001")
        sheet.findViewById<TextView>(R.id.autoLogin).performClick()
        assertTrue(Launcher.visibleTexts().toString(), Launcher.waitUntil { title() == app.getString(R.string.code_dialog_page_title) })
        // On the code page the same field takes the SMS code that the server holds for the full
        // number.
        sheet.findViewById<EditText>(R.id.phoneNumberET).setText(StandIn.server.smsCode("+31612345001"))
        sheet.findViewById<TextView>(R.id.autoLogin).performClick()
        assertTrue(Launcher.follow(login, Duration.ofSeconds(20)) { it is MainActivity } is MainActivity)
        // Provisioning stores the server's public host as the web host.
        assertEquals(StandIn.server.publicHost(), prefs.ixrivikConnectParameters.webHost)
        assertEquals("+31612345001", prefs.myMobileNumber)
        assertTrue(prefs.isAuthenticated)
    }

    @Test
    fun logoutFromTheCredentialsPreferencesGoesBackToSignIn() {
        // Signs in before launch, so the launch leads straight to the main screen.
        StandIn.signIn()
        prefs.onFirstStartupFinished()
        val main = Launcher.follow(Launcher.launch(), Duration.ofSeconds(20)) { it is MainActivity } as MainActivity
        // the user leaves the inbox once it shows its rows
        Launcher.waitUntil { (main.findViewById<RecyclerView>(R.id.rvIncLoading)?.adapter?.itemCount ?: 0) > 0 }
        // Navigates to the credentials screen directly. waitFor returns null, and the !! fails, if
        // the logout view never appears.
        main.findNavController(R.id.activity_left_fragment_container).navigate(R.id.preferences_cred_fragment_dest)
        Launcher.waitFor { main.findViewById<View?>(R.id.logout) }!!.performClick()
        assertTrue(Launcher.visibleTexts().toString(), Launcher.follow(main, Duration.ofSeconds(20)) { it is LoginActivity } is LoginActivity)
        assertFalse(prefs.isAuthenticated)
    }

    @Test
    fun aServerRefusalAtTheStartIsShownAndEndsTheSessionToSignIn() {
        StandIn.signIn()
        prefs.onFirstStartupFinished()
        // a new process (nothing loaded yet) whose token the server no longer knows
        GlobalContext.get().get<Me>().userInfoKotlin = null
        prefs.authToken = "revoked"
        var screen = Launcher.follow(Launcher.launch())
        // Without loaded user data the start stops at InitializationActivity, which then calls the
        // server with the refused token.
        assertTrue(screen is InitializationActivity)
        // refused (not retried): its dialog; on dismiss the session is ended (a refused logout has a dialog of its own)
        val shown = ArrayList<String>()
        // Each dialog is dismissed and the next screen is followed until sign-in is reached. The
        // loop also stops when no dialog appears, and the assertion below then checks the screen
        // anyway.
        while (screen !is LoginActivity) {
            val dialog = Launcher.waitFor { (screen as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull() } ?: break
            shown += Launcher.visibleTexts()
            dialog.dismiss()
            screen = Launcher.follow(screen)
        }
        assertTrue(screen is LoginActivity)
        // Among all the texts shown on the way, the message about the automatic log-off must
        // appear.
        assertTrue(shown.contains(app.getString(R.string.error_message_log_off_automatically_try_log_in_again)))
    }

    /** Signs in with the form, from the start on a phone whose first start is done. */
    private fun signIn(user: String, password: String): Activity {
        // Marking the first start as finished makes the launch open LoginActivity, and
        // Launcher.fillSignIn then submits the form with the given user and password.
        prefs.onFirstStartupFinished()
        val login = Launcher.follow(Launcher.launch())
        assertTrue(login is LoginActivity)
        return Launcher.fillSignIn(login, user, password)
    }
}
