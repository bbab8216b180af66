/*
 * Shared base for the app's activities. It lazily injects preferences, a permission-result
 * handler, an orientation helper and analytics through Koin. It locks the screen to portrait
 * unless the build is a develop build. It forwards permission results to the injected handler and
 * shows error dialogs for Retrofit and connection failures. Subscriptions added to
 * compositeDisposable are cleared when the activity is destroyed.
 */
package com.ixrivik.android.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.navigation.NavigationManager
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.error.RetrofitErrorDialogFactory
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.util.MyBuildConfig
import com.ixrivik.android.util.RequestPermissionResultHandler
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.display.OrientationUtil
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseActivity : AppCompatActivity(), MessageListener, ActivityCompat.OnRequestPermissionsResultCallback, KoinComponent {

    /**
     * Each activity gets its own NavigationManager by default. Subclasses may override it, and
     * only subclasses can reassign it.
     */
    open var navigationManager: NavigationManager = NavigationManager()
        protected set
    val prefs: IxrivikPreferences by inject()
    val requestPermissionResultHandler: RequestPermissionResultHandler by inject()
    val orientationUtil: OrientationUtil by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()

    /**
     * Subclasses add their Rx subscriptions here so that onDestroy can cancel them together.
     */
    protected val compositeDisposable = CompositeDisposable()

    /**
     * The view is looked up again on every access, so it is only valid after a layout containing
     * myCoordinatorLayout has been set.
     */
    override val coordinatorLayout: CoordinatorLayout
        get() = findViewById(R.id.myCoordinatorLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Develop builds keep free rotation. All other builds are forced to portrait.
        if (!MyBuildConfig.isDevelop()) {
            orientationUtil.lockScreenOrientationToPortrait(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The handler receives this activity along with the raw request code and results, after
        // the framework's own handling.
        requestPermissionResultHandler.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun showRetrofitErrorDialog(retrofitException: RetrofitException) {
        // A new factory is created for each call, and the dialog it builds is shown on this
        // activity.
        RetrofitErrorDialogFactory().createDialog(retrofitException, this).show(this)
    }

    /** Use for more specific error handling with custom messages. */
    override fun showRetrofitErrorDialog(retrofitException: RetrofitException, contextualMessage: String) {
        RetrofitErrorDialogFactory().createDialog(retrofitException, this, contextualMessage).show(this)
    }

    /** Use as a fallback if contact to server fails. */
    override fun showErrorDialog(contextualMessage: String) {
        val title = getString(R.string.error_dialog_title_network_error)
        DialogError.newInstance(title, contextualMessage).show(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes every added subscription and leaves the container reusable.
        compositeDisposable.clear()
    }
}
