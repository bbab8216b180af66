/*
 * Hosts a search screen whose typed text goes, through a timer, to SearchFragmentViewModel; server
 * results come back through the observed searchItems and are merged with fixed special entries
 * and, for phone search, matching address book contacts. The IxrivikSearchType read from the
 * arguments decides the icon, hint, keyboard behaviour, which special entries appear and what a
 * click on a result does (call, chat, SMS, e-mail, calendar, overview, video call or creating a
 * contact). State is shared through searchResults, which the adapter reads directly,
 * contactsPhoneResults and SEARCH_BAR_INPUT, which keeps the text between activations.
 * activateSearch shows the search views and deactivateSearch hides them, and every click action
 * waits until after deactivation through a DeactivateSearchListener. The views must exist before
 * initSearch runs, so it runs in onActivityCreated, after onViewCreated.
 */
package com.ixrivik.android.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogShowNeedPermission
import com.ixrivik.android.fragment.dialogs.DialogUnknownPersOrOrg
import com.ixrivik.android.interfaces.EmailComposerCallback
import com.ixrivik.android.model.AddressableToCall
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.SearchBarInput
import com.ixrivik.android.model.SpecialIxrivikSearchReference
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.navigation.NavigationManager
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.navigation.StartCalendarHandler
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.navigation.StartChatHandler
import com.ixrivik.android.navigation.StartSmsHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.recycler.SearchResultContentAdapter
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.timer.CallbackTimer
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.Res
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.search.FetchAddressBookContactsSingle
import com.ixrivik.android.view.IxrivikEditText
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.android.viewmodel.SearchFragmentViewModel
import com.ixrivik.restclient.core.RequestOptionType
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.IxrivikObjectType
import com.ixrivik.restclient.model.UnknownAddressable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.atomic.AtomicBoolean

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implements SearchInputListener so the adapter can read the current text through getSearchInput.
 * It also implements InputResetListener, so SEARCH_BAR_INPUT can clear searchResults through
 * onInputReset after deactivateSearch has started its countdown.
 */
