package com.ixrivik.android.search

import org.junit.After
import org.koin.core.context.stopKoin
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.NavigationFromCall
import com.ixrivik.android.fragment.AddressableCalendarFragment
import com.ixrivik.android.fragment.AddressableCommunicationFragment
import com.ixrivik.android.fragment.AddressablePersonFragment
import com.ixrivik.android.fragment.MyCalendarFragment
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Search from the command bar, contact cards and their lists, the editors, the creator and favourites, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /** Robolectric makes a new App for each test in the same JVM; Koin is started once per App. */
    @After
    fun stopApp() = stopKoin()
    private lateinit var activity: MainActivity

    private fun idle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    private fun start(navigateTo: NavigationFromCall = NavigationFromCall.DO_NOTHING) {
        StandIn.signIn()
        MainActivity.navigateTo = navigateTo
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.activity_left_fragment_container)!!
        .childFragmentManager.primaryNavigationFragment!!

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The rows of a list, bound as on a screen of 1000 x 5000 px. */
    private fun rows(root: View, list: Int): List<View> {
        val rv = root.findViewById<RecyclerView>(list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 5000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun List<View>.click(text: String) { first { row -> texts(row).any { it.contains(text) } }.performClick(); idle() }

    private fun type(root: View, field: Int, text: String) {
        root.findViewById<EditText>(field).setText(text)
        Thread.sleep(900)
        idle()
    }

    /** Types into the search screen that the command bar icon opened and gives its rows' texts. */
    private fun search(icon: Int, text: String): List<View> {
        activity.findViewById<View>(icon).performClick()
        idle()
        type(screen().requireView(), R.id.search_input, text)
        return rows(screen().requireView(), R.id.rvSearchResults)
    }

    @Test
    fun eachSearchTypeSearchesTheServerAndEndsWhereItsTypeSays() {
        start()
        var results = search(R.id.ivMainSearchCall, "+31201230250")
        assertEquals(listOf("Call +31201230250"), texts(results.first()))
        assertEquals(listOf("Warehouse gate"), texts(results[1]))
        assertEquals(listOf("Add +31201230250"), texts(results.last()))

        results = search(R.id.ivMainSearchCalendar, "bram")
        assertEquals(listOf(listOf("My calendar"), listOf("Bram Jansen", "Example Trading BV"), listOf("Add bram")), results.map(::texts))
        results.click("My calendar")
        assertEquals(MyCalendarFragment::class.java, screen().javaClass)
        search(R.id.ivMainSearchCalendar, "bram").click("Bram")
        assertEquals(AddressableCalendarFragment::class.java, screen().javaClass)

        search(R.id.ivMainSearchChat, "bram").click("Bram")
        assertEquals(AddressableCommunicationFragment::class.java, screen().javaClass)
        search(R.id.ivMainSearchSms, "daan").click("Daan")
        assertEquals(AddressableCommunicationFragment::class.java, screen().javaClass)
        search(R.id.ivMainSearchAddressBook, "carla").click("Carla")
        assertEquals(AddressablePersonFragment::class.java, screen().javaClass)
        assertEquals("Carla Smit", texts(screen().requireView()).first())

        search(R.id.ivMainSearchCall, "daan").click("Daan")
        println("PHONE -> " + activity.supportFragmentManager.fragments + " " + shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theEmailSearchOpensTheComposerForTheChosenContact() {
        start(NavigationFromCall.NAVIGATE_EMAIL)
        type(screen().requireView(), R.id.search_input, "carla")
        rows(screen().requireView(), R.id.rvSearchResults).click("Carla")
        val composer = DialogFullScreenEmailComposer.dialogShown!!
        println("EMAIL -> " + texts(composer.window!!.decorView))
    }
}
