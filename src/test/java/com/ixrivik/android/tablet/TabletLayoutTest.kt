/*
 * Checks the tablet layout on a large landscape screen: after sign-in, the right pane runs its own
 * navigation graph and the left pane starts on search. The test clicks a right-pane command and
 * the search button, then types a name. It compares the two NavControllers' destinations after
 * each step, so that acting in one pane is shown not to move the other. The settle loop in idle()
 * has to follow each click, because navigation and search results arrive asynchronously.
 */
package com.ixrivik.android.tablet

import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A large screen gives activity_main_tablet: the left pane, and the right one with its own commands. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-large-land-mdpi")
class TabletLayoutTest {

    /**
     * Stops Koin's global context after each test, so singletons from one run do not carry into
     * the next.
     */
    @After fun stopApp() = stopKoin()

    /**
     * Drains the main looper ten times, sleeping 20 ms between rounds, so work posted from
     * background threads has up to about 200 ms to reach the main thread.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun commandsSwitchTheRightPaneAndSearchRunsInTheLeft() {
        StandIn.signIn()
        // setup() runs the whole create-start-resume lifecycle, so both NavHosts have their graphs
        // by the time idle() returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val left = activity.findNavController(R.id.activity_left_fragment_container)
        val right = activity.findNavController(R.id.activity_right_fragment_container)
        // The phone's tab changer gives way to the right pane's commands.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llTabChanger).visibility)
        // Pairs are compared so that one assertion covers both the graph the right pane uses and
        // where it starts.
        assertEquals(R.id.tablet_right_navigation to R.id.home_dest, right.graph.id to right.currentDestination!!.id)
        assertEquals(R.id.search_dest, left.currentDestination!!.id)

        // The labels are resolved from string resources and compared in order, so a command moved
        // to another view fails here.
        assertEquals(listOf(R.string.favourites, R.string.wallboards, R.string.todo_list, R.string.Settings).map { activity.getString(it) },
            listOf(R.id.tvCommandFavoritesTablet, R.id.tvCommandWallboardTablet, R.id.tvCommandTodoListTablet, R.id.tvCommandSettingsTablet)
                .map { activity.findViewById<TextView>(it).text.toString() })
        val settings = activity.findViewById<TextView>(R.id.tvCommandSettingsTablet)
        settings.performClick()
        idle()
        assertEquals(R.id.settings_dest, right.currentDestination!!.id)
        // The chosen command is marked by switching its label to the bold default typeface.
        assertEquals(Typeface.DEFAULT_BOLD, settings.typeface)

        // The command bar's search opens in the left pane.
        activity.findViewById<View>(R.id.ivMainSearchCall).performClick()
        idle()
        activity.findViewById<EditText>(R.id.search_input).setText("jansen")
        val results = activity.findViewById<RecyclerView>(R.id.rvSearchResults)
        // Polls up to 300 times, about a minute at most, until exactly three results are in; the
        // poll does not fail by itself, and the assertion below does.
        repeat(300) { if (results.adapter?.itemCount != 3) idle() }
        // A RecyclerView creates no child views until it is measured and laid out; a 1000 by 5000
        // px layout gives room for every row, so getChildAt reaches all three.
        results.measure(0, 0)
        results.layout(0, 0, 1000, 5000)
        val rows = (0 until results.childCount).map { results.getChildAt(it).findViewById<TextView>(R.id.tvListItemSearchObjectLabel).text.toString() }
        // The labels are passed as the message, so a failure shows which rows came back.
        assertTrue(rows.toString(), rows.any { it.startsWith("Bram Jansen") })
        // Searching on the left leaves the right pane on the settings destination that the earlier
        // click chose.
        assertEquals(R.id.search_dest to R.id.settings_dest, left.currentDestination!!.id to right.currentDestination!!.id)
    }
}