class SearchFragment : BaseFragment(), SearchResultContentAdapter.SearchInputListener,
    SearchBarInput.InputResetListener, KoinComponent {

    // region injections

    private val analytics: IxrivikAnalytics by inject()
    private val callScreenHandler: CallScreenHandler by inject()
    private val permissionRequester: PermissionRequester by inject()
    /**
     * Each start handler opens one kind of screen for a chosen addressable and is picked by search
     * type in onIxrivikObjectReferenceClicked.
     */
    private val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()
    private val startCalendarHandler: StartCalendarHandler by inject()
    private val startCallHandler: StartCallHandler by inject()
    private val startChatHandler: StartChatHandler by inject()
    private val startSmsHandler: StartSmsHandler by inject()
    private val navigationManager: NavigationManager by inject()
    private val capabilityPrefs: CapabilityPrefs by inject()
    val res: Res by inject()
    /**
     * Scoped to this fragment by Koin. It offers searchItems, searchAddressables and
     * getAddressable, and after getAddressable completes this screen reads the loaded value from
     * addressable.
     */
    private val viewModel: SearchFragmentViewModel by viewModel()

    // endregion

    // region private properties

    private val SEARCH_INPUT_TIMEOUT_MILLIS = 750
    /**
     * Holds the typed text for the adapter and across activations. KeyWatcher writes every change
     * into it, initSearch writes it back into the field, and its reset countdown is started on
     * deactivation and stopped on activation.
     */
    private val SEARCH_BAR_INPUT: SearchBarInput = SearchBarInput()

    /**
     * Backing list of the adapter, which receives this same list instance, so every change here
     * must be followed by notifyDataSetChanged. onAddressablesLoaded rebuilds it in this order:
     * leading special entries, server results, trailing special entries, phone contacts, then the
     * no-results entry if nothing else is present.
     */
    private val searchResults = mutableListOf<IxrivikObjectReference>()
    /**
     * The address book contacts currently inside searchResults, kept apart so that a later
     * contacts fetch can remove exactly these before adding its own. It is cleared when a new
     * server search starts.
     */
    private val contactsPhoneResults = mutableListOf<IxrivikObjectReference>()

    /**
     * Created once by initSearchInputTimer and reset by KeyWatcher on each text change. Its
     * callback runs startSearchAddressables with the input at that moment, not with the text that
     * caused the reset.
     */
    private var searchInputTimer: CallbackTimer? = null
    private var searchResultContentAdapter: SearchResultContentAdapter? = null

    /**
     * true selects the phone keypad (TYPE_CLASS_PHONE) and false the text keyboard.
     * OnToggleNumericKeypadClicked flips it, and setNumericOrAlphabeticInput applies it.
     */
    private var numericKeypadShown = false
    /**
     * This flag tells whether the search views are currently shown (the keyboard toggle may have
     * hidden the keyboard meanwhile). compareAndSet guarantees each activation or deactivation
     * runs once.
     */
    private val isSearchActive = AtomicBoolean(false)
    /**
     * Whether the keyboard toggle has hidden the keyboard while search stays active.
     */
    private var keyboardHiddenByToggle = false

    /**
     * Stays PHONE until onViewCreated reads the fragment argument.
     */
    private var ixrivikSearchType = IxrivikSearchType.PHONE
    /**
     * Passed with every server search. Only CHAT sets it (to chattable); every other type sends
     * null.
     */
    private var requestOptionType: RequestOptionType? = null

    // endregion

    // Used by SearchResultContentAdapter
    override fun getSearchInput(): String = SEARCH_BAR_INPUT.get()

    // region methods overriding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.search_fragment, container, false)
    }

    /**
     * Runs on every return to this screen, including after deactivateSearch has hidden both views;
     * isSearchActive keeps its value here.
     */
    override fun onResume() {
        super.onResume()

        // Make sure the search results and the search bar are always visible
        requireView().findViewById<RecyclerView>(R.id.rvSearchResults).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.search_bar).visibility = View.VISIBLE
    }

    /**
     * The search type must be known before initViews attaches KeyWatcher, because afterTextChanged
     * branches on it. The observer from initViewModel must also be in place before initSearch
     * starts the first search.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The caller must pass a IxrivikSearchType under this key. It decides which special
        // entries, icons, hints and click actions are used.
        ixrivikSearchType = arguments?.get("ixrivikSearchType") as IxrivikSearchType

        initViews()
        initViewModel()

        // Scrolls the results to position 0 whenever the gap between the root view and this
        // fragment's view changes to a non-zero value, such as when the soft keyboard opens or
        // closes. Example: a root of 2000 px and a view of 1200 px give 800; a later layout at the
        // same sizes does nothing, while the view growing to 1900 px gives 100 and scrolls. A gap
        // of 0 is only stored.
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Kept per listener: the window keeps the listener of an earlier view of this screen,
            // and one shared value would make the two scroll on every layout in turn.
            private var heightDiff = 0

            override fun onGlobalLayout() {
                val decorView = view.rootView
                val displayHeight = decorView.height
                val currentHeightDiff = displayHeight - view.height
                if (currentHeightDiff != heightDiff) {
                    if (currentHeightDiff != 0) {
                        FL.i("SCROLL", "Scroll called from globalLayout!!")
                        scrollToBottom()
                    }
                    heightDiff = currentHeightDiff
                }
            }
        })
    }

    /**
     * initSearch needs the view, the search type read in onViewCreated and the observer that is
     * already attached.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initSearch(ixrivikSearchType)
    }

    /**
     * Called by SEARCH_BAR_INPUT when its countdown ends. With searchResults empty, the next
     * initSearch starts a fresh server search instead of reusing old results.
     */
    override fun onInputReset() {
        searchResults.clear()
    }

    // endregion

    // region init methods

    private fun initViews() {
        // Every edit goes to KeyWatcher, which stores the text and resets the search timer.
        requireView().findViewById<IxrivikEditText>(R.id.search_input)
            .addTextChangedListener(KeyWatcher())

        requireView().findViewById<ImageButton>(R.id.search_icon_toggle_keypad)
            .setOnClickListener(OnToggleNumericKeypadClicked())

        requireView().findViewById<ImageButton>(R.id.search_icon_hide_keyboard)
            .setOnClickListener(OnToggleKeyboardClicked())

        // The keyboard starts hidden; activateSearch, called from initSearch, shows it later.
        softKeyboard.hide(requireView().findViewById<IxrivikEditText>(R.id.search_input))

        initSearchResultsView()
    }

    /**
     * The adapter receives searchResults itself, this fragment for reading the input, and a click
     * listener that routes to handleSearchResultClicked. The list stays GONE until activateSearch
     * or onResume shows it.
     */
    private fun initSearchResultsView() {
        searchResults.clear()
        searchResultContentAdapter =
            SearchResultContentAdapter(searchResults, this, SearchResultClicked())

        val linearLayoutManager = LinearLayoutManager(context)
        // With reverseLayout, index 0 is drawn at the bottom and later entries stack upwards. So
        // the first special entry sits lowest, and scrollToPosition(0) in scrollToBottom shows the
        // bottom end.
        linearLayoutManager.reverseLayout = true
        linearLayoutManager.stackFromEnd = true

        requireView().findViewById<RecyclerView>(R.id.rvSearchResults).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvSearchResults).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvSearchResults).adapter =
            searchResultContentAdapter
    }

    private fun initViewModel() {
        // Results of startSearchAddressables arrive only here, not in that call's success
        // callback. Because the observer is bound to the view lifecycle, it stops with the view.
        viewModel.searchItems.observe(
            viewLifecycleOwner,
            object : Observer<List<AddressableSearchReference>> {
                override fun onChanged(newSearchResults: List<AddressableSearchReference>) {
                    onAddressablesLoaded(newSearchResults)
                }
            })
    }

    /**
     * Rebuilds the whole list on each emission. Example for PHONE, with an input that
     * PhoneNumber.isValid accepts and two server hits: the call entry, the two hits, the add
     * entry, then any contacts still held. There is no contacts pick entry, and the no-results
     * entry is skipped because the list is not empty.
     */
    private fun onAddressablesLoaded(newSearchResults: List<AddressableSearchReference>) {
        // isInstance is true only when findViewById found the progress bar, so a layout without
        // one is simply skipped.
        if (ProgressBar::class.java.isInstance(requireView().findViewById<ProgressBar>(R.id.search_progress))) {
            requireView().findViewById<ProgressBar>(R.id.search_progress).visibility = View.GONE
        }

        searchResults.clear()

        addSpecialIxrivikObjectReferencesAtStart(getSearchInput())

        addAllAddressableResults(newSearchResults)

        addSpecialIxrivikObjectReferencesAtEnd(getSearchInput())

        // Personal contacts results found so far
        searchResults.addAll(contactsPhoneResults)

        // Must come after every other addition, since it checks whether the list is empty.
        addNoResultsEntryIfNecessary()

        val rv = requireView().findViewById<RecyclerView>(R.id.rvSearchResults)
        if (RecyclerView::class.java.isInstance(rv)) {
            // Clearing the pool makes the RecyclerView create fresh holders instead of reusing
            // ones bound to the previous entries.
            rv.recycledViewPool?.clear()
        }

        if (SearchResultContentAdapter::class.java.isInstance(searchResultContentAdapter)) {
            searchResultContentAdapter?.notifyDataSetChanged()
        }

        FL.i("SCROLL", "Scroll called from addressableLoaded!!")
        // The contacts copied into searchResults stay listed while checkAndAddPhoneContacts fetches
        // them again for the current input; its callback replaces them and scrolls a second time.
        scrollToBottom()

        checkAndAddPhoneContacts() // After this scroll to bottom again from the contacts call!
    }

    /**
     * Adds the entries at the lowest indices, which appear at the bottom. For PHONE this is a
     * direct call entry when the input is a valid number; for CALENDAR it is always the
     * own-calendar entry.
     */
    private fun addSpecialIxrivikObjectReferencesAtStart(searchString: String) {
        if (ixrivikSearchType == IxrivikSearchType.PHONE) {
            if (PhoneNumber.isValid(searchString)) {
                searchResults.add(SpecialIxrivikSearchReference.call(requireContext(), searchString))
            }
        }

        if (ixrivikSearchType == IxrivikSearchType.CALENDAR) {
            searchResults.add(SpecialIxrivikSearchReference.myCalendar(requireContext()))
        }
    }

    private fun addAllAddressableResults(newSearchResults: List<AddressableSearchReference>) {
        newSearchResults.forEach {
            searchResults.add(IxrivikObjectReference(it))
        }
    }

    /**
     * For PHONE input that is not a valid number, the pick entry's condition is the negation of
     * the one checkAndAddPhoneContacts uses, so the pick entry never appears together with inline
     * contacts. Any non-empty input also gets the add entry, whose click leads to
     * startUnknownAddressable.
     */
    private fun addSpecialIxrivikObjectReferencesAtEnd(searchString: String) {
        if (ixrivikSearchType == IxrivikSearchType.PHONE) {
            if (!PhoneNumber.isValid(searchString)) {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_CONTACTS
                    ) != PackageManager.PERMISSION_GRANTED || !capabilityPrefs.emailEnabledForIxrivik
                ) {
                    // Personal contacts can't be searched directly: offer picking one instead
                    searchResults.add(SpecialIxrivikSearchReference.callPersonalContact(requireContext()))
                }
            }
        }

        if (searchString.isNotEmpty()) {
            searchResults.add(SpecialIxrivikSearchReference.add(requireContext(), searchString))
        }
    }

    /**
     * Reads matching address book contacts on an IO thread, for PHONE only, and merges them on the
     * main thread; the subscription joins compositeDisposable. A failure is only logged, so the
     * list keeps its current entries.
     */
    private fun addSpecialIxrivikObjectReferencesPersonalContacts(searchString: String) {
        if (ixrivikSearchType == IxrivikSearchType.PHONE) {
            compositeDisposable.addAll(
                FetchAddressBookContactsSingle(requireContext(), searchString)
                    .subscribeOn(Schedulers.io()) // read from disk with worker thread
                    .observeOn(AndroidSchedulers.mainThread()) // Return result to UI thread
                    .subscribe({ contacts ->
                        // The contacts of an earlier fetch that are still listed give way to these.
                        searchResults.removeAll(contactsPhoneResults)
                        contactsPhoneResults.clear()
                        // New contacts go to the end, at the highest indices, so they are drawn
                        // above the other entries.
                        searchResults.addAll(contacts)
                        contactsPhoneResults.addAll(contacts)

                        val rv = requireView().findViewById<RecyclerView>(R.id.rvSearchResults)
                        if (RecyclerView::class.java.isInstance(rv)) {
                            rv.recycledViewPool?.clear()
                        }

                        if (SearchResultContentAdapter::class.java.isInstance(searchResultContentAdapter)) {
                            searchResultContentAdapter?.notifyDataSetChanged()
                        }

                        scrollToBottom()
                    }, { e -> FL.e("SearchFragment", "Reading the phone's contacts failed: ${e.message}") }))
        }
    }

    /**
     * With a non-empty input the add entry is always present, so this entry only shows for an
     * empty input with no other entry.
     */
    private fun addNoResultsEntryIfNecessary() {
        if (searchResults.isEmpty()) {
            searchResults.add(SpecialIxrivikSearchReference.noResults(requireContext()))
        }
    }

    /**
     * Restores the stored text, makes sure the timer exists and shows the search views, then
     * configures the screen for the chosen type. A server search starts here only if searchResults
     * is empty, so kept results are reused unless onInputReset has cleared them.
     */
    private fun initSearch(searchType: IxrivikSearchType) {
        // If the field's text differs, setText fires KeyWatcher, which resets the timer just as
        // typed text does.
        initSearchInput(getSearchInput())
        initSearchInputTimer()
        activateSearch()

        if (Flags.isChromeBook) {
            val searchIconToggleKeypad = view?.findViewById<ImageButton>(R.id.search_icon_toggle_keypad)
            searchIconToggleKeypad?.visibility = View.GONE

            val searchIconHideKeyboard = view?.findViewById<ImageButton>(R.id.search_icon_hide_keyboard)
            searchIconHideKeyboard?.visibility = View.GONE
        }

        // Only the phone search reacts to keyboard enter
        requireView().findViewById<IxrivikEditText>(R.id.search_input).setKeyboardEnterCallback(null)

        // Each branch sets requestOptionType, the icon and the hint. Only PHONE makes the icon
        // clickable, enables the keypad toggle and reacts to the enter key.
        when (searchType) {
            IxrivikSearchType.PHONE -> {
                requestOptionType = null
                setSearchTypeIconForCall(getSearchInput())
                showNumericOrAlphabeticIcon(getSearchInput())
                requireView().findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_call)

                requireView().findViewById<IxrivikEditText>(R.id.search_input)
                    .setKeyboardEnterCallback(object : IxrivikEditText.KeyboardEnterCallback {
                        // Reads the input at the moment of the key press, so the latest typed text
                        // is the one called.
                        override fun onKeyboardEnter(shiftPressed: Boolean) {
                            // Try to call the typed number immediately
                            startPhoneCallTo(requireActivity(), PhoneNumber(getSearchInput()))
                        }
                    })
            }
            IxrivikSearchType.CHAT -> {
                requestOptionType = RequestOptionType.chattable
                requireView().findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_chat_grey)
                requireView().findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_chat)
            }
            IxrivikSearchType.SMS -> {
                requestOptionType = null
                setSearchTypeIconForSms()
                requireView().findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_sms)
            }
            IxrivikSearchType.EMAIL -> {
                requestOptionType = null
                requireView().findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_email_grey)
                requireView().findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_email)
            }
            IxrivikSearchType.CALENDAR -> {
                requestOptionType = null
                requireView().findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_calendar_grey)
                requireView().findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_calendar)
            }
            IxrivikSearchType.ADDRESS_BOOK -> {
                requestOptionType = null
                requireView().findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_contacts_grey)
                requireView().findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_address_book)
            }
            IxrivikSearchType.WEB_RTC -> {
                requestOptionType = null
                requireView().findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_videocam_grey)
                requireView().findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_call_video)
            }
        }

        if (searchResults.isEmpty()) {
            startSearchAddressables(getSearchInput())
        }
    }

    /**
     * Writes only when the texts differ, so an unchanged field does not fire KeyWatcher and reset
     * the search timer.
     */
    private fun initSearchInput(searchInput: String) {
        if (requireView().findViewById<IxrivikEditText>(R.id.search_input).text.toString() != searchInput) {
            requireView().findViewById<IxrivikEditText>(R.id.search_input).setText(searchInput)
        }
    }

    /**
     * The guard makes a second initSearch keep the existing timer instead of creating another one
     * with its own callback.
     */
    private fun initSearchInputTimer() {
        if (searchInputTimer == null) {
            searchInputTimer = CallbackTimer(object : CallbackTimer.TimerCallback {
                override fun timerCallback() {
                    startSearchAddressables(getSearchInput())
                }
            }, SEARCH_INPUT_TIMEOUT_MILLIS)
        }
    }

    /**
     * Shows the progress bar, forgets the earlier contacts and asks the view model. Success is
     * ignored here because results come through searchItems into onAddressablesLoaded, which hides
     * the bar. On failure the bar is hidden, the error is shown and the contacts are still
     * fetched, so address book matches can appear without server results.
     */
    private fun startSearchAddressables(searchString: String) {
        if (ProgressBar::class.java.isInstance(requireView().findViewById<ProgressBar>(R.id.search_progress))) {
            requireView().findViewById<ProgressBar>(R.id.search_progress).visibility = View.VISIBLE
        }

        contactsPhoneResults.clear()

        compositeDisposable.addAll(viewModel.searchAddressables(searchString, requestOptionType)
            .subscribe(
                {
                    // nothing to do - results arrive through the observed search items
                },
                { error ->
                    if (ProgressBar::class.java.isInstance(requireView().findViewById<ProgressBar>(R.id.search_progress))) {
                        requireView().findViewById<ProgressBar>(R.id.search_progress).visibility = View.GONE
                    }

                    messageListener.showRetrofitErrorDialog(error.asRetrofitException())
                    checkAndAddPhoneContacts()
                })
        )
    }

    /**
     * Returns early when the fragment has left its activity, since the error path of
     * startSearchAddressables can call this late. It fetches contacts only with READ_CONTACTS
     * granted and emailEnabledForIxrivik set.
     */
    private fun checkAndAddPhoneContacts() {
        val activity = activity ?: return
        if (!isAdded) {
            return
        }

        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
            && capabilityPrefs.emailEnabledForIxrivik
        ) {
            addSpecialIxrivikObjectReferencesPersonalContacts(getSearchInput())
        }
    }

    /**
     * Hides the command bar on phones only, shows the list and the bar, and opens the keyboard. It
     * clears the toggle state so the next toggle press hides the keyboard, and stops the reset
     * countdown so a pending reset does not clear text and results during this session.
     */
    private fun activateSearch() {
        if (isSearchActive.compareAndSet(false, true)) {
            // only on smartphones collapse command bar
            if (!Flags.isTablet) {
                commandBar.showCommandBar(false)
            }

            requireView().findViewById<RecyclerView>(R.id.rvSearchResults)?.visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.search_bar)?.visibility = View.VISIBLE

            softKeyboard.show(requireView().findViewById<View>(R.id.search_input))
            keyboardHiddenByToggle = false

            SEARCH_BAR_INPUT.stopResetCountDown()
        }
    }

    /**
     * The listener captures searchInput at this call, and KeyWatcher calls this again after every
     * change, so a click always uses the current text. Example: input that PhoneNumber.isValid
     * accepts gets the green icon that calls it; "Ann" gets the grey icon with no listener.
     */
    private fun setSearchTypeIconForCall(searchInput: String) {
        setSearchTypeIcon(
            searchInput,
            R.drawable.ic_call_grey,
            R.drawable.ic_call_green,
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    startPhoneCallTo(requireActivity(), PhoneNumber(searchInput))
                }
            })
    }

    private fun setSearchTypeIconForSms() {
        requireView().findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_sms_grey)
    }

    /**
     * Removing the listener for input that is not a valid number keeps an earlier number from
     * being called through the grey icon.
     */
    private fun setSearchTypeIcon(
        searchInput: String, iconDefault: Int, iconActivated: Int,
        onClickListener: View.OnClickListener
    ) {
        if (PhoneNumber.isValid(searchInput)) {
            requireView().findViewById<ImageView>(R.id.search_icon)?.setImageResource(iconActivated)
            requireView().findViewById<ImageView>(R.id.search_icon)?.setOnClickListener(onClickListener)
        } else {
            requireView().findViewById<ImageView>(R.id.search_icon)?.setImageResource(iconDefault)
            requireView().findViewById<ImageView>(R.id.search_icon)?.setOnClickListener(null)
        }
    }


    /**
     * The toggle is shown for PHONE with empty input or a valid number. Typing letters hides it
     * and leaves the input type as it was, so the field keeps whatever keyboard was last set.
     */
    private fun showNumericOrAlphabeticIcon(searchInput: String) {
        // No keypad toggle on Chromebooks
        if (!Flags.isChromeBook) {
            if (ixrivikSearchType == IxrivikSearchType.PHONE && (searchInput.isEmpty() || PhoneNumber.isValid(searchInput))
            ) {
                setNumericOrAlphabeticInput()
                requireView().findViewById<ImageButton>(R.id.search_icon_toggle_keypad)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageButton>(R.id.search_icon_toggle_keypad)?.visibility = View.GONE
            }
        }
    }

    /**
     * The button shows the icon of the other mode: keypad mode shows the a–z icon, and text mode
     * shows the dialpad icon. Returns early when there is no activity or the fragment is not
     * added, since the bitmap needs the activity.
     */
    private fun setNumericOrAlphabeticInput() {
        val activity = activity ?: return
        if (!isAdded) {
            return
        }

        if (numericKeypadShown) {
            // InputType#TYPE_CLASS_PHONE shows a numeric keypad
            requireView().findViewById<ImageButton>(R.id.search_icon_toggle_keypad)?.setImageBitmap(
                res.getBitmapFromVectorDrawable(activity, R.drawable.ic_az_grey)
            )
            requireView().findViewById<IxrivikEditText>(R.id.search_input)?.setInputType(InputType.TYPE_CLASS_PHONE)
        } else {
            // InputType#TYPE_CLASS_TEXT shows an alphabetic keyboard
            requireView().findViewById<ImageButton>(R.id.search_icon_toggle_keypad)?.setImageBitmap(
                res.getBitmapFromVectorDrawable(activity, R.drawable.ic_dialpad_grey)
            )
            requireView().findViewById<IxrivikEditText>(R.id.search_input)?.setInputType(InputType.TYPE_CLASS_TEXT)
        }
    }

    /**
     * Short form used by the click actions: the command bar is shown after the search views are
     * hidden.
     */
    private fun deactivateSearch(deactivateSearchListener: DeactivateSearchListener?) {
        deactivateSearch(false, deactivateSearchListener)
    }

    /**
     * showCommandBarDirectly only decides whether the command bar is shown before or after the
     * search views are hidden; it is shown in both cases. Only the first call after an activation
     * hides views and keyboard and starts SEARCH_BAR_INPUT's reset countdown with this fragment as
     * the listener.
     */
    private fun deactivateSearch(
        showCommandBarDirectly: Boolean,
        deactivateSearchListener: DeactivateSearchListener?
    ) {
        if (isSearchActive.compareAndSet(true, false)) {
            if (showCommandBarDirectly) {
                commandBar.showCommandBar(true)
            }

            requireView().findViewById<RecyclerView>(R.id.rvSearchResults).visibility = View.GONE
            requireView().findViewById<View>(R.id.search_bar).visibility = View.GONE

            if (!showCommandBarDirectly) {
                commandBar.showCommandBar(true)
            }

            softKeyboard.hide(requireView().findViewById<View>(R.id.search_input))

            SEARCH_BAR_INPUT.startResetCountDown(this)
        }

        // The listener is notified even if the search was already inactive
        deactivateSearchListener?.onSearchDeactivated()
    }

    // endregion

    // region private inner classes

    private inner class KeyWatcher : TextWatcher {
        /**
         * Stores the text on every change, before afterTextChanged reads it back through
         * getSearchInput.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            SEARCH_BAR_INPUT.set(s.toString())
        }

        /**
         * Resets the search timer on each change. PHONE then refreshes the call icon and keypad
         * toggle for the new text; SMS sets its icon again.
         */
        override fun afterTextChanged(s: Editable) {
            searchInputTimer?.reset()

            if (ixrivikSearchType == IxrivikSearchType.PHONE) {
                setSearchTypeIconForCall(getSearchInput())
                showNumericOrAlphabeticIcon(getSearchInput())
            } else if (ixrivikSearchType == IxrivikSearchType.SMS) {
                setSearchTypeIconForSms()
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // not needed for this use case
        }
    }

    /**
     * Flips between keypad and text keyboard and applies the choice to the field at once.
     */
    private inner class OnToggleNumericKeypadClicked : View.OnClickListener {
        override fun onClick(v: View) {
            numericKeypadShown = !numericKeypadShown

            setNumericOrAlphabeticInput()
        }
    }

    private inner class OnToggleKeyboardClicked : View.OnClickListener {
        override fun onClick(view: View) {
            // This toggle only hides or shows the keyboard; the search views stay active.
            keyboardHiddenByToggle = !keyboardHiddenByToggle
            if (keyboardHiddenByToggle) {
                softKeyboard.hide(requireView().findViewById<View>(R.id.search_input))
            } else {
                softKeyboard.show(requireView().findViewById<View>(R.id.search_input))
            }
        }
    }

    /**
     * Routes adapter clicks to handleSearchResultClicked with the hosting activity.
     */
    private inner class SearchResultClicked : SearchResultContentAdapter.SearchResultClickListener {
        override fun onItemClicked(item: IxrivikObjectReference) {
            handleSearchResultClicked(requireActivity(), item)
        }
    }

    // endregion

    // region private helper methods

    private fun scrollToBottom() {
        // Position 0 is the bottom of the reversed list. Nothing happens before an adapter is set.
        val rv = requireView().findViewById<RecyclerView>(R.id.rvSearchResults)
        if (RecyclerView::class.java.isInstance(rv)) {
            if (rv.adapter != null) {
                FL.i("SCROLL", "Scroll scrollToBottom: " + (rv.adapter?.itemCount))
                requireView().findViewById<RecyclerView>(R.id.rvSearchResults)?.scrollToPosition(0)
            }
        }
    }

    /**
     * Special entries act by their special oid value: CALL and PRIVATE_CONTACT both call,
     * CALL_PERSONAL_CONTACT opens the contact picker, ADD starts creating a contact, MY_CALENDAR
     * opens the own calendar, and unlisted values do nothing. Every other result goes to the
     * per-type action in onIxrivikObjectReferenceClicked.
     */
    private fun handleSearchResultClicked(activity: FragmentActivity, searchResult: IxrivikObjectReference) {
        if (searchResult is SpecialIxrivikSearchReference) {
            when (searchResult.getSpecialOidValue()) {
                SpecialIxrivikSearchReference.SpecialOidValue.CALL -> callPersonal(activity, searchResult)
                SpecialIxrivikSearchReference.SpecialOidValue.PRIVATE_CONTACT -> callPersonal(activity, searchResult)
                SpecialIxrivikSearchReference.SpecialOidValue.CALL_PERSONAL_CONTACT -> {
                    openAndroidContacts(activity)
                    analytics.logEvent(AnalyticsEvent.CALL_PRIVATE_NUMBER)
                }
                SpecialIxrivikSearchReference.SpecialOidValue.ADD -> {
                    startUnknownAddressable(activity, searchResult.addressableReference)
                    analytics.logEvent(AnalyticsEvent.CREATE_ADDRESSABLE)
                }
                SpecialIxrivikSearchReference.SpecialOidValue.MY_CALENDAR -> {
                    activateNewFragmentAfterDeactivateSearch(null)
                    analytics.logEvent(AnalyticsEvent.SHOW_OWN_CALENDAR)
                }
                else -> {
                    // nothing to do, e.g. for the no results entry
                }
            }
        } else {
            onIxrivikObjectReferenceClicked(activity, searchResult)
        }
    }

    /**
     * Uses the reference's common name as the number to dial; without a reference or a name
     * nothing happens and no event is logged. A PRIVATE_CONTACT entry carries the contact's name
     * in an AddressableToCall, which under CallStrategy.FORCED_ON_PBX is also stored in
     * Flags.nameForcedOnPBXOutgoing. Other entries call the bare PhoneNumber.
     */
    private fun callPersonal(activity: FragmentActivity, searchResult: IxrivikObjectReference) {
        val addressableReference = searchResult.addressableReference
        addressableReference?.getCommonName()?.let {
            val phoneNumber = PhoneNumber(it)
            if (searchResult.oid == SpecialIxrivikSearchReference.SpecialOidValue.PRIVATE_CONTACT.name) {
                if (capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX && searchResult is SpecialIxrivikSearchReference) {
                    Flags.nameForcedOnPBXOutgoing = searchResult.name
                }

                val addressableToCall = AddressableToCall(phoneNumber)
                // The cast holds because handleSearchResultClicked only passes special entries
                // here.
                addressableToCall.addressable.commonName =
                    (searchResult as SpecialIxrivikSearchReference).name

                startPhoneCallTo(activity, addressableToCall)
            } else {
                startPhoneCallTo(activity, phoneNumber)
            }
            analytics.logEvent(AnalyticsEvent.CALL_ENTERED_NUMBER)
        }
    }

    /**
     * Both overloads hide the search first and start the call only in the listener. By then
     * onBackPressed has closed the search screen and any earlier callAddressable has been cleared.
     */
    private fun startPhoneCallTo(activity: FragmentActivity, addressableToCall: AddressableToCall) {
        deactivateSearch(object : DeactivateSearchListener {
            override fun onSearchDeactivated() {
                activity.onBackPressed() // closes search dialog

                // reset previous call addressable
                callScreenHandler.callAddressable = null
                startCallHandler.execute(addressableToCall, activity, messageListener, false)
            }
        })
    }

    private fun startPhoneCallTo(activity: FragmentActivity, phoneNumber: PhoneNumber) {
        deactivateSearch(object : DeactivateSearchListener {
            override fun onSearchDeactivated() {
                activity.onBackPressed() // closes search dialog

                // reset previous call addressable
                callScreenHandler.callAddressable = null
                startCallHandler.execute(phoneNumber, activity, messageListener)
            }
        })
    }

    /**
     * Asks for the contacts permission and on success opens the system contact picker. The
     * picker's result goes to the activity's onActivityResult under Flags.PICK_PRIVATE_CONTACT. A
     * thrown exception is shown as an error dialog.
     */
    private fun openAndroidContacts(activity: FragmentActivity) {
        try {
            val permissionInfo = PermissionInfo.CONTACTS_READ
            permissionRequester.requestPermissionsAndCallbackIfAllGranted(
                activity,
                getReadIxrivikContactsPermissionCallback(activity, permissionInfo),
                permissionInfo)
        } catch (exc: Exception) {
            DialogError.newInstance(activity, exc.message).show(activity)
        }
    }

    private fun getReadIxrivikContactsPermissionCallback(
        activity: FragmentActivity,
        permissionInfo: PermissionInfo
    ): PermissionRequester.PermissionRequestListener {
        // A plain denial and a permanent denial both end in the same dialog explaining the needed
        // permission.
        return object : PermissionRequester.PermissionRequestListener {
            override fun allPermissionsGranted() {
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                activity.startActivityForResult(intent, Flags.PICK_PRIVATE_CONTACT)
            }

            override fun notAllPermissionsGranted() {
                showErrorDialogNeedContactPermissions()
            }

            override fun anyPermissionDeniedAndDoNotAskAgain() {
                showErrorDialogNeedContactPermissions()
            }

            private fun showErrorDialogNeedContactPermissions() {
                DialogShowNeedPermission.newInstance(requireContext(), permissionInfo).show(activity)
            }
        }
    }

    /**
     * Looks in the current results for an unknown addressable whose label equals the typed name.
     * After the user picks a type in the dialog, the search is hidden and the creator screen opens
     * with the arguments. Example: input "Ann" with such an entry labelled "Ann" sends
     * addressableType, commonName "Ann" and that entry as unknownAddressable.
     */
    private fun startUnknownAddressable(activity: FragmentActivity, addressableReference: AddressableReference?) {
        addressableReference?.getCommonName()?.let {
            // An unknown addressable that the search found under the same text is joined into the new contact
            val unknownAddressable = searchResults.firstOrNull { result ->
                result.ixrivikObjectType == IxrivikObjectType.UnknownAddressable && result.label == it
            }?.let { result -> UnknownAddressable(result.oid, result.label) }
            val dialog = DialogUnknownPersOrOrg.newInstance(requireContext(), it)
            dialog.setAddressableTypeChosenListener(object :
                DialogUnknownPersOrOrg.AddressableTypeChosenListener {
                override fun onAddressableTypeChosen(addressableType: AddressableType) {
                    val args = bundleOf("addressableType" to addressableType, "commonName" to it)
                    unknownAddressable?.let { unknown -> args.putSerializable("unknownAddressable", unknown) }
                    activateNewFragmentAfterDeactivateSearch(args)
                }
            })
            dialog.show(activity)
        }
    }

    /**
     * A null bundle selects the own calendar; any bundle opens the addressable creator with it, so
     * callers pass arguments only for the creator.
     */
    private fun activateNewFragmentAfterDeactivateSearch(args: Bundle?) {
        deactivateSearch(object : DeactivateSearchListener {
            override fun onSearchDeactivated() {
                if (args == null) {
                    navigationManager.navigate(activity, R.id.to_my_calendar_dest)
                } else {
                    val controller = activity?.findNavController(R.id.activity_left_fragment_container)
                    controller?.navigate(R.id.to_addressable_creator_dest, args)
                }
            }
        })
    }

    /**
     * The action runs after deactivation and only when the result has an addressable reference.
     * Only PHONE also presses back to close the search screen before calling. Every other type
     * opens a screen for the reference, and each type logs its own analytics event.
     */
    private fun onIxrivikObjectReferenceClicked(activity: FragmentActivity, searchResult: IxrivikObjectReference) {
        deactivateSearch(object : DeactivateSearchListener {
            override fun onSearchDeactivated() {
                val addressableReference = searchResult.addressableReference

                addressableReference?.let {
                    when (ixrivikSearchType) {
                        IxrivikSearchType.PHONE -> {
                            activity.onBackPressed() // closes search dialog
                            startCallHandler.execute(addressableReference, activity, messageListener)
                            analytics.logEvent(AnalyticsEvent.CALL_SELECTED_ADDRESSABLE)
                        }
                        IxrivikSearchType.CHAT -> {
                            startChatHandler.openChatScreen(addressableReference, activity)
                            analytics.logEvent(AnalyticsEvent.CHAT_SELECTED_ADDRESSABLE)
                        }
                        IxrivikSearchType.SMS -> {
                            startSmsHandler.openSmsScreenIfSmsable(addressableReference, activity)
                            analytics.logEvent(AnalyticsEvent.SMS_SELECTED_ADDRESSABLE)
                        }
                        IxrivikSearchType.EMAIL -> {
                            loadAddressableForEmail(addressableReference)
                            analytics.logEvent(AnalyticsEvent.EMAIL_SELECTED_ADDRESSABLE)
                        }
                        IxrivikSearchType.CALENDAR -> {
                            startCalendarHandler.openCalendarScreenIfCalendarable(addressableReference, activity)
                            analytics.logEvent(AnalyticsEvent.CALENDAR_SELECTED_ADDRESSABLE)
                        }
                        IxrivikSearchType.ADDRESS_BOOK -> {
                            startAddressableOverviewHandler.openAddressableOverviewIfPossible(addressableReference, activity)
                            analytics.logEvent(AnalyticsEvent.SHOW_SELECTED_ADDRESSABLE)
                        }
                        IxrivikSearchType.WEB_RTC -> {
                            // The video call screen receives the reference in the bundle under
                            // addressableReference.
                            val args = bundleOf("addressableReference" to addressableReference)
                            activity.findNavController(R.id.activity_left_fragment_container)
                                .navigate(R.id.to_addressable_video_call_dest, args)
                            analytics.logEvent(AnalyticsEvent.VIDEO_SELECTED_ADDRESSABLE)
                        }
                    }
                }
            }
        })
    }

    /**
     * Fetches the full addressable by oid. On success the value is read from the view model's
     * addressable rather than from the emission. Nothing happens when the reference or its oid is
     * null.
     */
    private fun loadAddressableForEmail(addressableReference: AddressableReference?) {
        addressableReference?.getOid()?.let {
            compositeDisposable.addAll(viewModel.getAddressable(it)
                .subscribe(
                    {
                        viewModel.addressable?.let { addressable ->
                            onAddressableLoadedForEmail(addressable)
                        }
                    }, { error ->
                        if (ProgressBar::class.java.isInstance(requireView().findViewById<ProgressBar>(R.id.search_progress))) {
                            requireView().findViewById<ProgressBar>(R.id.search_progress).visibility = View.GONE
                        }
                        messageListener.showRetrofitErrorDialog(error.asRetrofitException())
                    }
                )
            )
        }
    }

    /**
     * Opens the e-mail composer with an empty second argument. Sent, cancelled and failed all
     * restore the command bar, and only a successful send shows a confirmation snackbar.
     */
    private fun onAddressableLoadedForEmail(addressable: Addressable) {
        emailComposerListener.showDialogEmailComposer(addressable, "", messageListener, object :
            EmailComposerCallback {
            override fun emailSent() {
                val snackText = requireActivity().getString(R.string.email_sent)
                val snack = Snackbar()
                snack.make(requireActivity(), messageListener, snackText, 0).show()
                sendEmailFinished()
            }

            override fun emailCancelled() {
                sendEmailFinished()
            }

            override fun emailSendError() {
                sendEmailFinished()
            }

            private fun sendEmailFinished() {
                commandBar.showCommandBar(true)
            }
        })
    }

    // endregion

    // region public helper interfaces

    interface DeactivateSearchListener {
        /**
         * Every click action is deferred through this callback until deactivateSearch has finished
         * its work.
         */
        fun onSearchDeactivated()
    }

    // endregion
}
