/*
 * Base for fragments that wire themselves to their host activity. onAttach casts the activity to
 * its command bar, calendar bar, message and email composer interfaces. onActivityCreated then
 * takes and shows both bars. onCreate installs a back handler unless the nav graph is the tablet
 * right pane, and Koin supplies the keyboard helper and analytics lazily.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.navigation.fragment.findNavController
import com.bosphere.filelogger.FL
import com.ixrivik.android.interfaces.CalendarBarOwner
import com.ixrivik.android.interfaces.CommandBarOwner
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.ICalendarBar
import com.ixrivik.android.interfaces.ICommandBar
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.util.SoftKeyboard
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

abstract class BaseFragment : MySupportFragment(), KoinComponent {

    /**
     * Set in onAttach; reading it, or the other lateinit owners, before attach throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var commandBarOwner: CommandBarOwner
    protected lateinit var calendarBarOwner: CalendarBarOwner
    protected lateinit var emailComposerListener: EmailComposerListener
    protected lateinit var commandBar: ICommandBar
    protected lateinit var calendarBar: ICalendarBar
    lateinit var messageListener: MessageListener

    /**
     * Kept so the back handler can remove itself and be removed in onDestroy; null when
     * registration was skipped or failed.
     */
    var callback: OnBackPressedCallback? = null
    /**
     * Reset to false in onCreate; when true, the back handler hides the soft keyboard before going
     * back.
     */
    var shouldHideKeyboard: Boolean = false



    /**
     * Lazily resolved from the Koin scope
     *
     * @return SoftKeyboard
     */
    val softKeyboard: SoftKeyboard by lazy(KoinPlatformTools.defaultLazyMode()) {
        // Uses the fragment's own scope if a subclass implements KoinScopeComponent, otherwise the
        // root scope; a missing definition fails on first access.
        when (this) {
            is KoinScopeComponent -> scope.get()
            else -> getKoin().scopeRegistry.rootScope.get()
        }
    }

    /**
     * Lazily resolved from the Koin scope
     *
     * @return IxrivikAnalytics
     */
    val ixrivikAnalytics: IxrivikAnalytics by lazy(KoinPlatformTools.defaultLazyMode()) {
        when (this) {
            is KoinScopeComponent -> scope.get()
            else -> getKoin().scopeRegistry.rootScope.get()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each cast throws ClassCastException if the host lacks that interface, so every host must
        // implement all four.
        commandBarOwner = context as CommandBarOwner
        calendarBarOwner = context as CalendarBarOwner
        messageListener = context as MessageListener
        emailComposerListener = context as EmailComposerListener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        commandBar = commandBarOwner.commandBar
        calendarBar = calendarBarOwner.calendarBar
        commandBar.clearCommandHighlights()
        commandBar.showCommandBar(true)
        calendarBar.showCalendarBar(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shouldHideKeyboard = false
        try {
            val navController = findNavController()
            // Fragments in the tablet right-pane graph get no handler, leaving back presses to
            // other callbacks.
            if (!navController.graph.displayName.contains("tablet_right_navigation")) {
                callback = requireActivity().onBackPressedDispatcher.addCallback(this) {
                    activity?.let {
                        if (shouldHideKeyboard) softKeyboard.hide(it)
                        // Removing itself before calling onBackPressed keeps the dispatcher from
                        // routing the same press back here, so it reaches the next handler or the
                        // activity default.
                        callback?.remove()
                        it.onBackPressed()
                    }
                }
            }
        } catch (e: Exception) {
            // findNavController throws outside a NavHost; that case is only logged and leaves
            // callback null.
            FL.e("BaseFragment", "Error setting back " + e.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        callback?.remove()
    }
}
