/*
 * Exercises the command bar's to-do, favourites and wallboard tabs, using the Koin services to
 * prepare and verify server data and Screens helpers to tap through the UI. Each test signs in
 * first and takes services from the global Koin context. It then polls with settle or waitForRow,
 * since lists load asynchronously. Changes made through the UI are confirmed by querying the same
 * services. The after-test hook stops Koin so the next sign-in builds a new context.
 */
package com.ixrivik.android.lists

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.calendar.Screens
import com.ixrivik.android.calendar.Screens.settle
import com.ixrivik.android.fragment.AddressableCalendarFragment
import com.ixrivik.android.fragment.AddressableCommunicationFragment
import com.ixrivik.android.fragment.AddressablePersonFragment
import com.ixrivik.android.fragment.FavoritesFragment
import com.ixrivik.android.fragment.TodoFragment
import com.ixrivik.android.fragment.WallboardFragment
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.server.service.EmailApiService
import com.ixrivik.android.server.service.FavouritesApiService
import com.ixrivik.android.server.service.ToDoApiService
import com.ixrivik.android.service.resetModules
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.restclient.IxrivikConnectParameters
import com.ixrivik.restclient.model.EmailMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

/** The to-do list, favourites and wallboards, each from its command-bar tab, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @After
    fun stop() = stopKoin()

    /**
     * Fills the to-do list from three sources: a draft added through the service, a long press on
     * an inbox SMS, and the search dialog. It then checks marking done, opening a draft, opening a
     * contact and deleting a draft.
     */
    @Test
    fun todoListWithDraftsAddDoneRemoveAndOpen() {
        StandIn.signIn()
        val koin = GlobalContext.get()
        // blockingGet waits for the server's answer, so the draft exists before the main screen
        // loads; its oid is kept for the deletion check at the end.
        val draft = koin.get<EmailApiService>().addDraft(EmailMessage("Quote for Carla")).blockingGet()
        val activity = Screens.main()
        // From the inbox: a long press on Daan's SMS puts Daan on the list.
        Screens.waitForRow(activity, "Running 15 minutes late").performLongClick()
        // The add reaches the server asynchronously, so the query is retried until the contact's
        // entry appears.
        settle { koin.get<ToDoApiService>().getAllToDo().blockingGet().any { it.item?.commonName == "Daan Bakker" } }

        val todo = Screens.tab<TodoFragment>(activity, R.id.tvCommandTodoList)
        assertEquals(activity.getString(R.string.todo_list), activity.findViewById<TextView>(R.id.tvCommandTodoList).text.toString())
        Screens.waitForRow(activity, "Quote for Carla")
        Screens.waitForRow(activity, "Daan Bakker")
        // This entry is not added by the test, so it has to come from to-do data the server
        // already holds.
        assertTrue(Screens.rowTexts(todo).flatten().contains("Call back about order 4711"))

        // From search: the add button (its plus) opens a search dialog that puts Bram on the list.
        assertEquals(R.drawable.ic_add_grey, shadowOf(todo.requireView().findViewById<View>(R.id.addTodoButton).foreground).createdFromResId)
        todo.requireView().findViewById<View>(R.id.addTodoButton).performClick()
        Screens.pick(activity, "Bram", "Bram Jansen")
        Screens.waitForRow(activity, "Bram Jansen")

        // Done: a long press and OK take Bram off the list, on the server too.
        Screens.waitForRow(activity, "Bram Jansen").performLongClick()
        Screens.confirm(activity)
        assertTrue(settle { Screens.rowTexts(todo).none { "Bram Jansen" in it } })
        // The server is queried too, because the row vanishing from the list alone would not show
        // the removal was stored.
        assertFalse(koin.get<ToDoApiService>().getAllToDo().blockingGet().any { it.item?.commonName == "Bram Jansen" })

        // A draft opens in the composer.
        Screens.waitForRow(activity, "Quote for Carla").performClick()
        // The safe cast lets settle retry while another kind of dialog is newest, instead of
        // failing on a class cast.
        assertTrue(settle { (ShadowDialog.getLatestDialog() as? DialogFullScreenEmailComposer)
            ?.findViewById<EditText>(R.id.subjectET)?.text.toString() == "Quote for Carla" })
        ShadowDialog.getLatestDialog().dismiss()

        // A to-do opens the contact's communications.
        Screens.waitForRow(activity, "Daan Bakker").performClick()
        val communication = Screens.waitForScreen<AddressableCommunicationFragment>(activity)
        // The opened screen's arguments carry a reference whose commonName identifies the contact.
        assertEquals("Daan Bakker", communication.arguments?.let { Screens.reference(it).commonName })

        // Removing a draft deletes it on the server.
        Screens.tab<TodoFragment>(activity, R.id.tvCommandTodoList)
        Screens.waitForRow(activity, "Quote for Carla").performLongClick()
        Screens.confirm(activity)
        assertTrue(settle { koin.get<EmailApiService>().getDraftsList().blockingGet().none { it.oid == draft.oid } })
        // The SMS sender's to-do is removed through the service so it does not stay on the server;
        // the draft was already deleted through the UI.
        koin.get<ToDoApiService>().getAllToDo().blockingGet().filter { it.item?.commonName == "Daan Bakker" }
            .forEach { koin.get<ToDoApiService>().removeToDo(it.oid).blockingAwait() }
    }

    /**
     * Two contacts are listed from the start. A third is added by search and removed by long press
     * and OK, checked on the server. The name then opens the person card and the calendar icon
     * opens the calendar screen.
     */
    @Test
    fun favouritesAddRemoveAndOpen() {
        StandIn.signIn()
        val koin = GlobalContext.get()
        val activity = Screens.main()
        val favourites = Screens.tab<FavoritesFragment>(activity, R.id.tvCommandFavorites)
        Screens.waitForRow(activity, "Bram Jansen")
        Screens.waitForRow(activity, "Carla Smit")

        favourites.requireView().findViewById<View>(R.id.addFavouriteButton).performClick()
        Screens.pick(activity, "Daan", "Daan Bakker")
        Screens.waitForRow(activity, "Daan Bakker").performLongClick()
        Screens.confirm(activity)
        assertTrue(settle { Screens.rowTexts(favourites).none { "Daan Bakker" in it } })
        assertFalse(koin.get<FavouritesApiService>().getFavouritesList().blockingGet().any { it.addressable?.commonName == "Daan Bakker" })

        // The name opens the card, the calendar button the contact's calendar.
        Screens.waitForRow(activity, "Carla Smit").findViewById<View>(R.id.tvListItemAddressableInfoCommonName).performClick()
        assertEquals("Carla Smit", Screens.reference(Screens.waitForScreen<AddressablePersonFragment>(activity).requireArguments()).commonName)
        // The tab is selected again because opening the card replaced the favourites screen.
        Screens.tab<FavoritesFragment>(activity, R.id.tvCommandFavorites)
        Screens.waitForRow(activity, "Bram Jansen").findViewById<View>(R.id.ivListItemAddressableInfoCalendar).performClick()
        assertEquals("Bram Jansen", Screens.reference(Screens.waitForScreen<AddressableCalendarFragment>(activity).requireArguments()).commonName)
    }

    /**
     * Tapping the group's name expands its row. waitFor retries until the expanded lines include
     * an agent line. The statistics line must then carry a value other than a trailing dash.
     */
    @Test
    fun wallboardsWithStatisticsAndAgents() {
        StandIn.signIn()
        val activity = Screens.main()
        Screens.tab<WallboardFragment>(activity, R.id.tvCommandWallboard)
        val row = Screens.waitForRow(activity, "Sales")
        Screens.textViews(row).first { it.text == "Sales" }.performClick()
        val lines = Screens.waitFor { Screens.texts(Screens.waitForRow(activity, "Sales")).takeIf { t -> t.any { it.startsWith("Anna de Vries: ") } } }!!
        // Passing the lines as the message shows every line when an assertion fails.
        assertTrue(lines.toString(), lines.any { it.startsWith("Calls today: ") && !it.endsWith("-") })
        assertTrue(lines.toString(), lines.any { it.startsWith("Anna de Vries: ") })
        assertTrue(lines.toString(), lines.any { it.startsWith("Bram Jansen: ") })
    }

    @Test
    fun aWallboardErrorShowsTheWallboardText() {
        StandIn.signIn()
        val activity = Screens.main()
        // Binding port 0 takes a free port from the system and use closes it again, so connections
        // to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val prefs = GlobalContext.get().get<IxrivikPreferences>()
        prefs.saveConnectParameters(IxrivikConnectParameters("localhost", closedPort, "", "", "master", null, null, null, 3000, 3000))
        // Saving the parameters alone is not enough: resetModules rebuilds the services so the
        // wallboard tab loads from the closed port and shows its error text.
        resetModules()
        val wallboards = Screens.tab<WallboardFragment>(activity, R.id.tvCommandWallboard)
        val text = wallboards.requireView().findViewById<TextView>(R.id.no_data_text_view)
        assertTrue(settle { text.visibility == View.VISIBLE })
        assertEquals(activity.getString(R.string.error_message_load_wallboards), text.text.toString())
    }
}
