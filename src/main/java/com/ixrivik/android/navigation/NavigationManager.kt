/*
 * Moves the user between the app's activities and between destinations of the navigation graph.
 * The activity-switching methods each build an explicit intent with FLAG_ACTIVITY_CLEAR_TOP, start
 * it and then finish the calling activity, so the caller does not stay behind it. Before the
 * switch to the login screen, a private Context extension tears down the SIP session and call
 * notifications, reading the injected preferences to decide whether a SIP logoff is needed.
 * navigate maps "to_" ids onto destination ids and skips navigation when that destination is
 * already shown.
 */
package com.ixrivik.android.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.bosphere.filelogger.FL
import com.ixrivik.android.App
import com.ixrivik.android.R
import com.ixrivik.android.activity.FirstStartupActivity
import com.ixrivik.android.activity.LoginActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Helpers for managing which Fragment should be visible
 * and to contact to the SIPManager
 */

open class NavigationManager() : KoinComponent {
    val TAG: String = Log.getTag(NavigationManager::class.java, Log.Cat.NAVIGATION)

    fun startFirstStartupActivity(activity: Activity) {
        val firstStartupIntent = Intent(activity, FirstStartupActivity::class.java)
        firstStartupIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(firstStartupIntent)
        activity.finish()
    }

    /**
     * The old intent's data URI is copied to the login intent; with no old intent, or one without
     * data, the login intent carries no data.
     */
    fun startCredentialsActivity(activity: Activity, oldIntent: Intent? = null) {
        val loginIntent = Intent(activity, LoginActivity::class.java)
        loginIntent.data = oldIntent?.data
        loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // SIP and notification teardown runs on the calling activity before it starts the login
        // screen and finishes.
        activity.unSubscribeToServices()
        activity.startActivity(loginIntent)
        activity.finish()
    }

    fun navigate(activity: FragmentActivity?,
        where: Int,
        containerId: Int = R.id.activity_left_fragment_container //default to main
    ) {
        activity?.let { context ->
            var destinationId = R.id.home_dest
            val navController = context.findNavController(containerId)
            when (where) {
                R.id.to_my_calendar_dest -> destinationId = R.id.my_calendar_dest
                R.id.to_favourites_dest -> destinationId = R.id.favourites_dest
                R.id.to_todo_dest -> destinationId = R.id.todo_dest
                R.id.to_wallboard_dest -> destinationId = R.id.wallboard_dest
                R.id.to_settings_dest -> destinationId = R.id.settings_dest
                else -> destinationId = R.id.home_dest
            }
            val curFragId = navController?.currentDestination?.id
            // Navigating to the destination already on top would push a second copy of it, so
            // repeated requests for the same screen are ignored.
            if (curFragId != destinationId) {
                navController.navigate(destinationId)
            }
        }
    }

    /**
     * When no SIPManager instance exists, only the login flag is reset and call notifications are
     * unsubscribed; a logoff is sent only if the preferences record a SIP registration.
     */
    private fun Context.unSubscribeToServices() {
        val sipManager = SIPManager.instance
        if (sipManager != null) {
            if (prefs.isSipRegistered)
                sipManager.logoff()
            sipManager.removeNotificationsFromStatusBar()
            sipManager.stopSelf()
        }
        Flags.isLoginInProgress.set(false)
        App.unSubscribeFromCallsNotifications(this)
    }

    /**
     * Resolved lazily from Koin on first access, which happens inside unSubscribeToServices.
     */
    val prefs: IxrivikPreferences by inject()

    fun startMainActivity(activity: Activity) {
        FL.d("InitActivity", "Call Activity startMainActivity NavigationManager")
        val mainIntent = Intent(activity, MainActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(mainIntent)
        activity.finish()
    }

    fun restartApp(activity: Activity) {
        Log.i(TAG,"Call Activity App will be restarted")
        // The restart uses the package's own launcher intent, so the app starts again at its
        // launcher activity.
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        intent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Replaces whatever fragment is in fragment_nav_host_fragment without adding to the back
     * stack, so Back does not return to the replaced fragment; the class simple name is the tag
     * for later lookup.
     */
    fun activateSingleFragment(
        activity: FragmentActivity,
        newFragment: Fragment,
    ) {
        val fragmentManager = activity.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_nav_host_fragment, newFragment, newFragment.javaClass.simpleName)
        transaction.commit()
    }

}
