/*
 * Builds the system settings screen in onCreateView: it fills the title and summary of the two
 * timeout rows and binds each checkbox and the dark mode spinner to its IxrivikPreferences value.
 * The fragment is its own click listener. Taps on the timeout rows reach onClick, which opens a
 * numeric DialogTextEditor filled with the current value and stores the edited number. Two
 * controls also act beyond the stored value: toggling r-port asks the running SIPManager to
 * refresh, and choosing a dark mode applies it to the whole app through AppCompatDelegate.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.DarkModeType
import com.ixrivik.android.fragment.dialogs.DialogTextEditor
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.view.spinner.BaseSpinner
import com.ixrivik.android.view.spinner.SpinnerDarkMode
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Settings screen for timeouts, proximity, automatic dialing, r-port and dark mode; every control
 * writes straight to IxrivikPreferences as it changes, with no save step.
 */
class PreferencesSystemFragment: BaseFragment(), View.OnClickListener, KoinComponent {

    /**
     * Koin resolves this lazily on first access, which happens in onCreateView when the controls
     * are seeded.
     */
    val prefs: IxrivikPreferences by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.detail_preferences_system_settings, container, false)

        // Each timeout row is a layout holding title and summary TextViews. Here the summary is
        // made visible, and the row's click goes to onClick, which dispatches on the row id.
        rootView.findViewById<View>(R.id.prefConnectTimeout).findViewById<TextView>(R.id.title).text = getString(R.string.connect_timeout)
        rootView.findViewById<View>(R.id.prefConnectTimeout).findViewById<TextView>(R.id.summary).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.prefConnectTimeout).findViewById<TextView>(R.id.summary).text = getString(R.string.summary_connect_timeout)
        rootView.findViewById<View>(R.id.prefConnectTimeout).setOnClickListener(this)

        rootView.findViewById<View>(R.id.prefSocketTimeout).findViewById<TextView>(R.id.title).text = getString(R.string.socket_timeout)
        rootView.findViewById<View>(R.id.prefSocketTimeout).findViewById<TextView>(R.id.summary).text = getString(R.string.summary_socket_timeout)
        rootView.findViewById<View>(R.id.prefSocketTimeout).findViewById<TextView>(R.id.summary).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.prefSocketTimeout).setOnClickListener(this)

        // in call proximity
        rootView.findViewById<CheckBox>(R.id.inCallProximity).visibility = View.GONE

        // The checkbox is seeded before its listener is attached, so setting the initial state
        // does not write back to preferences. The same order is used for every checkbox below.
        rootView.findViewById<CheckBox>(R.id.inCallProximity).isChecked = prefs.proximitySensorOn
        rootView.findViewById<CheckBox>(R.id.inCallProximity).setOnCheckedChangeListener { _, isChecked -> prefs.proximitySensorOn = isChecked }

        // automatic dialing
        rootView.findViewById<CheckBox>(R.id.automaticDialing).isChecked = prefs.automaticDialing
        rootView.findViewById<CheckBox>(R.id.automaticDialing).setOnCheckedChangeListener { _, isChecked -> prefs.automaticDialing = isChecked }

        // r-port
        rootView.findViewById<CheckBox>(R.id.cbRPort).isChecked = prefs.enableRPort
        // The new value is stored before the refresh, so the SIP layer reads the updated setting.
        rootView.findViewById<CheckBox>(R.id.cbRPort).setOnCheckedChangeListener { _, isChecked ->
            prefs.enableRPort = isChecked
            // This runs only when a SIPManager instance exists. With no instance, only the
            // preference changes.
            SIPManager.instance?.refreshRPort()
        }

        if (Flags.isChromeBook) {
            // The back button is shown and wired only when Flags.isChromeBook is set.
            rootView.findViewById<TextView>(R.id.back_button).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.back_button).setOnClickListener{
                // Navigates up within the right pane's navigation container. If the fragment has
                // no activity, the safe calls make this do nothing.
                activity?.findNavController(R.id.activity_right_fragment_container)?.navigateUp()
            }
        }

        // Spinner positions map SYSTEM to 0, DARK to 1 and LIGHT to 2. A null preference leaves
        // the spinner at whatever position it already has.
        when (prefs.darkMode) {
            DarkModeType.SYSTEM -> rootView.findViewById<SpinnerDarkMode>(R.id.darkModeSpinner).setSelection(0)
            DarkModeType.DARK -> rootView.findViewById<SpinnerDarkMode>(R.id.darkModeSpinner).setSelection(1)
            DarkModeType.LIGHT -> rootView.findViewById<SpinnerDarkMode>(R.id.darkModeSpinner).setSelection(2)
            null -> {}
        }
        rootView.findViewById<SpinnerDarkMode>(R.id.darkModeSpinner).setOnItemChangedListener(object : BaseSpinner.OnItemChangedListener<DarkModeType> {
            override fun onItemChanged(type: DarkModeType?) {
                // The value is stored even when it is null. A null value then changes no night
                // mode.
                prefs.darkMode = type
                when (type) {
                    // setDefaultNightMode applies to the whole app and can recreate running
                    // activities, including this one.
                    DarkModeType.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    DarkModeType.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    DarkModeType.SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    null -> {}
                }
            }
        })


        return rootView
    }

    override fun onClick(v: View?) {
        // A null view is ignored. Ids other than the two timeout rows fall through the when and do
        // nothing.
        if (v == null) return
        when (v.id) {
            R.id.prefConnectTimeout -> {
                // The dialog starts with the current timeout as text. Cancelling leaves the
                // preference untouched.
                DialogTextEditor.Companion.newInstance(getString(R.string.connect_timeout), prefs.connectTimeout.toString())
                        .setTextEditorCallback(object : DialogTextEditor.TextEditorCallback {
                            override fun textChanged(newText: String) {
                                // Empty input keeps the old value. Otherwise the text is parsed as
                                // an Int, so "30" stores 30.
                                if(newText.isNotEmpty()) prefs.connectTimeout = newText.toInt()
                            }

                            override fun actionCancelled() {}
                        }).setInputType(InputType.TYPE_CLASS_NUMBER).show(activity)
            }

            // Same flow as the connect timeout, but it edits socketTimeout.
            R.id.prefSocketTimeout -> {
                DialogTextEditor.Companion.newInstance(getString(R.string.socket_timeout), prefs.socketTimeout.toString())
                        .setTextEditorCallback(object : DialogTextEditor.TextEditorCallback {
                            override fun textChanged(newText: String) {
                                if(newText.isNotEmpty()) prefs.socketTimeout = newText.toInt()
                            }

                            override fun actionCancelled() {}
                        }).setInputType(InputType.TYPE_CLASS_NUMBER).show(activity)
            }

        }
    }

}
