/*
 * Builds the app's main settings screen by inflating a list of preference rows, giving each row
 * its title, and adding a summary line to the about and credentials rows. Every clickable row
 * shares the same kind of listener, `OnDetailPrefsClicked`, which chooses an action from the
 * clicked view's id. Most rows navigate to a detail destination, using the right-hand container on
 * tablets and the left-hand one otherwise. The help row opens a web page that depends on the
 * locale, about shows a dialog, and feedback hands an email body to an external app. Summaries are
 * read from injected preferences once, in `onCreateView`, so they show the values as of view
 * creation.
 */
package com.ixrivik.android.fragment

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.IxrivikCommandBarType
import com.ixrivik.android.fragment.dialogs.DialogAbout
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.EmailBodyComposer
import com.ixrivik.android.util.ExternalAppOpener
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsScreen
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PreferencesFragment : BaseFragment(), KoinComponent {

    /**
     * All four fields are injected lazily through Koin on first access. `prefs` and `versionPrefs`
     * are read only while building the view, and the other two only when feedback is clicked.
     */
    val prefs: IxrivikPreferences by inject()
    val externalAppOpener: ExternalAppOpener by inject()
    val emailBodyComposer: EmailBodyComposer by inject()
    val versionPrefs: VersionPrefs by inject()

    /**
     * Reads the three stored versions each time it is called and wraps them in one bracketed
     * string. For example, stored values 1.2, 3 and 4 give "(App: 1.2, Api: 3, Server: 4)".
     */
    private fun aboutSummary(): String {
        val appVersion = versionPrefs.appVersion
        val apiVersion = versionPrefs.apiVersion
        val serverVersion = versionPrefs.serverVersion
        return "(App: $appVersion, Api: $apiVersion, Server: $serverVersion)"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.preferences_app, container, false)

        // Only the about and credentials rows set a summary and then make it visible. The other
        // rows leave their summary view as the layout defines it.
        v.findViewById<View>(R.id.prefAbout).findViewById<TextView>(R.id.summary).text = aboutSummary()
        v.findViewById<View>(R.id.prefAbout).findViewById<TextView>(R.id.summary).visibility = View.VISIBLE

        v.findViewById<View>(R.id.prefAbout).findViewById<TextView>(R.id.title).text = getString(R.string.about)
        // Each row gets its own listener instance. The listener holds no state, so what a click
        // does depends only on the row's id matching one of the branches in its `when`.
        v.findViewById<View>(R.id.prefAbout).setOnClickListener(OnDetailPrefsClicked())

        v.findViewById<View>(R.id.prefCache).findViewById<TextView>(R.id.title).text = getString(R.string.prefs_title_cache)
        v.findViewById<View>(R.id.prefCache).setOnClickListener(OnDetailPrefsClicked())

        v.findViewById<View>(R.id.prefSystemSettings).findViewById<TextView>(R.id.title).text = getString(R.string.settings_system)
        v.findViewById<View>(R.id.prefSystemSettings).setOnClickListener(OnDetailPrefsClicked())

        v.findViewById<View>(R.id.prefLogs).findViewById<TextView>(R.id.title).text = getString(R.string.push_logs)
        v.findViewById<View>(R.id.prefLogs).setOnClickListener(OnDetailPrefsClicked())

        v.findViewById<View>(R.id.prefFeedback).findViewById<TextView>(R.id.title).text = getString(R.string.send_feedback)
        v.findViewById<View>(R.id.prefFeedback).setOnClickListener(OnDetailPrefsClicked())

        // On a Chromebook the help row is removed and a back button is shown in its place. On
        // other devices the back button keeps its layout visibility and help opens a web page.
        if (!Flags.isChromeBook) {
            v.findViewById<View>(R.id.prefHelp).findViewById<TextView>(R.id.title).text = getString(R.string.help)
            v.findViewById<View>(R.id.prefHelp).setOnClickListener(OnDetailPrefsClicked())
        } else {
            v.findViewById<TextView>(R.id.back_button).visibility = View.VISIBLE
            // Pops the back stack of the right-hand container. If the fragment has no activity at
            // click time, the click does nothing.
            v.findViewById<TextView>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity?.let {
                        val navController = it.findNavController(R.id.activity_right_fragment_container)
                        navController?.navigateUp()
                    }
                }
            })

            v.findViewById<View>(R.id.prefHelp).visibility = View.GONE
        }


        // voiceCommandsPreference
        // Check to see if a recognition activity is present
        val appRecognizors: List<ResolveInfo> =
            requireActivity().packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)

        // The query asks, with no flags, which activities can handle the speech recognition
        // intent. An empty list means no recognizer is installed, so the voice commands row is set
        // to `GONE` and takes up no space.
        if (appRecognizors.size != 0) {
            v.findViewById<View>(R.id.prefVoiceCommands).findViewById<TextView>(R.id.title).text = getString(R.string.voice_commands)
            v.findViewById<View>(R.id.prefVoiceCommands).setOnClickListener(OnDetailPrefsClicked())
        } else {
            v.findViewById<View>(R.id.prefVoiceCommands).visibility = View.GONE
        }

        // CREDENTIALS
        val ixrivikConnectParameters = prefs.ixrivikConnectParameters
        val username = prefs.userName
        val webUrl = ixrivikConnectParameters.webHost
        val tenant = ixrivikConnectParameters.tenant
        // Unlike the about summary, there is no space after each colon. For example, user "user1",
        // host "h" and tenant "t1" give "(User:user1, Host:h, Tenant:t1)". A nullable value that
        // is null is written as "null" by the string template.
        val credentialsSummary = "(User:$username, Host:$webUrl, Tenant:$tenant)"

        v.findViewById<View>(R.id.preferenceCredentials).findViewById<TextView>(R.id.title).text =
                getString(R.string.credentials_and_host_settings)
        v.findViewById<View>(R.id.preferenceCredentials).findViewById<TextView>(R.id.summary).text =
                credentialsSummary
        v.findViewById<View>(R.id.preferenceCredentials).findViewById<TextView>(R.id.summary).visibility = View.VISIBLE
        v.findViewById<View>(R.id.preferenceCredentials).setOnClickListener(OnDetailPrefsClicked())

        return v
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen from a detail screen logs another
        // screen view.
        ixrivikAnalytics.logScreenView(requireActivity(), AnalyticsScreen.OTHERSETTINGS, "PreferencesFragment")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Marks settings as the highlighted command bar item. This requires `commandBarOwner` to
        // be non-null once the activity has been created.
        commandBarOwner!!.commandBar.setCommandHighlight(IxrivikCommandBarType.SETTINGS)
    }

    /**
     * The class is `inner` so it can reach the fragment's `activity` and injected fields.
     * Unmatched ids fall through to the empty `else` branch.
     */
    private inner class OnDetailPrefsClicked : View.OnClickListener {
        override fun onClick(v: View) {

            when (v.id) {
                R.id.prefSystemSettings -> {
                    // Tablets navigate in the right-hand container and other devices in the
                    // left-hand one. The same action id is used either way; only the hosting
                    // container differs. The branches below follow the same split.
                    if (Flags.isTablet) {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_right_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_system_fragment_dest)
                        }
                    } else {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_left_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_system_fragment_dest)
                        }
                    }
                }

                // Cache settings use the same tablet/phone container split as system settings.
                R.id.prefCache -> {
                    if (Flags.isTablet) {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_right_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_cache_fragment_dest)
                        }
                    } else {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_left_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_cache_fragment_dest)
                        }
                    }
                }

                // This row can be clicked only when a speech recognizer was found, because
                // otherwise it was made `GONE`.
                R.id.prefVoiceCommands -> {
                    if (Flags.isTablet) {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_right_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_voice_commands_fragment_dest)
                        }
                    } else {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_left_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_voice_commands_fragment_dest)
                        }
                    }
                }

                // Push logs detail follows the same container split.
                R.id.prefLogs -> {
                    if (Flags.isTablet) {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_right_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_logs_fragment_dest)
                        }
                    } else {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_left_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_logs_fragment_dest)
                        }
                    }
                }

                R.id.prefHelp -> {
                    // The page is chosen by the default locale's language code through a prefix
                    // test. For example, "en" from en_US picks the first page, "de" from de_AT
                    // picks the second, and "fr" falls to the last. The `else if` reads the locale
                    // again instead of using `cc`, which gives the same result unless the default
                    // changes in between.
                    val cc = Locale.getDefault().language
                    var url: String
                    if (cc.startsWith("en")) {
                        url = "https://www.vendor.example/en/accu-optimalisatie-smartphones/"
                    } else if (Locale.getDefault().language.startsWith("de")) {
                        url = "https://www.vendor.example/de/accu-optimalisatie-smartphones/"

                    } else {
                        url = "https://www.vendor.example/accu-optimalisatie-smartphones/"
                    }
                    // `resolveActivity` confirms that some app can view the URL before
                    // `startActivity`. This avoids `ActivityNotFoundException` when no browser is
                    // installed, in which case the click does nothing.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (browserIntent.resolveActivity(requireActivity().packageManager) != null) {
                        activity?.let {
                            it.startActivity(browserIntent)
                        }
                    }
                }

                // Credentials detail uses the same container split as the other detail rows.
                R.id.preferenceCredentials -> {
                    if (Flags.isTablet) {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_right_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_cred_fragment_dest)
                        }
                    } else {
                        activity?.let {
                            val navController = it.findNavController(R.id.activity_left_fragment_container)
                            navController?.navigate(R.id.action_preferences_fragment_dest_to_preferences_cred_fragment_dest)
                        }
                    }
                }

                // Builds the about dialog from the current activity at click time and shows it
                // there.
                R.id.prefAbout -> DialogAbout.newInstance(activity!!).show(activity)

                R.id.prefFeedback -> {
                    activity?.let {
                        // The push-logs email body is composed at click time, so it reflects state
                        // at the moment of the click. It is passed with the activity to the
                        // external opener.
                        externalAppOpener.sendEmail(it, emailBodyComposer.getPushLogsEmailBody())
                    }
                }

                else -> {
                }
            }
        }
    }
}
