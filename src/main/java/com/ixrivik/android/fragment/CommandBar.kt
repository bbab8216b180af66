/*
 * Builds a bar of search-type icons and command items from the command_bar layout, and lets the
 * host show, hide and highlight the bar through ICommandBar. onViewCreated passes the root view to
 * initViews. initViews caches the container and hands each icon or item to an init helper. Each
 * helper checks availability against the injected capability prefs and attaches a click listener
 * only to the views it leaves visible. A click either opens the search destination in the left
 * container, or switches tabs through the navigation manager and logs a SWITCH_TAB event.
 * showCommandBar, setCommandHighlight and clearCommandHighlights need the view to exist, so call
 * them only after onViewCreated.
 */
package com.ixrivik.android.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.IxrivikCommandBarType
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.interfaces.ICommandBar
import com.ixrivik.android.navigation.NavigationManager
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.AnalyticsValue
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CommandBar : Fragment(R.layout.command_bar), ICommandBar, KoinComponent {
    /**
     * Set once in initViews and null until then, so calling showCommandBar before onViewCreated
     * throws a NullPointerException at its !! check.
     */
    private var commandBarContainer: View? = null

    /**
     * Koin's inject() resolves each dependency lazily on first access, so a missing binding would
     * surface on the first availability check in initViews.
     */
    val capabilityPrefs: CapabilityPrefs by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()
    val navigationManager: NavigationManager by inject()
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }
    
    private fun initViews(view: View) {
        // Cached because showCommandBar toggles this container later, outside initViews.
        commandBarContainer = view.findViewById<ConstraintLayout>(R.id.command_bar_container)

        // requireView() returns the same root passed in here, because the fragment's view is set
        // before onViewCreated runs.
        val ivMainSearchCall = requireView().findViewById<ImageView>(R.id.ivMainSearchCall)
        // Each search icon goes through initSearchTypeIcon, which either shows the icon and wires
        // its click or collapses it with no listener.
        initSearchTypeIcon(ivMainSearchCall, IxrivikSearchType.PHONE)
        val ivMainSearchChat = requireView().findViewById<ImageView>(R.id.ivMainSearchChat)
        initSearchTypeIcon(ivMainSearchChat, IxrivikSearchType.CHAT)
        val ivMainSearchSms = requireView().findViewById<ImageView>(R.id.ivMainSearchSms)
        initSearchTypeIcon(ivMainSearchSms, IxrivikSearchType.SMS)
        // Email is shown only if both the Ixrivik email flag and the EMAIL search type's
        // availability check pass.
        if (capabilityPrefs.emailEnabledForIxrivik && IxrivikSearchType.EMAIL.isAvailable(capabilityPrefs)) {
            requireView().findViewById<ImageView>(R.id.ivMainSearchEmail).visibility = View.VISIBLE

        } else {
            requireView().findViewById<ImageView>(R.id.ivMainSearchEmail).visibility = View.GONE
        }
        // This listener is attached even when the icon is GONE, but a hidden view receives no
        // taps, so only the visible case reaches it. The activity check covers a click that
        // arrives after the fragment detaches, where requireActivity() would throw.
        requireView().findViewById<ImageView>(R.id.ivMainSearchEmail).setOnClickListener {
            if (activity != null) {
                DialogFullScreenEmailComposer.newInstance(requireActivity())
            }
        }
        val ivMainSearchCalendar = requireView().findViewById<ImageView>(R.id.ivMainSearchCalendar)
        initSearchTypeIcon(ivMainSearchCalendar, IxrivikSearchType.CALENDAR)
        val ivMainSearchAddressBook = requireView().findViewById<ImageView>(R.id.ivMainSearchAddressBook)
        initSearchTypeIcon(ivMainSearchAddressBook, IxrivikSearchType.ADDRESS_BOOK)
        val ivMainSearchVideoCall = requireView().findViewById<ImageView>(R.id.ivMainSearchVideoCall)
        initSearchTypeIcon(ivMainSearchVideoCall, IxrivikSearchType.WEB_RTC)

        // Command items use a different helper from the search icons: an unavailable item becomes
        // INVISIBLE rather than GONE.
        val tvCommandInbox = requireView().findViewById<TextView>(R.id.tvCommandInbox)
        initCommandBarItem(tvCommandInbox, IxrivikCommandBarType.INBOX)
        val tvCommandFavorites = requireView().findViewById<TextView>(R.id.tvCommandFavorites)
        initCommandBarItem(tvCommandFavorites, IxrivikCommandBarType.FAVORITES)
        val tvCommandWallboard = requireView().findViewById<TextView>(R.id.tvCommandWallboard)
        initCommandBarItem(tvCommandWallboard, IxrivikCommandBarType.WALLBOARD)
        val tvCommandTodoList = requireView().findViewById<TextView>(R.id.tvCommandTodoList)
        initCommandBarItem(tvCommandTodoList, IxrivikCommandBarType.TODO)
        val tvCommandSettings = requireView().findViewById<TextView>(R.id.tvCommandSettings)
        initCommandBarItem(tvCommandSettings, IxrivikCommandBarType.SETTINGS)
    }

    /**
     * When the capability check passes, shows the item and wires its tab click. Otherwise
     * INVISIBLE keeps its layout space, so the remaining items do not shift, and no listener is
     * set.
     */
    private fun initCommandBarItem(commandItemView: TextView, ixrivikCommandBarType: IxrivikCommandBarType) {
        if (ixrivikCommandBarType.isAvailable(capabilityPrefs)) {
            commandItemView.visibility = View.VISIBLE
            setCommandItemOnClick(commandItemView, ixrivikCommandBarType)
        } else {
            commandItemView.visibility = View.INVISIBLE
        }
    }

    /**
     * Maps each command type to its destination and its analytics value; WALLBOARD is logged as
     * STATISTICS. Navigation runs before logging, and activity may be null here; it is passed to
     * navigationManager unchanged.
     */
    private fun setCommandItemOnClick(commandItemView: TextView, commandBarType: IxrivikCommandBarType) {
        commandItemView.setOnClickListener {
            when (commandBarType) {
                IxrivikCommandBarType.INBOX -> {
                    navigationManager.navigate(activity, R.id.to_home_dest)
                    ixrivikAnalytics.logEvent(AnalyticsEvent.SWITCH_TAB, AnalyticsLabel.TEXT, AnalyticsValue.INBOX)
                }
                IxrivikCommandBarType.FAVORITES -> {
                    navigationManager.navigate(activity, R.id.to_favourites_dest)
                    ixrivikAnalytics.logEvent(AnalyticsEvent.SWITCH_TAB, AnalyticsLabel.TEXT, AnalyticsValue.FAVORITES)
                }
                IxrivikCommandBarType.WALLBOARD -> {
                    navigationManager.navigate(activity, R.id.to_wallboard_dest)
                    ixrivikAnalytics.logEvent(AnalyticsEvent.SWITCH_TAB, AnalyticsLabel.TEXT, AnalyticsValue.STATISTICS)
                }
                IxrivikCommandBarType.TODO -> {
                    navigationManager.navigate(activity, R.id.to_todo_dest)
                    ixrivikAnalytics.logEvent(AnalyticsEvent.SWITCH_TAB, AnalyticsLabel.TEXT, AnalyticsValue.TODO)
                }
                IxrivikCommandBarType.SETTINGS -> {
                    // On tablets, settings opens in the right-hand container; on other devices it
                    // uses the manager's default container.
                    if (Flags.isTablet) {
                        navigationManager.navigate(activity, R.id.to_settings_dest, R.id.activity_right_fragment_container)
                    } else {
                        navigationManager.navigate(activity, R.id.to_settings_dest)
                    }
                    ixrivikAnalytics.logEvent(AnalyticsEvent.SWITCH_TAB, AnalyticsLabel.TEXT, AnalyticsValue.SETTINGS)
                }
            }
        }
    }

    /**
     * Unlike initCommandBarItem, this makes an unavailable icon GONE, so the remaining icons close
     * up the space.
     */
    private fun initSearchTypeIcon(searchTypeIcon: ImageView, searchType: IxrivikSearchType) {
        if (searchType.isAvailable(capabilityPrefs)) {
            searchTypeIcon.visibility = View.VISIBLE
            setSearchTypeOnClick(searchTypeIcon, searchType)
        } else {
            searchTypeIcon.visibility = View.GONE
        }
    }

    private fun setSearchTypeOnClick(searchTypeIcon: ImageView, searchType: IxrivikSearchType) {
        searchTypeIcon.setOnClickListener {
            // The "ixrivikSearchType" key has to match the argument name the search destination
            // reads.
            val bundle = bundleOf("ixrivikSearchType" to searchType)
            // Search opens through the left container's nav controller. If the fragment has no
            // activity, the safe calls skip navigation with no error.
            activity?.findNavController(R.id.activity_left_fragment_container)?.navigate(R.id.to_search_dest, bundle)
        }
    }

    /**
     * Hiding uses GONE so the bar takes no layout space.
     */
    override fun showCommandBar(shouldBecomeVisible: Boolean) {
        if (shouldBecomeVisible) {
            commandBarContainer!!.visibility = View.VISIBLE
        } else {
            commandBarContainer!!.visibility = View.GONE
        }
    }

    /**
     * Clears all five items first so that only the requested one is bold. For example,
     * highlighting FAVORITES after INBOX leaves INBOX in the regular typeface.
     */
    override fun setCommandHighlight(ixrivikCommandBarType: IxrivikCommandBarType) {
        clearCommandHighlights()

        when (ixrivikCommandBarType) {
            IxrivikCommandBarType.INBOX -> {
                requireView().findViewById<TextView>(R.id.tvCommandInbox).typeface = Typeface.DEFAULT_BOLD
            }
            IxrivikCommandBarType.FAVORITES -> {
                requireView().findViewById<TextView>(R.id.tvCommandFavorites).typeface = Typeface.DEFAULT_BOLD
            }
            IxrivikCommandBarType.WALLBOARD -> {
                requireView().findViewById<TextView>(R.id.tvCommandWallboard).typeface = Typeface.DEFAULT_BOLD
            }
            IxrivikCommandBarType.TODO -> {
                requireView().findViewById<TextView>(R.id.tvCommandTodoList).typeface = Typeface.DEFAULT_BOLD
            }
            IxrivikCommandBarType.SETTINGS -> {
                requireView().findViewById<TextView>(R.id.tvCommandSettings).typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    /**
     * Looks up each item again through requireView(), so calling this while the fragment has no
     * view throws IllegalStateException.
     */
    override fun clearCommandHighlights() {
        requireView().findViewById<TextView>(R.id.tvCommandInbox).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.tvCommandFavorites).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.tvCommandWallboard).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.tvCommandTodoList).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.tvCommandSettings).typeface = Typeface.DEFAULT
    }
}
