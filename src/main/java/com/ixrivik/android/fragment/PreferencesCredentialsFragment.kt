/*
 * Shows the stored login and connection settings as read-only rows and offers a logout button.
 * onCreateView inflates the layout and fills each row's title and summary from the injected
 * preferences. It then wires the logout button and, on ChromeBook, a back button. Logout ends the
 * session through AuthViewModel and handles the result on the main thread. Its subscription is
 * held in compositeDisposable, which onDestroy clears.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.restclient.IxrivikConnectParameters
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Action
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PreferencesCredentialsFragment : BaseFragment(), KoinComponent {
    /**
     * Koin supplies these lazily on first access; both are read while the view is being built.
     */
    val me: Me by inject()
    val prefs: IxrivikPreferences by inject()

    /**
     * Scoped to this fragment by Koin, so a recreated view gets the same instance until the
     * fragment is destroyed.
     */
    val authViewModel: AuthViewModel by viewModel()

    override fun onDestroy() {
        // Clearing drops a pending logout subscription, so neither its success nor its error
        // callback runs on a destroyed fragment.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val rootView: View = inflater.inflate(R.layout.detail_preferences_credentials, container, false)
        handleCredentialsAndHostPreferenceScreen(rootView)
        logoutClickListener(rootView)

        // Only the ChromeBook layout exposes a back button; elsewhere it keeps its layout
        // visibility and has no listener.
        if (Flags.isChromeBook) {
            rootView.findViewById<TextView>(R.id.back_button).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    activity?.let {
                        // Pops the right-hand container's back stack. If the fragment is detached,
                        // activity is null and nothing happens.
                        it.findNavController(R.id.activity_right_fragment_container)?.navigateUp()
                    }
                }
            })
        }
        return rootView
    }

    private fun logoutClickListener(rootView: View) {
        // The logout row reuses the generic title/summary row layout, so its title text is set
        // here instead of in XML.
        rootView.findViewById<View>(R.id.logout).findViewById<TextView>(R.id.title)
            .setText(getString(R.string.logout_and_unregister_smartphone))

        rootView.findViewById<View>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The disposable goes into the shared composite so onDestroy can cancel a logout
                // still in flight.
                compositeDisposable.addAll(
                    authViewModel.terminateSession(null, me)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action {
                            // Success path: the credentials activity opens only if
                            // MainActivity.get yields an activity; otherwise nothing is started.
                            MainActivity.get(context)?.let {
                                it.navigationManager.startCredentialsActivity(it)
                            }
                        }, {
                            // Failure path: the throwable is converted to a Retrofit exception for
                            // the error dialog, with an empty message when there is no contextual
                            // text.
                            messageListener?.showRetrofitErrorDialog(it.asRetrofitException(), it.asRetrofitException().contextualMessage ?: "")
                        })
                )
                // Logged as soon as the tap subscribes, before and regardless of the logout
                // outcome.
                ixrivikAnalytics.logEvent(AnalyticsEvent.LOGOUT_BUTTON_TOUCHED)
            }
        })
    }

    /**
     * Each key row holds a title and a summary TextView. This fills them once from current
     * preferences; later changes are not reflected until the view is rebuilt.
     */
    private fun handleCredentialsAndHostPreferenceScreen(rootView: View) {

        rootView.findViewById<View>(R.id.keyIxrivikUserName).findViewById<TextView>(R.id.summary).setText(prefs.userName)
        rootView.findViewById<View>(R.id.keyIxrivikUserName).findViewById<TextView>(R.id.title).setText(getString(R.string.user_name))

        rootView.findViewById<View>(R.id.keyMyMobileNumber).findViewById<TextView>(R.id.summary).setText(prefs.myMobileNumber)
        rootView.findViewById<View>(R.id.keyMyMobileNumber).findViewById<TextView>(R.id.title).setText(getString(R.string.mobile_number))

        // Read once so all connection rows come from the same parameters object.
        val ixrivikConnectParameters: IxrivikConnectParameters = prefs.ixrivikConnectParameters

        rootView.findViewById<View>(R.id.keyWebHost).findViewById<TextView>(R.id.summary).setText(ixrivikConnectParameters.webHost)
        rootView.findViewById<View>(R.id.keyWebHost).findViewById<TextView>(R.id.title).setText(getString(R.string.host))

        rootView.findViewById<View>(R.id.keyIxrivikTenant).findViewById<TextView>(R.id.summary).setText(ixrivikConnectParameters.tenant)
        rootView.findViewById<View>(R.id.keyIxrivikTenant).findViewById<TextView>(R.id.title).setText(getString(R.string.tenant))

        rootView.findViewById<View>(R.id.keyIxrivikDatabase).findViewById<TextView>(R.id.summary).setText(ixrivikConnectParameters.database)
        rootView.findViewById<View>(R.id.keyIxrivikDatabase).findViewById<TextView>(R.id.title).setText(getString(R.string.database))

        // A port of 0 is shown as an empty summary; for example, 8443 is shown as "8443" and 0 as
        // "".
        val port: String = if (ixrivikConnectParameters.webPort != 0) "" + ixrivikConnectParameters.webPort else ""
        rootView.findViewById<View>(R.id.keyWebPort).findViewById<TextView>(R.id.summary).setText(port)
        rootView.findViewById<View>(R.id.keyWebPort).findViewById<TextView>(R.id.title).setText(getString(R.string.port))

        rootView.findViewById<View>(R.id.keyIxrivikHost).findViewById<TextView>(R.id.summary).setText(ixrivikConnectParameters.ixrivikHost)
        rootView.findViewById<View>(R.id.keyIxrivikHost).findViewById<TextView>(R.id.title).setText(getString(R.string.app_host))
    }
}
