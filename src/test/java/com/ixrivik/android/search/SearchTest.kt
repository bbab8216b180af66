/*
 * Drives MainActivity under Robolectric through its search screens, contact cards, editors,
 * creator and favourites, and checks both what each screen shows and what the server holds
 * afterwards. Each test calls start first, which signs in, sets the activity's navigation target
 * and builds the activity. The helpers then treat the primary navigation fragment of the left
 * container as the current screen and read it by walking its visible views. Every click or typed
 * text is followed by idle, so asynchronous results reach the views before an assertion reads
 * them. The activity field is shared by all helpers and replaced by each start, and Koin is
 * stopped after each test.
 */
package com.ixrivik.android.search

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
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
import com.ixrivik.android.communication.EMAIL_HOST
import com.ixrivik.android.enums.NavigationFromCall
import com.ixrivik.android.fragment.AddressableCalendarFragment
import com.ixrivik.android.fragment.AddressableCommunicationFragment
import com.ixrivik.android.fragment.AddressablePersonFragment
import com.ixrivik.android.fragment.MyCalendarFragment
import com.ixrivik.android.fragment.AddressableColleaguesFragment
import com.ixrivik.android.fragment.AddressableEmployeesFragment
import com.ixrivik.android.fragment.AddressableHadContactWithFragment
import com.ixrivik.android.fragment.AddressableObjectFragment
import com.ixrivik.android.fragment.AddressableOrganisationFragment
import com.ixrivik.android.fragment.AddressableUnknownAddressableFragment
import com.ixrivik.android.fragment.FavoritesFragment
import com.ixrivik.android.fragment.NewAddressableCreatorFragment
import com.ixrivik.android.fragment.ObjectEditorFragment
import com.ixrivik.android.fragment.OrganisationEditorFragment
import com.ixrivik.android.fragment.PersonEditorFragment
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.fragment.dialogs.DialogUnknownPersOrOrg
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.view.AddressableHeaderButton
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Search from the command bar, contact cards and their lists, the editors, the creator and favourites, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /** Robolectric makes a new App for each test in the same JVM; Koin is started once per App. */
    @After
    fun stopApp() = stopKoin()
    /**
     * Set by start; every helper reaches the current screen, the command bar and the fragment
     * manager through it, so start must run before any of them.
     */
    private lateinit var activity: MainActivity

    /**
     * Runs the main looper 40 times with 25 ms sleeps between passes, about one second in all, so
     * results that arrive from other threads during the sleeps are also run before the next step.
     */
    private fun idle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    /**
     * The defaults are for most tests: no navigation at start-up and the localhost web host; only
     * the phone contacts test passes another host.
     */
    private fun start(navigateTo: NavigationFromCall = NavigationFromCall.DO_NOTHING, webHost: String = "localhost") {
        StandIn.signIn(webHost = webHost)
        // MainActivity reads this as it starts, so it must be set before buildActivity;
        // NAVIGATE_EMAIL makes the first screen the e-mail search, which the composer test types
        // into without clicking an icon.
        MainActivity.navigateTo = navigateTo
        // setup() takes the activity through create, start and resume, so its views and the left
        // container exist when the helpers look them up.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Both !! make a missing container or a missing screen fail the test at once rather than later
     * with a vaguer error.
     */
    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.activity_left_fragment_container)!!
        .childFragmentManager.primaryNavigationFragment!!

    /**
     * Collects the texts depth first in child order, so first() is the top text of a row or screen
     * and last() the bottom one; a hidden parent drops its whole subtree, blank texts are skipped,
     * and an EditText's typed text counts too.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The rows of a list, bound as on a screen of 1000 x 5000 px. */
    private fun rows(root: View, list: Int): List<View> {
        val rv = root.findViewById<RecyclerView>(list)
        // A RecyclerView binds only the rows that fit its bounds, so it is laid out tall enough
        // for these short lists; a row left off screen would make findViewHolderForAdapterPosition
        // return null and the !! fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 5000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * The newest fragment of type T wins, so a dialog of a kind opened more than once is read from
     * its last instance; with none open, last() throws and the test fails.
     */
    private inline fun <reified T : Fragment> dialog(): T = activity.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * The index counts header buttons in view order from 0; in these tests 2 opens an unknown
     * number's own card from the communication screen and 3 opens the editor from a card.
     */
    private fun header(button: Int) { all(screen().requireView(), AddressableHeaderButton::class.java)[button].performClick(); idle() }

    /**
     * Gives the root first and then its children depth first, so indices follow layout order,
     * which header and the Add lookup rely on.
     */
    private fun <T : View> all(v: View, c: Class<T>): List<T> =
        listOfNotNull(v.takeIf(c::isInstance)?.let(c::cast)) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else emptyList()

    /**
     * Reads straight from the API service held by Koin and blocks, so assertions see what the
     * server holds rather than what a screen shows; an error from the call is thrown.
     */
    private fun server(oid: String) = GlobalContext.get().get<AddressableApiService>().getAddressable(oid).blockingGet()

    /** Clicks the row that shows the text, or the text itself where only it takes clicks. */
    private fun List<View>.click(text: String) {
        // The first row whose top text starts with the text is taken, so a short prefix such as
        // "Bram" picks the first matching row.
        val row = first { row -> texts(row).firstOrNull()?.startsWith(text) == true }
        (all(row, TextView::class.java).firstOrNull { it.text.contains(text) && it.hasOnClickListeners() } ?: row).performClick()
        // The click may open a new screen or dialog, so idle lets it appear before the caller
        // reads screen() or dialog().
        idle()
    }

    private fun type(root: View, field: Int, text: String) {
        // Setting the text fires the field's change listeners just as typing would.
        root.findViewById<EditText>(field).setText(text)
        // Real time has to pass before idle, so that work the text change starts after a delay has
        // run and the rows belong to this text rather than to an earlier one.
        Thread.sleep(900)
        idle()
    }

    /** Types into the search screen that the command bar icon opened and gives its rows. */
    private fun search(icon: Int, text: String): List<View> {
        // The icon belongs to the activity's command bar, so it is looked up on the activity and
        // not on the current screen.
        activity.findViewById<View>(icon).performClick()
        idle()
        // screen() is read again after the click because the icon replaced the current screen with
        // the search screen.
        type(screen().requireView(), R.id.search_input, text)
        return rows(screen().requireView(), R.id.rvSearchResults)
    }

    @Test
    fun eachSearchTypeSearchesTheServerAndEndsWhereItsTypeSays() {
        start()
        // The phone search lists a row to call the typed text first, then the hits, then a row to
        // add the text as a new contact last.
        var results = search(R.id.ivMainSearchCall, "+31201230250")
        assertEquals(listOf("Call +31201230250"), texts(results.first()))
        // The hit shows the number it was found by among its keywords.
        assertTrue(texts(results[1]).first().startsWith("Warehouse gate"))
        assertEquals("+31201230250", texts(results[1]).last())
        assertEquals(listOf("Add +31201230250"), texts(results.last()))

        results = search(R.id.ivMainSearchCalendar, "bram")
        // The calendar search puts the user's own calendar first, then each hit with its name,
        // organisation and e-mail, then the add row.
        assertEquals(listOf(listOf("My calendar"), listOf("Bram Jansen", "Example Trading BV", "bram@trading.test"), listOf("Add bram")), results.map(::texts))
        results.click("My calendar")
        assertEquals(MyCalendarFragment::class.java, screen().javaClass)
        // The same kind of hit ends somewhere different per search: the calendar search opens the
        // contact's calendar, chat and SMS open the communication screen, and the address book
        // opens the card.
        search(R.id.ivMainSearchCalendar, "bram").click("Bram")
        assertEquals(AddressableCalendarFragment::class.java, screen().javaClass)

        search(R.id.ivMainSearchChat, "bram").click("Bram")
        assertEquals(AddressableCommunicationFragment::class.java, screen().javaClass)
        search(R.id.ivMainSearchSms, "daan").click("Daan")
        assertEquals(AddressableCommunicationFragment::class.java, screen().javaClass)
        search(R.id.ivMainSearchAddressBook, "carla").click("Carla")
        assertEquals(AddressablePersonFragment::class.java, screen().javaClass)
        // The card's top text is the contact's full name, so it confirms that the right person was
        // loaded.
        assertEquals("Carla Smit", texts(screen().requireView()).first())

        search(R.id.ivMainSearchCall, "daan").click("Daan")
        // The phone search hands the loaded contact to the dialler
        assertEquals("Daan Bakker", GlobalContext.get().get<CallScreenHandler>().callAddressable!!.commonName)
    }

    @Test
    fun phoneContactsFoundByThePhoneSearchAreListedOnceWhenItsScreenIsBuiltAgain() {
        // The phone's contacts are searched on the web hosts that have e-mail enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Registers PhoneContacts under the contacts authority, so every read of ContactsContract
        // the app makes is answered by Carla's single row.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        start(webHost = EMAIL_HOST)
        // The typed name has to match Carla among the phone's contacts as well as on the server.
        search(R.id.ivMainSearchCall, "carla")
        // The fragment itself is kept so the same instance can be detached and attached again
        // below.
        val search = screen()
        // Counts rows that show Carla's private number, which only the phone's contacts hold;
        // building the views again must not list it a second time.
        fun privateNumberRows() = rows(search.requireView(), R.id.rvSearchResults).count { row -> texts(row).any { "55501234" in it } }
        assertEquals(1, privateNumberRows())

        // The screen's views are built again and get the server's results once more.
        search.parentFragmentManager.beginTransaction().detach(search).commitNow()
        // commitNow runs each transaction at once: detach destroys the views, and attach builds
        // them again on the same fragment, which keeps its state.
        search.parentFragmentManager.beginTransaction().attach(search).commitNow()
        // Real time passes for the server's results to arrive before a single looper pass delivers
        // them.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, privateNumberRows())
    }

    /** The phone's contacts: Carla, with her private number. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers a query on the contacts path with Carla as contact 1 with a phone number, and
         * any other query, such as her phone data, with the single number row; selection and
         * arguments are ignored, so every lookup gets the same answer.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
            if (uri.pathSegments[0] == "contacts") MatrixCursor(arrayOf("_id", "display_name", "has_phone_number")).apply { addRow(arrayOf("1", "Carla Smit", 1)) }
            else MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("+31 6 55501234")) }
        /**
         * Writes and type lookups are not supported: nothing is stored, inserts return null and
         * updates and deletes change 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun theEmailSearchOpensTheComposerForTheChosenContact() {
        start(NavigationFromCall.NAVIGATE_EMAIL)
        type(screen().requireView(), R.id.search_input, "carla")
        // The keyboard toggle hides only the keyboard: a chosen result still closes the search and brings back the command bar.
        screen().requireView().findViewById<View>(R.id.search_icon_hide_keyboard).performClick()
        // Clicking the result right after hiding the keyboard checks that the toggle did not close
        // the search or disable its results.
        rows(screen().requireView(), R.id.rvSearchResults).click("Carla")
        // The composer is reached through its static dialogShown, and its text must show Carla's
        // address in brackets.
        assertTrue(texts(DialogFullScreenEmailComposer.dialogShown!!.window!!.decorView).any { it.contains("(carla@harbour.test)") })
        assertEquals(View.GONE, screen().requireView().findViewById<View>(R.id.search_bar).visibility)
        assertEquals(View.VISIBLE, activity.commandBar.requireView().visibility)
        // Closed as the user would: the composer's state is shared by every instance, in a test JVM by later tests too.
        DialogFullScreenEmailComposer.compositeDisposable.clear()
        DialogFullScreenEmailComposer.dialogShown!!.dismiss(); idle()
    }

    /**
     * Each click in this test opens a new screen, so rows and texts are always read again from
     * screen() rather than kept.
     */
    @Test
    fun contactCardsShowTheirRowsAndOpenColleaguesEmployeesAndHadContactWith() {
        start()
        search(R.id.ivMainSearchAddressBook, "anna").click("Anna")
        // Anna's card lists her employment with its direct number, then her mobile and e-mail,
        // then the links to colleagues and to had-contact-with, in this order.
        assertEquals(listOf(listOf("Example Trading BV - Sales manager", "+31201230201", " (Direct)"), listOf("+31612345001", "anna@trading.test"),
            listOf("Colleagues"), listOf("Had contact with")), rows(screen().requireView(), R.id.rvAddressable).map(::texts))
        rows(screen().requireView(), R.id.rvAddressable).click("Colleagues")
        assertEquals(AddressableColleaguesFragment::class.java, screen().javaClass)
        // Lists on these linked screens live in rvIncLoading, not in the card's rvAddressable.
        rows(screen().requireView(), R.id.rvIncLoading).click("Bram Jansen")
        assertEquals("Bram Jansen", texts(screen().requireView()).first())
        // Back returns to Anna's card, whose rows are read again to follow the second link.
        activity.onBackPressed(); idle()
        rows(screen().requireView(), R.id.rvAddressable).click("Had contact with")
        assertEquals(AddressableHadContactWithFragment::class.java, screen().javaClass)
        // A number with no contact behind it opens the communication screen, and header button 2
        // there opens the number's own card with a single row.
        rows(screen().requireView(), R.id.rvIncLoading).click("+31307654321")
        assertEquals(AddressableCommunicationFragment::class.java, screen().javaClass)
        header(2)
        assertEquals(AddressableUnknownAddressableFragment::class.java, screen().javaClass)
        assertEquals("+31307654321", texts(screen().requireView()).first())
        assertTrue(texts(rows(screen().requireView(), R.id.rvAddressable).single()).contains("+31307654321"))

        // The address book search also finds organisations and objects, each opening its own kind
        // of card.
        search(R.id.ivMainSearchAddressBook, "Example Trading").click("Example Trading")
        assertEquals(AddressableOrganisationFragment::class.java, screen().javaClass)
        rows(screen().requireView(), R.id.rvAddressable).click("Employees")
        assertEquals(AddressableEmployeesFragment::class.java, screen().javaClass)
        rows(screen().requireView(), R.id.rvIncLoading).click("Anna de Vries")
        assertEquals(AddressablePersonFragment::class.java, screen().javaClass)
        search(R.id.ivMainSearchAddressBook, "gate").click("Warehouse gate")
        assertEquals(AddressableObjectFragment::class.java, screen().javaClass)
        assertTrue(texts(rows(screen().requireView(), R.id.rvAddressable).single()).contains("+31201230250"))
    }

    @Test
    fun editorsSaveWithPutAndTheCardShowsTheChange() {
        start()
        search(R.id.ivMainSearchAddressBook, "daan").click("Daan")
        header(3)
        // The editor's view is kept because screen() is the card again once the save has gone
        // through.
        val person = screen().requireView()
        assertEquals(PersonEditorFragment::class.java, screen().javaClass)
        person.findViewById<EditText>(R.id.etEditPersonInitials).setText("D.J.")
        // Saving returns to the person's card, as the next assertion checks.
        person.findViewById<View>(R.id.editAddressableSave).performClick(); idle()
        assertEquals(AddressablePersonFragment::class.java, screen().javaClass)
        // Checked on the server, not on the screen: the initials changed and the common name
        // stayed as it was.
        assertEquals("D.J." to "Daan Bakker", (server("103") as Person).let { it.initials to it.commonName })

        search(R.id.ivMainSearchAddressBook, "harbour").click("Harbour Logistics")
        header(3)
        assertEquals(OrganisationEditorFragment::class.java, screen().javaClass)
        screen().requireView().findViewById<EditText>(R.id.etEditOrganisationFieldOfBusiness).setText("Shipping")
        screen().requireView().findViewById<View>(R.id.editAddressableSave).performClick(); idle()
        // Only the field of business is checked after saving the organisation.
        assertEquals("Shipping", (server("210") as Organisation).fieldOfBusiness)

        search(R.id.ivMainSearchAddressBook, "gate").click("Warehouse gate")
        header(3)
        assertEquals(ObjectEditorFragment::class.java, screen().javaClass)
        screen().requireView().findViewById<EditText>(R.id.etEditX1ObjectName).setText("Warehouse gate north")
        screen().requireView().findViewById<View>(R.id.editAddressableSave).performClick(); idle()
        assertEquals(AddressableObjectFragment::class.java, screen().javaClass)
        // The object card's top text is the new name, so the card was loaded again after the save.
        assertEquals("Warehouse gate north", texts(screen().requireView()).first())
    }

    @Test
    fun thePersonEditorRefusesABlankNewTelecomAddress() {
        start()
        search(R.id.ivMainSearchAddressBook, "carla").click("Carla")
        header(3)
        val editor = screen().requireView()
        // The last Add text in the telecom address section adds a new empty address, which is left
        // blank before saving.
        all(editor.findViewById<View>(R.id.llEditorTelecomAddresses)!!, TextView::class.java).last { it.text == "Add" }.performClick()
        idle()
        editor.findViewById<View>(R.id.editAddressableSave).performClick(); idle()
        // The error dialog shows the message as its second visible text.
        assertEquals("Please provide at least one address.", texts(dialog<DialogError>().requireView())[1])
        // Carla still has her 2 addresses on the server, so the refused save sent nothing.
        assertEquals(2, (server("102") as Person).telecomAddresses.size)
    }

    @Test
    fun addFromSearchCreatesThePersonOrganisationNumberOrEmailAndOpensItsCard() {
        start()
        // A name with no hits gives an add row whose dialog asks whether a person or an
        // organisation is meant.
        search(R.id.ivMainSearchAddressBook, "Eva Visser").click("Add Eva Visser")
        dialog<DialogUnknownPersOrOrg>().requireView().findViewById<View>(R.id.tvChoosePerson).performClick(); idle()
        assertEquals(NewAddressableCreatorFragment::class.java, screen().javaClass)
        val creator = screen().requireView()
        creator.findViewById<View>(R.id.llSearchOrganisation).performClick(); idle()
        val organisations = dialog<DialogSearchObjectReference>().requireView()
        type(organisations, R.id.etDialogSearchObjectFilter, "Visser Bouw")
        // Visser Bouw has no hits either, so it is added from the reference dialog's own add row
        // and becomes Eva's employer.
        rows(organisations, R.id.rvSearchResults).click("Add Visser Bouw")
        type(creator, R.id.etFixedEmployment, "Owner")
        // Eva, her new organisation and her job title are all saved by this one button.
        creator.findViewById<View>(R.id.save_button).performClick(); idle()
        assertEquals(AddressablePersonFragment::class.java, screen().javaClass)
        // The new card's arguments carry the saved person under addressableReference; her oid
        // reads her back from the server.
        val eva = server(screen().arguments!!.let { (it.get("addressableReference") as Person).oid }) as Person
        assertEquals(listOf("Eva Visser", "Visser Bouw", "Owner"), listOf(eva.commonName, eva.employments.single().organisation.commonName, eva.employments.single().jobTitle))

        // A number and an e-mail address are given to Daan; the number is an unknown caller's, who is joined into him
        for (address in listOf("+31307654321", "daan@bakker.nl")) {
            search(R.id.ivMainSearchAddressBook, address).click("Add $address")
            dialog<DialogUnknownPersOrOrg>().requireView().findViewById<View>(R.id.tvChoosePerson).performClick(); idle()
            screen().requireView().findViewById<View>(R.id.llSearchPerson).performClick(); idle()
            val people = dialog<DialogSearchObjectReference>().requireView()
            type(people, R.id.etDialogSearchObjectFilter, "Daan")
            // Choosing Daan makes the typed address one of his, and saving opens his card.
            rows(people, R.id.rvSearchResults).click("Daan Bakker")
            screen().requireView().findViewById<View>(R.id.save_button).performClick(); idle()
            assertEquals("Daan Bakker", texts(screen().requireView()).first())
            assertTrue((server("103") as Person).telecomAddresses.any { it.address == address })
        }
        // After the loop, reading oid 500 from the server must fail; runCatching turns the thrown
        // error into a failure result instead of ending the test.
        assertTrue(runCatching { server("500") }.isFailure)
    }

    @Test
    fun favouritesAreAddedAndRemoved() {
        start()
        // The favourites command sits in the activity's command bar, so it is found on the
        // activity.
        activity.findViewById<View>(R.id.tvCommandFavorites).performClick(); idle()
        assertEquals(FavoritesFragment::class.java, screen().javaClass)
        screen().requireView().findViewById<View>(R.id.addFavouriteButton).performClick(); idle()
        val dialog = dialog<DialogSearchObjectReference>().requireView()
        type(dialog, R.id.etDialogSearchObjectFilter, "daan")
        rows(dialog, R.id.rvSearchResults).click("Daan Bakker")
        var favourites = rows(screen().requireView(), R.id.rvIncLoading)
        // Bram and Carla are already favourites, so adding Daan makes three; the names are sorted
        // so the list's own order does not matter.
        assertEquals(listOf("Bram Jansen", "Carla Smit", "Daan Bakker"), favourites.map { texts(it).first() }.sorted())

        // A long press on a favourite asks for its removal in an OK/cancel dialog.
        favourites.first { texts(it).first() == "Daan Bakker" }.performLongClick(); idle()
        // The log is cleared just before the confirmation, so only events logged by the removal
        // are searched below.
        ShadowLog.clear()
        dialog<DialogOkCancel>().requireView().findViewById<View>(R.id.dialog_button_positive).performClick(); idle()
        favourites = rows(screen().requireView(), R.id.rvIncLoading)
        assertEquals(listOf("Bram Jansen", "Carla Smit"), favourites.map { texts(it).first() }.sorted())
        // The removal is logged as an analytics event under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("logEvent favorites_remove") })
    }
}
